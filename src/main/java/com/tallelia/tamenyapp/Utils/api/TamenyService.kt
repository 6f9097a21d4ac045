/*
 * Retrofit API that POSTs a chatMsg body to the relative path msg and expects a
 * notificationResponse; ENDPOINT is read once from the remote-config key SERVER_URL when the
 * companion object initializes.
 */
package com.tallelia.tamenyapp.Utils.api

import com.tallelia.tamenyapp.App
import com.tallelia.tamenyapp.Utils.models.chatMsg
import com.tallelia.tamenyapp.Utils.models.notificationResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface TamenyService {

    @POST("msg")
    fun msg(@Body msg: chatMsg): Call<notificationResponse>

    companion object {
        var ENDPOINT: String? = null
            private set

        init {
            ENDPOINT = App.mFirebaseRemoteConfig.getString("SERVER_URL")
        }
    }
}
