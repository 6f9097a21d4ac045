/*
 * Data holder pairing a message_id string with an error string.
 */
package com.tallelia.tamenyapp.Utils.models

data class results(
        var message_id: String,
        var error: String

)
