package com.jalrovik.icab.shared.presentation.home

/**
 * 10_000 ms gives one poll every 10 seconds.
 */
private const val POLL_INTERVAL_MS = 10_000L

private const val LIST_PAGE_SIZE = 10
