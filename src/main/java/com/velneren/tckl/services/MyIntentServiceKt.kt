package com.velneren.tckl.services

/**
 * The action and extra keys are private to this file and must match between addHistory and
 * onHandleIntent.
 */
private const val ADD_HISTORY = "com.velneren.tckl.action.ADD_HISTORY"

private const val EXTRA_TICKLE_ID = "com.velneren.tckl.extra.TICKLE_ID"
private const val EXTRA_STATUS = "com.velneren.tckl.extra.STATUS"
private const val EXTRA_MESSAGE = "com.velneren.tckl.extra.MESSAGE"
