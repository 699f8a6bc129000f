/*
 * Builds and posts the ongoing status notification for a service, filling in defaults for any
 * title, text or icon the caller leaves out. updateNotificationProperties checks that the user
 * allows notifications, then posts the result of getForegroundNotification under the caller's id,
 * so a later call with the same id replaces what is shown. getForegroundNotification first makes
 * sure the low-importance channel exists on Android O and later, then assembles the notification
 * from the private helpers that resolve the launch PendingIntent, the title, the text and the
 * icons. An icon id of -1 selects a default, and a null title or text falls back to string
 * resources.
 */
package com.dranetec.sdk.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.dranetec.sdk.R
import com.dranetec.sdk.logger.HTLogger

internal object ServiceNotificationUtils {
    private const val TAG = "ServiceNotificationUtil"

    /**
     * A fixed request code makes every call resolve to the same PendingIntent, so
     * FLAG_UPDATE_CURRENT refreshes its extras instead of adding another one.
     */
    private const val NOTIFICATION_CLICK_INTENT_REQUEST_CODE = 101010

    /**
     * Does nothing when the app's notifications are turned off. A SecurityException from the
     * system is logged rather than thrown to the caller.
     */
    fun updateNotificationProperties(
        context: Context,
        notification_small_icon_res_id: Int,
        notification_large_icon_res_id: Int,
        notification_title: String?,
        notification_text: String?,
        notification_id: Int
    ) {
        try {
            if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
                notificationManager?.notify(
                    notification_id, getForegroundNotification(
                        context,
                        notification_small_icon_res_id,
                        notification_large_icon_res_id,
                        notification_title,
                        notification_text
                    )
                )
            }
        } catch (e: SecurityException) {
            HTLogger.w(TAG, "Got exception updating notification", e)
        }
    }

    /**
     * Build a notification
     *
     * @return build a notification.
     */
    fun getForegroundNotification(
        context: Context,
        notification_small_icon_res_id: Int,
        notification_large_icon_res_id: Int,
        notification_title: String?,
        notification_text: String?
    ): Notification {
        // Starts as an empty Notification so that an exception below, such as a large icon
        // drawable that cannot be loaded, still returns a Notification instead of propagating.
        var result: Notification = Notification()
        val notificationClickIntent = getNotificationPendingIntent(context)
        try {
            // Channels exist only from Android O onward. Creating a channel whose id already
            // exists does not add a second channel, so this can run on every build.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    context.getString(R.string.ht_service_notification_channel_id),
                    context.getString(R.string.ht_service_notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW
                )
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                channel.enableVibration(false)
                channel.enableLights(false)
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
                notificationManager?.createNotificationChannel(channel)
            }

            // The builder uses the same channel id resource as the channel created above, so the
            // notification is posted into that channel.
            val notificationBuilder: NotificationCompat.Builder =
                NotificationCompat.Builder(context, context.getString(R.string.ht_service_notification_channel_id))
            val notificationTitle = getNotificationTitle(context, notification_title)
            val notificationText = getNotificationText(context, notification_text)
            val notificationGroupKey = context.getString(R.string.ht_service_notification_group_key)
            val largeIcon = getLargeIcon(context, notification_large_icon_res_id)
            val smallIcon = getSmallIconResId(notification_small_icon_res_id)
            // BigTextStyle lets the text expand past one line when the notification is opened. The
            // same text is also set as the collapsed content text.
            val bigTextStyle: NotificationCompat.BigTextStyle = NotificationCompat.BigTextStyle()
            bigTextStyle.bigText(notificationText)
            // It is marked as the summary of its group and alerts only once, so later updates
            // through updateNotificationProperties change the content without sounding again.
            notificationBuilder.setStyle(bigTextStyle)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setSmallIcon(smallIcon)
                .setGroup(notificationGroupKey)
                .setGroupSummary(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOnlyAlertOnce(true)
            // The click intent is optional. Without a launch activity the notification is still
            // built, but tapping it opens nothing.
            if (notificationClickIntent != null) {
                notificationBuilder.setContentIntent(notificationClickIntent)
            }
            if (largeIcon != null) {
                notificationBuilder.setLargeIcon(largeIcon)
            }
            notificationBuilder.setColor(0xFF123456.toInt())
            result = notificationBuilder.build()
        } catch (e: Exception) {
            HTLogger.e(TAG, "Exception occurred while getForegroundNotification", e)
        }
        return result
    }

    /**
     * Returns a PendingIntent that starts the host app's launch activity, or null when the package
     * has no launch intent.
     */
    private fun getNotificationPendingIntent(context: Context): PendingIntent? {
        val packageName = context.packageName
        val launchIntent: Intent? = context.packageManager.getLaunchIntentForPackage(packageName)
        if (launchIntent == null) {
            HTLogger.w(TAG, "Cannot create launch intent for package $packageName")
            return null
        }

        // Add flags to bring app to front if it's already running or launch new instance
        launchIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

        // Tags the launch intent with an extra key and value that the started activity can check
        // to tell this tap apart from an ordinary launch.
        launchIntent.putExtra(
            "com.dranetec.service_notification.intent_type",
            "com.dranetec.intent_type.notification"
        )

        // FLAG_IMMUTABLE is added only from Android M, where it first exists. Later releases
        // require PendingIntents to state their mutability.
        return PendingIntent.getActivity(
            context,
            NOTIFICATION_CLICK_INTENT_REQUEST_CODE,
            launchIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Returns null for -1, so the builder skips setLargeIcon. Otherwise the drawable is scaled to
     * 128 by 128 pixels without filtering. If the drawable cannot be loaded, an exception is
     * thrown here and getForegroundNotification catches it.
     */
    private fun getLargeIcon(context: Context, notification_large_icon_res_id: Int): Bitmap? {
        return if (notification_large_icon_res_id == -1) {
            null
        } else {
            Bitmap.createScaledBitmap(
                drawableToBitmap(
                    ContextCompat.getDrawable(
                        context,
                        notification_large_icon_res_id
                    )!!
                ), 128, 128, false
            )
        }
    }

    /**
     * Reuses a BitmapDrawable's own bitmap when it has one. Any other drawable is rendered onto a
     * new ARGB_8888 bitmap of its intrinsic size.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        val bitmap: Bitmap?
        if (drawable is BitmapDrawable) {
            if (drawable.bitmap != null) {
                return drawable.bitmap
            }
        }
        // Drawables without an intrinsic size, such as a plain color, report -1. They get a 1x1
        // bitmap because createBitmap rejects sizes that are not positive.
        bitmap = if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
            Bitmap.createBitmap(
                1,
                1,
                Bitmap.Config.ARGB_8888
            ) // Single color bitmap will be created of 1x1 pixel
        } else {
            Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
        }
        val canvas = Canvas(bitmap)
        // Bounds must be set before drawing. The default bounds are an empty rectangle, so without
        // this the bitmap would stay blank.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * -1 selects the SDK's bundled notification icon. Any other value is passed through as a
     * resource id.
     */
    private fun getSmallIconResId(notification_small_icon_res_id: Int): Int {
        return if (notification_small_icon_res_id == -1) {
            R.drawable.ic_dranetec_notification
        } else {
            notification_small_icon_res_id
        }
    }

    /**
     * A null title becomes the formatted title resource with the app's label from the package
     * manager inserted into it.
     */
    private fun getNotificationTitle(context: Context, notification_title: String?): String {
        return notification_title ?: run {
            val packageName = context.packageName
            val applicationInfo =
                context.packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.GET_META_DATA
                )
            val applicationName =
                context.packageManager.getApplicationLabel(applicationInfo).toString()
            context.getString(R.string.ht_service_notification_title, applicationName)
        }
    }

    private fun getNotificationText(context: Context, notification_text: String?): String {
        return notification_text ?: run {
            context.getString(R.string.ht_service_notification_text)
        }
    }
}
