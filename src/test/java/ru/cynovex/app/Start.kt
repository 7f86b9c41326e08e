/*
 * Runs the app inside Robolectric from the command line and prints which screen ends up visible
 * and which notifications a push posts. main hands its arguments to the Start test through a
 * system property, runs it with JUnitCore and exits with 0 on success or 1 otherwise. Start.run
 * splits the arguments, publishes the remote config, launches MainActivity with a link or
 * notification extras, lets the main looper run, then reports the screen and, when push keys are
 * given, delivers a push to FirebaseService.
 */
package ru.cynovex.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.remoteconfig.RemoteConfigServer
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.cynovex.app.services.FirebaseService
import ru.cynovex.app.ui.MainActivity

/**
 * The start: runs the app under Robolectric, its host here, and prints what it shows. Arguments are
 * key=value: link (a VIEW link), notification_href and campaign_id (a notification tap), push.<data
 * key> (a push message, e.g. push.title, push.body, push.notification_href, push.campaign_id); any
 * other key is a remote config value.
 */
fun main(args: Array<String>) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    // JUnit builds Start itself, so arguments can't be passed to it directly; they travel one per
    // line.
    System.setProperty("start.args", args.joinToString("\n"))
    val result = JUnitCore().run(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        // Lines without '=' are dropped, a value keeps any later '=' signs, and a repeated key
        // keeps its last value.
        val args = System.getProperty("start.args").lines().filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val app = RuntimeEnvironment.getApplication()
        TestHost.setOnline(app, true)
        // Publishing before the activity exists means its fetch finds a template instead of
        // failing.
        RemoteConfigServer.publish(args.filterKeys { it !in setOf("link", "notification_href", "campaign_id") && !it.startsWith("push.") })

        val intent = Intent(app, MainActivity::class.java)
        args["link"]?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        args["notification_href"]?.let { intent.putExtra("notification_href", it) }
        args["campaign_id"]?.let { intent.putExtra("campaign_id", it) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).create()
        // The WebView engine's part: each load commits and finishes.
        shadowOf(controller.get().binding.webView).performSuccessfulPageLoadClientCallbacks()
        controller.start().postCreate(null).resume().visible()
        // Five seconds of looper time let delayed posts, such as the config answers, run before
        // the screen is read.
        shadowOf(app.mainLooper).idleFor(Duration.ofSeconds(5))

        val screen = controller.get().binding
        println(
            when {
                screen.errorLayout.visibility == View.VISIBLE -> "error: ${screen.errorTitle.text} | ${screen.errorMessage.text}"
                screen.loadingLayout.visibility == View.VISIBLE -> "loading"
                screen.splashLayout.visibility == View.VISIBLE -> "splash"
                screen.webView.visibility == View.VISIBLE -> "webview: ${screen.webView.url}"
                else -> "blank"
            },
        )

        val push = args.filterKeys { it.startsWith("push.") }.mapKeys { it.key.removePrefix("push.") }
        if (push.isNotEmpty()) {
            Robolectric.setupService(FirebaseService::class.java).onMessageReceived(RemoteMessage.Builder("shop@fcm").setData(push).build())
            val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            posted.forEach {
                // The tap target is read from the PendingIntent's saved intent; without the extra
                // it prints null.
                val opens = shadowOf(it.contentIntent).savedIntent.getStringExtra("notification_href")
                println("notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)} | opens $opens")
            }
            if (posted.isEmpty()) println("notification: none")
        }
    }
}
