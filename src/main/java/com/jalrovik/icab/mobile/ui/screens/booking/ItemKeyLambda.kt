package com.jalrovik.icab.mobile.ui.screens.booking

private class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Maps an index to its item's key; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
