package com.tallelia.tamenyapp.Utils.firebase

import android.content.Context
import com.tallelia.tamenyapp.UI.MainActivity
import com.tallelia.tamenyapp.Utils.Const
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

/**
 * Saves each refreshed token both in Const.MY_TOKEN and in shared preferences.
 */
class MyFirebaseInstanceIdService : FirebaseInstanceIdService() {

    override fun onTokenRefresh() {
        val token = FirebaseInstanceId.getInstance().token
        // Set before setInstanceID() runs, so code that reads Const.MY_TOKEN from there sees the
        // new token.
        Const.MY_TOKEN = token

        MainActivity.setInstanceID()
        //Storing the Token in shared preferences
        storeRegIdInPref(token)

    }

    //Storing the Token in shared preferences
    private fun storeRegIdInPref(token: String?) {
        // Code that reads the token back must use the same file name and key.
        val pref = applicationContext.getSharedPreferences("Tameny", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString("user_uid", token)
        // apply() writes in the background, so the refresh callback is not blocked on disk.
        editor.apply()
    }
}
