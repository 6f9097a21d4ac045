/*
 * Pairs a required DynamicLinkInfo with a Suffix, which defaults to Suffix().
 */
package com.tallelia.tamenyapp.Utils.models

data class ShortRequest(
        val dynamicLinkInfo: DynamicLinkInfo,
        val suffix: Suffix = Suffix()
)
