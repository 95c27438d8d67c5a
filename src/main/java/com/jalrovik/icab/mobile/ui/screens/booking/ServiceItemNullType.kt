/*
 * A content-type lambda that ignores its item and always returns null.
 */
package com.jalrovik.icab.mobile.ui.screens.booking

internal object ServiceItemNullType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
