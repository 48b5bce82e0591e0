package com.gallador.journalthis.ui.screen

// Resolves a list index to the content type of the item at that position.
class QueueItemContentTypeWrapper(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws rather than yielding a null type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
