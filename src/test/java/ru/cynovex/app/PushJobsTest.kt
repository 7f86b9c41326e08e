/*
 * Robolectric tests of the push path: messages go straight into FirebaseService.onMessageReceived,
 * and the tests then read back the notifications that were posted, the image work queued in
 * WorkManager and the token that TokenRepository keeps in its prefs. A notification is found by
 * its tag, push: followed by the campaign id, and by the absolute value of that tag's hash code as
 * its id. TestHost supplies the backend, and its status decides whether a token registration
 * succeeds.
 */
package ru.cynovex.app

import android.app.Notification
import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.cynovex.app.services.FirebaseService
import ru.cynovex.app.ui.MainActivity

@RunWith(RobolectricTestRunner::class)
class PushJobsTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        TestHost.setOnline(app, true)
        TestHost.startBackend()
    }

    private fun receive(vararg data: Pair<String, String>) {
        // Each message goes to a new service instance that has gone through onCreate.
        val service = Robolectric.setupService(FirebaseService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("shop@fcm").setData(data.toMap()).build())
    }

    private fun notification(tag: String): Notification? = notifications.getNotification(tag, abs(tag.hashCode()))

    @Test
    fun pushShowsNotificationWithValidatedHref() {
        receive("title" to "Скидки", "body" to "Только сегодня", "notification_href" to "https://shop.example/sale", "campaign_id" to "c1")
        val shown = notification("push:c1")!!
        assertEquals(1, notifications.allNotifications.size)
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals("https://shop.example/sale", tap.getStringExtra("notification_href"))
        assertEquals("c1", tap.getStringExtra("campaign_id"))

        // A message with only a campaign id and no title or body posts nothing, so the count stays
        // at one.
        receive("campaign_id" to "silent")
        assertEquals(1, notifications.allNotifications.size)

        // A host that merely begins with the shop's domain fails the href check, so the
        // notification is still posted, but its tap intent has no href.
        receive("title" to "Акция", "notification_href" to "https://shop.example.evil.com/x", "campaign_id" to "c2")
        assertNull(shadowOf(notification("push:c2")!!.contentIntent).savedIntent.getStringExtra("notification_href"))
    }

    @Test
    fun richPushAddsThePictureOrEndsWithout() {
        // A synchronous executor runs the image work on the calling thread as soon as its
        // constraints are met.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        fun pictureFor(campaign: String, image: String): Any? {
            receive("title" to "Новинки", "body" to "Смотрите", "campaign_id" to campaign, "image_url" to image)
            assertNotNull(notification("push:$campaign"))
            // Each campaign queues exactly one unique work item named rich-push-image- followed by
            // the notification tag.
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("rich-push-image-push:$campaign").get().single()
            // Releasing the constraints runs the work at once, so its final state and the reposted
            // notification can be read directly afterwards.
            WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
            val state = WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!.state
            assertTrue(state != WorkInfo.State.FAILED)
            return notification("push:$campaign")!!.extras.get(Notification.EXTRA_PICTURE)
        }

        // Only the first URL ends with a picture on the notification; the other two end the work
        // without a failure and without a picture.
        assertNotNull(pictureFor("p1", "https://shop.example/img.png"))
        assertNull(pictureFor("p2", "https://shop.example/page.html"))
        assertNull(pictureFor("p3", "https://shop.example/big.png"))
    }

    @Test
    fun tokenStaysPendingUntilTheBackendTakesIt() {
        // With a 500 answer, the token stays in the pending key after the background post, and
        // nothing is stored as registered.
        TestHost.backendStatus = 500
        Robolectric.setupService(FirebaseService::class.java).onNewToken("token-1")
        TestHost.drainBackground()
        val prefs = App.container!!.tokenRepository.get().prefs
        assertEquals("token-1", prefs.getString("pending_firebase_token", null))
        assertNull(prefs.getString("registered_firebase_token", null))

        TestHost.backendStatus = 200
        // Building the activity runs resume, which sends the pending token again; with a 200
        // answer it moves to the registered key and the pending key is removed.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        TestHost.drainBackground()
        assertEquals("token-1", prefs.getString("registered_firebase_token", null))
        assertFalse(prefs.contains("pending_firebase_token"))
        assertEquals("/api/push/token {\"token\":\"token-1\",\"platform\":\"android\"}", TestHost.requests.last())
    }
}
