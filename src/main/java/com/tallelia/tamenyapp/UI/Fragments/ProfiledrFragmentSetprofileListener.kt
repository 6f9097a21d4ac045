package com.tallelia.tamenyapp.UI.Fragments

import android.view.View
import com.tallelia.tamenyapp.App
import com.tallelia.tamenyapp.R
import com.tallelia.tamenyapp.Utils.MyViews.MyTextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

//listener for the doctor's answers count

class ProfiledrFragmentSetprofileListener internal constructor(internal val fragment: ProfiledrFragment) : ValueEventListener {

    /**
     * With no stored count, it counts public answers whose ansrDr equals scnduser once (a new
     * answer updates the stored count).
     */
    override fun onDataChange(dataSnapshot: DataSnapshot) {

        //count
        if (dataSnapshot.exists()) {
            //add count
            if (fragment.isAdded && fragment.view != null) {
                // Updates are skipped once the fragment has left its activity or its view is
                // gone. Shows e.g. "(5)" then the answers string.
                fragment.view!!.findViewById<MyTextView>(R.id.dranswersbutton).setText(
                    "(" + dataSnapshot.value + ")" + (fragment.getString(R.string.answers))
                )
                //show button
                fragment.view!!.findViewById<MyTextView>(R.id.dranswersbutton).visibility = View.VISIBLE
                //when clicked
                fragment.view!!.findViewById<MyTextView>(R.id.dranswersbutton).setOnClickListener(
                    AnswersClickListener(this))
            }

        } else {
            //else count the public answers given by this doctor
            App.mFirebaseDatabaseReference().child("CHTS").child("PBLCQA").orderByChild("ansrDr").equalTo(fragment.scnduser)
                .addListenerForSingleValueEvent(AnswersCountListener(this))
        }

    }

    /**
     * Errors are ignored, so nothing is updated.
     */
    override fun onCancelled(databaseError: DatabaseError) {

    }
}
