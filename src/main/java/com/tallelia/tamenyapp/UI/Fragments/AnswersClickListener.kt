/*
 * Reads the fragment from the given listener at click time and starts DrAnswersActivity with that
 * fragment's scnduser as the extra "scnduser".
 */
package com.tallelia.tamenyapp.UI.Fragments

import android.content.Intent
import android.view.View
import com.tallelia.tamenyapp.UI.EActivity.DrAnswersActivity

//opens the list of the doctor's answers

class AnswersClickListener(private val listener: ProfiledrFragmentSetprofileListener) : View.OnClickListener {

    override fun onClick(v: View) {
        val fragment = listener.fragment
        fragment.startActivity(Intent(fragment.activity, DrAnswersActivity::class.java).putExtra("scnduser", fragment.scnduser))
    }
}
