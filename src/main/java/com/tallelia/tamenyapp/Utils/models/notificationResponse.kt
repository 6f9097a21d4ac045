/*
 * Data holder wrapping one mutable response value, with generated equals and copy.
 */
package com.tallelia.tamenyapp.Utils.models

data class notificationResponse(
        var response: response

)
