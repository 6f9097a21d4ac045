/*
 * Holds one option string, which defaults to SHORT when none is given.
 */
package com.tallelia.tamenyapp.Utils.models

data class Suffix(
    val option: String ="SHORT"
)
