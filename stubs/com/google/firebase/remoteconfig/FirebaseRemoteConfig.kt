// Stand-in for Firebase Remote Config (not served by the registries here) and its server.
// The server lives in this process: a run publishes its values with RemoteConfigServer.published;
// none published (null) stands for the server out of reach, and a fetch then fails.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object RemoteConfigServer {
    var published: Map<String, String>? = null
}

class FirebaseRemoteConfig internal constructor() {
    private var defaults: Map<String, Any> = emptyMap()
    private var activated: Map<String, String> = emptyMap()

    /**
     * This stub ignores the settings, so every fetch reaches the server; Firebase instead serves
     * cached values within the minimum fetch interval.
     */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        return Tasks.forResult(null)
    }

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        this.defaults = HashMap(defaults)
        return Tasks.forResult(null)
    }

    /** Fetches the published values and activates them; fails when the server can't be reached. */
    fun fetchAndActivate(): Task<Boolean> {
        val fetched = RemoteConfigServer.published
            ?: return Tasks.forException(Exception("Remote Config server not reachable"))
        val changed = fetched != activated
        activated = HashMap(fetched)
        return Tasks.forResult(changed)
    }

    fun getString(key: String): String = activated[key] ?: defaults[key]?.toString() ?: ""

    fun getLong(key: String): Long = activated[key]?.toLong() ?: (defaults[key] as? Number)?.toLong() ?: 0L
}
