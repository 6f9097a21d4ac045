/*
 * Lets the user write a question for the doctor whose id arrives in the "dr" extra, choose a
 * specialty, optionally attach a gallery photo and submit it for a points cost. onCreate reads the
 * extras, applies the theme and prepares the upload progress bar, and onClick sends each tap to
 * the specialty grid, the image picker or the submit flow. Submitting checks the inputs and the
 * balance, then opens an Anko alert where a coupon can be looked up in Firebase and recorded
 * before sendqsntoFb hands the question to Myfun.AskthisDr. The picker and upload steps fill the
 * shared fields specialtyid and imageurl, which sendqsntoFb reads, so a photo is included only if
 * its upload has finished before Submit is pressed.
 */
package com.tallelia.tamenyapp.UI

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import com.tallelia.tamenyapp.App
import com.tallelia.tamenyapp.R
import com.tallelia.tamenyapp.TamenyPrefs
import com.tallelia.tamenyapp.Utils.CouponService
import com.tallelia.tamenyapp.Utils.Const
import com.tallelia.tamenyapp.Utils.MyViews.MyCheckBox
import com.tallelia.tamenyapp.Utils.MyViews.MyTextView
import com.tallelia.tamenyapp.Utils.Myfun
import com.tallelia.tamenyapp.Utils.compress
import com.tallelia.tamenyapp.Utils.models.QModel
import com.tallelia.tamenyapp.Utils.models.couponModel
import com.tallelia.tamenyapp.Utils.models.mTopic
import com.tallelia.tamenyapp.Utils.Adapters.topicsSubscribeAdapter
import com.bumptech.glide.Glide
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable
import org.jetbrains.anko.alert
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.onClick
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.util.ArrayList
import java.util.Collections
import java.util.Locale

/**
 * Registered as the click listener for the specialty views, the attach button and the ask button;
 * onClick tells them apart by view id.
 */
class AskThisDrActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Stays null until sendImage2Firebase succeeds and is set back to null after a question is
     * sent; sendqsntoFb attaches it only when non-null.
     */
    private var imageurl: String? = null
    private var drId: String? = null
    /**
     * Cost of asking, always non-negative: a "points" extra of -30 becomes 30, and a missing extra
     * gives 0.
     */
    private var askPoints = 0L
    /**
     * Index into R.array.specialties in resource order, written by whichever specialty picker the
     * user closes last.
     */
    internal var specialtyid = 0
    /**
     * One Dialog shared by both specialty pickers; each picker replaces its content view before
     * showing it.
     */
    var dialog: Dialog? = null
    /**
     * Request code that onActivityResult matches to recognise the gallery result.
     */
    private val result_IMAGE_GALLERY = 298
    private val storage = FirebaseStorage.getInstance()
    /**
     * Suffix for the confirmation text, rebuilt from remote config on every submit.
     */
    private var remote_msg:String=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        getSharedPreferences("Tameny", Context.MODE_PRIVATE)
        // setTheme has to run before setContentView, otherwise the inflated layout keeps the
        // default theme.
        if (TamenyPrefs.get(this).user.isDark) {
            setTheme(R.style.Holo)
        } else {
            setTheme(R.style.AppTheme)
        }

        // The "Ask_on" remote config flag switches the service off; when it is false the user sees
        // a toast and the activity is finished.
        if (!App.mFirebaseRemoteConfig.getBoolean("Ask_on")) {
            Myfun.ToastIt(getString(R.string.unavilable_service), this)
            finish()
        }
        setContentView(R.layout.activity_ask)

        drId = intent.getStringExtra("dr")
        // Math.abs keeps the cost positive whatever sign the caller sent.
        askPoints = Math.abs(intent.getIntExtra("points", 0).toLong())
        Timber.e("$drId $askPoints")
        dialog = Dialog(this)
        val progressWheel = findViewById<SmoothProgressBar>(R.id.uploadphotopb)
        // The bar gets an accelerating indeterminate drawable here but is only made visible and
        // started by sendImage2Firebase.
        val apbd = SmoothProgressDrawable.Builder(this)
                .interpolator(AccelerateInterpolator())
                .build()
        progressWheel!!.indeterminateDrawable = apbd

        val actionBar = supportActionBar
        // The up arrow is handled in onOptionsItemSelected, which finishes the activity.
        actionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.spcview, R.id.specialtytxt -> filterspecialty()

            R.id.qimgattach -> getImageFromLocalStorage()

            R.id.askaq -> {

                // coup, coupID and n are captured by the dialog lambdas below; n holds the coupon
                // discount and stays 0 unless a coupon is accepted, which is how the Submit button
                // tells the coupon path from the plain one.
                var coup: couponModel? = couponModel()
                var coupID: String? = null
                var n=0

                val x = (findViewById<View>(R.id.qsntxt) as EditText).text.toString()
                val y = findViewById<MyTextView>(R.id.specialtytxt)!!.text.toString()
                // The question text and the specialty label must both be non-empty; the label is
                // only filled by a specialty picker.
                if (TextUtils.isEmpty(x) || x.length <= 0) {
                    Myfun.SnackbarIt(getString(R.string.ask_question), this)
                    return
                } else if (TextUtils.isEmpty(y) || y.length <= 0) {
                    Myfun.SnackbarIt(getString(R.string.pick_specialty), this)
                    return
                }


                // Myfun.calcPoints is called before App.points is compared with the cost below.
                Myfun.calcPoints()
                // Arabic device locales get the "ask_msg_ar" text and every other language gets
                // "ask_msg_en", placed after a blank line and an asterisk.
                if(Locale.getDefault().language=="ar"){
                     remote_msg="\n\n *"+ App.mFirebaseRemoteConfig.getString("ask_msg_ar")
                }else{
                     remote_msg="\n\n *"+ App.mFirebaseRemoteConfig.getString("ask_msg_en")
                }

                // With enough points the confirmation dialog opens; otherwise a snackbar links to
                // GetPointsActivity.
                if (App.points >= askPoints) {

                    alert() {
                        customView {
                            // A placeholder layout so the coupon label's click handler can refer
                            // to xlin; it is replaced right afterwards by the real coupon row,
                            // which is the one toggled.
                            var xlin = LinearLayout(this@AskThisDrActivity)
                            verticalLayout() {
                                textView {
                                    padding = dip(10)
                                    gravity = Gravity.CENTER
                                    text = getString(R.string.ask_msg) + askPoints + " " + getString(R.string.le)+remote_msg
                                }
                                // Tapping this blue label shows or hides the coupon row; after a
                                // lookup it shows the discount or a red error instead.
                                val txtCoupon = textView {
                                    padding = dip(10)
                                    gravity = Gravity.CENTER
                                    textColor= Color.BLUE
                                    onClick {
                                        if(xlin.visibility== View.INVISIBLE){
                                            xlin.visibility=View.VISIBLE
                                        }else{xlin.visibility= View.INVISIBLE}

                                    }
                                    text = getString(R.string.use_coupon)
                                }.lparams {gravity=Gravity.CENTER }
                                //coupon
                                 xlin=  linearLayout{
                                    // The coupon row starts hidden and keeps its space in the
                                    // layout because INVISIBLE is used rather than GONE.
                                    visibility=View.INVISIBLE
                                    gravity = Gravity.CENTER
                                  lparams {gravity=Gravity.CENTER }
                                   val y1= editText { hint=getString(R.string.coupon); gravity=Gravity.CENTER; width=dip(150)}.lparams {gravity=Gravity.CENTER }

                                     button() {
                                        onClick {

                                            // The trimmed input is used directly as the child key
                                            // under Payment/coupons.
                                            coupID = y1.text.toString().trim()

                                             App.mFirebaseDatabaseReference().child("Payment")
                                                    .child("coupons").child(coupID)
                                                    .addListenerForSingleValueEvent(object : ValueEventListener {
                                                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                                                            // A missing coupon node falls through to the red
                                                            // "not valid" text at the end of this listener.
                                                            if (dataSnapshot.exists()) {
                                                                coup = dataSnapshot.getValue(couponModel::class.java)

                                                            coup?.let {
                                                                // A coupon that passes isCouponOk for "ASK" and this
                                                                // doctor is used directly when isForme also passes;
                                                                // if only the first passes, a coupon marked multi is
                                                                // still accepted as long as this channel has no
                                                                // entry under coupons_multi; any other case shows
                                                                // the red error.
                                                                if (CouponService.isCouponOk(it, "ASK", drId)) {
                                                                    if (CouponService.isForme(it)) {

                                                                        n =CouponService.CalcCoupon(it, askPoints.toInt())
                                                                        // A discount is accepted only when greater than 1.
                                                                        // Example: CalcCoupon returns 20 with askPoints 50,
                                                                        // so the label reads 20 and a total of 30.
                                                                        if(n>1) {


                                                                            txtCoupon.setText(getString(R.string.copun_text)+n+getString(R.string.total_price)+(askPoints-n))
                                                                            // The label's click handler is replaced with an
                                                                            // empty one and the row hidden, so the coupon row
                                                                            // cannot be reopened after a discount is accepted.
                                                                            txtCoupon.onClick { }
                                                                            xlin.visibility=View.INVISIBLE;

                                                                        }else{Timber.e(" CalcCoupon not");
                                                                            txtCoupon.setText(getString(R.string.coupon_not_valid))
                                                                            txtCoupon.textColor= Color.RED}
                                                                    }else if (it.multi==true){                                                  //not for this user, multi-use coupon
                                                                            // An entry at coupons_multi/<coupID>/<channel> marks
                                                                            // this channel as having already redeemed the
                                                                            // multi-use coupon; the Submit button writes that
                                                                            // entry.
                                                                            App.mFirebaseDatabaseReference().child("Payment").child("coupons_multi").child(coupID).child(App.mChannel()).addListenerForSingleValueEvent(object : ValueEventListener {
                                                                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                                                                if (dataSnapshot.exists()){
                                                                                    txtCoupon.setText(getString(R.string.coupon_not_valid))
                                                                                    txtCoupon.textColor= Color.RED
                                                                                }else{
                                                                                    n =CouponService.CalcCoupon(it, askPoints.toInt())
                                                                                    if(n>1) {

                                                                                        txtCoupon.setText(getString(R.string.copun_text)+n+getString(R.string.total_price)+(askPoints-n))
                                                                                        txtCoupon.onClick { }
                                                                                        xlin.visibility=View.INVISIBLE;

                                                                                    }else{Timber.e(" CalcCoupon not");
                                                                                        txtCoupon.setText(getString(R.string.coupon_not_valid))
                                                                                        txtCoupon.textColor= Color.RED}
                                                                                }

                                                                            }
                                                                            // A cancelled read does nothing, so the label keeps
                                                                            // its previous text.
                                                                            override fun onCancelled(databaseError: DatabaseError) {}
                                                                        })
                                                                    } else{ txtCoupon.setText(getString(R.string.coupon_not_valid));txtCoupon.textColor= Color.RED;Timber.e(" isForme not");}
                                                                } else { txtCoupon.setText(getString(R.string.coupon_not_valid));txtCoupon.textColor= Color.RED;Timber.e("isCouponOk not");}
                                                            }}else { txtCoupon.setText(getString(R.string.coupon_not_valid));txtCoupon.textColor= Color.RED;Timber.e("isCouponOk not");}

                                                        }

                                                        // As above, a failed lookup leaves the label
                                                        // unchanged and n untouched.
                                                        override fun onCancelled(databaseError: DatabaseError) {}
                                                    })

                                        }
                                        text = getString(R.string.redeem)
                                    }
                                }


                                padding = 20
                                gravity = Gravity.CENTER }
                        }
                        // Submitting always sends the question and finishes the activity; only the
                        // coupon bookkeeping depends on n.
                        positiveButton(getString(R.string.submit), {

                            // Non-zero n means a coupon lookup produced a discount.
                            if (n != 0) {                                                        //a valid coupon was applied

                                coup?.let {
                                    // Disposable coupons are copied to coupons_history with a
                                    // server timestamp, and only after that write completes is the
                                    // original removed from coupons; multi-use coupons record this
                                    // channel's use time; any other coupon has n taken off its
                                    // points and is assigned to this channel.
                                    if (it.disposable) {
                                        it.dateRedeam=ServerValue.TIMESTAMP
                                        App.mFirebaseDatabaseReference().child("Payment").child("coupons_history").child(coupID).setValue(coup).addOnCompleteListener {
                                            App.mFirebaseDatabaseReference().child("Payment").child("coupons").child(coupID).removeValue() }

                                    } else if (it.multi) {
                                        App.mFirebaseDatabaseReference().child("Payment").child("coupons_multi").child(coupID).child(App.mChannel()!!).setValue(System.currentTimeMillis())

                                    } else {
                                        // If the stored points are null they stay null, because
                                        // minus is only applied through the safe call.
                                        it.points = it.points?.minus(n)
                                        it.user=App.mChannel()
                                        App.mFirebaseDatabaseReference().child("Payment").child("coupons").child(coupID).setValue(coup)

                                    }
                                }

                                // The charged amount is the cost minus the discount, for example
                                // 50 - 20 = 30.
                                sendqsntoFb(x, Math.abs(askPoints)-Math.abs(n))
                                imageurl = null
                                finish()

                            } else {
                                // Without a coupon the full askPoints is passed on.
                                sendqsntoFb(x, askPoints) ;            //no coupon used
                                imageurl = null
                                finish()
                            }
                        })
                        // Cancel only closes the dialog: nothing is sent and no coupon is written.
                        negativeButton(getString(R.string.cancel))
                    }.show()


                } else {
                    // The message names the required points and offers a button that starts
                    // GetPointsActivity.
                    Myfun.SnackbarIt2(getString(R.string.no_points_msg) + " " + askPoints + " " + getString(R.string.le), this, getString(R.string.get_points), Intent(this, GetPointsActivity::class.java))
                }
            }
        }
    }

    /**
     * NumberPicker variant of the specialty choice: names are shown sorted, but the chosen name is
     * looked up again in the unsorted array so specialtyid matches resource order. Example: with
     * the array [Dental, Cardio], the display is [Cardio, Dental], and picking Cardio stores index
     * 1.
     */
    private fun getspecialty(){
        dialog?.setContentView(R.layout.mystringpicker2)
        val b1 = dialog?.findViewById<View>(R.id.button1) as Button
        val picker = dialog?.findViewById<View>(R.id.stringpicker1) as NumberPicker
        // The picker range runs from 0 to size - 1, so each value lines up with one entry of
        // displayedValues.
        picker.maxValue = resources.getStringArray(R.array.specialties).size - 1
        picker.minValue = 0

        val list = resources.getStringArray(R.array.specialties).toMutableList()
        Collections.sort(list)

        picker.displayedValues = list.toTypedArray()
        picker.wrapSelectorWheel = true
        // Blocking descendant focus stops the picker's inner text field from taking focus and
        // opening the keyboard.
        picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS


        b1.setOnClickListener{it->
            val sp=list.toTypedArray()[picker.value].toString()
            findViewById<MyTextView>(R.id.specialtytxt)!!.setText(sp)
            specialtyid=resources.getStringArray(R.array.specialties).toList().indexOf(sp)
            dialog?.dismiss()


        }
        dialog?.setTitle(getString(R.string.choose_speciality))
        dialog?.show()




    }


    /**
     * Shows the specialties as a three-column grid in the shared dialog. The adapter reports the
     * clicked item as a string index, which is stored as specialtyid and used to look up the label
     * text.
     */
    private fun filterspecialty() {

        val list: ArrayList<mTopic> = ArrayList<mTopic>()


        dialog?.setContentView(R.layout.fragment_allqaa)


        val recyclerView = dialog?.findViewById<View>(R.id.contactsRecyclerView) as RecyclerView
        val specialtiesList = resources.getStringArray(R.array.specialties)
        // The list is filled after the adapter is created but before the adapter is attached to
        // the RecyclerView below.
        val adapter = object : topicsSubscribeAdapter(this,list,true){
            override fun OnItemClick(s: String) {
                val sp=specialtiesList[s.toInt()].toString()
                findViewById<MyTextView>(R.id.specialtytxt)!!.setText(sp)
                specialtyid=s.toInt()
                dialog?.dismiss()
            }
        }

       // Const.iconsList is read at the same index as each specialty, so it needs at least as many
       // entries as R.array.specialties.
       for (i in specialtiesList.indices){ list.add(mTopic(i,specialtiesList[i], Const.iconsList[i]))}

        val dLinearLayoutManager = GridLayoutManager(this, 3)
        recyclerView.layoutManager = dLinearLayoutManager// Attach layout manager
        recyclerView.setHasFixedSize(true)
        // Setting the view cache to the item count keeps every tile's view cached.
        recyclerView.setItemViewCacheSize(specialtiesList.size)
        recyclerView.isDrawingCacheEnabled = true
        recyclerView.adapter = adapter

        dialog?.setTitle(getString(R.string.choose_speciality))
        dialog?.show()




    }

    /**
     * Builds the question record and passes it, together with xx and drId, to Myfun.AskthisDr. The
     * id joins the channel and Myfun.getDate() with "___", and the specialty label and anonymous
     * checkbox are read at send time.
     */
    internal fun sendqsntoFb(s: String,xx: Long) {

        val date = Myfun.getDate()
        val qid = App.mChannel() + "___" + date
        val y = findViewById<MyTextView>(R.id.specialtytxt)!!.text.toString()
        val isanonymous = findViewById<MyCheckBox>(R.id.anonymouscheck)!!.isChecked
        val qModel = QModel(s, App.mChannel(), date, y, isanonymous, qid)
        // The stored points are the absolute value of xx, while xx itself goes to AskthisDr
        // unchanged.
        qModel.points = Math.abs(xx)
        qModel.specialtyID = specialtyid

        // The image link is included only if an upload has completed by now.
        imageurl?.let { qModel.qimg=it }

        Myfun.AskthisDr(qModel, qid, this, xx, drId)


    }


    /**
     * Opens the gallery with ACTION_PICK on external image media; the result arrives in
     * onActivityResult under result_IMAGE_GALLERY.
     */
    private fun getImageFromLocalStorage() {

        val i = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(i, result_IMAGE_GALLERY)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled picks and results without an intent are ignored.
        if (requestCode == result_IMAGE_GALLERY && (data != null && resultCode != RESULT_CANCELED)) {

            val uri = data!!.data //here is url of the photo
            val cppath = uri.toString().toLowerCase()

            // The image check only tests the lowercased URI string for "image", "jpg", "jpeg" or
            // "png"; a URI without any of these shows the "choose photo" snackbar.
            if (cppath.contains("image") || cppath.contains("jpg") || cppath.contains("jpeg") || cppath.contains("png")) {

                val bmp = compress(this, resultCode, data)
                // A null bitmap from compress is dropped without any message.
                if (bmp != null) {
                    sendImage2Firebase(bmp)
                }
            } else {
                Myfun.SnackbarIt(getString(R.string.choosephoto), this)
            }
        }
    }

    /**
     * Uploads the bitmap as PNG to qsns/<channel>/images/<date> in Firebase Storage, shows the
     * progress bar while it runs, and on success stores the download link in imageurl and previews
     * it.
     */
    private fun sendImage2Firebase(bmp: Bitmap) {

        findViewById<SmoothProgressBar>(R.id.uploadphotopb)!!.visibility=View.VISIBLE
        findViewById<SmoothProgressBar>(R.id.uploadphotopb)!!.progressiveStart()



        val baos = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument 100 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
        val data = baos.toByteArray()


        val storageRef = storage.getReferenceFromUrl(Const.FBstorage_URL).child("qsns").child(App.mChannel()!!)
        val riversRef = storageRef.child("images/" + Myfun.getDate())

        val uploadTask = riversRef.putBytes(data)

        uploadTask.addOnSuccessListener { taskSnapshot ->
            // Get a URL to the uploaded content
            Myfun.SnackbarIt(getString(R.string.sent), this)
            // The download URL comes from the upload snapshot; when it is non-null the image is
            // previewed with Glide.
            val downloadUrl = taskSnapshot.downloadUrl
            if (downloadUrl != null) {
                glideit(downloadUrl)
            }

            imageurl = downloadUrl!!.toString()
            findViewById<SmoothProgressBar>(R.id.uploadphotopb)!!.progressiveStop()


        }.addOnFailureListener { exception ->
            // Handle unsuccessful uploads
            Myfun.SnackbarIt(getString(R.string.uploadfaild), this)
            findViewById<SmoothProgressBar>(R.id.uploadphotopb)!!.progressiveStop()
        }

    }

    private fun glideit(downloadUrl: Uri) {

        // Glide rejects a destroyed activity, so the preview is skipped when the upload finishes
        // after the screen has closed.
        if (!isDestroyed && !isFinishing) {
            // A 0.1 thumbnail is shown first while the full bitmap loads into qimgview.
            Glide.with(this)
                    .load(downloadUrl)
                    .asBitmap()
                    .thumbnail(0.1f)
                    .into(findViewById<View>(R.id.qimgview) as ImageView)
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // The action bar up arrow enabled in onCreate closes the screen; every other item goes
            // to the superclass.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onPause() {
        super.onPause()

    }



}
