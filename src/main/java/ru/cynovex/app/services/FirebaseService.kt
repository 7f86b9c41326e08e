/*
 * Receives FCM messages and token refreshes. onCreate takes the token repository and notification
 * helper from App.container, and both callbacks rely on that having run. Each message is parsed
 * with the notification block as fallback, logged, counted in analytics and shown at once without
 * an image; one carrying an image URL also queues RichPushImageWorker to fetch it.
 */
package ru.cynovex.app.services

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import app.push.NotificationHelper
import app.repository.TokenRepository
import ru.cynovex.app.App
import ru.cynovex.app.push.RichPushImageWorker
import parser.PushPayloadParser

/**
 * FirebaseMessagingService - handles incoming push messages and FCM token updates.
 */
class FirebaseService : FirebaseMessagingService() {

  lateinit var repository: TokenRepository
  lateinit var notificationHelper: NotificationHelper

  override fun onCreate() {
    super.onCreate()

    // Throws if App.container has not been set before the service is created.
    val container = App.container!!
    repository = container.tokenRepository.get()
    notificationHelper = container.notificationHelper.get()
  }

  override fun onMessageReceived(message: RemoteMessage) {
    val payload = PushPayloadParser.parse(
      fields = message.data,
      fallbackTitle = message.notification?.title,
      fallbackBody = message.notification?.body,
      fallbackImageUrl = message.notification?.imageUrl?.toString(),
    )

    FirebaseCrashlytics.getInstance().log("Push message received type=${payload.type ?: "none"}")

    // A message with neither title nor body is still logged to Crashlytics but gets no analytics
    // event and no notification.
    if (payload.title.isNullOrBlank() && payload.body.isNullOrBlank()) return // silent push — ignore

    // Analytics: push received
    val analyticsBundle = Bundle().apply {
      // Added only when non-blank and cut to 100 characters, so a 130-character id keeps its first
      // 100; otherwise the event goes out with an empty bundle.
      payload.campaignId?.takeIf { it.isNotBlank() }?.let { putString(
        "campaign_id",
        it.take(100)
      ) }
    }
    FirebaseAnalytics.getInstance(App.instance!!).logEvent(
      "push_received",
      analyticsBundle
    )

    // Show the notification immediately without an image
    notificationHelper.showNotification(payload, null)
    // Rich image push: download the image and show the notification with it via WorkManager
    if (payload.imageUrl != null) {
      RichPushImageWorker.enqueue(this, payload)
    }
  }

  override fun onNewToken(token: String) {
    super.onNewToken(token)
    // Depends on repository having been set in onCreate.
    repository.onFcmTokenReceived(token)
  }
}
