/*
 * Holds two link strings, shortLink and previewLink, and each defaults to empty.
 */
package com.tallelia.tamenyapp.Utils.models

data class ShortLink(val shortLink: String = "",
                     val previewLink: String = "")
