/*
 * Turns a per-item key lambda into an index-based one by reading the item at that index.
 */
package com.jalrovik.icab.mobile.ui.screens.booking

internal class ServiceItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
