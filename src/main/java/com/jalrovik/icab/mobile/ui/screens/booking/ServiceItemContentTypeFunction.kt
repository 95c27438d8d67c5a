/*
 * Turns a per-item content-type lambda into an index-based one by looking up the item at each
 * index.
 */
package com.jalrovik.icab.mobile.ui.screens.booking

internal class ServiceItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
