/*
 * Lets a user write a question, pick a specialty from a grid dialog, attach an optional gallery
 * image uploaded to Firebase Storage, and submit the question at a point cost read from Firebase
 * Remote Config. onCreate applies the stored theme and closes the screen when the remote "Ask_on"
 * flag is false. On submit, onClick checks the text, the specialty and the point balance, then
 * shows an Anko alert in which a coupon code can be looked up in the Realtime Database to lower
 * the cost. Confirming the alert records the coupon use and calls sendqsntoFb. sendqsntoFb reads
 * the specialtyid and imageurl fields, which the picker dialog and the upload callbacks set
 * earlier, so an image is only attached if its upload finished before submit.
 */
package com.tallelia.tamenyapp.UI

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.EditText
import android.widget.LinearLayout

import com.tallelia.tamenyapp.App
import com.tallelia.tamenyapp.R
import com.tallelia.tamenyapp.Utils.CouponService
import com.tallelia.tamenyapp.Utils.Const
import com.tallelia.tamenyapp.Utils.MyViews.MyTextView
import com.tallelia.tamenyapp.Utils.Myfun
import com.tallelia.tamenyapp.Utils.models.QModel
import com.tallelia.tamenyapp.Utils.models.couponModel
import com.tallelia.tamenyapp.Utils.models.mTopic
import com.tallelia.tamenyapp.Utils.Adapters.topicsSubscribeAdapter
import com.tallelia.tamenyapp.Utils.compress
import com.bumptech.glide.Glide
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable

import java.io.ByteArrayOutputStream
import java.util.Locale

import kotlin.math.abs

import kotlinx.android.synthetic.main.activity_ask.*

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

class AskActivity : AppCompatActivity() , View.OnClickListener {
    /**
     * Download URL of the last finished upload. It stays null until an upload succeeds, and
     * sendqsntoFb attaches an image only when it is non-null.
     */
    private var imageurl: String?=null
    /**
     * Request code passed to the gallery picker; onActivityResult ignores results that carry any
     * other code.
     */
    private val result_IMAGE_GALLERY = 298
    /**
     * One Dialog is created in onCreate and reused for every specialty pick. filterspecialty
     * replaces its content view each time it runs.
     */
    private var dialog: Dialog? = null
    /**
     * Index into R.array.specialties set by the picker. It stays 0 until a pick is made, but
     * submit is refused while the specialty label is empty.
     */
    internal var specialtyid: Int=0
    private val storage: FirebaseStorage = FirebaseStorage.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //set theme
        val sp = getSharedPreferences("Tameny", MODE_PRIVATE)
        // The shared Const.Darktheme flag is refreshed from preferences and defaults to false.
        // setTheme runs before setContentView so the layout is inflated with the chosen theme.
        Const.Darktheme = sp.getBoolean("Darktheme", false)
        if (Const.Darktheme) {
            setTheme(R.style.Holo)
        } else {
            setTheme(R.style.AppTheme)
        }
        setContentView(R.layout.activity_ask)
        dialog= Dialog(this)
        val progressBar = this.findViewById(R.id.uploadphotopb) as SmoothProgressBar
        progressBar.indeterminateDrawable = SmoothProgressDrawable.Builder(this)
                .interpolator(AccelerateInterpolator()).build()
        // The non-null assertion throws if the applied theme provides no action bar.
        val ab = supportActionBar!!
        ab.setDisplayHomeAsUpEnabled(true)
        // Remote kill switch. finish() only schedules the close, so onCreate still returns
        // normally with the layout already set.
        if (!App.mFirebaseRemoteConfig.getBoolean("Ask_on")) {
            Myfun.ToastIt(getString(R.string.unavilable_service), this)
            finish()
        }
    }

    /**
     * Dispatches taps by view id. Both the spcview view and the specialty label open the same
     * picker, and the submit button is handled separately below.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.spcview-> filterspecialty()
            R.id.qimgattach-> getImageFromLocalStorage()
            R.id.specialtytxt-> filterspecialty()
        }
        if (v.id == R.id.askaq) {
            // coupID and coup are captured by the coupon callbacks and by the positive button, so
            // a coupon looked up in the dialog is the one consumed on submit.
            var coupID: String?=null
            var coup: couponModel? = couponModel()
            val qsntxt=findViewById(R.id.qsntxt) as EditText
            val speciltytxt=findViewById(R.id.specialtytxt) as MyTextView
            val qsntext = qsntxt.text.toString()
            val y = speciltytxt.text.toString()

            // Neither check trims, so text made only of spaces passes.
            if (!TextUtils.isEmpty(qsntext) && qsntext.length > 0) {

                if (!TextUtils.isEmpty(y) && y.length > 0) {
                    Myfun.calcPoints()
                    // Cost comes from Remote Config. abs makes the balance threshold positive even
                    // if the configured value is negative, e.g. -20 gives yy = 20.
                    val xx = App.mFirebaseRemoteConfig.getLong("Ask_Cost").toInt()
                    val yy =abs(xx)
                    var remoteMsg=""
                    // Discount from an accepted coupon. 0 means no coupon was applied, and the
                    // positive button branches on this value.
                    var n: Int = 0
                    // The extra message shown under the price is chosen by device language: Arabic
                    // when the language is "ar", English for any other language.
                    if (Locale.getDefault().language == "ar"){
                        remoteMsg= "\n\n *"+App.mFirebaseRemoteConfig.getString("ask_msg_ar")
                    }else{
                        remoteMsg= "\n\n *"+App.mFirebaseRemoteConfig.getString("ask_msg_en")
                    }

                    // Points are compared with the absolute cost; a lower balance shows the
                    // snackbar below instead of the dialog.
                    if (App.points >= yy) {

                        alert {

                            customView {
                                // Placeholder only. The toggle lambda reads x when it is clicked,
                                // so it acts on the coupon row assigned to x further down.
                                var x: LinearLayout = LinearLayout(this@AskActivity)
                                verticalLayout {
                                    textView {
                                        padding = dip(10)
                                        gravity = Gravity.CENTER
                                        // Builds the price line, e.g. ask_msg + 20 + " " + le,
                                        // followed by the remote message.
                                        text = getString(R.string.ask_msg) + yy + " " + getString(R.string.le)+remoteMsg
                                    }
                                    val txt_coupon = textView {
                                        padding = dip(10)
                                        gravity = Gravity.CENTER
                                        textColor=Color.BLUE
                                        // shows or hides the coupon entry row
                                        onClick {
                                            // INVISIBLE rather than GONE keeps the row's space
                                            // reserved, so the dialog does not resize when the row
                                            // is toggled.
                                            if (x.visibility == View.INVISIBLE)
                                                x.visibility = View.VISIBLE
                                            else
                                                x.visibility = View.INVISIBLE

                                        }
                                        text = getString(R.string.use_coupon)
                                    }.lparams {
                                        gravity = Gravity.CENTER
                                    }
                                    x = linearLayout {
                                        visibility = View.INVISIBLE
                                        gravity = Gravity.CENTER
                                        lparams {
                                            gravity = Gravity.CENTER
                                        }
                                        // This y shadows the outer specialty text y inside the
                                        // row; the redeem handler reads the coupon field through
                                        // it.
                                        val y= editText {
                                            hint = getString(R.string.coupon)
                                            gravity = Gravity.CENTER
                                            width = dip(150)
                                        }.lparams {
                                            gravity = Gravity.CENTER
                                        }
                                        button {
                                            text = getString(R.string.redeem)
                                            onClick {

                                                // The trimmed code is used directly as the child key
                                                // under Payment/coupons.
                                                coupID = y.text.toString().trim()
                                                // A single read of the coupon node; later changes to
                                                // it are not observed.
                                                App.mFirebaseDatabaseReference().child("Payment").child("coupons").child(coupID).addListenerForSingleValueEvent(object : ValueEventListener {
                                                    override fun onDataChange(p0: DataSnapshot) {

                                                        // If no node exists under that code, the coupon is
                                                        // reported as not valid.
                                                        if (p0.exists()){
                                                            coup=p0.getValue<couponModel>(couponModel::class.java)
                                                            coup?.let {
                                                                // A coupon must first pass CouponService.isCouponOk
                                                                // for "ASK". If it also passes isForme, the discount
                                                                // is computed at once; if not, only a multi coupon
                                                                // gets a second check.
                                                                if (CouponService.isCouponOk(it,"ASK",null)){
                                                                    if (CouponService.isForme(it)){
                                                                        n=CouponService.CalcCoupon(it,yy)
                                                                        // Only a discount above 1 is shown as applied. For
                                                                        // example, with yy = 20 and n = 5 the label shows
                                                                        // the coupon text, 5, the total text and 15.
                                                                        if (n>1){
                                                                            txt_coupon.text=getString(R.string.copun_text)+n+getString(R.string.total_price)+(yy-n)
                                                                            // coupon applied: the link no longer toggles the entry row
                                                                            txt_coupon.onClick {

                                                                            }
                                                                            x.visibility=View.INVISIBLE
                                                                        }else{
                                                                            Timber.e(" CalcCoupon not")
                                                                            txt_coupon.text=getString(R.string.coupon_not_valid)
                                                                            txt_coupon.textColor=Color.RED
                                                                        }
                                                                    }else{
                                                                        // Multi coupons keep one marker per user under
                                                                        // coupons_multi/<code>/<channel>. An existing marker
                                                                        // means this user already redeemed the code.
                                                                        if (it.multi){
                                                                            App.mFirebaseDatabaseReference().child("Payment").child("coupons_multi").child(coupID).child(App.mChannel()).addListenerForSingleValueEvent(object : ValueEventListener {
                                                                                override fun onDataChange(p0: DataSnapshot) {
                                                                                    if (p0.exists()){
                                                                                        txt_coupon.text=getString(R.string.coupon_not_valid)
                                                                                        txt_coupon.textColor=Color.RED
                                                                                    }else{
                                                                                        n=CouponService.CalcCoupon(it,yy)
                                                                                        if (n>1){
                                                                                            txt_coupon.text=getString(R.string.copun_text)+n+getString(R.string.total_price)+(yy-n)
                                                                                            // coupon applied: the link no longer toggles the entry row
                                                                                            txt_coupon.onClick {

                                                                                            }
                                                                                            x.visibility=View.INVISIBLE
                                                                                        }else{
                                                                                            Timber.e(" CalcCoupon not")
                                                                                            txt_coupon.text=getString(R.string.coupon_not_valid)
                                                                                            txt_coupon.textColor=Color.RED
                                                                                        }
                                                                                    }

                                                                                }

                                                                                // A cancelled read leaves the label and n unchanged.
                                                                                override fun onCancelled(p0: DatabaseError) {
                                                                                }

                                                                            })


                                                                        }else{
                                                                            txt_coupon.text=getString(R.string.coupon_not_valid)
                                                                            txt_coupon.textColor=Color.RED
                                                                            Timber.e(" isForme not")
                                                                        }
                                                                    }
                                                                }else{
                                                                    txt_coupon.text=getString(R.string.coupon_not_valid)
                                                                    txt_coupon.textColor=Color.RED
                                                                    Timber.e("isCouponOk not")
                                                                }

                                                            }

                                                        }else{
                                                            txt_coupon.text=getString(R.string.coupon_not_valid)
                                                            txt_coupon.textColor=Color.RED
                                                            Timber.e("isCouponOk not")
                                                        }

                                                    }

                                                    // A cancelled lookup changes nothing, so n keeps its
                                                    // previous value.
                                                    override fun onCancelled(p0: DatabaseError) {
                                                    }

                                                })

                                            }
                                        }
                                    }
                                    gravity = Gravity.CENTER
                                    // Set in raw pixels, unlike the dip() values used for the
                                    // inner views.
                                    padding = 20
                                }

                                // n != 0 means a coupon was accepted, so its use is recorded
                                // before the question is sent at the reduced cost.
                                positiveButton(getString(R.string.submit)) {
                                    if (n!=0){
                                        coup?.let{
                                            // A single-use coupon is copied to coupons_history
                                            // with a server timestamp. It is removed from coupons
                                            // only after that write completes, so the history
                                            // record is written first.
                                            if (it.disposable){
                                                it.dateRedeam=ServerValue.TIMESTAMP
                                                App.mFirebaseDatabaseReference().child("Payment").child("coupons_history").child(coupID).setValue(coup).addOnCompleteListener{
                                                    App.mFirebaseDatabaseReference().child("Payment").child("coupons").child(coupID).removeValue()
                                                }
                                            }else if (it.multi){
                                                // Writes this user's marker, which makes the
                                                // existence check in the multi branch reject the
                                                // same code next time.
                                                App.mFirebaseDatabaseReference().child("Payment").child("coupons_multi").child(coupID).child(App.mChannel()!!).setValue(System.currentTimeMillis())
                                            }else{
                                                // Any other coupon has its points reduced by the
                                                // discount and is tagged with this user; if points
                                                // is null, it stays null.
                                                it.points=it.points?.minus(n)
                                                it.user= App.mChannel()
                                                App.mFirebaseDatabaseReference().child("Payment").child("coupons").child(coupID).setValue(coup)
                                            }

                                        }
                                        // The cost sent is |xx| − |n|, e.g. 20 − 5 = 15.
                                        AskActivity@ this@AskActivity.sendqsntoFb(qsntext, abs(xx)-abs(n))
                                        // The screen closes right after handing off the question
                                        // and does not wait for the coupon writes.
                                        finish()
                                    }else{
                                        // Without a coupon, the configured cost is passed as read.
                                        sendqsntoFb(qsntext, xx)
                                        finish()
                                    }


                                }
                                negativeButton(getString(R.string.cancel))

                            }
                        }.show()



                    } else {
                        // The snackbar carries an action that opens GetPointsActivity.
                        Myfun.SnackbarIt2(getString(R.string.no_points_msg) + " " + yy + " " + getString(R.string.le), this, getString(R.string.get_points), Intent(this, GetPointsActivity::class.java))
                    }
                }
                else{
                    Myfun.SnackbarIt(getString(R.string.pick_specialty), this)
                }
            } else {
                Myfun.SnackbarIt(getString(R.string.ask_question), this)
            }

        }
    }

    /**
     * Fills the shared dialog with a three-column grid of specialties. Each entry pairs a name
     * with the icon at the same index in Const.iconsList, so that list must be at least as long as
     * the array. A pick sets the label and specialtyid, then dismisses the dialog.
     */
    private fun filterspecialty() {
        val list = ArrayList<mTopic>()
        dialog?.setContentView(R.layout.fragment_allqaa)
        val allQTopicsRV=dialog?.findViewById(R.id.contactsRecyclerView) as RecyclerView
        val specialtiesList=getResources().getStringArray(R.array.specialties)

        // The adapter is built around the empty list; the loop below adds the items to the same
        // list before the adapter is attached.
        val adapter = object : topicsSubscribeAdapter(this, list,true) {
            override fun OnItemClick(s: String) {
                // The adapter reports the picked topic as its index in text form, which is parsed
                // back to look up the name.
                var sp=specialtiesList.get(Integer.parseInt(s)).toString()
                val specialtytxt=findViewById(R.id.specialtytxt) as MyTextView
                specialtytxt.setText(sp)
                specialtyid= Integer.parseInt(s);

                dialog?.dismiss()
            }

        }

        for (i in specialtiesList.indices) {
            list.add(mTopic(i, specialtiesList[i], Const.iconsList[i]))
        }
        val dLinearLayoutManager = GridLayoutManager(this, 3)
        allQTopicsRV.setLayoutManager(dLinearLayoutManager)
        allQTopicsRV.setHasFixedSize(true)
        // The cache size equals the item count, so every cell view can stay cached while
        // scrolling.
        allQTopicsRV.setItemViewCacheSize(specialtiesList.size)
        allQTopicsRV.setDrawingCacheEnabled(true)
        allQTopicsRV.setAdapter(adapter)
        dialog?.setTitle(getString(R.string.choose_speciality))

        dialog?.show()

    }


    /**
     * Builds the question model and passes it, its id and the cost xx to Myfun.Ask. The id is the
     * user channel, three underscores and the current date string.
     */
    fun sendqsntoFb(q: String, xx: Int) {
        val qid: String?
        val date = Myfun.getDate()
        qid = App.mChannel() + "___" + date
        Timber.e("qid :" + qid)
        // The specialty label and the anonymous checkbox are read straight from the layout at send
        // time.
        val y =specialtytxt.text.toString()
        val isAnon =anonymouscheck.isChecked
        val newQ = QModel(q, App.mChannel(), date, y, isAnon, qid)
        newQ.specialtyID=specialtyid
        // The image URL is attached only if an upload finished before submit.
        imageurl?.let { newQ.qimg=it

        }
        Myfun.Ask(newQ, qid, this, xx)

    }


    /**
     * Opens the system gallery picker; the chosen item comes back in onActivityResult.
     */
    private fun getImageFromLocalStorage() {

        val i = Intent(
                Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(i, result_IMAGE_GALLERY)


    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only gallery results with RESULT_OK and non-null data are handled; a cancelled pick does
        // nothing.
        if (requestCode == result_IMAGE_GALLERY) {
            if (data != null && resultCode == Activity.RESULT_OK) {
                var x=data!!.data.toString()
                x=x.toLowerCase()

                // The lowercased URI text must contain "image", "jpg", "jpeg" or "png". Any other
                // pick is dropped without a message.
                if (x.contains("image") || x.contains("jpg") || x.contains("jpeg") || x.contains("png")) {
                    // compress returns null on failure, and that case shows a retry snackbar
                    // instead of uploading.
                    val bmp = compress(this, resultCode, data)
                    if (bmp!=null){
                        sendImage2Firebase(bmp)
                    }else{
                        Myfun.SnackbarIt("Errors happens, Try uploading again.",this)
                    }

                }
            }
        }


    }

    /**
     * Re-encodes the bitmap as PNG and uploads the bytes to qsns/<channel>/images/<date>. The
     * progress bar runs until either listener stops it, and a successful upload shows the image
     * and stores its URL for sendqsntoFb.
     */
    private fun sendImage2Firebase(bmp: Bitmap) {
        uploadphotopb.visibility=View.VISIBLE
        uploadphotopb.progressiveStart()
        val baos = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument of 100 has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
        val data = baos.toByteArray()
        // The non-null assertion throws if the user channel is null.
        val storageRef: StorageReference = storage.getReferenceFromUrl(Const.FBstorage_URL).child("qsns").child(App.mChannel()!!)
        val riversRef:StorageReference  = storageRef.child("images/" + Myfun.getDate())
        val uploadTask: UploadTask  = riversRef.putBytes(data)

        uploadTask.addOnFailureListener {
            Myfun.SnackbarIt(this.getString(R.string.uploadfaild), this)

            uploadphotopb.progressiveStop()


        }.addOnSuccessListener { taskSnapshot ->
            Myfun.SnackbarIt(this.getString(R.string.sent), this)
            val downloadUrl = taskSnapshot.downloadUrl
            if (downloadUrl != null) {
                glideit(downloadUrl)
            }
            // This is the URL that sendqsntoFb later copies into the question.
            imageurl = downloadUrl!!.toString()
            Timber.d(imageurl)
            uploadphotopb.progressiveStop()

        }

    }


    /**
     * Uploads the picked file as-is, with no re-encoding, to the same storage path scheme and the
     * same success and failure handling as the Bitmap version.
     */
    private fun sendImage2Firebase(uri: Uri) {
        uploadphotopb.visibility=View.VISIBLE
        uploadphotopb.progressiveStart()
        val storageRef: StorageReference = storage.getReferenceFromUrl(Const.FBstorage_URL).child("qsns").child(App.mChannel()!!)
        val riversRef:StorageReference  = storageRef.child("images/" + Myfun.getDate())
        val uploadTask: UploadTask  = riversRef.putFile(uri)


        uploadTask.addOnFailureListener {
            Myfun.SnackbarIt(this.getString(R.string.uploadfaild), this)
            uploadphotopb.progressiveStop()
        }.addOnSuccessListener { taskSnapshot ->
            Myfun.SnackbarIt(this.getString(R.string.sent), this)
            val downloadUrl = taskSnapshot.downloadUrl
            if (downloadUrl != null) {
                glideit(downloadUrl)
            }
            imageurl = downloadUrl!!.toString()
            uploadphotopb.progressiveStop()

        }



    }




    /**
     * Upload callbacks can arrive after the screen has closed. Glide.with refuses a destroyed
     * activity, so the load is skipped in that case. thumbnail(0.1f) first shows a preview at a
     * tenth of the size.
     */
    private fun glideit(downloadUrl: Uri) {
        // Load the image using Glide
        if (!(isFinishing || isDestroyed)) {
            Glide.with(this).load(downloadUrl).asBitmap()
                    .thumbnail(0.1f)

                    .into(qimgview)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The action bar up arrow just closes this screen.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private var DEFAULT_MIN_WIDTH_QUALITY = 1024
    }

}
