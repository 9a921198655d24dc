// Stand-in for Firebase Remote Config's Kotlin extensions (not served by the registries here).
package com.google.firebase.remoteconfig.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

private val shared = FirebaseRemoteConfig()

/**
 * This stub needs no initialized FirebaseApp, unlike Firebase, whose getter fails without one.
 */
val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = shared

fun remoteConfigSettings(init: FirebaseRemoteConfigSettings.Builder.() -> Unit): FirebaseRemoteConfigSettings =
    FirebaseRemoteConfigSettings.Builder().apply(init).build()
