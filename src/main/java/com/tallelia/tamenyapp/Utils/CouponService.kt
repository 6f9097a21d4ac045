/*
 * Static checks for a coupon model. isCouponOk tests expiry and then the optional service and drId
 * restrictions. isForme tests whether the coupon belongs to the current channel. CalcCoupon turns
 * a point total into the points the coupon covers. The three methods share no state.
 */
package com.tallelia.tamenyapp.Utils

import com.tallelia.tamenyapp.App
import com.tallelia.tamenyapp.Utils.models.couponModel

import timber.log.Timber

class CouponService{
    companion object {
        /**
         * Passes when unexpired and each restriction the coupon sets, service or drId, equals the
         * given one. A coupon with neither set passes.
         */
        fun isCouponOk(coupon: couponModel, service: String, drId: String?): Boolean {
            // dateExpired must hold a Long of epoch milliseconds. The expiry instant itself
            // already counts as expired.
            if (System.currentTimeMillis() >= coupon.dateExpired as Long) {
                Timber.e(" dateExpired not")
                return false
            }
            Timber.e(System.currentTimeMillis().toString() + " " + coupon.dateExpired)
            if (coupon.service != null) {
                if (coupon.service == service) {
                    if (coupon.drId != null) {
                        Timber.e(" drId  " + (coupon.drId == drId).toString())
                        return coupon.drId == drId
                    }
                } else {
                    Timber.e(" service not")
                    return false
                }
            } else if (coupon.drId != null) {
                if (coupon.drId == drId) {
                    if (coupon.service != null) {
                        Timber.e(" service " + (coupon.service == service).toString())
                        return coupon.service == service
                    }else {
                        Timber.e(" service not")
                        return true
                    }
                } else {
                    Timber.e(" drId not")
                    return false
                }
            }
            return true
        }

        fun isForme(coupon: couponModel): Boolean {
            // Disposable coupons and coupons with no user apply to anyone.
            return coupon.disposable || coupon.user == App.mChannel() || coupon.user == null
        }

        /**
         * With percentage null, points is a cap: cap 100 and 40 points give 40. A percentage of
         * 0.2 on 250 gives round(50.0) = 50, or 30 with a cap of 30. A percentage above 1, or
         * neither field set, gives 0.
         */
        fun CalcCoupon(coupon: couponModel, points: Int): Int {
            return if (coupon.percentage == null) {
                if (coupon.points != null) {
                    if (coupon.points!! < points) coupon.points!! else points
                } else 0
            } else if (coupon.percentage!! <= 1) {
                val per = Math.round(points.toFloat() * coupon.percentage!!)
                if (coupon.points != null) {
                    if (per > coupon.points!!) coupon.points!! else per
                } else Math.round(points.toFloat() * coupon.percentage!!)
            } else 0
        }
    }
}
