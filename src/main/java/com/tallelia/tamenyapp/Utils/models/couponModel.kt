/*
 * Coupon record for Firebase Realtime Database: discount by points or percentage, usage flags, and
 * Any-typed dates that take a server timestamp placeholder on write and a Long on read.
 */
package com.tallelia.tamenyapp.Utils.models

import com.google.firebase.database.Exclude
import com.google.firebase.database.ServerValue

data class couponModel(

    var points:Int?=null,
    var percentage:Float?=null,
    var service:String?=null,
    var drId:String?=null,
    var disposable:Boolean = false,
    var remainingPoints:Int?=null,
    var multi:Boolean=false,
    var user: String? = null,

    var dateCreated:Any? = ServerValue.TIMESTAMP,
        var dateExpired:Any?,
        var dateRedeam:Any?
    ) {



    @get:Exclude
    val getdateCreatedLong get() = if (dateCreated != null && dateCreated is Long) dateCreated as Long else null
    /**
     * Missing or non-Long expiry yields 0L; the other getters yield null.
     */
    @get:Exclude
    val getdateExpiredLong get() = if (dateExpired != null &&dateExpired is Long) dateExpired as Long else 0L
    @get:Exclude
    val getdateRedeamLong get() = if (dateRedeam!= null && dateRedeam is Long) dateRedeam as Long else null






        /**
         * Firebase needs this no-arg form; passing null drops the server timestamp default.
         */
        constructor() : this(
            null,
            null,
            null,
            null,
            false,
            null,
            false,
            null,
            null,
            null,
            null
        )

    }
