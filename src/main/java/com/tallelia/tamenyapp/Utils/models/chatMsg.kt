/*
 * Immutable chat message holding sender, receiver, channel and text; only user2token has no
 * default.
 */
package com.tallelia.tamenyapp.Utils.models

data class chatMsg(
                val user2token:String,
                val senderUID:String="",
                  val senderName:String="",
                  val receiverUID:String="",
                  val channel:String="",
                  val message:String="",
                )
