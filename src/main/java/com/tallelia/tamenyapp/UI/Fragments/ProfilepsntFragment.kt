/*
 * Shows a person's profile from the Firebase Realtime Database: display name, photo, body data
 * with a computed BMI and band, birth date, gender and tag labels. The person is the id given
 * through setscnduser, or App.mChannel() when none is given. Every value listener is attached
 * through the listen extension, so onDestroyView can detach them all together. When the stored
 * prefs user is marked as a doctor, the view also lets them show, edit and save a comment on that
 * person, kept under their own App.mChannel() key.
 */
package com.tallelia.tamenyapp.UI.Fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.tallelia.tamenyapp.App
import com.tallelia.tamenyapp.R
import com.tallelia.tamenyapp.TamenyPrefs
import com.tallelia.tamenyapp.UI.EActivity.EditProfileActivity
import com.tallelia.tamenyapp.UI.ViewImgActivity
import com.tallelia.tamenyapp.Utils.Const
import com.tallelia.tamenyapp.Utils.models.PsntModel
import com.bumptech.glide.Glide
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

import kotlinx.android.synthetic.main.fragment_psntprofile.*

import timber.log.Timber

class ProfilepsntFragment : Fragment() {

    /**
     * Loaded in onCreate; onViewCreated dereferences it with !!, so it relies on onCreate having
     * run first.
     */
    private var tamenyPrefs: TamenyPrefs? = null
    /**
     * Id of the profile to show; null means App.mChannel() is used, and setprofile writes that
     * value back here.
     */
    var scnduser: String? = null
    /**
     * Only the value "yes" stops the display name and photo listeners from being attached; any
     * other text, including the empty default, lets them run.
     */
    var privat: String = ""


    /**
     * Must be called before the view is created, because the fields are only read when
     * onViewCreated calls setprofile; a later call does not reload an already built view.
     */
    fun setscnduser(scnduser: String?, privat: String) {
        this.scnduser = scnduser
        this.privat = privat
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tamenyPrefs = TamenyPrefs.get(activity)


    }

    // The view's database listeners, removed with the view so none fires against a dead fragment.
    private val listens = ArrayList<Pair<DatabaseReference, ValueEventListener>>()

    /**
     * Registers the listener on this reference and records the pair, because removeEventListener
     * needs both the reference and the same listener instance.
     */
    private fun DatabaseReference.listen(listener: ValueEventListener) {
        listens.add(this to addValueEventListener(listener))
    }

    override fun onDestroyView() {
        // Clearing after removal lets a re-created view register a fresh set without touching the
        // old listeners again.
        for ((ref, listener) in listens) ref.removeEventListener(listener)
        listens.clear()
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Only inflates; all binding and listener setup waits for onViewCreated, where the
        // synthetic view properties are available.
        return inflater!!.inflate(R.layout.fragment_psntprofile, container, false)
    }

    /**
     * Attaches the listeners that fill the profile views; each listener re-renders its views
     * whenever its path changes, not just once.
     */
    private fun setprofile() {
        if (scnduser != null) {
            if (privat != null) {
                if (privat != "yes") {
                    // Path USRS/DATAUSRS/<id>/this holds the display name and photo url; a missing
                    // value leaves the current text as it is.
                    App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(scnduser!!).child("this").child("displayname").listen(object : ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError) {}
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if (dataSnapshot.value != null)
                                txt_psnt.text = dataSnapshot.value.toString()
                        }
                    })
                    App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(scnduser!!).child("this").child("photourl").listen(object : ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError) {}
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if (dataSnapshot.value != null) {
                                Glide.with(context).load(dataSnapshot.value).thumbnail(0.1f).fitCenter().into(img_psnt)
                                // Each change swaps in a new click listener, so a tap opens
                                // ViewImgActivity with the latest url as the "theurl" extra.
                                img_psnt.setOnClickListener {
                                    val intent: Intent = Intent(activity, ViewImgActivity::class.java)
                                    intent.putExtra("theurl", "${dataSnapshot.value}")
                                    startActivity(intent)
                                }

                            }
                        }
                    })
                }
            } else {
                App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(scnduser!!).child("this").child("displayname").listen(object : ValueEventListener {
                    override fun onCancelled(databaseError: DatabaseError) {}
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (dataSnapshot.value != null)
                            txt_psnt.text = dataSnapshot.value.toString()
                    }
                })
                App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(scnduser!!).child("this").child("photourl").listen(object : ValueEventListener {
                    override fun onCancelled(databaseError: DatabaseError) {}
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (dataSnapshot.exists()) {
                            Glide.with(App.getAppContext()).load(dataSnapshot.value).thumbnail(0.1f).fitCenter().into(img_psnt)
                            img_psnt.setOnClickListener {
                                val intent: Intent = Intent(activity, ViewImgActivity::class.java)
                                intent.putExtra("theurl", "${dataSnapshot.value}")
                                startActivity(intent)
                            }
                        }
                    }
                })
            }
            // Body data lives under USRS/PSNT/<id> and is mapped onto PsntModel; isAdded is
            // checked because activity is used for the string lookups below.
            App.mFirebaseDatabaseReference().child("USRS").child("PSNT").child(scnduser!!).listen(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {}
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.exists()) {
                        if (isAdded) {
                            var psnt: PsntModel? = dataSnapshot.getValue(PsntModel::class.java)
                            if (psnt != null) {
                                if (psnt.height != null) {
                                    hight.text = psnt.height + activity.getString(R.string.cm)
                                }
                                if (psnt.weight != null) {
                                    weight.text = psnt.weight + activity.getString(R.string.kg)
                                }
                                if (psnt.weight != null && psnt.height != null) {
                                    // Both values are read as numbers that may have decimals,
                                    // such as "70.5".
                                    var weightKg: Float = psnt.weight.toFloat()
                                    // toFloat throws on text that is not a number, so both fields
                                    // must hold plain numbers.
                                    var heightCm: Float = psnt.height.toFloat()
                                    // Height is stored in centimetres; the BMI uses metres
                                    var height: Float = (heightCm / 100.0).toFloat()
                                    // BMI is kilograms divided by metres squared; for example
                                    // weight "70.5" and height "175" give 70.5 / 1.75 / 1.75 ≈
                                    // 23.02, which falls in the normal band.
                                    val bmiValue: Float = weightKg / height / height
                                    // Formatted with the default locale, so the decimal separator
                                    // follows the device settings.
                                    val bmiText = String.format("%.2f", bmiValue)

                                    var comment = ""
                                    // Bands include their upper bound: exactly 19 is underweight
                                    // and exactly 25 is normal. A height of "0" with a positive
                                    // weight yields infinity and the top band, while a NaN result
                                    // matches no branch and leaves the comment empty.
                                    if (bmiValue <= 19) {
                                        comment = activity.getString(R.string.underweight)
                                    } else if (bmiValue > 19 && bmiValue <= 25) {
                                        comment = activity.getString(R.string.normal_weight)
                                    } else if (bmiValue > 25 && bmiValue <= 30) {
                                        comment = activity.getString(R.string.overweight)
                                    } else if (bmiValue > 30 && bmiValue <= 35) {
                                        comment = activity.getString(R.string.obesity_I)
                                    } else if (bmiValue > 35 && bmiValue <= 40) {
                                        comment = activity.getString(R.string.obesity_II)
                                    } else if (bmiValue > 40) {
                                        comment = activity.getString(R.string.obesity_III)
                                    }

                                    // A fixed run of spaces separates the number from the band
                                    // name inside the same text view.
                                    bmi.text = bmiText + "            (" + comment + ")"
                                } else {
                                    // The hint is only shown when at least one of the two values
                                    // is missing and the displayed id equals App.mChannel().
                                    if (scnduser == App.mChannel()) {
                                        try {
                                            bmi.text = activity.resources.getString(R.string.bmi_hint)
                                        } catch (e: Exception) {
                                            Timber.e(e)
                                        }
                                    }
                                }
                                if (psnt.birthDate != null) {
                                    birthdate.text = psnt.birthDate
                                }
                                if (psnt.gender != null) {
                                    // Any value other than "male", in any letter case, is shown as
                                    // female.
                                    if (psnt.gender.toLowerCase() == "male") {
                                        gender.setText(R.string.male)
                                    } else {
                                        gender.setText(R.string.female)
                                    }
                                }
                            }
                        }
                    }
                }

            })
            // Each tag child holds an index into the chronics string array; a null value falls
            // back to index 0. The whole list is rebuilt and replaced on each change, so removed
            // tags disappear from the view.
            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(scnduser!!).child("tags").listen(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {}
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    var tags: ArrayList<String> = ArrayList()
                    for (tag in dataSnapshot.children) {
                        tags.add(resources.getStringArray(R.array.chronics)[tag.getValue(Int::class.java) ?: 0])
                    }
                    taggroup.setTags(tags)
                }
            })
        } else {
            // Falls back to App.mChannel() and re-enters with that id, which the first branch then
            // handles.
            scnduser = App.mChannel()
            if (isAdded) {
                setprofile()
            }
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setprofile runs first so that scnduser is filled in before the doctor section below uses
        // it with !!.
        if (isAdded) {
            setprofile()
        }
        editprofile.setOnClickListener {
            startActivity(Intent(activity, EditProfileActivity::class.java))
        }
        // The doctor flag comes from the stored user in prefs, not from the viewed profile.
        if (tamenyPrefs!!.getUser().doctor) {
            comment.visibility = View.VISIBLE
            comment_show.setOnClickListener {
                if (comment_view.visibility == View.VISIBLE) {
                    comment_view.visibility = View.GONE
                } else {
                    comment_view.visibility = View.VISIBLE
                }
            }
            // Switches to edit mode: the editable field and the done button replace the read-only
            // text and the edit button.
            comment_edit.setOnClickListener {
                comment_edit.visibility = View.GONE
                comment_done.visibility = View.VISIBLE
                dr_comment_edit.visibility = View.VISIBLE
                dr_comment_view.visibility = View.GONE
            }
            comment_done.setOnClickListener {
                // Empty text is not written, so clearing the field keeps the stored comment; the
                // comment is saved under the viewer's App.mChannel() key inside the viewed user's
                // node.
                if (dr_comment_edit.text.length > 0) {
                    App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(scnduser!!).child(Const.FB_BCHILD_DrComments).child(App.mChannel()!!).setValue(dr_comment_edit.text.toString())
                }
                comment_edit.visibility = View.VISIBLE
                comment_done.visibility = View.GONE
                dr_comment_edit.visibility = View.GONE
                dr_comment_view.visibility = View.VISIBLE
            }
            // Fills both fields from the saved comment, so edit mode starts from the stored text;
            // a save from comment_done also arrives back here and refreshes the read-only view.
            App.mFirebaseDatabaseReference().child("USRS").child("DATAUSRS").child(scnduser!!).child(Const.FB_BCHILD_DrComments).child(App.mChannel()!!).listen(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {}
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.exists()) {
                        dr_comment_edit.setText(dataSnapshot.getValue(String::class.java))
                        dr_comment_view.setText(dataSnapshot.getValue(String::class.java))
                    }
                }
            })
        } else {
            comment.visibility = View.GONE
        }
        // equals on a nullable String accepts null on either side; the edit button is made visible
        // here only when the viewed id matches the stored user's email.
        if (scnduser.equals(tamenyPrefs?.getUser()?.email)) {
            editprofile.visibility = View.VISIBLE
        }
    }
}
