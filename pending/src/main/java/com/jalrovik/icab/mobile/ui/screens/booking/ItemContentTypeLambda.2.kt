package com.jalrovik.icab.mobile.ui.screens.booking

/**
 * Maps an index to its item's content type; null is allowed here.
 */
private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(`index` : Int) : Any? =
        contentType(items.get(index = index))
}
