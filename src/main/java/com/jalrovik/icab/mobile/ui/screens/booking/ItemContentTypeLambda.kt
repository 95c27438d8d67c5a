package com.jalrovik.icab.mobile.ui.screens.booking

private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Looks up the item at index and returns its content type; out-of-range throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
