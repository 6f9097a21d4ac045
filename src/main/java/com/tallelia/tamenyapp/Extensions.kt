/*
 * Helpers that start the app's detail screens, build notifications from a builder lambda, share
 * content as Firebase Dynamic Links and check connectivity. Each open function passes fields from
 * its model as intent extras to a single activity through Anko's startActivity. shareDynamicLink
 * asks Firebase for a short link and shares text when the task finishes. If that fails, it retries
 * once with an empty title and description. If the retry also fails, it shares the long link built
 * on the device. The functions keep no shared state.
 */
package com.tallelia.tamenyapp

import android.app.Activity
import android.app.Notification
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.support.v4.app.FragmentActivity
import android.support.v7.app.NotificationCompat
import com.tallelia.tamenyapp.UI.EActivity.ProfileActivity
import com.tallelia.tamenyapp.UI.EActivity.TestActivity
import com.tallelia.tamenyapp.UI.EActivity.ViewQActivity
import com.tallelia.tamenyapp.UI.PostActivity
import com.tallelia.tamenyapp.UI.VideoActivity
import com.tallelia.tamenyapp.Utils.models.PostModel
import com.tallelia.tamenyapp.Utils.models.QModel
import com.tallelia.tamenyapp.Utils.models.TestModel
import com.tallelia.tamenyapp.Utils.models.VideoModel
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import org.jetbrains.anko.share
import org.jetbrains.anko.startActivity
import timber.log.Timber

/**
 * Applies func to a new compat builder and returns its build(). The receiver Notification is never
 * read, so it only scopes the call.
 */
fun Notification.build(context: Context, func: NotificationCompat.Builder.() -> Unit): Notification {

    val builder = NotificationCompat.Builder(context)
    func(builder)
    return builder.build()
}

/**
 * Sends privacy as the string "yes" or "false". A null email starts nothing.
 */
fun openProfile(email: String?, isPrivate: Boolean, activity: Activity) {
    var privat = if (isPrivate) "yes" else "false"

    if (email != null)
        activity.startActivity<ProfileActivity>("scnduser" to email, "privat" to privat)
}

fun openVideo(model: VideoModel, activity: Activity) {
    activity.startActivity<VideoActivity>("ytid" to model.YTID, "id" to model.id)
}

fun openPost(model: PostModel, activity: Activity) {
    activity.startActivity<PostActivity>("id" to model.id)
}

/**
 * Sends the id from getqid() as qid, with isarray always false.
 */
fun openQ(model: QModel, activity: Activity) {
    activity.startActivity<ViewQActivity>("qid" to model.getqid(), "isarray" to false)
}

fun openTest(model: TestModel, activity: FragmentActivity) {
    activity.startActivity<TestActivity>("id" to model.id)
}


/**
 * Create dynamic link
 */

fun Activity.shareDynamicLink(link: String, title: String, description: String = "", imageUrl: String?, isInternal: Boolean) {
    // Builds a link on the fixed domain that opens this app package, with a web fallback and
    // social preview metadata. A null imageUrl falls back to a default storage image.
    Timber.d(">>>> deeplink $link <<<<")
    FirebaseDynamicLinks.getInstance()
            .createDynamicLink()
            .setDynamicLinkDomain("sample.app.goo.gl")
            .setLink(Uri.parse(link))
            .setAndroidParameters(
                    DynamicLink.AndroidParameters.Builder("com.tallelia.tamenyapp")
                            .setFallbackUrl(Uri.parse("https://app.sample-site.example/landing.html"))
                            .build())
            .setSocialMetaTagParameters(
                    DynamicLink.SocialMetaTagParameters.Builder()
                            .setTitle(title)
                            .setDescription(description)
                            .setImageUrl(Uri.parse(imageUrl
                                    ?: "https://firebasestorage.googleapis.com/v0/b/sample-app.appspot.com/o/s1.png?alt=media&token=STORAGE_TOKEN"))
                            .build())


            .apply {
                // Logs the long form built from the same builder before the short-link request is
                // made.
                Timber.d(buildDynamicLink().uri.toString())
            }
            .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT).apply {

                // This runs on both success and failure. Only success shares anything; on failure
                // it just logs, and the failure listener below handles recovery.
                addOnCompleteListener({
                    Timber.d(">>>> is Successful: ${it.isSuccessful} <<<<")
                    if (it.isSuccessful) {
                        Timber.d(">>>> shortLink: ${it.result.shortLink} <<<<")
                        // A title of 90 or more characters is cut to its first 99 characters plus
                        // an ellipsis. For example, a 120-character title becomes 99 characters
                        // and "...". Shorter titles are used whole, after the hashtag. The short
                        // link follows on a new line.
                        share(" ${if (title.length >= 90) " #طمني_هيطمنك ${title.take(99)}..." else "#طمني_هيطمنك  $title"} \n ${it.result.shortLink}")
                    } else {
                        Timber.e(">>>> shortLink failure:  ${it.exception} ")
                    }
                }
                )

                // The first failure calls this function again with no title or description and
                // with isInternal set to true, so it recurses only once. A failure while
                // isInternal is true shares the long link built on the device, which needs no
                // server response.
                addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(it: Exception) {
                        Timber.e(">>>> shortLink failure:  ${it.message} ")
                        Timber.e(">>>> shortLink failure:  ${it.cause} ")
                        if(!isInternal) {
                            shareDynamicLink(link, "", "", imageUrl, true)
                        }else{
                            share(FirebaseDynamicLinks.getInstance()
                                    .createDynamicLink()
                                    .setDynamicLinkDomain("sample.app.goo.gl")
                                    .setLink(Uri.parse(link))
                                    .setAndroidParameters(
                                            DynamicLink.AndroidParameters.Builder("com.tallelia.tamenyapp")
                                                    .setFallbackUrl(Uri.parse("https://app.sample-site.example/landing.html"))
                                                    .build())
                                    .setSocialMetaTagParameters(
                                            DynamicLink.SocialMetaTagParameters.Builder()
                                                    .setTitle(title)
                                                    .setDescription(description)
                                                    .setImageUrl(Uri.parse(imageUrl
                                                            ?: "https://firebasestorage.googleapis.com/v0/b/sample-app.appspot.com/o/s1.png?alt=media&token=STORAGE_TOKEN"))
                                                    .build()).buildDynamicLink().uri.toString())
                        }
                    }
                })
            }
}

/**
 * Returns false when there is no active network; otherwise returns whether that network is
 * connected.
 */
fun Activity.isOnline(): Boolean {
    val cm = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val netInfo = cm.activeNetworkInfo
    return netInfo != null && netInfo.isConnected
}
