/*
 * Receives Firebase Cloud Messaging callbacks for this app. A new registration token is saved to
 * the "SelreNia" preferences and, when stored user info parses, passed to updateAccountInfo with a
 * callback that ignores its result. A data message carrying orderId and notificationType becomes a
 * high-importance notification that opens MainActivity with the order id, may also start
 * ExternalDialogsActivity for type "2" or "3", and is then reported through updatePushStatus. Both
 * paths write the "host" manifest meta-data into the file-level host before using the stored user
 * info, and both stop early when the package lookup fails or no user info is stored.
 */
package ru.selrenia.s281140.taxiliusi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {

    /**
     * Channels exist only from API 26, so callers must check the version first, as
     * onMessageReceived does; creating a channel that already exists with the same values does
     * nothing, so calling this on every message is harmless.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun createNotificationChannels() {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val mChannel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            getString(R.string.notifications_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        )
        mChannel.lightColor = Color.YELLOW
        notificationManager.createNotificationChannel(mChannel)
    }

    /**
     * The token is saved before anything else, so it stays stored even when a later step returns
     * early.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val pref = getSharedPreferences("SelreNia", MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString(FIREBASE_TOKEN, token)
        editor.apply()
        try {
            val ai =
                packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            // The host value is set before the account update; if the package lookup fails, the
            // method stops here.
            host = ai.metaData["host"] as String
        } catch (e: PackageManager.NameNotFoundException) {
            return
        }
        val gson = Gson()
        val userInfoJSON = pref.getString(USER_INFO, "") ?: ""
        // An empty string means no user info has been saved, so there is nothing to send with the
        // token.
        if (userInfoJSON.isEmpty()) {
            return
        }
        val userInfo: UserInfo
        try {
            userInfo = gson.fromJson(userInfoJSON, UserInfo::class.java)
        } catch (e: JsonSyntaxException) {
            return
        }

        // The callback ignores all seven results; the token is already saved locally whatever the
        // outcome.
        updateAccountInfo(
            getString(R.string.lang),
            0,
            userInfo.phone,
            userInfo.auth_dev_id,
            userInfo.auth_key,
            token
        ) { _, _, _, _, _, _, _ ->

        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        // A message without orderId or notificationType is dropped entirely: no notification, no
        // status report and no broadcast.
        val oid = data["orderId"] ?: return
        val type = data["notificationType"] ?: return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels()
        }
        val mBuilder = NotificationCompat.Builder(baseContext, NOTIFICATION_CHANNEL_ID)
        mBuilder.setContentTitle(remoteMessage.data["title"])
        mBuilder.setContentText(remoteMessage.data["body"])
        mBuilder.setSmallIcon(R.mipmap.ic_launcher)
        val soundUri = RingtoneManager.getDefaultUri(
            RingtoneManager.TYPE_NOTIFICATION
        )
        mBuilder.setSound(soundUri)
        val resultIntent = Intent(this, MainActivity::class.java)
        resultIntent.putExtra("orderId", oid)
        // The order id becomes the notification id, so each numeric order gets its own slot. For
        // example, "105" gives 105, while "abc" or a value beyond Int range gives 1, so such
        // orders share one slot. The id is also the PendingIntent request code, which keeps each
        // order's intent separate; FLAG_UPDATE_CURRENT refreshes the extras when the same code is
        // reused.
        val notificationId = try {
            oid.toInt()
        } catch (e: Exception) {
            1
        }
        val resultPendingIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.getActivity(
                    this,
                    notificationId,
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getActivity(
                    this,
                    notificationId,
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
        mBuilder.setContentIntent(resultPendingIntent)
        mBuilder.setAutoCancel(true)
        val notificationManager = NotificationManagerCompat.from(baseContext)
        // Cancelling first removes any earlier notification for this order, so the new one is
        // posted in its place instead of silently updating it.
        notificationManager.cancel(notificationId)
        notificationManager.notify(notificationId, mBuilder.build())
        // Type "2" opens the car-arrived dialog only when both waiting fields are present;
        // otherwise only the notification appears. FLAG_ACTIVITY_NEW_TASK is needed because the
        // activity is started from a service, not from an activity.
        if (type == "2" && data.containsKey("free_waiting_end") && data.containsKey("waiting_tariff")) {
            val dialogIntent = Intent(this, ExternalDialogsActivity::class.java)
            dialogIntent.putExtra("Type", ExternalDialogsActivity.D_CAR_ARRIVED)
            dialogIntent.putExtra("free_waiting_end", data["free_waiting_end"])
            dialogIntent.putExtra("waiting_tariff", data["waiting_tariff"])
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(dialogIntent)
        }
        // Type "3" opens the ride-finished dialog with empty feedback defaults; order_id is sent
        // as a Long and falls back to 0 when the id is not numeric.
        if (type == "3") {
            val dialogIntent = Intent(this, ExternalDialogsActivity::class.java)
            dialogIntent.putExtra("Type", ExternalDialogsActivity.D_RIDE_FINISHED)
            dialogIntent.putExtra("order_total", remoteMessage.data["total"])
            dialogIntent.putExtra("is_only_feedback", false)
            dialogIntent.putExtra("order_id", oid.toLongOrNull() ?: 0L)
            dialogIntent.putExtra("feedback", 0)
            dialogIntent.putExtra("additional_feedback", "")
            dialogIntent.putExtra("fail_reasons", intArrayOf())
            dialogIntent.putExtra("ban_driver", false)
            dialogIntent.putExtra("read_only", false)
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(dialogIntent)
        }
        // This repeats the host and user-info lookup from onNewToken; the early returns here also
        // skip the broadcast at the end.
        val pref = getSharedPreferences("SelreNia", MODE_PRIVATE)
        try {
            val ai =
                packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            host = ai.metaData["host"] as String
        } catch (e: PackageManager.NameNotFoundException) {
            return
        }
        val gson = Gson()
        val userInfoJSON = pref.getString(USER_INFO, "") ?: ""
        if (userInfoJSON.isEmpty()) {
            return
        }
        // Malformed JSON skips only the status report; the broadcast below is still sent.
        try {
            val userInfo: UserInfo = gson.fromJson(userInfoJSON, UserInfo::class.java)

            updatePushStatus(
                getString(R.string.lang),
                oid,
                type,
                userInfo.phone,
                userInfo.auth_dev_id,
                userInfo.auth_key
            )
        } catch (e: JsonSyntaxException) {
        }

        // The broadcast goes out only when stored user info exists, so listeners can react to the
        // changed order status.
        sendBroadcast(Intent("ru.taxomet.selrenia.order_status_changed"))
    }

    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "ru.selrenia.s281140.taxiliusi.notifications"
    }

}
