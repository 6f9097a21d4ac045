/*
 * Describes a user profile with contact details, chat and call offers with their prices, display
 * settings, points and device details, and converts it to and from JSON text with Gson. The two
 * secondary constructors take only an email (and optionally the doctor flag) and leave every other
 * field at the primary constructor's default values.
 */
package com.tallelia.tamenyapp.Utils.models

import com.google.gson.Gson

data class User(
    var email: String ?=null ,
    var photourl: String ?=null ,
    var lastOnline: String ?=null ,
    var state: Boolean =false,
    var mobilenumber: String ?=null ,
    var displayname: String ?=null ,
    var chatdate: String ?=null ,
    var Private_Ask: Boolean =false,
    var Private_Ask_price: String ?=null,
    var Private_Chat: Boolean =false,
    var VideoCallTimes: Boolean =false,
    var VideoCallTimes_price: String ?=null,
    var VoiceCallTimes: Boolean =false,
    var VoiceCallTimes_price: String ?=null,
    var Private_Chat_30_price: String ?=null,
    var Private_Chat_7_price: String ?=null,
    var isDark: Boolean =false,
    var points: Long =0,
    var token: String ?=null ,
    var lang: String ?=null,
    var txtsz: Int =0,
    var doctor: Boolean=false,
    val SignUp_ref: String ?=null ,
    val model: String? =null ,
    val manufacturer: String? =null ,
    val verCode: Int=0,
    val Timezone: Int=0,
    val API: Int=0,
) {
    /**
     * All 28 arguments are passed by position in declaration order, so adding or reordering a
     * primary field means updating this list and the next one.
     */
    constructor(email: String) : this(email, null, null, false, null, null, null, false, null, false, false, null,
        false, null, null, null, false, 0L, null, null, 0, false, null, null, null, 0, 0, 0)

    constructor(email: String, isDoctor: Boolean) : this(email, null, null, false, null, null, null, false, null,
        false, false, null, false, null, null, null, false, 0L, null, null, 0, isDoctor, null, null, null, 0, 0, 0)

    /**
     * Gson writes each property under its declared name, including the read-only device fields.
     */
    fun serialize(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
    companion object {
        /**
         * JSON keys must match property names exactly, including casing such as Private_Ask,
         * because Gson maps keys to fields by name.
         */
        fun deSerialize(serializedData : String) : User {
            val gson = Gson()
            return gson.fromJson(serializedData, User::class.java)
        }
    }
}
