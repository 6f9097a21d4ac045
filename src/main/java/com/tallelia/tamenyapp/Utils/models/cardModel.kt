/*
 * Card record for Firebase Realtime Database; dates are typed Any to hold a server timestamp
 * placeholder on write and a Long on read.
 */
package com.tallelia.tamenyapp.Utils.models

import com.google.firebase.database.Exclude
import com.google.firebase.database.ServerValue

data class cardModel (
    var dateCreated: Any?=  ServerValue.TIMESTAMP,
    var dateExpired: Any,
    var dateRedeam: Any,
    var points: Int? = null,
    var price: String? = null,
    var currency: String? = null,
    var serial: String? = null,
    var user: String? = null,
    var type: String? = null,
    var district: String? = null,


) {


    @get:Exclude
    val getdateCreatedLong get() = if (dateCreated != null && dateCreated is Long) dateCreated as Long else null
    /**
     * Unlike its siblings, a non-Long expiry yields 0L, not null.
     */
    @get:Exclude
    val getdateExpiredLong get() = if (dateExpired != null &&dateExpired is Long) dateExpired as Long else 0L
    @get:Exclude
    val getdateRedeamLong get() = if (dateRedeam!= null && dateRedeam is Long) dateRedeam as Long else null




    /**
     * No-arg form lets Firebase deserialize; dates start as empty strings, so the getters fall
     * back.
     */
    constructor():this("","","",null,"","","","","","")






    constructor(dateExpired:Long,points: Int):this("",dateExpired,"",points,"","","","","","")

}
