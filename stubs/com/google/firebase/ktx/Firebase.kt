// Stand-in for Firebase (not served by the registries here): the entry point that
// com.google.firebase.remoteconfig.ktx extends.
package com.google.firebase.ktx

object Firebase
