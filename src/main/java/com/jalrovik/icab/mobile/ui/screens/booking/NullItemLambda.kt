package com.jalrovik.icab.mobile.ui.screens.booking

/**
 * Stateless singleton returning null for every item; one instance serves all callers.
 */
internal object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(`item` : Any?) : Nothing? =
        null
}
