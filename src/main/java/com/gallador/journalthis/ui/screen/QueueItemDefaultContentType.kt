package com.gallador.journalthis.ui.screen

// Default content type for queue list items: none.
object QueueItemDefaultContentType : (Any) -> Nothing? {
    /**
     * Every item reports the same null type, so none are distinguished.
     */
    override fun invoke(item: Any): Nothing? = null
}
