/*
 * Routes each incoming FCM data payload to one of three outcomes. A payload carrying both call
 * keys opens the incoming-call screen directly. A payload with a channel key posts a chat
 * notification that opens ChatActivity. Any other payload is a content notification, and its type
 * picks the screen to open. All notifications go through the single NotificationUtils built when
 * the service is constructed, and the video case posts its notification later, from a database
 * callback.
 */
package com.tallelia.tamenyapp.Utils.firebase

import android.content.Intent
import com.tallelia.tamenyapp.App
import com.tallelia.tamenyapp.UI.ChatActivity
import com.tallelia.tamenyapp.UI.EActivity.ProfileActivity
import com.tallelia.tamenyapp.UI.EActivity.TestActivity
import com.tallelia.tamenyapp.UI.EActivity.ViewQActivity
import com.tallelia.tamenyapp.UI.OnCommingCallActivity
import com.tallelia.tamenyapp.UI.PostActivity
import com.tallelia.tamenyapp.UI.VideoActivity
import com.tallelia.tamenyapp.Utils.models.VideoModel
import com.tallelia.tamenyapp.Utils.notification.NotificationUtils
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.jetbrains.anko.intentFor
import timber.log.Timber

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Built with the context from App, since the service's own context is not yet attached while
     * its constructor runs.
     */
    private val notificationUtils: NotificationUtils

    init {
        notificationUtils = NotificationUtils(App.getAppContext())
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Timber.d("FCM Message Id: ${remoteMessage.messageId}")
        Timber.d("FCM Notification Message: ${remoteMessage.notification}")
        Timber.d("FCM Data Message: ${remoteMessage.data}")

        // Only the data map drives routing; the notification block above is only logged.
        val notify = remoteMessage.data
        val sessionid = notify["opentokseesion"]
        val tokenid = notify["opentoktoken"]
        val chnl = notify["channel"]
        // Both session and token must be present. When they are, this branch wins even if a
        // channel key is also set. The caller, channel and date extras may be null and are passed
        // through as they are.
        if (sessionid != null && tokenid != null) {
            startActivity(intentFor<OnCommingCallActivity>("sessionid" to sessionid
                    , "tokenid" to tokenid
                    , "caller" to notify["caller"]
                    , "channel" to notify["channel"]
                    , "calldate" to notify["date"])
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

        } else if (chnl != null) {


            // Reached only when the call keys are incomplete and a channel key exists.
            val user2token = notify["user2token"]
            val senderUID = notify["senderUID"]
            val senderName = notify["senderName"]
            val recieverid = notify["receiverUID"]
            val userchnl = notify["channel"]
            val message = notify["messages"]
            Timber.e("notifying")
            // The opened chat gets the payload's channel plus the sender's UID under mChannel.
            val resultIntent = Intent(App.getAppContext(), ChatActivity::class.java).putExtra("channel", userchnl).putExtra("mChannel", senderUID)
            // Nothing is shown unless both messages and senderName are present. The notification
            // title is the sender's name, followed by fixed text.
            if (message != null && senderName != null) {
                notificationUtils.showNotificationMessage2(senderName, "sent you messages", "1494912512", resultIntent)
            }

        } else {

            Timber.e("notifiiing")
            // Missing keys become empty strings, so no value is null. An empty or unknown type
            // matches no branch, so no notification is shown.
            val title = notify["title"] ?: ""
            val message = notify["message"] ?: ""
            val imageUrl = notify["imageUrl"] ?: ""
            val deeplink = notify["deeplink"] ?: ""
            val type = notify["type"] ?: ""
            val id = notify["id"] ?: ""
            val ytid = notify["ytid"] ?: ""
            var intent = Intent()
            when (type) {
                "question" -> {
                    // Each target screen reads the same id under its own extra key: qid here,
                    // scnduser for profiles, and id for posts, tests and videos.
                    intent = Intent(applicationContext,
                            ViewQActivity::class.java)
                            .putExtra("qid", id)
                    notificationUtils.showNotificationMessage(title,
                            message, type, imageUrl, deeplink, intent)
                }
                "profile" -> {
                    intent = Intent(applicationContext,
                            ProfileActivity::class.java)
                            .putExtra("scnduser", id)

                    notificationUtils.showNotificationMessage(title,
                            message, type, imageUrl, deeplink, intent)
                }
                "post" -> {
                    intent = Intent(applicationContext,
                            PostActivity::class.java)
                            .putExtra("id", id)

                    notificationUtils.showNotificationMessage(title,
                            message, type, imageUrl, deeplink, intent)
                }
                "test" -> {
                    intent = Intent(applicationContext,
                            TestActivity::class.java)
                            .putExtra("id", id)

                    notificationUtils.showNotificationMessage(title,
                            message, type, imageUrl, deeplink, intent)
                }
                "video" -> {

                    // The video screen also needs a ytid, so this reads CHTS/VIDS/<id> once. The
                    // notification is shown only if that node exists and holds a non-null ytid.
                    App.mFirebaseDatabaseReference().child("CHTS").child("VIDS").child("$id").addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if (dataSnapshot.exists()) {
                                val vid = dataSnapshot.getValue(VideoModel::class.java)
                                if (vid?.ytid != null) {
                                    // The outer intent var is replaced inside the callback, after
                                    // onMessageReceived has already returned.
                                    intent = Intent(applicationContext,
                                            VideoActivity::class.java)
                                            .putExtra("id", id)
                                            .putExtra("ytid", vid.ytid)

                                    notificationUtils.showNotificationMessage(title,
                                            message, type, imageUrl, deeplink, intent)
                                }

                            }
                        }

                        // A cancelled read shows no notification.
                        override fun onCancelled(databaseError: DatabaseError) {}
                    })


                }
            }

        }
    }

}
