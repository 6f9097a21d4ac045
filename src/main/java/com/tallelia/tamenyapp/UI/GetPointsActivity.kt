/*
 * Lets the user redeem a card code for points. Text in the device's language comes from Remote
 * Config. On a button press, the code is checked and Payment/cards/<code> is read once from the
 * Realtime Database. A valid card credits its points, clears the field and is copied with the user
 * and a server timestamp into cards_history. The original is deleted only after that copy is
 * saved. Most outcomes show a snackbar. Cancellation, a card that can't be parsed, and null or
 * non-positive points do nothing.
 */
package com.tallelia.tamenyapp.UI

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.inputmethod.InputMethodManager
import com.tallelia.tamenyapp.App
import com.tallelia.tamenyapp.R
import com.tallelia.tamenyapp.Utils.MyViews.MyButton
import com.tallelia.tamenyapp.Utils.MyViews.MyEditTextView
import com.tallelia.tamenyapp.Utils.MyViews.MyTextView
import com.tallelia.tamenyapp.Utils.Myfun
import com.tallelia.tamenyapp.Utils.models.cardModel
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import org.jetbrains.anko.onClick
import timber.log.Timber
import java.util.Locale

class GetPointsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_points)

        // An Arabic locale uses the _ar key and every other language the _en key. Both get two
        // leading line breaks and an asterisk.
        findViewById<MyTextView>(R.id.txt).text = if (Locale.getDefault().language == "ar") {
            "\n\n *" + App.mFirebaseRemoteConfig.getString("get_points_txt_ar")
        } else {
            "\n\n *" + App.mFirebaseRemoteConfig.getString("get_points_txt_en")
        }

        findViewById<MyButton>(R.id.btn_redeme).onClick {

            val view = this.currentFocus
            // Hide the keyboard only when some view has focus
            if (view != null) {
                (this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
            }

            // A trimmed code shorter than two characters is rejected before any database access.
            if (findViewById<MyEditTextView>(R.id.edt_card).text.toString().trim().length >= 2) {

                val cardval = findViewById<MyEditTextView>(R.id.edt_card).text.toString().trim()

                // The code becomes a database child key, and Realtime Database keys cannot contain
                // . $ [ or ]. Codes with those characters, or with %, are rejected here.
                if (!cardval.contains("$") && !cardval.contains("%") && !cardval.contains(".") && !cardval.contains("[") && !cardval.contains("]")) {
                    App.mFirebaseDatabaseReference().child("Payment").child("cards").child(cardval).addListenerForSingleValueEvent(object : ValueEventListener {
                        // Cancellation is ignored, so the user gets no feedback.
                        override fun onCancelled(p0: DatabaseError?) {

                        }

                        override fun onDataChange(p0: DataSnapshot) {
                            if (p0.exists()) {
                                var card = p0.getValue(cardModel::class.java)
                                if (card != null) {

                                    Timber.e(card.getdateExpiredLong.toString())
                                    Timber.e(System.currentTimeMillis().toString())

                                    // Expiry is checked against the device clock and is inclusive.
                                    // A card whose expiry equals the current millisecond counts as
                                    // expired.
                                    if (System.currentTimeMillis() >= card.getdateExpiredLong) {
                                        Myfun.SnackbarIt(getString(R.string.code_expired)
                                                , this@GetPointsActivity)

                                    } else {
                                        // Null, zero or negative points end here with no message
                                        // and no history write.
                                        if (card.points != null) {
                                            if (card.points!! > 0) {
                                                // The field is read again here rather than reusing
                                                // cardval. Both values are trimmed, so they match
                                                // unless the text changed while the read was
                                                // pending.
                                                Myfun.addPoint("card", findViewById<MyEditTextView>(R.id.edt_card).text.toString().trim(), card.points!!)
                                                findViewById<MyEditTextView>(R.id.edt_card).setText("")
                                                Myfun.SnackbarIt((card.points!!).toString() + " " + getString(R.string.x_points_added)
                                                        , this@GetPointsActivity)

                                                // ServerValue.TIMESTAMP becomes server time when the
                                                // history entry is written.
                                                card.user = App.mChannel()
                                                card.dateRedeam = ServerValue.TIMESTAMP

                                                // The card is removed from cards only after the
                                                // history write succeeds. If that write fails, the
                                                // card stays in place.
                                                App.mFirebaseDatabaseReference().child("Payment").child("cards_history")
                                                        .child(cardval).setValue(card).addOnSuccessListener {
                                                            App.mFirebaseDatabaseReference().child("Payment").child("cards")
                                                                    .child(cardval).removeValue()
                                                        }
                                            }
                                        }

                                    }

                                }
                            } else {
                                // No node was found under cards. Either the code is unknown or it
                                // was removed by an earlier redemption.
                                Myfun.SnackbarIt(getString(R.string.code_not_exist)
                                        , this@GetPointsActivity)
                            }
                        }
                    })
                } else {
                    Myfun.SnackbarIt(getString(R.string.code_not_valid), this@GetPointsActivity)
                }

            } else {
                // Codes that are too short get the same message as codes with forbidden
                // characters.
                Myfun.SnackbarIt(getString(R.string.code_not_valid), this@GetPointsActivity)
            }

        }
    }
}
