/*
 * Shows another user's profile, where the user id comes either from a link's last path segment or
 * from a "scnduser" intent extra. The theme is chosen from stored preferences before the layout is
 * inflated. A one-time Firebase read of USRS/DATAUSRS/<id>/this/doctor then decides which fragment
 * fills profile_container. A true value loads the doctor profile, and any other existing value
 * loads the patient profile with the privat flag. A missing node closes the activity.
 */
package com.tallelia.tamenyapp.UI.EActivity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

import com.tallelia.tamenyapp.App
import com.tallelia.tamenyapp.R
import com.tallelia.tamenyapp.TamenyPrefs
import com.tallelia.tamenyapp.UI.Fragments.ProfiledrFragment
import com.tallelia.tamenyapp.UI.Fragments.ProfilepsntFragment
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class ProfileActivity : AppCompatActivity() {

    private var tamenyPrefs: TamenyPrefs? = null
    var scnduser = ""
    var privat = ""





    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Preferences must be loaded first, because the theme choice below reads the stored user's
        // dark setting.
        tamenyPrefs = TamenyPrefs.get(this)

        // setTheme runs before setContentView so that the inflated views take the chosen theme.
        if (tamenyPrefs!!.user.isDark) {
            setTheme(R.style.Holo)
        } else {
            setTheme(R.style.AppTheme)
        }

        setContentView(R.layout.activity_profile)

        val appLinkIntent = intent
        val action = appLinkIntent.action
        val data = appLinkIntent.data

        // A link such as .../u/abc gives scnduser "abc", and link-opened profiles always use
        // privat "false".
        if (data != null) {
            scnduser = data.lastPathSegment
            privat = "false"
        } else {
            scnduser = appLinkIntent.getStringExtra("scnduser") as String

            // When the "privat" extra is absent, the flag falls back to "false".
            privat = appLinkIntent.getStringExtra("privat") ?: "false"
        }
        if (scnduser != null) {
            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(scnduser).child("this")
                    .child("doctor").addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            // Results that arrive after the activity is finishing or destroyed are
                            // not acted on, and a missing node ends the activity instead.
                            if (dataSnapshot.exists() && !this@ProfileActivity.isDestroyed && !this@ProfileActivity.isFinishing) {


                                // Only an exact true selects the doctor profile, so a null value
                                // goes to the patient branch.
                                val isDoctor = dataSnapshot.getValue(Boolean::class.java)

                                // Doctors get the doctor profile, everyone else the patient profile
                                if (isDoctor == true) {
                                    val transaction = supportFragmentManager.beginTransaction()
                                    val f = ProfiledrFragment()
                                    f.setscnduser(scnduser)
                                    if (!this@ProfileActivity.isDestroyed) {
                                        // State loss is allowed here because the callback can
                                        // arrive after the activity has saved its state.
                                        transaction.replace(R.id.profile_container, f).commitAllowingStateLoss()
                                    }
                                } else {
                                    val transaction = supportFragmentManager.beginTransaction()
                                    val f = ProfilepsntFragment()

                                    f.setscnduser(scnduser, privat)


                                    if (!this@ProfileActivity.isDestroyed) {
                                        transaction.replace(R.id.profile_container, f).commitAllowingStateLoss()
                                    }
                                }


                            } else {
                                finish()
                            }

                        }

                        override fun onCancelled(databaseError: DatabaseError) {

                        }
                    })

            val actionBar = supportActionBar
            // The Up arrow enabled here is handled by the android.R.id.home branch in
            // onOptionsItemSelected.
            actionBar!!.setDisplayHomeAsUpEnabled(true)
        }else{
            finish()
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // Up simply finishes this screen, returning to whatever launched it rather than to a
            // declared parent.
            android.R.id.home -> {
                finish()
                return true
            }

        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()

    }
}
