/*
 * Builds and posts one notification from a push payload. The link is kept only if it is https on
 * an allowed host, and the campaign id and link travel as extras on an intent that reopens the
 * main activity. The payload tag both names the notification and seeds the request code, so a
 * repeat of the same tag replaces the earlier notification and its pending intent. On Android O
 * and later the high-importance channel is created once, before use.
 */
package app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import ru.cynovex.app.R
import ru.cynovex.app.ui.MainActivity
import kotlin.math.abs

class NotificationHelper(
    val context: Context,
) {
    fun showNotification(
        payload: PushPayload,
        bitmap: Bitmap?,
    ) {
        val ownHosts = listOf("shop.example")
        // A link on any other host or scheme is dropped, so the activity gets no href extra at
        // all.
        val validHref = payload.href?.takeIf { UrlChecker.isHostAllowed(it, ownHosts) }
        val campaignId = payload.campaignId?.takeIf { it.isNotBlank() }

        android.util.Log.d("notificationHref", validHref ?: "null")

        val intent =
            Intent(context, MainActivity::class.java).apply {
                // Reuses a running main activity instead of stacking another copy of it.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                campaignId?.let { putExtra("campaign_id", it) }
                validHref?.let { putExtra("notification_href", it) }
            }

        // abs of Int.MIN_VALUE is still Int.MIN_VALUE, which is why both uses below map that one
        // value to Int.MAX_VALUE; every other result is non-negative.
        val notificationReferenceId = abs(payload.getTag().hashCode())

        val pendingIntent =
            PendingIntent.getActivity(
                context,
                if (notificationReferenceId == Int.MIN_VALUE) Int.MAX_VALUE else notificationReferenceId,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

        // Stays empty below Android O, where channels do not exist and the builder ignores the
        // channel id.
        var actualChannelId = ""

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Only a missing channel is created; an existing one keeps the settings it already
            // has.
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                val channel =
                    NotificationChannel(
                        CHANNEL_ID,
                        CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_HIGH,
                    ).apply {
                        description = "Push-уведомления магазина"
                        enableLights(true)
                        setShowBadge(true)
                    }
                notificationManager.createNotificationChannel(channel)
                android.util.Log.d("NotificationChannel", "Channel created: $CHANNEL_NAME")
            } else {
                android.util.Log.d("NotificationChannel", "Channel already exists: $CHANNEL_NAME")
            }
            actualChannelId = CHANNEL_ID
        }

        val builder =
            NotificationCompat
                .Builder(
                    context,
                    actualChannelId,
                ).apply {
                    setSmallIcon(R.drawable.ic_stat_icon_config_color)
                    setContentTitle(payload.title)
                    setContentText(payload.body)
                    setAutoCancel(true)
                    setVibrate(longArrayOf(500, 500))
                    setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    setPriority(NotificationCompat.PRIORITY_HIGH)
                    setColor(ContextCompat.getColor(context, R.color.notification_color))
                    setContentIntent(pendingIntent)
                }

        // With an image, the expanded view shows the picture with the body as its summary; without
        // one, the body is shown as expandable text.
        if (bitmap != null) {
            builder.setLargeIcon(bitmap)
            builder.setStyle(
                NotificationCompat
                    .BigPictureStyle()
                    .bigPicture(bitmap)
                    .setSummaryText(payload.body),
            )
        } else {
            builder.setStyle(
                NotificationCompat
                    .BigTextStyle()
                    .bigText(payload.body),
            )
        }

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Tag plus id identify the notification, so a payload with the same tag replaces the one
        // already shown.
        notificationManager.notify(
            payload.getTag(),
            if (notificationReferenceId == Int.MIN_VALUE) Int.MAX_VALUE else notificationReferenceId,
            builder.build(),
        )
    }

    companion object {
        private const val CHANNEL_ID = "Уведомления"
        private const val CHANNEL_NAME = "Уведомления"
    }
}
