/*
 * Lists the tone choices that PeopleConnectIllustration maps to theme colours.
 */
package com.jalrovik.icab.mobile.ui.illustrations

enum class PeopleTone { Violet, Cyan, Pink }
