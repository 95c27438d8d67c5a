package com.jalrovik.icab.shared;

/**
 * Placeholder only — Android resources use {@link com.jalrovik.icab.mobile.R}.
 */
public final class R {
    private R() {}
}
