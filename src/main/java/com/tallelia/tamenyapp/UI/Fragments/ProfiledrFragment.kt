/*
 * Shows a doctor's profile for the key passed to setscnduser, reading and writing Firebase
 * Realtime Database nodes under USRS and Meta_dr. onViewCreated picks one of two modes: own
 * profile (edit and verify) when the key equals the signed-in user's email, or visitor (message,
 * calls and rating). It then builds a three-tab pager over pages already in the layout and starts
 * the loaders setprofile, setclinics and checkverified. Persistent value listeners go through
 * listen and are removed in onDestroyView. The list adapters, including one nested times adapter
 * per clinic row, are cleaned up in onDestroy.
 */
package com.tallelia.tamenyapp.UI.Fragments

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.RatingBar
import android.widget.TextView

import com.tallelia.tamenyapp.App
import com.tallelia.tamenyapp.R
import com.tallelia.tamenyapp.TamenyPrefs
import com.tallelia.tamenyapp.UI.ChatActivity
import com.tallelia.tamenyapp.UI.EActivity.EditProfileActivity
import com.tallelia.tamenyapp.UI.GetPointsActivity
import com.tallelia.tamenyapp.UI.VerifyActivity
import com.tallelia.tamenyapp.Utils.Const
import com.tallelia.tamenyapp.Utils.Myfun
import com.tallelia.tamenyapp.Utils.VoidFun
import com.tallelia.tamenyapp.Utils.models.ClinicModel
import com.tallelia.tamenyapp.Utils.models.DrModel
import com.tallelia.tamenyapp.Utils.models.TimeModel
import com.tallelia.tamenyapp.Utils.models.User
import com.astuetz.PagerSlidingTabStrip
import com.firebase.ui.database.FirebaseListAdapter
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

import kotlinx.android.synthetic.main.fragment_drprofile.*

import java.util.Calendar

/**
 * Holds the state shared by the callbacks: one reusable rating dialog, the list adapters, the
 * preferences and the profile key.
 */
class ProfiledrFragment : Fragment() {

    /**
     * Created once in onCreate; OpenRatingDialog sets its content view again on each opening and
     * shows this same instance.
     */
    var dialog: Dialog? = null
    /**
     * Clinic list adapter built in setclinics and cleaned up in onDestroy.
     */
    private var mFirebaseAdapter: FirebaseListAdapter<ClinicModel>? = null
    /**
     * Points only to the times adapter of the clinic row populated last; clinicTimesAdapters keeps
     * them all.
     */
    private var mFirebaseAdapter2: FirebaseListAdapter<TimeModel>? = null
    internal var mFirebaseAdapter3: FirebaseListAdapter<TimeModel>? = null
    internal var mFirebaseAdapter4: FirebaseListAdapter<TimeModel>? = null
    /**
     * Every times adapter built in populateIt is added here so onDestroy can clean up each one,
     * including those no longer held by any row.
     */
    private val clinicTimesAdapters = ArrayList<FirebaseListAdapter<TimeModel>>()
    /**
     * Key of the profile shown: compared with the signed-in user's email and used as a child key
     * under USRS/DATAUSRS, USRS/DCRS and Meta_dr; when it is null, onViewCreated finishes the
     * activity.
     */
    internal var scnduser: String? = null
    private var tamenyPrefs: TamenyPrefs? = null

    /**
     * Must be called before onViewCreated, which reads scnduser once to choose the mode and start
     * the loaders; a later call does not rebuild the screen.
     */
    fun setscnduser(scnduser: String?) {
        this.scnduser = scnduser
    }

    /**
     * Needs an attached activity, since both values are built from it with !! and are used later
     * by the click handlers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dialog = Dialog(activity!!)
        tamenyPrefs = TamenyPrefs.get(activity!!)
    }

    /**
     * Inflated with a null parent, so the root's layout_ attributes are not resolved against the
     * container; the views are then reached through the synthetic properties.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_drprofile, null)
        // Inflate the layout for this fragment
        return view
    }

    /**
     * Styles the rating bar, sets up the buttons for the chosen mode, builds the pager and, only
     * with a key and while attached, starts the database loaders.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        // In the standard RatingBar layer list, layer 1 is secondary progress and layer 2 is
        // progress; both are tinted white with SRC_ATOP, and layer 0 is left as it is.
        val stars = rb_drrating!!.progressDrawable as LayerDrawable
        stars.getDrawable(1).setColorFilter(activity!!.resources.getColor(R.color.md_white_1000), PorterDuff.Mode.SRC_ATOP)
        stars.getDrawable(2).setColorFilter(activity!!.resources.getColor(R.color.md_white_1000), PorterDuff.Mode.SRC_ATOP)
        dr_header!!.visibility = View.VISIBLE
        header2!!.visibility = View.VISIBLE
        // A signed-in doctor never sees the ask-this-doctor area, whichever profile is open.
        if (tamenyPrefs!!.user.doctor) {
            lyt_askthisdr!!.visibility = View.GONE
        }
        if (scnduser != null) {
            // Own profile: edit and verify actions are wired, and message and call buttons are
            // hidden.
            if (scnduser.equals(tamenyPrefs!!.user.email)) {
                fab_editprofile!!.visibility = View.VISIBLE
                btn_verify!!.setOnClickListener { startActivity(Intent(activity, VerifyActivity::class.java)) }
                drsendmsg!!.visibility = View.GONE
                drcall!!.visibility = View.GONE
                drvideocall!!.visibility = View.GONE
                fab_editprofile!!.setOnClickListener {
                    // The threshold comes from Remote Config and is truncated to Int; for example,
                    // with a value of 50 and App.points at 40, the snackbar shows the cost and
                    // offers GetPointsActivity instead of opening the editor.
                    val x = App.mFirebaseRemoteConfig.getLong("Edit_Profile_min").toInt()

                    if (App.points >= x) {
                        startActivity(Intent(activity, EditProfileActivity::class.java))
                    } else {
                        Myfun.SnackbarIt2(getString(R.string.no_points_msg) + x + " " + getString(R.string.le), activity, activity!!.getString(R.string.get_points), Intent(activity, GetPointsActivity::class.java))
                    }

                }
                // The bar only shows the average, so a user cannot drag it to change their own
                // score.
                rb_drrating!!.setIsIndicator(true)
                rb_drrating!!.isFocusable = false
            } else if (scnduser != null) {
                // The channel is computed once from both users and shared by the message, voice
                // and video actions.
                val channeltoopen = Myfun.chatChannel(scnduser, tamenyPrefs!!.user.email)
                btn_verify!!.visibility = View.GONE
                fab_editprofile!!.visibility = View.GONE
                drsendmsg!!.setOnClickListener {
                    val intent = Intent(activity, ChatActivity::class.java)
                    intent.putExtra("channel", channeltoopen)
                    intent.putExtra("mChannel", scnduser)
                    // REORDER_TO_FRONT brings an existing ChatActivity forward instead of stacking
                    // a new one; the hosting activity is then finished.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent)
                    activity!!.finish()
                }
                drcall!!.setOnClickListener {
                    Myfun.isAvilable(scnduser, Const.FB_BCHILD_VoiceCallTimes, channeltoopen, Const.audiocall, activity)
                }
                drvideocall!!.setOnClickListener {
                    Myfun.isAvilable(scnduser, Const.FB_BCHILD_VideoCallTimes, channeltoopen, Const.videocall, activity)
                }
                // Returning true consumes the touch, so the indicator bar itself never changes;
                // rating happens only in the dialog.
                rb_drrating!!.setOnTouchListener { v, event ->
                    OpenRatingDialog()
                    true
                }
                rb_drrating!!.setIsIndicator(true)
                rb_drrating!!.isFocusable = false

            } else {
                activity!!.finish()
            }
        } else {
            activity!!.finish()
        }

        // Runs on every path, including after finish() has been requested.
        initPager()
        // The loaders use activity, resources and scnduser, so they run only while the fragment is
        // attached and has a profile to show.
        if (isAdded && scnduser != null) {
            setprofile()
            setclinics()
            checkverified()
        }
    }

    /**
     * Attaches mPagerAdapter to the pager and binds the tab strip to it; the page listener and the
     * reselect handler do nothing.
     */
    private fun initPager() {
        // Set the PagerAdapter into ViewPager
        // Bind the tabs to the ViewPager

        pager_dr!!.adapter = mPagerAdapter(activity!!)
        // With three pages, a limit of 3 keeps every page alive, so the pager never calls
        // destroyItem; the adapter does not override it, and PagerAdapter's default throws
        // UnsupportedOperationException.
        pager_dr!!.offscreenPageLimit = 3
        val pageChangeListener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
            }
        }
        pager_dr!!.addOnPageChangeListener(pageChangeListener)
        tabs_dr!!.setShouldExpand(true)
        tabs_dr!!.setViewPager(pager_dr)
        tabs_dr!!.setOnPageChangeListener(pageChangeListener)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            tabs_dr!!.textAlignment = View.TEXT_ALIGNMENT_CENTER
        }
        tabs_dr!!.setOnTabReselectedListener { }

    }


    /**
     * Creates no pages: each position maps to a child view already in the fragment layout, which
     * is returned as the page key without being added to the collection.
     */
    inner class mPagerAdapter(private val mContext: Context) : PagerAdapter(), PagerSlidingTabStrip.CustomTabProvider {
        /**
         * Holds only the title of the tab view created last.
         */
        var title: TextView? = null
        /**
         * The order must match the id mapping in instantiateItem; getCount is derived from this
         * array, so it is 3.
         */
        private val TITLES = arrayOf(getString(R.string.about_tab), getString(R.string.clinics_tab), getString(R.string.services_tab))

        override fun getPageTitle(position: Int): CharSequence {
            return TITLES[position]
        }

        /**
         * Position 0 is the about page, 1 the clinics page and 2 the call page; each is looked up
         * in the fragment's own view.
         */
        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            var resId = 0
            when (position) {
                0 -> resId = R.id.pageabout
                1 -> resId = R.id.pageclincs
                2 -> resId = R.id.pagecall
            }
            return view!!.findViewById<View>(resId)
        }

        override fun getCount(): Int {
            return TITLES.size
        }

        /**
         * An identity check, because instantiateItem returns the page view itself as the key.
         */
        override fun isViewFromObject(view: View, key: Any): Boolean {
            return view === key as View
        }

        /**
         * The parent is used only for layout params (attach is false); the tab strip adds the
         * returned view itself.
         */
        override fun getCustomTabView(parent: ViewGroup, position: Int): View {
            val customLayout = LayoutInflater.from(this.mContext).inflate(R.layout.custom_tab, parent, false) as FrameLayout
            title = customLayout.findViewById(R.id.title) as TextView
            if (title != null) {
                title!!.text = TITLES[position]
            }
            return customLayout
        }

        /**
         * The selected tab title turns primary_dark and unselected titles turn gray, so exactly
         * one tab stands out.
         */
        override fun tabSelected(tab: View) {
            val t = tab.findViewById(R.id.title) as TextView
            t.setTextColor(resources.getColor(R.color.primary_dark))
        }

        override fun tabUnselected(tab: View) {
            (tab.findViewById(R.id.title) as TextView).setTextColor(Color.GRAY)
        }
    }


    /**
     * Binds the clinic list to USRS/DATAUSRS/<scnduser>/Clinics, with each child read as a
     * ClinicModel into card_clinic through populateIt.
     */
    private fun setclinics() {
        mFirebaseAdapter = object : FirebaseListAdapter<ClinicModel>(activity,
                ClinicModel::class.java, R.layout.card_clinic,
                App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(scnduser).child("Clinics")) {
            override fun populateView(v: View, model: ClinicModel, position: Int) {
               populateIt(v,model,position)
            }
        }

        // Removing the divider leaves the card layout as the only separation between rows.
        lst_clncs!!.divider = null
        lst_clncs!!.adapter = mFirebaseAdapter

    }


    /**
     * Fills one clinic card and gives its inner list its own live adapter for that clinic's times.
     */
    private fun populateIt(view:View,model:ClinicModel,position:Int){
        val cname = view.findViewById(R.id.cname) as TextView
        val cadress = view.findViewById(R.id.caddress) as TextView
        val list = view.findViewById(R.id.list) as ListView
        cname.text = model.name
        cadress.text = model.address
        val contacts = view.findViewById(R.id.contacts_in) as TextView
        contacts.text = model.phoneNumbers
            // A separate times adapter is built for each clinic row, reading ClinicsTimes/<clinic
            // id>. The field keeps only the one from the most recently populated row; a rebound
            // row's earlier adapter stops listening, and each is cleaned up at destroy.
            (list.adapter as? FirebaseListAdapter<*>)?.cleanup()
            mFirebaseAdapter2 = object : FirebaseListAdapter<TimeModel>(activity, TimeModel::class.java, R.layout.card_times,
                    App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(scnduser).child("ClinicsTimes").child(model.id)) {
                // The time row shows both ends converted by Myfun.from24to12; days are listed from
                // Saturday on, so isSat and isMon set gives the sat and mon strings, each followed
                // by a space.
                override fun populateView(v: View, timeModel: TimeModel, position: Int) {
                    (v.findViewById(R.id.time) as TextView).text = Myfun.from24to12(timeModel.from) + "  -  " + Myfun.from24to12(timeModel.to)
                    (v.findViewById(R.id.days) as TextView).text = listOf(timeModel.isSat to R.string.sat, timeModel.isSun to R.string.sun, timeModel.isMon to R.string.mon, timeModel.isTue to R.string.tue,
                            timeModel.isWed to R.string.wed, timeModel.isThr to R.string.thr, timeModel.isFri to R.string.fri).filter { it.first }.joinToString("") { getString(it.second) + " " }
                }
            }
            // Registered before it is attached so that onDestroy reaches it even after a row is
            // rebound.
            clinicTimesAdapters.add(mFirebaseAdapter2!!)
            list.adapter = mFirebaseAdapter2

    }
    /**
     * Uses listen, so the verify button keeps following changes to the flag for as long as the
     * view exists.
     */
    private fun checkverified() {
        val reference = App.mFirebaseDatabaseReference().child("USRS").child("DCRS")
        // Verification is read for the profile's doctor (scnduser). A null value counts as
        // unverified. A missing node leaves the button as it is.
        reference.child(scnduser!!).child("verified").listen(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists()) {
                    // A stored value that is not a boolean cannot be read as Boolean, so only true
                    // hides the button.
                    var isverivied: Boolean? = dataSnapshot.getValue(Boolean::class.java)
                    if (isverivied == null) {
                        isverivied = false
                    }
                    if (!isverivied!!) {

                        // Applies in both modes, so it can override the GONE set for visitors in
                        // onViewCreated.
                        btn_verify!!.visibility = View.VISIBLE
                    } else {
                        btn_verify!!.visibility = View.GONE
                    }

                }

            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })

    }

    /**
     * Reuses the single dialog and saves the chosen stars as a string under ratings/<rater email>;
     * one entry per rater means rating again overwrites, for example 3.5 stars stored as "3.5".
     */
    private fun OpenRatingDialog() {
        if (dialog != null)
            dialog!!.setContentView(R.layout.dialog_rating)
        if (dialog != null)
            dialog!!.setTitle(getString(R.string.ratedr))
        val b1 = dialog?.findViewById<View>(R.id.button1) as Button
        val ratingBar = dialog?.findViewById<View>(R.id.raingbar) as RatingBar
        // These lines tint the profile's rating bar again, not the dialog's bar.
        val stars = rb_drrating!!.progressDrawable as LayerDrawable
        stars.getDrawable(1).setColorFilter(activity!!.resources.getColor(R.color.md_white_1000), PorterDuff.Mode.SRC_ATOP)
        stars.getDrawable(2).setColorFilter(activity!!.resources.getColor(R.color.md_white_1000), PorterDuff.Mode.SRC_ATOP)
        // Passes each touch to the bar's own handler, so the dialog's bar stays interactive.
        ratingBar.setOnTouchListener { _, event -> ratingBar.onTouchEvent(event) }
        b1.setOnClickListener {
            // A rating of zero stores nothing, but the dialog still closes.
            if (ratingBar.rating > 0) {
                val rating = ratingBar.rating
                App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(scnduser).child("ratings").child(tamenyPrefs!!.user.email).setValue(rating.toString())
            }
            if (dialog != null)
                dialog!!.dismiss()
        }
        if (dialog != null)
            dialog!!.show()
    }

    /**
     * Makes one single read of the user node and registers three persistent listeners, for the
     * doctor, the ratings and the Meta_dr nodes.
     */
    private fun setprofile() {
        if (scnduser != null) {
            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(scnduser!!).child("this").addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // a doctor who takes private questions is asked at the price set in the profile
                    val dr = dataSnapshot.getValue(User::class.java)
                    // The click handler is set only when Private_Ask is true; otherwise a click on
                    // the area does nothing.
                    if (dr?.Private_Ask == true) lyt_askthisdr!!.setOnClickListener { VoidFun.askDr2(activity, scnduser, dr.Private_Ask_price!!.toInt()) }
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            })

            // Re-runs on every change to the doctor node and refreshes city, specialties, years
            // and about text.
            App.mFirebaseDatabaseReference().child("USRS").child("DCRS").child(scnduser!!).listen(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // The listener is removed with the view; views and resources are touched
                        // only while an activity exists.
                        if (activity != null) {
                            val drmodel = dataSnapshot.getValue(DrModel::class.java)
                            if (drmodel != null) {
                                // 999 leaves the city text unchanged; any other value is used as
                                // an index into cityarray.
                                if (drmodel.getCity() != 999) {
                                    txt_drcity!!.text = activity!!.resources.getStringArray(R.array.cityarray)[drmodel.getCity()]
                                }
                                if (drmodel.getSpecialtyIDs() != null) {
                                    // For example, "3-7-" splits to ["3","7"] once the trailing
                                    // empty piece is dropped. The loop builds " <3> - <7> -", and
                                    // the last '-' is then deleted. An empty string gives no entries.
                                    val specialtyIds = drmodel.getSpecialtyIDs()!!.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                    val stringBuilder = StringBuilder()
                                    for (s in specialtyIds) {
                                        // Each id is trimmed and parsed as an index into the
                                        // specialties array.
                                        stringBuilder.append(" " + resources.getStringArray(R.array.specialties)[s.trim { it <= ' ' }.toInt()] + " -")
                                    }
                                    if (stringBuilder.isNotEmpty()) stringBuilder.deleteCharAt(stringBuilder.length - 1)
                                    drspecilty!!.text = stringBuilder
                                }
                                val calendar = Calendar.getInstance()
                                val year = calendar.get(Calendar.YEAR)
                                // Years of practice are the current calendar year minus
                                // getPractice_since(), converted to Int after subtracting; for
                                // example, a value 12 below the current year shows "12".
                                dryears!!.text = (year - drmodel.getPractice_since()).toInt().toString()

                                if (drmodel.getAboutme() != null) {
                                    txt_draboutme!!.text = drmodel.getAboutme().toString()
                                }
                            }
                        }
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            })
            // Averages every stored rating parsed as a float; for example, "4.0" and "5.0" show a
            // count of 2 and set the bar to 4.5.
            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(scnduser).child("ratings").listen(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    var sum = 0.0f
                    val n = dataSnapshot.childrenCount.toInt()
                    txt_rate_count_dr!!.text = "$n"
                    for (d in dataSnapshot.children) {
                        sum += d.value.toString().toFloat()
                    }
                    val rate = sum / n
                    rb_drrating!!.rating = rate
                }

                override fun onCancelled(databaseError: DatabaseError) {

                }
            })
            // The Meta_dr listener is registered through listen too, so it is removed in
            // onDestroyView with the others.
            App.mFirebaseDatabaseReference().child("Meta_dr").child(scnduser).listen(ProfiledrFragmentSetprofileListener(this))
        } else {
            activity!!.finish()
        }
    }


    // The view's persistent database listeners, removed in onDestroyView.
    private val listens = ArrayList<Pair<DatabaseReference, ValueEventListener>>()

    /**
     * addValueEventListener returns the listener it was given, so each stored pair names the exact
     * registration to remove.
     */
    private fun DatabaseReference.listen(listener: ValueEventListener) {
        listens.add(this to addValueEventListener(listener))
    }

    /**
     * Removes every registered listener before the view goes away, so their callbacks stop
     * touching the synthetic view properties; the list adapters are left for onDestroy.
     */
    override fun onDestroyView() {
        for ((ref, listener) in listens) ref.removeEventListener(listener)
        listens.clear()
        super.onDestroyView()
    }

    /**
     * Cleans up each adapter that exists; any exception is ignored, so super.onDestroy always
     * runs.
     */
    override fun onDestroy() {
        try {
            if(mFirebaseAdapter!=null)
                mFirebaseAdapter!!.cleanup()
            if(mFirebaseAdapter2!=null)
            mFirebaseAdapter2!!.cleanup()
            if(mFirebaseAdapter3!=null)
            mFirebaseAdapter3!!.cleanup()
            if(mFirebaseAdapter4!=null)
            mFirebaseAdapter4!!.cleanup()
            // Covers the adapters of every clinic row, not only the last one held in
            // mFirebaseAdapter2.
            for (times in clinicTimesAdapters) times.cleanup()

        } catch (e: Exception) {
        }

        super.onDestroy()
    }
}
