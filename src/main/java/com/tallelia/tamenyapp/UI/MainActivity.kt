/*
 * Runs the main screen for the current user: a four-page ViewPager kept in step with a TabLayout,
 * a navigation drawer built from the user's profile data, and an options menu. Layout and theme
 * choices come from the dark-theme and doctor flags in TamenyPrefs. onCreate picks the theme, then
 * attaches Firebase Realtime Database listeners under USRS/DATAUSRS/<channel>/this: the photo URL
 * rebuilds the drawer, points feed App.points and the drawer item, and the state and
 * .info/connected nodes keep the online flag and toolbar title current. The companion functions
 * write the push token, the online state and the lastOnline date, and fire a server request over
 * HTTP, so they can be called without an instance of this activity.
 */
package com.tallelia.tamenyapp.UI

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import com.tallelia.tamenyapp.App
import com.tallelia.tamenyapp.R
import com.tallelia.tamenyapp.TamenyPrefs
import com.tallelia.tamenyapp.UI.EActivity.FindADrActivity
import com.tallelia.tamenyapp.UI.MainFragments.ActionsFragment
import com.tallelia.tamenyapp.UI.MainFragments.MychatFragment
import com.tallelia.tamenyapp.UI.MainFragments.TimeLineFragment
import com.tallelia.tamenyapp.UI.MainFragments.TrendFragment
import com.tallelia.tamenyapp.Utils.Const
import com.tallelia.tamenyapp.Utils.MyViews.MyTextView
import com.tallelia.tamenyapp.Utils.Myfun
import com.tallelia.tamenyapp.Utils.VoidFun
import com.tallelia.tamenyapp.Utils.models.MsgModel
import com.facebook.login.LoginManager
import com.google.android.gms.appinvite.AppInvite
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.firebase.appinvite.FirebaseAppInvite
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.iid.FirebaseInstanceId
import com.mikepenz.materialdrawer.AccountHeader
import com.mikepenz.materialdrawer.AccountHeaderBuilder
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.model.DividerDrawerItem
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.ProfileDrawerItem
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IProfile

import org.jetbrains.anko.alert
import org.jetbrains.anko.editText

import timber.log.Timber

import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Implements View.OnClickListener so onClick can tell the ask button and the drawer icon apart by
 * id. Implements GoogleApiClient.OnConnectionFailedListener so the activity can be passed to
 * enableAutoManage in onStart.
 */
class MainActivity : AppCompatActivity(), View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Holds a color resource id, not a resolved color. onCreate chooses it from the theme flag,
     * and setupDrawer passes it to the drawer header as its background.
     */
    internal var maincolor: Int = 0
    /**
     * onCreate sets only one of the two adapters, chosen by the doctor flag. The connection
     * listener refreshes whichever one exists.
     */
    private var adapterd: DrViewPagerAdapter? = null
    private var adapterp: PsntViewPagerAdapter? = null
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Saved by onCreateOptionsMenu so hideOption can look items up. It stays null until the menu
     * has been created.
     */
    private var menu: Menu? = null
    /**
     * setupDrawer replaces this on every change of the photo URL. It stays null until the first
     * photo callback has built a drawer.
     */
    var mdrawer: Drawer? = null
    /**
     * Read by the state listener. While it is false, changes to the state node get no online write
     * in reply.
     */
    private var IsInForegroundMode = false
    /**
     * Time in milliseconds of the last back press that showed the exit toast. A value of 0 means
     * no such press yet.
     */
    private var mBackPressed: Long = 0
    private var tamenyPrefs: TamenyPrefs? = null


    /**
     * The user's state node and its listener are kept so signOut can detach the listener.
     */
    internal var thestate: DatabaseReference? = null
    internal var thestatelistener: ValueEventListener? = null
    // The photo, drawer points and connection listeners, removed in onDestroy; the drawer's
    // points listener also before each new drawer adds its own.
    private var photoref: DatabaseReference? = null
    private var photolistener: ValueEventListener? = null
    private var pointsref: DatabaseReference? = null
    private var pointslistener: ValueEventListener? = null
    private var connectedlistener: ValueEventListener? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prefs are read first because the theme has to be set before setContentView inflates the
        // layout, and both depend on the stored user.
        tamenyPrefs = TamenyPrefs.get(this)

        if (tamenyPrefs!!.user.isDark) {
            setTheme(R.style.Holo_NoActionBar)
            maincolor = R.color.mytoolbarcolord
        } else {
            setTheme(R.style.AppTheme_NoActionBar)
            maincolor = R.color.mytoolbarcolor
        }
        setContentView(R.layout.activity_main)

        // Marks the user online at once. The listeners set up below keep the flag current
        // afterwards.
        setStateOnline()
        // Without a channel, photoref stays null, so the safe call below adds no listener and no
        // drawer is built from here.
        if (App.mChannel() != null) photoref = App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("this").child("photourl")
        // Each change of the photo URL rebuilds the whole drawer with the new header image. A
        // missing value gives an empty icon URL.
        photolistener = photoref?.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.value != null) {
                    setupDrawer(dataSnapshot.value!!.toString())
                } else setupDrawer("")
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
        // Stores the push token only when App.mFirebaseUser() is non-null.
        if (App.mFirebaseUser() != null) setInstanceID()
        setToolBar()
        // Must come after setContentView because the connection listener writes to the toolbartext
        // view.
        onlineStateListener()



        // Doctors get their own adapter and a different icon on the ask button. Both pagers have
        // four pages.
        if (tamenyPrefs!!.user.doctor) {
            setupDrPager()
            findViewById<FloatingActionButton>(R.id.askanq).setImageResource(R.drawable.ic_add4doct)
        } else
            setupPsntPager()


        // Mirrors the stored points into App.points. A null value keeps the current total.
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("this").child("points").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists()) App.points = dataSnapshot.getValue<Int>(Int::class.java) ?: App.points

            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })

        // Any change under the history child triggers a full points recalculation through
        // Myfun.calcPoints.
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child(Const.FB_CHILD_History).addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                Myfun.calcPoints()

            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Stored before anything else so that hideOption, called further down, can find the item.
        this.menu = menu
        menuInflater.inflate(R.menu.main_menu, menu)

        val search = menu.findItem(R.id.search)
        val searchicon = search.icon
        // mutate() gives this item's drawable its own state, so the tint does not spread to other
        // users of the same icon resource.
        searchicon.mutate().setColorFilter(resources.getColor(R.color.myiconc3), PorterDuff.Mode.SRC_IN)
        search.icon = searchicon

        val findadoc = menu.findItem(R.id.findadoc)
        val findadocicon = findadoc.icon
        findadocicon.mutate().setColorFilter(resources.getColor(R.color.myiconc3), PorterDuff.Mode.SRC_IN)
        findadoc.icon = findadocicon



        // Doctors do not see the ask item. For everyone else it gets the same tint as search and
        // find-a-doctor.
        if (tamenyPrefs!!.user.doctor) hideOption(R.id.ask)
        else {
            val ask = menu.findItem(R.id.ask)
            val askicon = ask.icon
            askicon.mutate().setColorFilter(resources.getColor(R.color.myiconc3), PorterDuff.Mode.SRC_IN)
            ask.icon = askicon
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.share -> {
                // Shares a plain-text message followed by the store page link, which is built from
                // this app's package name.
                val i = Intent(Intent.ACTION_SEND)
                i.type = "text/plain"
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                val sAux = getString(R.string.share_text)
                val link = "https://play.google.com/store/apps/details?id=" + applicationContext.packageName
                i.putExtra(Intent.EXTRA_TEXT, "$sAux $link")
                startActivity(Intent.createChooser(i, getString(R.string.sharelink_text)))
                true
            }
            R.id.search -> {
                startActivity(Intent(this@MainActivity, SearchActivity::class.java))
                true
            }
            R.id.findadoc -> {
                startActivity(Intent(this@MainActivity, FindADrActivity::class.java))
                true
            }
            R.id.ask -> {
                // The ask menu item and the floating button both route through VoidFun.ask.
                VoidFun.ask(this@MainActivity)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Builds the patient pager. The page listener and the tab listener keep ViewPager and
     * TabLayout in step in both directions.
     */
    private fun setupPsntPager() {


        val fragmentManager = supportFragmentManager
        adapterp = PsntViewPagerAdapter(fragmentManager)

        findViewById<ViewPager>(R.id.pager).adapter = adapterp
        // With four pages, a limit of 3 keeps every page's fragment alive whichever page is shown.
        findViewById<ViewPager>(R.id.pager).offscreenPageLimit = 3
        findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // Selecting page 2 or 3 (chat, profile) hides the ask button, while pages 0 and 1 show
            // it. Each page also sets its own toolbar title.
            override fun onPageSelected(position: Int) {

                val tab = findViewById<TabLayout>(R.id.tabHost).getTabAt(position)
                tab?.select()
                when (position) {
                    0 -> {
                        findViewById<MyTextView>(R.id.toolbartext).setText(R.string.trend)
                        findViewById<FloatingActionButton>(R.id.askanq).show()
                    }

                    1 -> {
                        findViewById<MyTextView>(R.id.toolbartext).setText(R.string.home)
                        findViewById<FloatingActionButton>(R.id.askanq).show()
                    }
                    2 -> {
                        findViewById<MyTextView>(R.id.toolbartext).setText(R.string.chat_tap)
                        findViewById<FloatingActionButton>(R.id.askanq).hide()
                    }

                    3 -> {
                        findViewById<MyTextView>(R.id.toolbartext).setText(R.string.myprofile_tap)
                        findViewById<FloatingActionButton>(R.id.askanq).hide()
                    }
                    else -> {
                        findViewById<MyTextView>(R.id.toolbartext).setText(R.string.app_name)
                        findViewById<FloatingActionButton>(R.id.askanq).show()
                    }
                }
            }
        })


        // Adds one tab per adapter page, 0 through count - 1, which gives four tabs with icons
        // from getIcon.
        for (i in 0..adapterp!!.count - 1) {

            findViewById<TabLayout>(R.id.tabHost).addTab(findViewById<TabLayout>(R.id.tabHost).newTab().setIcon(getIcon(i)))
        }
        // Starts on page 1, the home timeline, rather than on trend at page 0.
        findViewById<ViewPager>(R.id.pager).currentItem = 1

        // This listener is added after the start page is set. Tapping a tab moves the pager, and
        // the page listener above then selects the matching tab.
        findViewById<TabLayout>(R.id.tabHost).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                findViewById<ViewPager>(R.id.pager).currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
    }

    /**
     * Same wiring as setupPsntPager but with the doctor adapter. Titles, button visibility, tabs
     * and the start page follow the same rules.
     */
    private fun setupDrPager() {


        val fragmentManager = supportFragmentManager
        adapterd = DrViewPagerAdapter(fragmentManager)

        findViewById<ViewPager>(R.id.pager).adapter = adapterd
        findViewById<ViewPager>(R.id.pager).offscreenPageLimit = 3
        findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {

                val tab = findViewById<TabLayout>(R.id.tabHost).getTabAt(position)
                tab?.select()
                when (position) {
                    0 -> {
                        findViewById<MyTextView>(R.id.toolbartext).setText(R.string.trend)
                        findViewById<FloatingActionButton>(R.id.askanq).show()
                    }

                    1 -> {
                        findViewById<MyTextView>(R.id.toolbartext).setText(R.string.home)
                        findViewById<FloatingActionButton>(R.id.askanq).show()
                    }
                    2 -> {
                        findViewById<MyTextView>(R.id.toolbartext).setText(R.string.chat_tap)
                        findViewById<FloatingActionButton>(R.id.askanq).hide()
                    }

                    3 -> {
                        findViewById<MyTextView>(R.id.toolbartext).setText(R.string.myprofile_tap)
                        findViewById<FloatingActionButton>(R.id.askanq).hide()
                    }
                    else -> {
                        findViewById<MyTextView>(R.id.toolbartext).setText(R.string.app_name)
                        findViewById<FloatingActionButton>(R.id.askanq).show()
                    }
                }
            }
        })


        for (i in 0..adapterd!!.count - 1)
            findViewById<TabLayout>(R.id.tabHost).addTab(findViewById<TabLayout>(R.id.tabHost).newTab().setIcon(getIcon(i)))

        findViewById<ViewPager>(R.id.pager).currentItem = 1

        findViewById<TabLayout>(R.id.tabHost).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                findViewById<ViewPager>(R.id.pager).currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
    }

    /**
     * Returns the tab icon for a page position: 0 trend, 1 home, 2 chat, 3 person. Any other
     * position falls back to the home icon.
     */
    private fun getIcon(position: Int): Drawable {
        val drawable: Drawable
        when (position) {
            0 -> drawable = resources.getDrawable(R.drawable.ic_trend)

            1 -> drawable = resources.getDrawable(R.drawable.ic_home)
            2 -> drawable = resources.getDrawable(R.drawable.ic_chatting)
            3 -> drawable = resources.getDrawable(R.drawable.ic_person_black_24dp)
            else -> drawable = resources.getDrawable(R.drawable.ic_home)
        }
        return drawable
    }

    private fun setToolBar() {
        // The layout's toolbar becomes the action bar with no title, since the page name is shown
        // in the toolbartext view instead.
        setSupportActionBar(findViewById<Toolbar>(R.id.mytoolbar))
        if (supportActionBar != null) supportActionBar!!.title = null
    }

    /**
     * Builds a header with the user's name, email and photo, then a drawer with a points item and
     * secondary items. It runs again for every photo URL change.
     */
    fun setupDrawer(mPhotoUrl: String) {
        val headerprofile = AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(maincolor)
                .addProfiles(
                        ProfileDrawerItem().withName(App.mUsername() ?: "").withEmail(App.mEmail() ?: "").withIcon(mPhotoUrl)
                )
                .withOnAccountHeaderSelectionViewClickListener(object : AccountHeader.OnAccountHeaderSelectionViewClickListener {
                    // Tapping the header selection view or the profile image switches the pager
                    // and closes the drawer. Returning false leaves the event unconsumed for the
                    // drawer library.
                    override fun onClick(view: View, profile: IProfile<Any>?): Boolean {
                        findViewById<ViewPager>(R.id.pager).currentItem = 4
                        if (mdrawer != null) mdrawer!!.closeDrawer()
                        return false
                    }
                })
                .withOnAccountHeaderProfileImageListener(object : AccountHeader.OnAccountHeaderProfileImageListener {
                    override fun onProfileImageClick(view: View, profile: IProfile<*>, current: Boolean): Boolean {
                        findViewById<ViewPager>(R.id.pager).currentItem = 4
                        if (mdrawer != null) mdrawer!!.closeDrawer()
                        return false
                    }

                    override fun onProfileImageLongClick(view: View, profile: IProfile<*>, current: Boolean): Boolean {
                        return false
                    }
                })
                .withSelectionListEnabledForSingleProfile(false)
                .build()


        // Kept as a local so the points listener below can rename it and push the update into the
        // drawer.
        val drawerItem = PrimaryDrawerItem()
        mdrawer = DrawerBuilder()
                .withActivity(this)
                .withDrawerGravity(Gravity.LEFT)
                .withAccountHeader(headerprofile)
                .withTranslucentStatusBar(false)
                .withActionBarDrawerToggle(false)
                .addDrawerItems(
                        drawerItem,
                        DividerDrawerItem(),

                        SecondaryDrawerItem().withName(R.string.tutrials),
                        SecondaryDrawerItem().withName(R.string.privacy_policy),
                        DividerDrawerItem(),
                        SecondaryDrawerItem().withName(R.string.settings),
                        SecondaryDrawerItem().withName(R.string.about),
                        SecondaryDrawerItem().withName(R.string.send_feed_back),
                        DividerDrawerItem(),
                        SecondaryDrawerItem().withName(R.string.signout)
                )
                .withOnDrawerItemClickListener { view, position, drawerItem ->
                    when (position) {
                        // Positions count the header as 0 and include the dividers: 1 points, 3
                        // tutorials, 4 privacy policy, 6 settings, 7 about, 8 feedback, 10 sign
                        // out. Positions 2, 5 and 9 are dividers and do nothing.
                        1 -> startActivity(Intent(this@MainActivity, PointsActivity::class.java))
                        3 -> startActivity(Intent(this@MainActivity, MIntroActivity::class.java))
                        // The privacy policy address comes from Firebase Remote Config and opens
                        // in whatever app handles ACTION_VIEW for it.
                        4 -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(App.mFirebaseRemoteConfig.getString("privacy_policy"))))
                        6 -> {
                            startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
                            // Settings replaces this activity instead of stacking on top of it.
                            this@MainActivity.finish()
                        }
                        7 -> startActivity(Intent(this@MainActivity, About::class.java))
                        8 -> {
                            // Closes the drawer, then shows an Anko dialog with one text field.
                            // The field's text is sent through SendMsgToTameny.
                            if (mdrawer != null) mdrawer!!.closeDrawer()
                            alert {
                                title(R.string.send_feed_back)
                                var msgtxt: EditText? = null
                                customView {
                                    msgtxt = editText { hint = getString(R.string.message_chat_hint) }
                                    positiveButton(getString(R.string.send)) {
                                        // msgtxt is assigned when the custom view is built, before the
                                        // button can be pressed.
                                        SendMsgToTameny(msgtxt!!.text.toString())
                                    }
                                    negativeButton(getString(R.string.cancel)) { it.dismiss() }
                                }
                            }.show()
                        }
                        10 -> signOut()
                    }

                    // Returning true tells the drawer library that the click was consumed.
                    true
                }
                .build()


        // Shows the points as the raw stored value followed by the le label, e.g. 120 becomes "120
        // " plus that label. updateItem only runs once mdrawer has been built. The listener of
        // the drawer before goes first.
        if (pointslistener != null) pointsref!!.removeEventListener(pointslistener!!)
        pointsref = App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("this").child("points")
        pointslistener = pointsref!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                if (dataSnapshot.exists()) {
                    drawerItem.withName(dataSnapshot.value.toString() + " " + getString(R.string.le))
                    drawerItem.withDescription(R.string.points_drawr_discr)
                    if (mdrawer != null) mdrawer!!.updateItem(drawerItem)
                } else {
                    // When the points node does not exist, Myfun.calcPoints is asked to
                    // recalculate before the item is refreshed.
                    Myfun.calcPoints()
                    drawerItem.withName(dataSnapshot.value.toString() + " " + getString(R.string.le))
                    drawerItem.withDescription(R.string.points_drawr_discr)

                    if (mdrawer != null) mdrawer!!.updateItem(drawerItem)
                }

            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }


    /**
     * Posts a text message into the chat named Const.Appch plus the user's channel. It then
     * records the chat date and email on a fixed contacts node keyed by that channel.
     */
    internal fun SendMsgToTameny(msg: String) {

        // The !! throws when no channel is set, before anything is written.
        val channel = Const.Appch + App.mChannel()!!

        val mymsg = MsgModel(msg, Myfun.getDate(), App.mChannel(), Const.MSG_TYPE_TXT)
        // push() creates a new time-ordered child key, so each message is added and none
        // overwrites an earlier one.
        App.mFirebaseDatabaseReference().child("CHTS").child("Chats").child(channel).child("chat").push().setValue(mymsg)

        // The contact entry is keyed by the user's channel, and its email field is set to the
        // channel itself.
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child("Tameny").child("contacts").child(App.mChannel()).child("chatdate").setValue(Myfun.getDate())
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child("Tameny").child("contacts").child(App.mChannel()).child("email").setValue(App.mChannel())

    }


    internal fun signOut() {

        // Clears the stored login and opens the login screen. It then clears the online state and
        // push token for this channel, and only after that ends the Firebase, Facebook and Google
        // sessions and finishes.
        if (tamenyPrefs != null) {
            tamenyPrefs!!.logout()
        }
        startActivity(Intent(this@MainActivity, LoginActivity::class.java))

        // These database writes are issued while FirebaseAuth still has the user signed in, since
        // its signOut comes below.
        setStateOffline()
        App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("this").child("token").removeValue()


        if (thestate != null) thestate!!.removeEventListener(thestatelistener)
        FirebaseAuth.getInstance().signOut()
        LoginManager.getInstance().logOut()
        // Any exception from the Google sign-out, such as one for a client that was never built,
        // is swallowed so that finish() still runs.
        try {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient)
        } catch (e: Exception) {
        }

        finish()
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }

    override fun onPause() {
        // Closes the drawer whenever the activity leaves the foreground, so it is shut when the
        // user returns.
        if (mdrawer != null) mdrawer!!.closeDrawer()
        super.onPause()

    }

    override fun onStart() {
        super.onStart()
        if (mGoogleApiClient != null) {
            if (!mGoogleApiClient?.isConnected!!) mGoogleApiClient = GoogleApiClient.Builder(this).enableAutoManage(this /* FragmentActivity */, this /* OnConnectionFailedListener */).addApi(AppInvite.API).build()
        }

        // Reads a Firebase Dynamic Link from the launching intent each time the activity starts. A
        // null result only logs and returns.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener(this) { data ->
                    if (data == null) {

                        Timber.d(">>>> getInvitation: no data")
                        return@addOnSuccessListener
                    }

                    // Get the deep link
                    val deepLink = data.link

                    val invite = FirebaseAppInvite.getInvitation(data)
                    if (invite != null) {
                        // Get the invitation ID
                        val invitationId = invite.invitationId
                    }

                    Timber.d(">>>> deepLink:" + deepLink)

                    // A deep link is reopened as an ACTION_VIEW intent limited to this app's
                    // package, so only this app's activities can receive it.
                    if (deepLink != null) {

                        val launchHomeIntent = Intent(Intent.ACTION_VIEW)
                        launchHomeIntent.setPackage(packageName)
                        launchHomeIntent.data = deepLink
                        startActivity(launchHomeIntent)
                    }
                }
                .addOnFailureListener(this) { e -> Timber.w(">>>> getDynamicLink:onFailure", e) }
    }

    /**
     * Each removal is guarded by a null check, so a client or listener that was never created is
     * skipped.
     */
    override fun onDestroy() {
        super.onDestroy()


        if (mGoogleApiClient != null) mGoogleApiClient!!.stopAutoManage(this)
        if (mGoogleApiClient != null) mGoogleApiClient!!.disconnect()
        if (photolistener != null) photoref!!.removeEventListener(photolistener!!)
        if (pointslistener != null) pointsref!!.removeEventListener(pointslistener!!)
        if (connectedlistener != null) FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(connectedlistener!!)
    }


    /**
     * Tells clicks apart by view id. The ask button calls VoidFun.ask, and the drawer icon opens
     * the drawer once one has been built.
     */
    override fun onClick(v: View) {
        val i = v.id

        if (i == findViewById<FloatingActionButton>(R.id.askanq).id) {
            VoidFun.ask(this@MainActivity)
        } else if (i == findViewById<ImageView>(R.id.opendrawr).id) {
            if (mdrawer != null) mdrawer!!.openDrawer()
        }
    }

    /**
     * Sets two listeners: one on the user's state node and one on the client's connection status.
     */
    private fun onlineStateListener() {
        val lastonline = FirebaseDatabase.getInstance().reference.child("USRS").child("DATAUSRS").child(App.mChannel()).child("this").child("lastOnline")
        thestate = App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("this").child("state")
        thestatelistener = thestate?.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Only while the foreground flag is set is each state change answered by writing
                // state true and a fresh lastOnline date.
                if (IsInForegroundMode) {
                    setStateOnline()
                    lastonline.setValue(Myfun.getDate())

                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })


        // .info/connected is a Firebase location that holds true while this client is connected to
        // the database and false otherwise.
        val stateFirebaseDatabase = FirebaseDatabase.getInstance().getReference(".info/connected")
        connectedlistener = stateFirebaseDatabase.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val connected = dataSnapshot.getValue<Boolean>(Boolean::class.java)
                // A null or false value shows the connecting title. On connect, the user is marked
                // online, the title is reset and the current adapter is told its data changed.
                if (connected != null && connected) {
                    setStateOnline()
                    findViewById<MyTextView>(R.id.toolbartext).setText(R.string.app_name)
                    if (tamenyPrefs!!.user.doctor) {
                        if (adapterd != null) adapterd!!.notifyDataSetChanged()
                    } else {
                        if (adapterp != null) adapterp!!.notifyDataSetChanged()

                    }

                } else {
                    findViewById<MyTextView>(R.id.toolbartext).setText(R.string.connecting)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }

    /**
     * Has an effect only once the menu exists. With a null menu the safe calls do nothing.
     */
    private fun hideOption(id: Int) {
        val item = menu?.findItem(id)
        item?.isVisible = false
    }

    /**
     * When the "noticlicked" extra equals "noticlicked", this clears the pending notification
     * count and sender and moves the pager to page 3. A missing extra is treated as an empty
     * string.
     */
    override fun onNewIntent(intent: Intent) {
        val discreetNotif = intent.getStringExtra("noticlicked") ?: ""
        if (discreetNotif == "noticlicked") {

            App.setPendingNotificationsCount(0)
            App.setPendingNotificationsSender("")
            val pager = findViewById<ViewPager>(R.id.pager)
            pager?.currentItem = 3
        }
        super.onNewIntent(intent)
    }


    /**
     * Patient pages are 0 trend, 1 timeline, 2 chat and 3 actions. A position outside 0..3 yields
     * a trend fragment.
     */
    private inner class PsntViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Called by FragmentPagerAdapter to create a page's fragment. Each call returns a new
         * instance.
         */
        override fun getItem(num: Int): Fragment {
            val f: Fragment?
            when (num) {
                0 -> f = TrendFragment()
                1 -> f = TimeLineFragment()
                2 -> f = MychatFragment()
                3 -> f = ActionsFragment()
                else -> f = TrendFragment()
            }
            return f
        }


        /**
         * The count is fixed at 4, which sets the number of pages and of tabs.
         */
        override fun getCount(): Int {
            return 4
        }


    }


    /**
     * Doctor pages, mapped by position in the same way as the patient adapter.
     */
    private inner class DrViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(num: Int): Fragment {
            val f: Fragment?
            when (num) {
                0 -> f = TrendFragment()
                1 -> f = TimeLineFragment()
                2 -> f = MychatFragment()
                3 -> f = ActionsFragment()
                else -> f = TrendFragment()
            }
            return f
        }

        override fun getCount(): Int {
            return 4
        }
    }

    /**
     * Exiting needs two presses within 2000 ms. From mBackPressed = 0, the first press shows the
     * toast and records its time, say 10000. A press at 11500 passes 12000 > 11500 and exits,
     * while one at 12500 shows the toast again and restarts the window.
     */
    override fun onBackPressed() {
        if (mBackPressed + 2000 > System.currentTimeMillis()) {
            super.onBackPressed()
        } else {
            Toast.makeText(baseContext, R.string.Tap_back_button_in_order_to_exit, Toast.LENGTH_SHORT).show()
            mBackPressed = System.currentTimeMillis()
        }
    }

    companion object {

        /**
         * Writes the push token to the user's token node, preferring Const.MY_TOKEN over the
         * Firebase instance ID token. Nothing is written without a channel or when neither token
         * is present.
         */
        fun setInstanceID() {

            if (Const.MY_TOKEN != null) {
                if (App.mChannel() != null)
                    App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("this").child("token").setValue(Const.MY_TOKEN)

            } else {
                if ((FirebaseInstanceId.getInstance().token != null)) if (App.mChannel() != null)
                    App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("this").child("token").setValue(FirebaseInstanceId.getInstance().token)

            }
        }

        /**
         * Marks the user online by writing true to the state node. Without a channel nothing
         * happens.
         */
        fun setStateOnline() {
            if (App.mChannel() != null)
                App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("this").child("state").setValue(true)

        }

        /**
         * Removes the state node instead of writing false, and stamps lastOnline with the date
         * from Myfun.getDate.
         */
        fun setStateOffline() {

            if (App.mChannel() != null) {
                App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(App.mChannel()).child("this").child("state").removeValue()
                FirebaseDatabase.getInstance().reference.child("USRS").child("DATAUSRS").child(App.mChannel()).child("this").child("lastOnline").setValue(Myfun.getDate())
            }
        }


        /**
         * Sends a GET built as SERVER_URL + SERVER_message + token/Appch/user/Appch+user. For token = "a"
         * and user = "b" the path ends in a/<Appch>/b/<Appch>b.
         */
        fun notifyqsnan(token: String, user: String) {
            // AsyncTask moves the blocking OkHttp execute() off the main thread, where Android
            // refuses network calls.
            object : AsyncTask<String, Void, Void>() {

                override fun doInBackground(vararg params: String): Void? {

                    val client = OkHttpClient()
                    try {

                        // The server base comes from the Remote Config key SERVER_URL. A malformed
                        // URL or a network error is printed, and the task ends returning null.
                        val url = URL(App.mFirebaseRemoteConfig.getString("SERVER_URL") + Const.SERVER_message + token + "/" + Const.Appch + "/" + user + "/" + Const.Appch + user)
                        Timber.e(url.toString())

                        val request = Request.Builder()
                                .url(url)
                                .build()
                        val response = client.newCall(request).execute()
                        // Reads the response body in full, if there is one, and logs it.
                        Timber.e(response.body()?.string())


                    } catch (e: MalformedURLException) {

                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    return null
                }
            }.execute()
        }
    }

}
