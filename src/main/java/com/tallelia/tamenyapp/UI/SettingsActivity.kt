/*
 * Shows and saves the user's display settings: language, text size, dark theme and notifications.
 * onCreate fills the controls from local prefs, the global Const.Darktheme flag, the package
 * version and a single Firebase read of the stored text size. The two picker dialogs only record a
 * choice in langstring or textSize and update the labels. Nothing is applied or written until
 * saveIt runs. It then pushes each setting to the global view sizes, the locale, Firebase and
 * prefs, and restarts from SplashActivity so the next screens are built with them.
 */
package com.tallelia.tamenyapp.UI

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.Switch

import com.tallelia.tamenyapp.App
import com.tallelia.tamenyapp.R
import com.tallelia.tamenyapp.TamenyPrefs
import com.tallelia.tamenyapp.Utils.Const
import com.tallelia.tamenyapp.Utils.MyViews.MyAutoCompleteTextView
import com.tallelia.tamenyapp.Utils.MyViews.MyButton
import com.tallelia.tamenyapp.Utils.MyViews.MyEditTextView
import com.tallelia.tamenyapp.Utils.MyViews.MyTextView
import com.tallelia.tamenyapp.Utils.MyViews.MyTextViewsmall
import com.tallelia.tamenyapp.Utils.MyViews.MyTextViewsmallest
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import java.util.Locale

class SettingsActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * One Dialog is reused by both pickers; each picker replaces its content view, so the
     * listeners are bound to freshly inflated buttons every time.
     */
    internal lateinit var dialog: Dialog
    /**
     * Zero means no size was picked since this activity was created, and saveIt then leaves sizes
     * untouched.
     */
    private var textSize: Int = 0

    internal var mainColor: Int = 0

    /**
     * Indices 0, 1 and 2 are read as small, medium and large by both the Firebase read and the
     * size picker.
     */
    internal lateinit var mSizes: IntArray
    var tamenyPrefs: TamenyPrefs? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        tamenyPrefs = TamenyPrefs.get(this)
        // The theme has to be set before setContentView, or the layout would inflate with the
        // default theme.
        if (tamenyPrefs!!.user.isDark) {
            setTheme(R.style.Holo)
            mainColor = R.color.mytoolbarcolord
        } else {
            setTheme(R.style.AppTheme)
            mainColor = R.color.mytoolbarcolor
        }

        setContentView(R.layout.activity_settings)

        mSizes = resources.getIntArray(R.array.font_size)

        dialog = Dialog(this)

        // Only Arabic and English update the label; any other locale keeps the text from the
        // layout.
        if (application.resources.configuration.locale.language == "ar") {
            findViewById<MyTextView>(R.id.thelang).setText(R.string.arabic)
        } else if (application.resources
                .configuration.locale.language == "en"
        ) {
            findViewById<MyTextView>(R.id.thelang).setText(R.string.english)
        }

        // The dark switch starts from the in-memory flag, not from the stored user's isDark used
        // to pick the theme above.
        if (Const.Darktheme) {
            findViewById<Switch>(R.id.sw_darkTheme).isChecked = true
        }

        tamenyPrefs?.let {
            // The switch shows the disabled state, and saveIt passes its checked value straight
            // back to disableNotifications, so the meaning stays the same in both directions.
            val notfi = it.isNotificationDisabled()
            findViewById<Switch>(R.id.sw_notifications).isChecked = notfi
        }
        try {
            val pInfo =
                App.getAppContext().packageManager.getPackageInfo(
                    packageName,
                    0
                )
            val version = pInfo!!.versionName
            findViewById<MyTextViewsmall>(R.id.app_ver).setText("Tameny V $version")
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        //get text size data when in setting
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS")
            .child(App.mChannel()!!)
            .child("this").child(Const.FB_CHILD_TEXTSIZE)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {

                    // A stored size that matches none of the three array values leaves the label
                    // as it was.
                    if (dataSnapshot.exists()) {
                        val txtSize = dataSnapshot.getValue(Int::class.java)!!

                        if (txtSize == mSizes[0]) {
                            findViewById<MyTextView>(R.id.textsize).text = getString(R.string.small)
                        } else if (txtSize == mSizes[1]) {
                            findViewById<MyTextView>(R.id.textsize).text = getString(R.string.medium)
                        } else if (txtSize == mSizes[2]) {
                            findViewById<MyTextView>(R.id.textsize).text = getString(R.string.large)
                        }
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }

            })

        val actionBar = supportActionBar
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Clears the in-memory flag and writes false to the user's dark-theme node under the current
     * channel.
     */
    private fun lowerTheBlack() {
        Const.Darktheme = false
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS")
            .child(App.mChannel()!!).child("this")
            .child(Const.FB_CHILD_darktheme).setValue(false)
    }

    /**
     * Mirror of lowerTheBlack, setting both the flag and the stored value to true.
     */
    private fun raiseTheBlack() {
        Const.Darktheme = true
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS")
            .child(App.mChannel()!!).child("this")
            .child(Const.FB_CHILD_darktheme).setValue(true)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.thetextsize -> setTextSize()
            R.id.setlang -> setLanguage()
            R.id.savesetings -> saveIt()
        }
    }

    private fun setTextSize() {
        dialog.setContentView(R.layout.myradiopicker)
        val b1 = dialog.findViewById(R.id.button1) as Button
        val sm = dialog.findViewById(R.id.radiosmall) as RadioButton
        val md = dialog.findViewById(R.id.radiomed) as RadioButton
        val lr = dialog.findViewById(R.id.radiolarg) as RadioButton

        // If no radio button is checked, the dialog closes and the earlier choice stays.
        b1.setOnClickListener {
            if (sm.isChecked) {
                textSize = mSizes[0]
                findViewById<MyTextView>(R.id.textsize).text = getString(R.string.small)
            } else if (md.isChecked) {
                textSize = mSizes[1]
                findViewById<MyTextView>(R.id.textsize).text = getString(R.string.medium)
            } else if (lr.isChecked) {
                textSize = mSizes[2]
                findViewById<MyTextView>(R.id.textsize).text = getString(R.string.large)
            }
            dialog.dismiss()
        }
        dialog.setTitle(R.string.choose_lang)
        dialog.show()
    }

    private fun setLanguage() {
        dialog.setContentView(R.layout.myradiopicker2)
        val b1 = dialog.findViewById(R.id.button1) as Button
        val ar = dialog.findViewById(R.id.radioarabic) as RadioButton
        val en = dialog.findViewById(R.id.radioenglish) as RadioButton

        // Only the label and langstring change here; the locale itself is switched in saveIt.
        b1.setOnClickListener {

            if (ar.isChecked) {
                langstring = "ar"
                findViewById<MyTextView>(R.id.thelang).setText(R.string.arabic)
            } else if (en.isChecked) {
                langstring = "en"
                findViewById<MyTextView>(R.id.thelang).setText(R.string.english)
            }
            dialog.dismiss()

        }
        dialog.setTitle(R.string.choose_lang)
        dialog.show()
    }

    fun saveIt() {
        // Runs only after a language was chosen. Because langstring lives in the companion object,
        // a choice made on an earlier visit in the same process is also applied here.
        langstring?.let {
            val locale = Locale(it)
            Locale.setDefault(locale)
            val config = Configuration()
            // The layout direction is set from the locale, so Arabic switches the layout to
            // right-to-left.
            config.setLayoutDirection(locale)
            config.locale = locale
            baseContext.resources
                .updateConfiguration(config, baseContext.resources.displayMetrics)
            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS")
                .child(App.mChannel()!!).child("this").child(Const.FB_CHILD_lang)
                .setValue(it)
        }

        if (textSize != 0) {
            // Smaller view types get offsets from the chosen size. For example, with 18,
            // MyTextView gets 18, MyTextViewsmall 15, MyTextViewsmallest 12, and edit fields,
            // buttons and auto-complete views 18.
            MyTextView.setGlobalSize(textSize.toFloat())
            MyTextViewsmall.setGlobalSize((textSize - 3).toFloat())
            MyTextViewsmallest.setGlobalSize((textSize - 6).toFloat())
            MyEditTextView.setGlobalSize(textSize.toFloat())
            MyButton.setGlobalSize(textSize.toFloat())
            MyAutoCompleteTextView.setGlobalSize(textSize.toFloat())
            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS")
                .child(App.mChannel()!!).child("this")
                .child(Const.FB_CHILD_TEXTSIZE)
                .setValue(textSize)

        }

        // The theme is written on every save, whether or not the switch was moved.
        if (findViewById<Switch>(R.id.sw_darkTheme).isChecked) {
            raiseTheBlack()
        } else {
            lowerTheBlack()
        }

        tamenyPrefs?.disableNotifications(findViewById<Switch>(R.id.sw_notifications).isChecked)
        tamenyPrefs?.logout() // drops only the cached user record, so SplashActivity reads the saved one
        // Restarting at SplashActivity and finishing this screen lets the new theme, locale and
        // sizes take effect on screens created after this point.
        startActivity(Intent(this, SplashActivity::class.java))
        finish()
    }

    override fun onBackPressed() {
        // super finishes the activity first, and then the splash screen is opened. Choices that
        // were not saved are discarded without being written.
        super.onBackPressed()
        this.startActivity(Intent(this, SplashActivity::class.java))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The action-bar up arrow goes to SplashActivity, not the parent activity, and
            // returning true marks the event as consumed.
            android.R.id.home -> {
                this.startActivity(Intent(this, SplashActivity::class.java))
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Shared across all instances of this activity for the life of the process, and not saved
         * anywhere else.
         */
        private var langstring: String? = null
    }
}
