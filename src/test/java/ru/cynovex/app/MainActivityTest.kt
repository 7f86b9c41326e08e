/*
 * Robolectric tests that drive MainActivity through published remote config maps and through
 * direct calls into its WebView and Chrome clients, then check which URL was loaded and which
 * layout is visible. Each test publishes a config, builds the activity with setup and idles, so
 * that the config fetch and its callbacks have run before the assertions.
 * RemoteConfigServer.publish sets what the next fetch or realtime update delivers. TestHost
 * supplies network state, a backend that records request paths and bodies, and a way to wait for
 * background work. RemoteConfigFetcher keeps static state, so setUp resets it before every test.
 */
package ru.cynovex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.RuntimeEnvironment
import app.push.RemoteConfigFetcher
import com.google.firebase.remoteconfig.RemoteConfigServer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import ru.cynovex.app.ui.MainActivity
import ru.cynovex.app.TestHost.idle
import ru.cynovex.app.TestHost.request

/**
 * Robolectric simulates the activity, the WebView through its shadow, and the main looper; idleFor
 * advances that looper's clock by the given time.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Robolectric has already run this application's onCreate, so App.container is set; the tests
     * use the instance for strings, permissions and network state.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * An enabled config whose start_url is on the own site; tests add a pair with + to change one
     * key, because a later pair replaces the earlier entry that has the same key.
     */
    private val enabled = mapOf("app_enabled" to "true", "start_url" to "https://shop.example/catalog")

    @Before
    fun setUp() {
        // Each test starts as a fresh install: no activated config, no screen listening.
        RemoteConfigFetcher.lastFetchTime = 0
        RemoteConfigFetcher.activated = false
        RemoteConfigFetcher.listeners.clear()
        // Publishing an empty map and then idling lets any work queued by the previous test finish
        // against an empty config before this test publishes its own.
        RemoteConfigServer.publish(emptyMap())
        idle()
        TestHost.setOnline(app, true)
        TestHost.startBackend()
        // Only POST_NOTIFICATIONS is granted here; CAMERA stays denied until the file upload test
        // grants it, which is why that test first sees a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * The config is published before the activity is built, so its first fetch finds it; setup
     * runs the lifecycle through resume, and the idle afterwards lets the fetch callback load a
     * page.
     */
    private fun launch(config: Map<String, String>, intent: Intent? = null): ActivityController<MainActivity> {
        RemoteConfigServer.publish(config)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
    }

    /**
     * The URL from the most recent loadUrl call on the shadowed WebView.
     */
    private fun MainActivity.loadedUrl() = shadowOf(binding.webView).lastLoadedUrl

    /**
     * Analytics events as ShadowLog captured them under the FirebaseAnalytics tag; each message
     * starts with the event name, and push_open is followed by its parameters.
     */
    private fun analytics() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    @Test
    fun launchLoadsStartUrlAndRevealsThePage() {
        val activity = launch(enabled).get()
        assertEquals("https://shop.example/catalog", activity.loadedUrl())

        // The simulated WebView never renders, so the test calls onPageCommitVisible itself; the
        // layouts are checked only after one simulated second, so that any delayed reveal has run.
        activity.webViewClient.onPageCommitVisible(activity.binding.webView, "https://shop.example/catalog")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, activity.binding.webView.visibility)
        assertEquals(View.GONE, activity.binding.splashLayout.visibility)

        // A later start, with the config already active and nothing saved, loads it too.
        assertEquals("https://shop.example/catalog", launch(enabled).get().loadedUrl())
    }

    @Test
    fun launchWithoutOwnStartUrlLoadsDefaultSite() {
        val activity = launch(mapOf("app_enabled" to "true", "start_url" to "https://other.example/")).get()
        // A start_url on another host is not loaded; the activity loads its own default site
        // instead.
        assertEquals("https://site.example", activity.loadedUrl())
    }

    @Test
    fun killSwitchShowsDisabledScreen() {
        // A blank app_disabled_message counts as absent, so the error text falls back to the
        // app_disabled_message string resource.
        val activity = launch(mapOf("app_enabled" to "false", "app_disabled_message" to " ")).get()
        assertEquals(View.VISIBLE, activity.binding.errorLayout.visibility)
        assertEquals(View.GONE, activity.binding.webView.visibility)
        assertEquals(app.getString(R.string.app_disabled_message), activity.binding.errorMessage.text.toString())

        // A non-blank message published later reaches the screen that is already open through the
        // realtime update, with no relaunch.
        RemoteConfigServer.publish(mapOf("app_enabled" to "false", "app_disabled_message" to "Закрыто до утра"))
        idle()
        assertEquals("Закрыто до утра", activity.binding.errorMessage.text.toString())
    }

    @Test
    fun realtimeConfigChangeIsFollowed() {
        // One activity follows the kill switch both ways: disabling sets appDisabled and shows the
        // error layout, and enabling again hides it and loads start_url once more.
        val activity = launch(enabled).get()

        RemoteConfigServer.publish(enabled + ("app_enabled" to "false"))
        idle()
        assertTrue(activity.appDisabled)
        assertEquals(View.VISIBLE, activity.binding.errorLayout.visibility)

        RemoteConfigServer.publish(enabled)
        idle()
        assertFalse(activity.appDisabled)
        assertEquals(View.GONE, activity.binding.errorLayout.visibility)
        assertEquals("https://shop.example/catalog", activity.loadedUrl())
    }

    @Test
    fun errorsShowTheErrorScreen() {
        val activity = launch(enabled).get()
        val client = activity.webViewClient
        val webView = activity.binding.webView
        val message = activity.viewModel.errorMessage

        // With the device offline, loadUrlSafely shows the connection error right away instead of
        // starting a load.
        TestHost.setOnline(app, false)
        activity.loadUrlSafely("https://shop.example/a")
        assertEquals(app.getString(R.string.error_connection), message.value)
        assertEquals(View.VISIBLE, activity.binding.errorLayout.visibility)
        TestHost.setOnline(app, true)

        // Each failure maps to one message resource: HTTP 503 gives error_server, HTTP 404 gives
        // error_load_failed, and engine code -2, the value of WebViewClient.ERROR_HOST_LOOKUP,
        // gives error_no_internet.
        client.onReceivedHttpError(webView, request("https://shop.example/a"), WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null))
        assertEquals(app.getString(R.string.error_server), message.value)
        client.onReceivedHttpError(webView, request("https://shop.example/a"), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        assertEquals(app.getString(R.string.error_load_failed), message.value)
        client.onReceivedError(webView, request("https://shop.example/a"), error(-2))
        assertEquals(app.getString(R.string.error_no_internet), message.value)

        // The message is cleared first, so the null afterwards shows that a failed subresource
        // marked mainFrame = false leaves the screen as it is.
        message.value = null
        client.onReceivedError(webView, request("https://shop.example/a.css", mainFrame = false), error(-2))
        assertNull(message.value)
    }

    /**
     * A minimal WebResourceError that carries only a code and a description, which is all the
     * error callbacks receive from it.
     */
    private fun error(code: Int) =
        object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription() = "error $code"
        }

    @Test
    fun retryReloadsStartUrlOrStaysOffline() {
        val activity = launch(enabled).get()
        // showError puts the screen into its error state directly, so the retry button is shown
        // and enabled before the tap.
        activity.showError("x")

        // A tap logs retry_tap, disables the button, loads start_url again and hides the error
        // layout, all before the page's outcome is known.
        activity.binding.retryButton.performClick()
        idle()
        assertTrue(analytics().any { it.startsWith("retry_tap") })
        assertFalse(activity.binding.retryButton.isEnabled)
        assertEquals("https://shop.example/catalog", activity.loadedUrl())
        assertEquals(View.GONE, activity.binding.errorLayout.visibility)
        // The retried page fails to load: the error screen's button works again.
        activity.webViewClient.onReceivedHttpError(activity.binding.webView, request("https://shop.example/catalog"), WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null))
        idle()
        assertTrue(activity.binding.retryButton.isEnabled)

        // While offline, a tap leaves the button enabled and the error layout visible, so the user
        // can tap again.
        TestHost.setOnline(app, false)
        activity.binding.retryButton.performClick()
        idle()
        assertTrue(activity.binding.retryButton.isEnabled)
        assertEquals(View.VISIBLE, activity.binding.errorLayout.visibility)
    }

    @Test
    fun swipeReloadsTheShownPage() {
        val activity = launch(enabled).get()
        val swipe = activity.binding.swipeRefresh
        // SwipeRefreshLayout gives no public way to fire its listener, so the test reads the
        // private mListener field by reflection; renaming that field in the library breaks this
        // test.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        // Refreshing is switched on first, so the later assertion shows that progress 100 switched
        // it off.
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
        // The swipe reloads the page that is shown, once, instead of loading a URL again.
        assertEquals(1, shadowOf(activity.binding.webView).reloadInvocations)

        activity.webChromeClient.onProgressChanged(activity.binding.webView, 100)
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun linksAreRouted() {
        val activity = launch(enabled).get()
        val shadow = shadowOf(activity)
        // shouldOverrideUrlLoading returns true when the activity handles the link itself and
        // false when the WebView should load it.
        fun route(url: String): Boolean = activity.webViewClient.shouldOverrideUrlLoading(activity.binding.webView, request(url))

        // A javascript: link is consumed and starts nothing.
        assertTrue(route("javascript:alert(1)"))
        assertNull(shadow.nextStartedActivity)
        // A tel: link is handed to an outside app, with the same URI as its data.
        assertTrue(route("tel:+79000000000"))
        assertEquals("tel:+79000000000", shadow.nextStartedActivity.dataString)
        // An own-site link with share=1 opens a share chooser whose wrapped intent carries the
        // full URL as its text.
        assertTrue(route("https://shop.example/item?share=1"))
        val chooser = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals("https://shop.example/item?share=1", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))
        // The intent for this outside link carries FLAG_ACTIVITY_NEW_TASK.
        assertTrue(route("https://vk.com/shop"))
        assertTrue(shadow.nextStartedActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // A path ending in an upper-case .PDF is still handed to an outside viewer with the
        // unchanged URL.
        assertTrue(route("https://shop.example/files/Price.PDF"))
        assertEquals("https://shop.example/files/Price.PDF", shadow.nextStartedActivity.dataString)
        // An ordinary own-site page returns false, so it stays in the WebView.
        assertFalse(route("https://shop.example/catalog/shoes"))
        // A link to any other host opens outside the app.
        assertTrue(route("https://other.example/"))
        assertEquals("https://other.example/", shadow.nextStartedActivity.dataString)
        // No activity is left over, so each routed link started at most one.
        assertNull(shadow.nextStartedActivity)
    }

    @Test
    @Config(shadows = [EngineFileChooserResult::class])
    fun fileUploadAsksForCameraThenAnswersThePage() {
        val activity = launch(enabled).get()
        val shadow = shadowOf(activity)
        val answers = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        fun choose() = activity.webChromeClient.onShowFileChooser(activity.binding.webView, { answers.add(it?.toList()) }, params)

        // Without CAMERA, onShowFileChooser returns true, which keeps the page's callback, and
        // first requests the permission with request code 101.
        assertTrue(choose())
        assertEquals(101, shadow.lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Once the permission result says granted, the activity starts a chooser for a result with
        // request code 100.
        activity.onRequestPermissionsResult(101, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val picker = shadow.nextStartedActivityForResult
        assertEquals(100, picker.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.action)

        val picked = Uri.parse("content://media/external/images/media/7")
        // An OK result with a data URI reaches the page's callback exactly once, as read by the
        // shadowed parseResult.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), answers.single())

        // CAMERA is now granted, so the second call starts the picker at once; a cancel answers
        // the page with null, so each open of the chooser gets exactly one answer.
        choose()
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(picked), null), answers)
    }

    @Test
    fun backKeyGoesBackInWebViewHistory() {
        val activity = launch(enabled).get()
        shadowOf(activity.binding.webView).setCanGoBack(true)
        // When there is history, the back key is consumed and steps back once in the WebView.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadowOf(activity.binding.webView).goBackInvocations)
    }

    @Test
    fun notificationTapOpensHrefAndReportsTheCampaign() {
        // Tapped while the app is disabled: the link opens once the app is enabled again.
        val early = launch(mapOf("app_enabled" to "false"), Intent(app, MainActivity::class.java).putExtra("notification_href", "https://shop.example/order/0"))
        RemoteConfigServer.publish(enabled)
        idle()
        // The href from the tap made while the app was disabled is held and loaded after the
        // realtime enable, not dropped.
        assertEquals("https://shop.example/order/0", early.get().loadedUrl())

        // The next push reaches a device whose config is already active.
        val tap = Intent(app, MainActivity::class.java)
            .putExtra("notification_href", "https://shop.example/order/1")
            .putExtra("campaign_id", "c7")
        // A cold start from a tap intent loads that intent's href instead of start_url.
        val controller = launch(enabled, tap)
        assertEquals("https://shop.example/order/1", controller.get().loadedUrl())

        // newIntent delivers a tap to the activity that is already running, which also loads the
        // href.
        controller.newIntent(
            Intent(app, MainActivity::class.java)
                .putExtra("notification_href", "https://shop.example/order/2")
                .putExtra("campaign_id", "c8"),
        )
        idle()
        assertEquals("https://shop.example/order/2", controller.get().loadedUrl())
        // Each opened campaign is logged once as push_open with its id, in the order of the taps.
        assertEquals(listOf("push_open {campaign_id=c7}", "push_open {campaign_id=c8}"), analytics().filter { it.startsWith("push_open") })
        // PushTracker posts on ExecutorHolder's single background thread, so that work is waited
        // for before the recorded requests are compared; each path ends with push/click as post
        // builds it, and each body holds just the campaign id.
        TestHost.drainBackground()
        assertEquals(listOf("/api/push/click {\"campaign_id\":\"c7\"}", "/api/push/click {\"campaign_id\":\"c8\"}"), TestHost.requests)
    }

    @Test
    fun pageFinishedAndProgress() {
        val activity = launch(enabled).get()
        val webView = activity.binding.webView

        // onPageFinished injects script that sets the body's top margin and keeps the page as the
        // last URL, so the activity built next restores that page instead of start_url.
        activity.webViewClient.onPageFinished(webView, "https://shop.example/item/5")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("document.body.style.marginTop"))
        // The next start restores the page that was shown.
        assertEquals("https://shop.example/item/5", Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }.get().loadedUrl())

        // Progress below 100 shows the bar with that value; 100 hides it within one simulated
        // second.
        activity.webChromeClient.onProgressChanged(webView, 40)
        assertEquals(View.VISIBLE, activity.binding.progressBar.visibility)
        assertEquals(40, activity.binding.progressBar.progress)
        activity.webChromeClient.onProgressChanged(webView, 100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, activity.binding.progressBar.visibility)
    }

    @Test
    fun refreshKeepsThePageUnlessTheStartUrlChanged() {
        val activity = launch(enabled).get()
        // Loading on the WebView directly makes this the shown page, and refresh(false) keeps it
        // because start_url has not changed.
        activity.binding.webView.loadUrl("https://shop.example/cart")
        activity.refresh(false)
        assertEquals("https://shop.example/cart", activity.loadedUrl())

        // A changed start_url that arrives in realtime replaces the shown page.
        RemoteConfigServer.publish(enabled + ("start_url" to "https://shop.example/sale"))
        idle()
        assertEquals("https://shop.example/sale", activity.loadedUrl())
    }

    @Test
    fun fetchConfigFetchesFirstThenAnswersFromCache() {
        var calls = 0
        // A failed first fetch (the server out of reach) leaves the cache empty, so the next call fetches.
        RemoteConfigServer.template = null
        // With a null template the fetch fails; after idling, the callback has still run once and
        // nothing is activated.
        RemoteConfigFetcher.fetchConfig(2) { calls++ }
        idle()
        assertEquals(1, calls)
        assertFalse(RemoteConfigFetcher.activated)
        RemoteConfigServer.publish(enabled)
        // Once a config is published, the callback does not run during the call: calls stays at 1
        // until idling lets the fetch finish and activate.
        RemoteConfigFetcher.fetchConfig(2) { calls++ }
        assertEquals(1, calls)
        idle()
        assertEquals(2, calls)
        assertTrue(RemoteConfigFetcher.activated)

        // With FLAG_SAVE_ONLY even a stale cache answers at once; without it only a fresh one does.
        val stale = System.currentTimeMillis() - 13 * 3600_000L
        RemoteConfigFetcher.lastFetchTime = stale
        // Flag 2 answers synchronously from the stale cache and leaves lastFetchTime unchanged.
        RemoteConfigFetcher.fetchConfig(2) { calls++ }
        assertEquals(3, calls)
        assertEquals(stale, RemoteConfigFetcher.lastFetchTime)
        RemoteConfigFetcher.lastFetchTime = System.currentTimeMillis()
        // Flag 0 with a fresh fetch time also answers synchronously.
        RemoteConfigFetcher.fetchConfig(0) { calls++ }
        assertEquals(4, calls)

        // A fetch slower than the timeout: the timeout answers, and the late completion does not again.
        RemoteConfigServer.latencyMillis = 5_000
        try {
            RemoteConfigFetcher.lastFetchTime = 0
            RemoteConfigFetcher.fetchConfig(0) { calls++ }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertEquals(5, calls)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertEquals(5, calls)
        } finally {
            // The latency is reset in finally so that later tests fetch without delay even when an
            // assertion fails.
            RemoteConfigServer.latencyMillis = 0
        }
    }
}

/** The WebView engine's reading of a file pick, which Robolectric leaves out: the picked URI, or null. */
@Implements(WebChromeClient.FileChooserParams::class)
class EngineFileChooserResult {
    companion object {
        /**
         * JvmStatic makes parseResult a static method, so Robolectric can match it to the static
         * platform method that it replaces.
         */
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}
