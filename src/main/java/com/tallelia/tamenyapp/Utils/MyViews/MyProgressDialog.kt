/*
 * Keeps one app-wide progress dialog. startLoading with wait true shows it, and with false hides
 * it. The dialog lives in mProgressDialog across calls, so an existing one is reshown whatever
 * context is passed. A new one is built only after a dismissal or cancel clears the field. Calls
 * made for a finishing or destroyed activity are ignored.
 */
package com.tallelia.tamenyapp.Utils.MyViews

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.view.KeyEvent

import com.tallelia.tamenyapp.R

import timber.log.Timber

object MyProgressDialog {

    internal var mProgressDialog: ProgressDialog? = null

    fun startLoading(context: Context, wait: Boolean) {

        if (context is Activity) {
            // A hide request for such an activity is also ignored, so the field keeps its dialog.
            if (context.isDestroyed || context.isFinishing) {

            } else {
                initIt(context, wait)
            }

        } else {
            initIt(context, wait)
        }

    }

    private fun initIt(context: Context, wait: Boolean) {
        if (wait) {
            if (mProgressDialog == null) {
                // Made with no title or message, then its content is replaced by the circular
                // progress layout on a transparent window.
                mProgressDialog = ProgressDialog.show(context, null, null)

                mProgressDialog?.setContentView(R.layout.circular_progress)
                mProgressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
                mProgressDialog?.setCancelable(true)
                mProgressDialog?.setOnCancelListener {
                    mProgressDialog?.onBackPressed()
                    mProgressDialog?.dismiss()
                    // A cancelled dialog is dropped, so the next start makes one for its own screen.
                    mProgressDialog = null
                }
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // This back handler dismisses the dialog but does not clear the field itself.
                    // Returning false leaves the key event to normal handling.
                    mProgressDialog?.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            mProgressDialog?.onBackPressed()
                            mProgressDialog?.dismiss()
                        }
                        false
                    })
                }
            } else {
                // Reshows the kept dialog. Any exception is swallowed, so the call then does
                // nothing.
                try {
                    mProgressDialog?.show()
                } catch (e: Exception) {
                }


            }
        } else {
            val b = mProgressDialog?.isShowing
            // Only a showing dialog is dismissed and cleared. b is non-null here because the null
            // check runs first.
            if (mProgressDialog != null && b!!) {
                try {
                    mProgressDialog!!.dismiss()
                } catch (e: Exception) {
                    Timber.e(e)
                }

                mProgressDialog = null
            }
        }
    }
}
