package com.jalrovik.icab.mobile.ui.components

/** Which accent an illustration is tinted toward. */
enum class IllustrationTone { Cyan, Violet, Pink }
