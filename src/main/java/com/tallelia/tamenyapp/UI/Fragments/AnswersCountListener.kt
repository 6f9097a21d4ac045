package com.tallelia.tamenyapp.UI.Fragments

import com.tallelia.tamenyapp.App
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

//keeps the count of the doctor's public answers in Meta_dr/<doctor>, which the profile shows

class AnswersCountListener(private val listener: ProfiledrFragmentSetprofileListener) : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        if (dataSnapshot.exists()) {
            App.mFirebaseDatabaseReference().child("Meta_dr").child(listener.fragment.scnduser)
                .setValue(dataSnapshot.childrenCount)
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {

    }
}
