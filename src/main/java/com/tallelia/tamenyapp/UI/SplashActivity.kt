/*
 * Launch screen that decides where the app opens: checkUpdate compares the installed version code
 * with the remote-config "App_version" and may show an update dialog, then loadUser sends the user
 * to login, a no-connection screen, the main screen or the user-type screen. Routing depends on
 * App.mFirebaseUser(), connectivity and the isLoggedIn flag cached in onCreate. The user record
 * comes from the realtime database node USRS/DATAUSRS/<mChannel>/this, and the same node receives
 * token, version, timezone and device data. getsettings applies theme, locale and text size from
 * the stored user, so setUser must run before it for fresh values to take effect. The routing
 * branches start the next activity and then finish this one.
 */
package com.tallelia.tamenyapp.UI

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity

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
import com.tallelia.tamenyapp.Utils.Myfun
import com.tallelia.tamenyapp.Utils.models.User
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId

import java.util.Arrays
import java.util.Locale
import java.util.TimeZone

import timber.log.Timber

class SplashActivity : AppCompatActivity(), GoogleApiClient.OnConnectionFailedListener {


    /**
     * Set in onCreate before any other method runs; every later access uses safe calls, so a null
     * value skips the prefs reads and writes instead of throwing.
     */
    var tamenyPrefs: TamenyPrefs? = null
    /**
     * Copied once in onCreate; when true, checkUpdate skips the version comparison. The optional
     * dialog's "no" button writes the prefs value, not this field, so that choice only applies on
     * a later launch.
     */
    private var isHIDE_UPDATE = false
    /**
     * Chooses between loadUser's two routes: the immediate jump to MainActivity or the database
     * check of the "doctor" child.
     */
    private var isLoggedIn = false
   /**
    * Optional "ref" extra from the launching intent. It is passed on to UserTypeActivity only in
    * the branch where the stored "doctor" child is absent.
    */
   var ref: String? = null
    /**
     * The flags must be cached before checkUpdate, because checkUpdate and loadUser read them
     * synchronously.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.setPendingNotificationsCount(0)
        this.tamenyPrefs = TamenyPrefs.get(this)
        this.isHIDE_UPDATE = this.tamenyPrefs?.isHIDE_UPDATE ?: false
        this.isLoggedIn = this.tamenyPrefs?.isLoggedIn ?: false
        ref = intent.getStringExtra("ref")
        checkUpdate()

    }

    /**
     * Writes the device's UTC offset in whole hours and the installed version code under the
     * user's node. Integer division truncates: a rawOffset of 19800000 ms (5.5 h) is stored as 5.
     * rawOffset does not include daylight saving.
     */
    private fun getappver() {
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("this").child("Timezone").setValue(TimeZone.getDefault().rawOffset / (1000 * 60 * 60))

        // If the package lookup fails, only verCode is skipped; the timezone has already been
        // written.
        try {
            val pInfo = App.getAppContext().packageManager.getPackageInfo(packageName, 0)
            val verCode = pInfo.versionCode

            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("this").child("verCode").setValue(verCode)

        } catch (e: PackageManager.NameNotFoundException) { }
    }

    /**
     * Shows an update dialog only when the version code is non-zero, updates are not hidden and
     * the installed code is below the remote one. For example, installed 12 and remote 14 shows a
     * dialog, while installed 14 and remote 12 goes straight to loadUser. Both fall-through
     * branches also call loadUser.
     */
    fun checkUpdate() {
val verCode=packageManager.getPackageInfo(packageName, 0).versionCode
      if (verCode!=0 && !isHIDE_UPDATE) {
          if (verCode<App.mFirebaseRemoteConfig.getLong("App_version")) {
              // A forced update gives no way to continue: the dialog has no negative button, and
              // both accepting and cancelling finish the activity without calling loadUser.
              if (App.mFirebaseRemoteConfig.getBoolean("force_update"))
              {
                  Timber.e(verCode.toString()+"   "+App.mFirebaseRemoteConfig.getLong("App_version"))
                  AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                          .setTitle(R.string.update)
                          .setMessage(getString(R.string.update_details))
                          .setPositiveButton(R.string.yes) { dialog, which ->
                              val appPackageName = this@SplashActivity.packageName // getPackageName() from Context or Activity object
                              // The forced path opens the store's web page directly, with no
                              // app-scheme attempt first.
                              startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?ref=$appPackageName")))
                             finish()
                          }.setOnCancelListener { finish() }
                          .show()
              }

              else{
                  AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                          .setTitle(R.string.update)
                          .setMessage(getString(R.string.update_details))
                          .setPositiveButton(R.string.yes) { _, _ ->
                              val appPackageName = this@SplashActivity.packageName // getPackageName() from Context or Activity object
                              try {
                                  startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?ref=$appPackageName")))
                              } catch (anfe: android.content.ActivityNotFoundException) {
                                  startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?ref=$appPackageName")))
                              }
                              finish()
                          }
                          .setNegativeButton(R.string.no) { _, _ ->

                              tamenyPrefs?.isHIDE_UPDATE = true
                              loadUser() }.show()
              }
          }

          else loadUser()}
      else loadUser()
    }

     /**
      * Checks run in order: no signed-in Firebase user goes to LoginActivity, no network goes to
      * NoConnectionActivity, and only then does isLoggedIn choose between the fast path and the
      * database lookup.
      */
     private fun loadUser() {
        if (App.mFirebaseUser() == null) {
            val intent = Intent(this, LoginActivity::class.java)
            // REORDER_TO_FRONT brings an existing LoginActivity in the task forward instead of
            // stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
            finish()
        } else {
            if (!isNetworkAvailable()) {
                val intent = Intent(this, NoConnectionActivity::class.java)
                startActivity(intent)
                finish()
            } else {
                // The fast path starts MainActivity without waiting for the database read. Its
                // callback arrives after this activity has finished: it refreshes the stored user
                // for later screens, or launches UserTypeActivity on top when the node does not
                // exist.
                if (isLoggedIn) {
                    // the stored user's settings and role, as the slower path applies them below
                    getsettings()
                    // Falls back to false when no user is stored or the stored user has no doctor
                    // value.
                    Const.isAdoc = tamenyPrefs?.user?.doctor ?: false

                    App.mFirebaseDatabaseReference()
                            .child("USRS").child("DATAUSRS").child(App.mChannel()).child("this")
                            .addListenerForSingleValueEvent(object : ValueEventListener {

                                override fun onDataChange(dataSnapshot: DataSnapshot) {
                                    if (dataSnapshot.exists()) {
                                        Timber.e("${dataSnapshot.getValue(User::class.java)}")
                                        tamenyPrefs?.setUser(dataSnapshot.getValue(User::class.java))
                                        Timber.e("${tamenyPrefs?.user}")
                                    }
                                    else
                                    {

                                        val intent = Intent(this@SplashActivity, UserTypeActivity::class.java)
                                        this@SplashActivity.startActivity(intent)
                                        this@SplashActivity.finish()
                                    }
                                }

                                // A cancelled read starts no activity here, which leaves only the
                                // MainActivity launch below.
                                override fun onCancelled(databaseError: DatabaseError) {

                                }
                            })

                    val intent = Intent(this, MainActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

                    startActivity(intent)
                    finish()
                } else {
                    // A stored "doctor" flag means the user type was already chosen
                    App.mFirebaseDatabaseReference()
                            .child("USRS").child("DATAUSRS").child(App.mChannel()).child("this").child("doctor")
                            .addListenerForSingleValueEvent(object : ValueEventListener {
                                // Only the existence of the "doctor" child matters here; its value
                                // is read later from the full record.
                                override fun onDataChange(dataSnapshot: DataSnapshot) {
                                    if (dataSnapshot.exists()) {

                                        // The whole node is read a second time because the first
                                        // listener received only the "doctor" child, and setUser
                                        // needs the complete User.
                                        App.mFirebaseDatabaseReference()
                                                .child("USRS").child("DATAUSRS").child(App.mChannel()).child("this")
                                                .addListenerForSingleValueEvent(object : ValueEventListener {

                                                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                                                        if (dataSnapshot.exists()) {
                                                        Timber.e("${dataSnapshot.getValue(User::class.java)}")

                                                        // setUser must come before getsettings, otherwise
                                                        // theme, language and text size would come from the
                                                        // previously stored user.
                                                        tamenyPrefs?.setUser(dataSnapshot.getValue(User::class.java))
                                                        if (tamenyPrefs == null) {
                                                        }
                                                        Timber.e("${tamenyPrefs?.user}")
                                                        getsettings()
                                                        Myfun.check_frst_Points()
                                                        // A stored user with no doctor value is sent to
                                                        // UserTypeActivity to choose a type, even though the
                                                        // earlier read found the child.
                                                        if (tamenyPrefs?.user?.doctor != null) {

                                                            Const.isAdoc=tamenyPrefs?.user?.doctor?:false

                                                            // The two shortcut methods each replace the whole
                                                            // dynamic-shortcut list with one entry, so only the
                                                            // shortcut matching the user's role remains.
                                                            if (  tamenyPrefs?.user?.doctor!!)
                                                            PostShortCut()
                                                            else{AskShortCut()}

                                                            val intent = Intent(this@SplashActivity, MainActivity::class.java)
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

                                                            this@SplashActivity.startActivity(intent)
                                                            this@SplashActivity.finish()
                                                        } else {
                                                            val intent = Intent(this@SplashActivity, UserTypeActivity::class.java)


                                                            this@SplashActivity.startActivity(intent)
                                                            this@SplashActivity.finish()
                                                        }
                                                        } else {
                                                            // Reached when the node disappeared between the two
                                                            // reads.
                                                            val intent = Intent(this@SplashActivity, UserTypeActivity::class.java)
                                                            this@SplashActivity.startActivity(intent)
                                                            this@SplashActivity.finish()
                                                        }

                                                    }

                                                    override fun onCancelled(databaseError: DatabaseError) {

                                                    }
                                                })
                                    } else {

                                        // The doctor child is absent, so the user type has not
                                        // been chosen yet; the referral extra goes along only when
                                        // one was received.
                                        val intent = Intent(this@SplashActivity, UserTypeActivity::class.java)
                                        if (ref!=null)
                                        { intent.putExtra("ref",ref)}

                                        this@SplashActivity.startActivity(intent)
                                        this@SplashActivity.finish()
                                    }
                                }

                                // A cancelled read here starts no activity, so navigation never
                                // leaves this screen.
                                override fun onCancelled(databaseError: DatabaseError) {

                                }
                            })
                    // These writes run right after the listener is registered, without waiting for
                    // its result, so they happen on every non-fast-path launch.
                    App.mFirebaseDatabaseReference()
                            .child("USRS").child("DATAUSRS").child(App.mChannel()).child("this").child("token").setValue(FirebaseInstanceId.getInstance().token)
                    Myfun.calcPoints()

                    getappver()
                }
            }
        }
    }
    /**
     * Dynamic shortcuts exist only from API 25 (N_MR1), so older devices do nothing. Assigning
     * dynamicShortcuts replaces any existing dynamic shortcuts, including "id1" from AskShortCut.
     */
    fun PostShortCut(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            val shortcutManager = this.getSystemService(ShortcutManager::class.java)

            val shortcut = ShortcutInfo.Builder(this, "id2")
                    .setShortLabel(getString(R.string.post))
                    .setLongLabel(getString(R.string.post_somthing))
                    .setIcon(Icon.createWithResource(this, R.drawable.lo2))
                    .setIntent(
                            Intent(this, PostAPostActivity::class.java)
                                    .setAction(Intent.ACTION_VIEW))
                    .build()

            shortcutManager.dynamicShortcuts = Arrays.asList(shortcut)
        }
    }
    /**
     * Same pattern as PostShortCut, but it installs the "id1" shortcut to AskActivity and removes
     * "id2".
     */
    fun AskShortCut(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            val shortcutManager = this.getSystemService(ShortcutManager::class.java)

            val shortcut = ShortcutInfo.Builder(this, "id1")
                    .setShortLabel(getString(R.string.ask))
                    .setLongLabel(getString(R.string.ask_slide))
                    .setIcon(Icon.createWithResource(this, R.drawable.lo2))
                    .setIntent(
                            Intent(this, AskActivity::class.java)
                                    .setAction(Intent.ACTION_VIEW))
                    .build()

            shortcutManager.dynamicShortcuts = Arrays.asList(shortcut)
        }
    }
    override fun onResume() {
        super.onResume()
    }

    /**
     * Returns true when an active network reports itself connected. With no active network (for
     * example, airplane mode) activeNetworkInfo is null and the result is false. Being connected
     * does not prove the internet is reachable.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }



    /**
     * Required by GoogleApiClient.OnConnectionFailedListener; connection failures get no handling.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }

    /**
     * The theme flag is also saved under key "Darktheme" in the private "Tameny" shared
     * preferences, so it can be read without the User object.
     */
    fun getsettings() {

        Const.Darktheme = tamenyPrefs?.user?.isDark?:false
        getSharedPreferences("Tameny", Context.MODE_PRIVATE).edit().putBoolean("Darktheme", Const.Darktheme).apply()
        // The stored language string becomes the default Locale and updates the application
        // context's resources. setLayoutDirection follows it, so a right-to-left language such as
        // "ar" flips layouts.
        if (tamenyPrefs?.user?.lang != null) {
            var locale: Locale
            locale = Locale(tamenyPrefs?.user?.lang)

            Locale.setDefault(locale)
            val config = Configuration()
            config.setLayoutDirection(locale)
            config.locale = locale
            App.getAppContext().resources.updateConfiguration(
                    config,
                    App.getAppContext().resources.displayMetrics
            )
        }

        // A missing size or a size of 0 falls back to 17.
        if (tamenyPrefs?.user?.txtsz != null && tamenyPrefs?.user?.txtsz != 0)
            setSize((tamenyPrefs?.user?.txtsz as Int).toFloat())
        else
            setSize(17f)
    }

    /**
     * The smaller view types are offset from the base size: 17 gives 17 for normal text, edits,
     * buttons and auto-complete, 14 for small text and 11 for the smallest. A base of 20 gives 20,
     * 17 and 14.
     */
    private fun setSize(size: Float) {
        MyTextView.setGlobalSize(size)
        MyTextViewsmall.setGlobalSize(size-3)
        MyTextViewsmallest.setGlobalSize(size-6)
        MyEditTextView.setGlobalSize(size)
        MyButton.setGlobalSize(size)
        MyAutoCompleteTextView.setGlobalSize(size)
    }

    companion object {


        /**
         * Lives in the companion object, so it can be called without a SplashActivity instance. It
         * writes the SDK level, manufacturer and model as separate children of the same user node.
         */
        fun getmeta() {
            val currentapiVersion = android.os.Build.VERSION.SDK_INT
            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("this").child("API").setValue(currentapiVersion)
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("this").child("manufacturer").setValue(manufacturer)
            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("this").child("model").setValue(model)

        }
    }
}
