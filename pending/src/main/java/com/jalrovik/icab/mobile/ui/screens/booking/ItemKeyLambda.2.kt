package com.jalrovik.icab.mobile.ui.screens.booking

/**
 * Maps a list index to its item's key; an out-of-range index throws.
 */
private class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(`index` : Int) : Any =
        key(items.get(index = index))
}
