/*
 * Dynamic-link data: only link is required, and the domain and Android info fall back to defaults.
 */
package com.tallelia.tamenyapp.Utils.models

data class DynamicLinkInfo(
        val dynamicLinkDomain: String = "links.sample-host.example",
        val link: String,
        val androidInfo: AndroidInfo = AndroidInfo()
)
