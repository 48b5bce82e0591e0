package com.gallador.journalthis.ui.screen

// Resolves a list index to the key of the item at that position.
class QueueItemKeyWrapper(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Keys follow the item, not its position; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
