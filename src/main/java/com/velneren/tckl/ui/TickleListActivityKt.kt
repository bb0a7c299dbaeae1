package com.velneren.tckl.ui

/**
 * Stored true means sort by name, false means by date; the default is date.
 */
const val PREFS_KEY_SORT_ORDER = "sort_order"
/**
 * Notifications default to on when the key has never been written.
 */
const val PREFS_KEY_NOTIFY_ME = "notify_me"
