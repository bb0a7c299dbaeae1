// Stand-in for Google's Firebase Remote Config cloud service, which is not reachable here: it does
// only what the app calls. Defaults are read from the app's XML resource; a fetch has no server to
// ask, so it completes unsuccessfully and the values stay the defaults.
package com.google.firebase.remoteconfig

import android.content.Context
import android.content.res.XmlResourceParser
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {
    private val defaults = mutableMapOf<String, String>()
    /** With no server to fetch from, the fetch interval has nothing to govern. */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Tasks.forResult(null)

    /** Reads a defaults file of `<entry><key>K</key><value>V</value></entry>` elements. */
    fun setDefaultsAsync(resourceId: Int): Task<Void?> {
        // Parsed at once on the calling thread, so the returned task is already complete; the real
        // call does this in the background.
        val parser = applicationContext().resources.getXml(resourceId)
        var tag: String? = null
        var key: String? = null
        while (parser.next() != XmlResourceParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlResourceParser.START_TAG -> tag = parser.name
                XmlResourceParser.END_TAG -> tag = null
                XmlResourceParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> key?.let { defaults[it] = parser.text.trim() }
                }
            }
        }
        parser.close()
        return Tasks.forResult(null)
    }

    fun fetchAndActivate(): Task<Boolean> =
        Tasks.forException(IllegalStateException("No remote config server is reachable."))

    fun getValue(key: String) = FirebaseRemoteConfigValue(defaults[key])

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance

        // The real service is handed the application by its own start-up; the stand-in asks the
        // running process for it.
        private fun applicationContext() = Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication").invoke(null) as Context
    }
}

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 12 * 60 * 60

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

class FirebaseRemoteConfigValue(private val value: String?) {
    /** A missing key reads as 0. */
    fun asLong(): Long = value?.toLong() ?: 0L
}
