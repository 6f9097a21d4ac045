/*
 * Builds and posts notifications for a given Context. Callers pass text and an Intent to either
 * showNotificationMessage method. When an image URL of more than four characters is given, a
 * background thread downloads and decodes it and posts a big-picture notification. Otherwise, or
 * when the download or decoding fails, it posts an inbox-style text notification built from the
 * map that TamenyPrefs.saveMessage returns. Text notifications share id 100 and picture
 * notifications share id 102, so each new post replaces the previous one of its kind. Companion
 * helpers check whether the app is in the foreground, cancel all notifications and parse
 * timestamps.
 */
package com.tallelia.tamenyapp.Utils.notification

import android.app.ActivityManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.NetworkOnMainThreadException
import android.support.v4.app.NotificationCompat
import android.text.Html

import com.tallelia.tamenyapp.R
import com.tallelia.tamenyapp.TamenyPrefs
import com.tallelia.tamenyapp.UI.ChatActivity

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

import org.jetbrains.anko.notificationManager

import timber.log.Timber

class NotificationUtils(private val context: Context) {

    /**
     * Calls TamenyPrefs.get(context) again on every access.
     */
    private val prefs: TamenyPrefs
        get() = TamenyPrefs.get(context)

    /**
     * Posts nothing when message is empty. FLAG_CANCEL_CURRENT cancels any existing PendingIntent
     * with request code 0 before creating this one, so taps on notifications built from that
     * earlier PendingIntent no longer fire.
     */
    fun showNotificationMessage(title: String, message: String, type: String, imageUrl: String = "", link: String, intent: Intent) {
        if (message.isNotEmpty()) {
            // If the target activity is already at the top of the stack, it is reused rather than
            // recreated, and activities above it are cleared.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            val resultPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
            val mBuilder = NotificationCompat.Builder(context)
            if (imageUrl.isNotEmpty()) {
                if (imageUrl.length > 4) {
                    Timber.e("img")
                    getBitmapFromURL(imageUrl, mBuilder, title, message, resultPendingIntent)
                }
            } else {
                showSmallNotification(mBuilder, title, message, resultPendingIntent)
            }
        }
    }



    /**
     * Same routing as showNotificationMessage, but FLAG_UPDATE_CURRENT keeps an existing
     * PendingIntent and replaces its extras with this intent's.
     */
    fun showNotificationMessage2(title: String, message: String, timeStamp: String, intent: Intent, imageUrl: String = "") {
        if (message.isNotEmpty()) {
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            val resultPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val mBuilder = NotificationCompat.Builder(context)
            val alarmSound = Uri.parse("android.resource://${context.packageName}/raw/notification")
            if (imageUrl.isNotEmpty()) {
                if (imageUrl.length > 4) {
                    getBitmapFromURL(imageUrl, mBuilder, title, message, resultPendingIntent)
                }
            } else {
                showSmallNotification(mBuilder, title, message, resultPendingIntent)
            }
        }
    }

    private fun showSmallNotification(mBuilder: NotificationCompat.Builder, title: String, message: String, resultPendingIntent: PendingIntent) {
        // Reads the getter once so the disabled check and saveMessage below use the same value.
        val prefs = prefs
        if (!prefs.isNotificationDisabled) {
            // The returned map groups message strings by key, and the inbox is rebuilt from all of
            // its entries, not just the newest message.
            val messages = prefs.saveMessage(title, message)
            val notification: Notification
            var summery: String = ""
            var contentTitle = ""
            var pendingIntent: PendingIntent? = null
            val inboxStyle = NotificationCompat.InboxStyle()
            // With one key, for example {"A": ["hi", "ok"]}, the inbox gets two lines and title
            // "A", with summary "You've 2 messages."; with a single message the summary is that
            // message's text.
            if (messages.keys.size == 1) {
                for ((key, value) in messages) {
                    pendingIntent = resultPendingIntent
                    for (m in value) {
                        inboxStyle.addLine(m)
                    }
                    inboxStyle.setBigContentTitle(key)
                    summery = if (value.size > 1) {
                        "You've " + value.size + " messages."
                    } else {
                        value.first()
                    }
                    inboxStyle.setSummaryText(summery)
                    contentTitle = key
                }
            } else {
                // With several keys, for example A with one message and B with two, lines are
                // prefixed like "A: hi" and the summary reads "You've 3 messages from 2 chats." An
                // empty map also lands here and gives "You've 0 messages from 0 chats."
                var numOfSenders = 0
                var numOfMessages = 0
                for ((key, value) in messages) {
                    for (m in value) {
                        inboxStyle.addLine("$key: $m")
                    }
                    inboxStyle.setBigContentTitle(context.getString(R.string.app_name))
                    numOfSenders += 1
                    numOfMessages += value.size

                }
                summery = "You've " + numOfMessages + " messages from " + numOfSenders + " chats."
                contentTitle = context.getString(R.string.app_name)
                pendingIntent = resultPendingIntent
            }
            // setWhen(0) gives the notification a fixed time of zero instead of the current time.
            notification = mBuilder.setTicker(title)
                    .setWhen(0)
                    .setAutoCancel(true)
                    .setContentTitle(contentTitle)
                    .setContentIntent(pendingIntent)
                    .setStyle(inboxStyle)
                    .setSmallIcon(getNotificationIcon())
                    .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.lo2))
                    .setContentText(summery)
                    .setPriority(Notification.PRIORITY_MAX)
                    .build()
            // The defaults bits are OR-ed in after build, so lights, vibration and sound are added
            // while any bits the builder already set are kept.
            notification.defaults = notification.defaults or Notification.DEFAULT_LIGHTS
            notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE
            notification.defaults = notification.defaults or Notification.DEFAULT_SOUND

            // The fixed id 100 makes each call replace the previous text notification instead of
            // adding another.
            context.notificationManager.notify(100, notification)
        }
    }

    /**
     * On SDK 21 (Lollipop) and above this returns lo2; below it, ic_stat_name.
     */
    fun getNotificationIcon(): Int {
        val useWhiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
        return if (useWhiteIcon) R.drawable.lo2 else R.drawable.ic_stat_name
    }

    private fun showBigNotification(bitmap: Bitmap, mBuilder: NotificationCompat.Builder, title: String, message: String, resultPendingIntent: PendingIntent) {
        val bigPictureStyle = NotificationCompat.BigPictureStyle()
        bigPictureStyle.setBigContentTitle(title)
        // Html.fromHtml strips markup for the expanded summary only; the collapsed content text
        // still shows the raw message.
        bigPictureStyle.setSummaryText(Html.fromHtml(message).toString())
        bigPictureStyle.bigPicture(bitmap)
        val notification = mBuilder.setTicker(title).setWhen(0)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentIntent(resultPendingIntent)
                .setStyle(bigPictureStyle)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.lo2))
                .setContentText(message)
                .setPriority(Notification.PRIORITY_MAX)

                .setSmallIcon(getNotificationIcon())

                .build()
        notification.defaults = notification.defaults or Notification.DEFAULT_LIGHTS
        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE
        notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
        // The id 102 is separate from 100, so a picture notification can sit beside the text one,
        // but a later picture replaces an earlier one.
        context.notificationManager.notify(102, notification)
    }

    /**
     * Returns at once; the download and the posting run on a new thread. A malformed URL throws
     * MalformedURLException, which is an IOException, so it also falls back to the text
     * notification.
     */
    fun getBitmapFromURL(strURL: String, mBuilder: NotificationCompat.Builder, title: String, message: String, resultPendingIntent: PendingIntent) {
        val thread = Thread(Runnable {
            try {
                val url = URL(strURL)
                val connection = url.openConnection() as HttpURLConnection
                connection.doInput = true
                connection.connect()
                val input = connection.inputStream
                val myBitmap = BitmapFactory.decodeStream(input)
                // Content that can't be decoded as an image falls back to the text notification
                if (myBitmap != null) {
                    showBigNotification(myBitmap, mBuilder, title, message, resultPendingIntent)
                } else {
                    showSmallNotification(mBuilder, title, message, resultPendingIntent)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                showSmallNotification(mBuilder, title, message, resultPendingIntent)
            } catch (e: NetworkOnMainThreadException) {
                e.printStackTrace()
                showSmallNotification(mBuilder, title, message, resultPendingIntent)
            }
        })
        thread.start()
    }

    companion object {

        /**
         * Returns true when no running process both has foreground importance and lists this
         * package; an empty process list therefore also yields true.
         */
        fun isAppIsInBackground(context: Context): Boolean {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                return am.getRunningAppProcesses().all { it.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || it.pkgList.all { it != context.packageName } }
            } else {
                // Before Lollipop, only the top activity of the most recent task is compared with
                // this package.
                val taskInfo = am.getRunningTasks(1)
                val componentInfo = taskInfo[0].topActivity
                if (componentInfo.packageName != context.packageName) {
                    return true
                }
            }
            return false
        }

        fun clearNotifications(context: Context) {
            // Removes every notification this app has posted, including both the text and picture
            // ids.
            context.notificationManager.cancelAll()
        }

        /**
         * Parses in the formatter's default time zone and returns epoch milliseconds; an
         * unparsable string returns 0.
         */
        fun getTimeMilliSec(timeStamp: String): Long {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            try {
                val date = format.parse(timeStamp)
                return date.time
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return 0
        }
    }

}
