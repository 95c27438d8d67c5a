package com.jalrovik.icab.mobile.ui.theme

// The theme's colours under the spelling most screens use; a file of their own, since both
// spellings share one JVM getter name.
val icabAccent = IcabAccent
val icabStatusPending = IcabStatusPending
val icabStatusRejected = IcabStatusRejected
val icabStatusValidated = IcabStatusValidated
