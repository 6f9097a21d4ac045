/*
 * Android section of a dynamic link, with a package name and fallback link that both have
 * defaults.
 */
package com.tallelia.tamenyapp.Utils.models

data class AndroidInfo(
        val androidPackageName: String = "com.tallelia.tamenyapp",
        val androidFallbackLink: String = "https://app.sample-host.example/landing.html"
)
