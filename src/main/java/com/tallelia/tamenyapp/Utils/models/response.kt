/*
 * Data holder for a multicast id, success and failure integers, and a results list.
 */
package com.tallelia.tamenyapp.Utils.models

data class response(
        var multicast_id: Long,
        var success: Int,
        var failure: Int,
        var results: ArrayList<results>)
