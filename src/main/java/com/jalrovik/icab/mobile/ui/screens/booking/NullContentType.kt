package com.jalrovik.icab.mobile.ui.screens.booking

/**
 * Gives every item the same null content type, whatever the item.
 */
private object NullContentType : Function1<Any?, Nothing?> { override fun invoke(it: Any?): Nothing? = null }
