package com.velneren.tckl

/**
 * Build settings that a Gradle build would generate; this build is a debug build.
 */
object BuildConfig {
    /**
     * Always true here, so code that checks DEBUG takes its debug branch.
     */
    const val DEBUG = true
}
