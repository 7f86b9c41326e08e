/*
 * Hosts one WebView that shows the app's own site and decides what it loads from remote config,
 * the launch or push intent, and saved URLs, switching between splash, reload overlay, error and
 * disabled screens. refresh is the central decision point: onResume, the config-change listener,
 * the first config fetch and swipe-to-refresh all call it, and it either shows the disabled
 * screen, reloads the start URL or keeps the current page. Loads go through loadUrlSafely, which
 * swaps any URL that is not own-site for the fallback site URL and checks the enabled flag and the
 * network first. The flags appDisabled, loadFailed, firstLoad, initialLoadDone and currentUrl are
 * shared across these methods, and the WebView clients are constructed with this activity. Page
 * file uploads pass through launchFileChooser, the permission results and onActivityResult, with
 * the pending callback and camera URI kept in the ViewModel.
 */
package ru.cynovex.app.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.widget.Toast

import androidx.activity.viewModels
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import base.HostActivity

import callbacks.PrerenderCallback

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import databinding.MainBinding

import helpers.ActivityHelper

import java.net.URI
import java.util.Locale

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import prerender.Prerenderer

import ru.cynovex.app.App
import ru.cynovex.app.R

import app.push.AppConfigAction
import app.push.ExecutorHolder
import app.push.RemoteConfigFetcher
import app.push.UrlChecker

import app.startup.MainViewModel
import app.startup.MainWebViewClient
import app.startup.ProgressWebChromeClient
import app.startup.RetryClickListener

import util.AppUtils

class MainActivity : HostActivity() {

    // States
    var fallbackActive: Boolean = false
    /**
     * Set to true by showError and back to false by every loadUrlSafely that reaches the load, so
     * hideLoadingIfReady keeps the error screen up only after a failure.
     */
    var loadFailed: Boolean = false
    /**
     * Set by showAppDisabled and cleared only in refresh's RELOAD_SITE branch; while it is true,
     * showLoadingState and showRetryState do nothing and hideLoadingIfReady never reveals the
     * page.
     */
    var appDisabled: Boolean = false

    lateinit var binding: MainBinding
    val viewModel: MainViewModel by viewModels()
    internal lateinit var webChromeClient: ProgressWebChromeClient
    internal lateinit var webViewClient: MainWebViewClient
    /**
     * Stays true until hideLoadingIfReady first reveals a page. It chooses whether the splash or
     * the reload overlay is shown before a load and faded out afterwards.
     */
    var firstLoad: Boolean = true

    /**
     * Listener for app config changes: re-evaluates what the screen shows.
     */
    val configChangeListener = RemoteConfigFetcher.ConfigChangeListener {
        // Added to RemoteConfigFetcher.listeners in onCreate and removed in onDestroy, so each
        // registration is paired with one removal.
        refresh(isSwiped = false)
    }

    /** Start URL that was loaded last. */
    var currentUrl: String? = null

    /** Tracks whether initial intent has been consumed */
    var initialLoadDone = false

    /**
     * Decides how a navigation request is handled. Returns true when the WebView must not load the URL itself.
     */
    fun shouldOverrideUrl(url: String): Boolean {
        // Returning false lets the WebView handle a blank URL itself.
        if (url.isBlank()) {
            return false
        }
        val scheme = UrlChecker.getScheme(url)
        // Blocked schemes are checked before every other rule, so such a URL is consumed with true
        // and nothing is opened.
        if (scheme != null && UrlChecker.BLOCKED_SCHEMES.contains(scheme)) {
            return true
        }
        // about:blank stays in the WebView; showError and showAppDisabled load it to blank the
        // content.
        if (url.equals("about:blank", ignoreCase = true)) {
            return false
        }
        if (scheme != null && UrlChecker.EXTERNAL_SCHEMES.contains(scheme)) {
            openExternalUrl(url)
            return true
        }

        // A "share=1" query parameter asks to share the link instead of opening it
        val isShareUrl = try {
            val query = URI(url).query
            query != null && query.split("&").any { param ->
                val pair = param.split("=", limit = 2)
                pair[0] == "share" && pair.getOrNull(1) == "1"
            }
        } catch (e: Exception) {
            false
        }

        if (isShareUrl) {
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, url)
            }
            val chooser = Intent.createChooser(shareIntent, resources.getString(R.string.share_via))
            try {
                startActivity(chooser)
            } catch (e: ActivityNotFoundException) {
                val message = "MainActivity - ActivityNotFoundException for share URL: $url"
                Log.e("app_log", "$message - catch: $e")
                FirebaseCrashlytics.getInstance().run {
                    log("$message - catch: $e")
                    recordException(e)
                }
            }
        } else if (UrlChecker.isSocialMediaUrl(url)) {
            openExternalUrl(url)
        } else {
            // The path starts empty, so a URL that fails to parse is never treated as a document.
            var path = ""
            try {
                val fullUrl = if (url.contains("://")) url else "https://$url"
                val uriPath = URI(fullUrl).path
                if (uriPath != null) {
                    path = uriPath
                }
            } catch (e: Exception) {
                // Unparseable URL: treated as having no path
            }
            val lowerPath = path.lowercase(Locale.US)
            // Only the path is checked, so a query such as "?f=a.pdf" does not make a document.
            val isDocument = lowerPath.endsWith(".pdf") || lowerPath.endsWith(".doc") ||
                lowerPath.endsWith(".docx") || lowerPath.endsWith(".xls") ||
                lowerPath.endsWith(".xlsx") || lowerPath.endsWith(".zip")
            if (isDocument) {
                openExternalUrl(url)
            } else {
                // An own-site page that is not a document returns false, so the WebView loads it
                // in place.
                if (UrlChecker.isOwnSiteUrl(url)) {
                    return false
                }
                // Other https URLs open externally. A non-https URL that reaches this point
                // matches nothing and is consumed without loading.
                if (UrlChecker.getScheme(url) == "https") {
                    openExternalUrl(url)
                }
            }
        }
        // Every branch that did not return earlier consumes the navigation.
        return true
    }

    /**
     * Reveals the WebView and fades out the splash or reload overlay once a real page is shown.
     */
    fun hideLoadingIfReady() {
        // After a failed load or while an error is pending, the error screen stays up.
        if (loadFailed || viewModel.errorMessage.value != null) {
            return
        }
        val url = binding.webView.url
        // The page counts as ready only when the app is enabled both remotely and locally and the
        // WebView shows a real URL, not about:blank, a chrome-error page or data:text/html
        // content.
        val isReady = RemoteConfigFetcher.isAppEnabled() && !appDisabled &&
            !url.isNullOrBlank() && !url.equals("about:blank", ignoreCase = true) &&
            url.trim().lowercase(Locale.ROOT).let {
                !it.startsWith("chrome-error://") && !it.startsWith("data:text/html")
            }
        if (!isReady) {
            return
        }
        binding.errorLayout.visibility = View.GONE
        binding.webView.visibility = View.VISIBLE
        // The first reveal fades the splash over 500 ms; later reveals fade the reload overlay
        // over 300 ms. Each end action hides the layout and resets its alpha to 1, so it is opaque
        // the next time it is shown.
        if (firstLoad) {
            firstLoad = false
            binding.splashLayout.animate().alpha(0.0f).setDuration(500L).withEndAction {
                binding.splashLayout.visibility = View.GONE
                binding.splashLayout.alpha = 1.0f
            }.start()
            return
        }
        binding.loadingLayout.animate().alpha(0.0f).setDuration(300L).withEndAction {
            binding.loadingLayout.visibility = View.GONE
            binding.loadingLayout.alpha = 1.0f
        }.start()
    }

    /**
     * Called from onCreate and again by onNewIntent for each incoming link; it reassigns the
     * clients and settings and may start a prerender each time.
     */
    @SuppressLint("SetJavaScriptEnabled", "ObsoleteSdkInt")
    fun setupWebView() {
        CookieManager.getInstance().setAcceptCookie(true)
        // The third-party cookie setting only exists from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(binding.webView, true)
        }

        binding.webView.webChromeClient = webChromeClient
        binding.webView.webViewClient = webViewClient
        val webSettings: WebSettings = binding.webView.settings
        webSettings.setSupportZoom(false)
        webSettings.allowFileAccess = false
        webSettings.allowContentAccess = true
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // With mixed content never allowed, https pages do not load http subresources.
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        // Prerender the last own-site URL while the activity starts
        val lastUrl = viewModel.tokenRepository().lastUrl()?.takeIf { UrlChecker.isOwnSiteUrl(it) }
        if (lastUrl != null) {
            // The last URL gets the token repository's query value through AppUtils.buildUrl;
            // App.container must be set by this point, or the !! throws.
            val prerenderUrl = AppUtils.buildUrl(lastUrl, App.container!!.tokenRepository.get().queryValue())
            // Prerendering runs only while the "PRERENDER_URL_V2" feature flag is on.
            if (AppUtils.isFeatureEnabled("PRERENDER_URL_V2")) {
                try {
                    // From API 28 the callback runs on the context's main executor, which only
                    // exists from P on; older versions use ExecutorHolder.executor. If prerender
                    // throws, the failure is logged and the activity continues without it.
                    Prerenderer.prerender(
                        binding.webView,
                        prerenderUrl,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) binding.webView.context.mainExecutor else ExecutorHolder.executor,
                        PrerenderCallback()
                    )
                } catch (e: Exception) {
                    Log.e("app_log", "WebViewWarmup - prerender() - catch: $e")
                    FirebaseCrashlytics.getInstance().run {
                        log("WebViewWarmup - prerender() - catch: $e")
                        recordException(e)
                    }
                }
            }
        }
    }

    /**
     * Order of preference: the remote "start_url" if it is own-site, then the ViewModel's saved
     * URL if own-site, then the repository's last URL unchecked, then the fallback site URL.
     * loadUrlSafely later replaces a result that is not own-site.
     */
    fun getStartUrl(): String = FirebaseRemoteConfig.getInstance().getString("start_url").takeIf { UrlChecker.isOwnSiteUrl(it) } ?: viewModel.savedUrl.value?.takeIf { UrlChecker.isOwnSiteUrl(it) } ?: viewModel.tokenRepository().lastUrl() ?: "https://site.example"

    fun refresh(isSwiped: Boolean) {

        val isEnabled = RemoteConfigFetcher.isAppEnabled()
        // Remote disabled gives SHOW_DISABLED; enabled while appDisabled is still set from an
        // earlier disable gives RELOAD_SITE, the re-enable path; otherwise KEEP.
        val currentState = when {
            !isEnabled -> AppConfigAction.SHOW_DISABLED
            appDisabled -> AppConfigAction.RELOAD_SITE
            else -> AppConfigAction.KEEP
        }
        // A link in the launch intent is what loadFromIntent opens; the start URL is not loaded
        // over it.
        val hasLaunchLink = intent.getStringExtra("notification_href") != null || intent.data != null
        when (currentState) {
            AppConfigAction.SHOW_DISABLED -> showAppDisabled()
            AppConfigAction.RELOAD_SITE -> {
                // The flags are cleared before the overlay call, because showLoadingState and
                // showRetryState return at once while appDisabled is true.
                appDisabled = false
                fallbackActive = false
                viewModel.errorMessage.value = null
                if (firstLoad) showLoadingState() else showRetryState()
                val startUrl = getStartUrl()
                // Recording the loaded start URL lets the KEEP branch notice a later change.
                this.currentUrl = startUrl
                // On the first pass, loadFromIntent consumes the launch intent. It loads a link in
                // the intent, or a saved URL through its collector; the start URL is not loaded
                // over either.
                if (!initialLoadDone) {
                    loadFromIntent()
                    val hasSavedUrl = !viewModel.savedUrl.value.isNullOrBlank()
                    if (!hasSavedUrl && !hasLaunchLink) {
                        loadUrlSafely(startUrl)
                    }
                } else {
                    loadUrlSafely(startUrl)
                }
                if (isSwiped) viewModel.onSwipeRefresh()
            }

            AppConfigAction.KEEP -> {
                if (isEnabled) {
                    val startUrl = getStartUrl()
                    // Reload only when the configured start URL changed since the last load
                    when {
                        // currentUrl is set only when the start URL is loaded, so while it is null
                        // a change in the start URL does not trigger a reload.
                        initialLoadDone && startUrl.isNotBlank() && currentUrl != null && startUrl != currentUrl -> {
                            // With currentUrl "A", a config change to "B" loads B behind the
                            // overlay and stores it; the next refresh sees them equal and does
                            // nothing.
                            this.currentUrl = startUrl

                            if (firstLoad) showLoadingState() else showRetryState()

                            loadUrlSafely(startUrl)
                        }

                        !initialLoadDone -> {
                            // loadFromIntent sets initialLoadDone, so this branch runs at most
                            // once per activity.
                            loadFromIntent()
                            // With no link and no saved URL, the start URL is loaded, as after a
                            // re-enable.
                            if (viewModel.savedUrl.value.isNullOrBlank() && !hasLaunchLink) {
                                this.currentUrl = startUrl
                                loadUrlSafely(startUrl)
                            }
                        }
                        else -> Unit
                    }

                    if (isSwiped) viewModel.onSwipeRefresh()
                }
            }
        }
    }

    /**
     * The output URI goes into both EXTRA_OUTPUT and clipData so the read/write grant flags apply
     * to it.
     */
    fun createCameraIntent(file: Uri): Intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
        putExtra(MediaStore.EXTRA_OUTPUT, file)
        addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        clipData = ClipData.newUri(contentResolver, "Camera", file)

        // Each activity that can handle the capture intent is also granted explicit read/write
        // access to the file URI.
        val resolvedIntentActivities = packageManager.queryIntentActivities(this, PackageManager.MATCH_DEFAULT_ONLY)
        for (resolvedIntentInfo: ResolveInfo in resolvedIntentActivities) {
            val packageName = resolvedIntentInfo.activityInfo.packageName
            grantUriPermission(packageName, file, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /**
     * Delivering null answers the page's pending chooser as cancelled; the callback and camera URI
     * are then cleared so they are not reused.
     */
    fun resetFileChooser() {
        viewModel.filePathCallback?.onReceiveValue(null)

        viewModel.filePathCallback = null
        viewModel.cameraPhotoUri = null
    }

    @Suppress("deprecation")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 100 is the request code launchFileChooser passes to startActivityForResult.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                val filePathCallback = viewModel.filePathCallback
                // With no page waiting for a result, the camera file made for this chooser is
                // deleted.
                if (filePathCallback == null) {
                    ActivityHelper.deleteCameraFile(this, viewModel.cameraPhotoUri)
                    viewModel.cameraPhotoUri = null
                    return
                }
                // A picked file arrives as data; the unused camera file is deleted.
                if (data?.data != null) {
                    filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
                    viewModel.filePathCallback = null
                    ActivityHelper.deleteCameraFile(this, viewModel.cameraPhotoUri)
                    viewModel.cameraPhotoUri = null
                    return
                }

                // When the result carries no data URI, the photo written to cameraPhotoUri is
                // reported instead, and that file is kept because the page now refers to it.
                if (viewModel.cameraPhotoUri != null) {
                    val intentResult = Intent().apply { this.data = viewModel.cameraPhotoUri }

                    filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intentResult))

                    viewModel.filePathCallback = null
                    viewModel.cameraPhotoUri = null
                    return
                }

                // An OK result with neither a data URI nor a camera URI is reported as a cancel.
                resetFileChooser()
            } else {
                // On cancel or failure the camera file is deleted and the page is told nothing was
                // chosen.
                ActivityHelper.deleteCameraFile(this, viewModel.cameraPhotoUri)
                resetFileChooser()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout is inflated without a parent and bound before it becomes the content view.
        val rootView: View = layoutInflater.inflate(R.layout.layout_main, null, false)
        binding = MainBinding.bind(rootView)
        setContentView(rootView)

        // Edge-to-edge on API 35+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(window, false)

            // app_root is padded by the system bar insets so content is not drawn under the bars;
            // the insets are returned unconsumed.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.app_root)) { view, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
                insets
            }
            WindowCompat.getInsetsController(window, window.decorView).apply {
                // Light bar appearance gives dark icons, matching the white status bar colour set
                // below.
                isAppearanceLightStatusBars = true
                isAppearanceLightNavigationBars = true
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // onRequestPermissionsResult handles only codes 101 and 102, so this request's result
            // needs no further handling there.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 103)
        }

        // Warn when a VPN is active
        val connMgr = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Missing capabilities or no active network count as no VPN, because the chain compares to
        // true.
        val isVPNEnabled: Boolean = connMgr.getNetworkCapabilities(connMgr.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        if (isVPNEnabled) {
            Toast.makeText(
                this@MainActivity,
                "\u0423 \u0432\u0430\u0441 \u0432\u043a\u043b\u044e\u0447\u0435\u043d VPN. \u0414\u043b\u044f \u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u043e\u0439 \u0440\u0430\u0431\u043e\u0442\u044b \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f, \u043e\u0442\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u0435\u0433\u043e",
                Toast.LENGTH_LONG
            ).show()
        }

        ActivityHelper.setStatusBarColor(this, R.color.white)

        // The clients must exist before setupWebView, which assigns them; the lateinit fields
        // would throw otherwise.
        webChromeClient = ProgressWebChromeClient(this)
        webViewClient = MainWebViewClient(this)
        setupWebView()

        binding.swipeRefresh.setOnRefreshListener { refresh(true) }
        binding.swipeRefresh.setColorSchemeResources(R.color.black, R.color.white)

        // The cache is cleared once per value of currentVersion: with a stored 0 and a current 50,
        // the cache is cleared and 50 is stored, so later launches skip this until the constant is
        // raised.
        val prefs = getSharedPreferences("cache_prefs", MODE_PRIVATE)
        val currentVersion = 50
        val lastCleared = prefs.getInt("last_cleared_version", 0)
        if (currentVersion > lastCleared) {
            binding.webView.clearCache(true)
            prefs.edit().putInt("last_cleared_version", currentVersion).apply()
            FirebaseCrashlytics.getInstance().log("Cache cleared for version update: $currentVersion")
            Log.d("MainActivity", "Cache cleared for version update: $currentVersion")
        }

        // Firebase: register for config change notifications
        RemoteConfigFetcher.listeners.add(configChangeListener)

        // The callback re-runs refresh once the fetch finishes, so the screen follows the fetched
        // values.
        RemoteConfigFetcher.fetchConfig(3) {
            refresh(isSwiped = false)
        }

        // When the last URL is own-site and the app is enabled, it is published to urlState and
        // the intent is consumed now; initialLoadDone then stops refresh from consuming it again.
        if (UrlChecker.isOwnSiteUrl(viewModel.tokenRepository().lastUrl()) && RemoteConfigFetcher.isAppEnabled()) {
            val repository = viewModel.tokenRepository()
            val lastUrl = repository.lastUrl()
            if (lastUrl != null) {
                repository.urlState.value = lastUrl
            }

            loadFromIntent()
        }

        viewModel.errorMessage.onEach { error ->
            if (error != null) showError(error)
        }.launchIn(lifecycleScope)
        // Each reload request from the ViewModel reloads the current page.
        viewModel.reloadRequests.onEach { binding.webView.reload() }.launchIn(lifecycleScope)


        binding.retryButton.setOnClickListener(RetryClickListener(this))
        // The launch intent's campaign is counted here; onNewIntent does the same for later
        // intents.
        handlePushIntent(intent)
    }

    override fun onDestroy() {
        RemoteConfigFetcher.listeners.remove(configChangeListener)
        // On a rotation the page's file callback stays in the ViewModel for the result that the
        // new activity receives.
        if (!isChangingConfigurations) resetFileChooser()
        super.onDestroy()
    }

    // Handle hardware back button to navigate WebView history
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back walks the WebView history first and falls through to the default handling only when
        // there is nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && binding.webView.canGoBack()) {
            binding.webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // Handle links delivered while the activity is already running
    override fun onNewIntent(newIntent: Intent?) {
        super.onNewIntent(newIntent)
        if (newIntent != null) {
            // Replacing the intent lets getIntent, loadFromIntent and refresh's launch-link check
            // read the new one.
            setIntent(newIntent)
        }

        // The push open is counted before the enabled check, so it is logged even when the
        // disabled screen follows.
        handlePushIntent(newIntent)

        if (!RemoteConfigFetcher.isAppEnabled()) {
            showAppDisabled()
            return
        }
        val intent: Intent = getIntent()
        when {
            // notification_href takes priority over data. Unlike loadFromIntent, this ignores
            // initialLoadDone and loads every new link.
            intent.hasExtra("notification_href") -> {
                setupWebView()
                val urlString = intent.getStringExtra("notification_href")
                if (urlString != null) {
                    loadUrlSafely(urlString)
                } else {
                    // The extra exists but holds no string; the error is reported and the fallback
                    // site URL is loaded.
                    val e = Exception("NOTIFICATION_HREF extra was present but null")
                    Log.e("app_log", "MainActivity - onNewIntent - catch: $e")
                    FirebaseCrashlytics.getInstance().run {
                        log("MainActivity - onNewIntent - catch: $e")
                        recordException(e)
                    }
                    loadUrlSafely("https://site.example")
                }
            }

            null != intent.data -> {
                setupWebView()

                try {
                    loadUrlSafely(intent.data.toString())
                } catch (e: Exception) {
                    val message = "MainActivity - onNewIntent(intent.data = ${intent.data})"
                    Log.e("app_log", "$message - catch: $e")
                    FirebaseCrashlytics.getInstance().run {
                        log("$message - catch: $e")
                        recordException(e)
                    }
                    loadUrlSafely("https://site.example")
                }
            }
        }
    }

    @Suppress("deprecation")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // 101 comes from launchFileChooser on API 29+ (camera only). On denial, the toast shows
        // only when no rationale is due, and the page's chooser is cancelled. On grant, the
        // chooser is rebuilt from the ViewModel's stored params.
        if (requestCode == 101) {
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    Toast.makeText(this@MainActivity, resources.getString(R.string.error_callback_permissions_prompt), Toast.LENGTH_SHORT).show()
                }

                resetFileChooser()
                return
            }

            launchFileChooser(viewModel.fileChooserParams)
        } else if (requestCode == 102) {
            for (result in grantResults) {
                if (PackageManager.PERMISSION_DENIED == result) {
                    if (ContextCompat.checkSelfPermission(
                            this@MainActivity,
                            Manifest.permission.CAMERA
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        Toast.makeText(this@MainActivity, resources.getString(R.string.error_callback_permissions_prompt), Toast.LENGTH_SHORT).show()
                    }
                    if (ContextCompat.checkSelfPermission(
                            this@MainActivity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        Toast.makeText(this@MainActivity, resources.getString(R.string.error_callback_filesupload), Toast.LENGTH_SHORT).show()
                    }

                    resetFileChooser() // Permission request was denied
                    return
                }
            }
            launchFileChooser(viewModel.fileChooserParams)
        }
    }

    override fun onResume() {
        super.onResume()
        if (!isFinishing) {
            // Re-evaluating on each resume picks up config or state changes made while the
            // activity was in the background.
            refresh(isSwiped = false)

            // Register pending push token with backend
            val repository = viewModel.tokenRepository()
            // The in-memory pending token wins over the stored one. Registration runs only when
            // the trimmed token is non-blank and differs from the trimmed registered one, so " abc
            // " against "abc" is skipped.
            val token = repository.pendingToken ?: repository.prefs.getString("pending_firebase_token", null)
            val registered = repository.prefs.getString("registered_firebase_token", null)
            val needsRegistration = !token?.trim().isNullOrBlank() && token?.trim() != registered?.trim()
            if (needsRegistration) {
                // The trimmed token is stored back before registerToken runs.
                repository.pendingToken = token?.trim()?.takeIf { it.isNotEmpty() }
                repository.registerToken()
            }
        }
    }

    fun handlePushIntent(intent: Intent?) {
        // Missing or empty campaign ids return at once; removing the extra means a later call with
        // the same Intent object logs nothing.
        val campaignId = intent?.getStringExtra("campaign_id")?.takeIf { it.isNotEmpty() } ?: return
        intent.removeExtra("campaign_id")

        // Analytics parameter values are cut to 100 characters
        val bundle = Bundle()
        // A blank but non-empty id such as " " gets past the first check, so the event is still
        // logged, only without the parameter.
        if (campaignId.isNotBlank()) {
            // An id of 150 characters is sent as its first 100.
            bundle.putString("campaign_id", campaignId.take(100))
        }
        FirebaseAnalytics.getInstance(App.instance!!).logEvent("push_open", bundle)

        // The ViewModel's push tracker also records the click, with the full id.
        viewModel.pushTracker.trackPushClick(campaignId)
    }

    fun loadUrlSafely(url: String?) {
        // The substitution comes before the checks, so a foreign URL never reaches the WebView.
        val safeUrl = if (url == null || !UrlChecker.isOwnSiteUrl(url)) "https://site.example" else url

        if (!RemoteConfigFetcher.isAppEnabled()) {
            showAppDisabled()
            return
        }

        // When offline, the error screen is shown and no load is started.
        if (!ActivityHelper.isNetworkAvailable(this)) {
            showError(resources.getString(R.string.error_connection))
            return
        }

        // Clearing the failure state lets hideLoadingIfReady reveal the page once this load
        // finishes.
        loadFailed = false
        viewModel.errorMessage.value = null
        // The Crashlytics key records the URL being loaded, so a later crash report shows it.
        FirebaseCrashlytics.getInstance().setCustomKey("current_url", safeUrl)
        binding.webView.loadUrl(safeUrl)
    }

    fun openExternalUrl(url: String) {
        val intent: Intent = Intent(Intent.ACTION_VIEW, url.toUri())
        if (UrlChecker.isSocialMediaUrl(url)) {
            // Social media links open in a new task, and MULTIPLE_TASK allows a separate one each
            // time.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        }
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            val message = "MainActivity - ActivityNotFoundException for URL: $url"
            Log.e("app_log", "$message - catch: $e")
            FirebaseCrashlytics.getInstance().run {
                log("$message - catch: $e")
                recordException(e)
            }
            Log.e("WebView", "No activity found for URL: $url", e)
            Toast.makeText(this@MainActivity, "No app found to handle this link", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e("app_log", "MainActivity - openExternalUrl - catch: $e")
            FirebaseCrashlytics.getInstance().run {
                log("MainActivity - openExternalUrl - catch: $e")
                recordException(e)
            }
        }
    }

    fun showError(message: String?) {
        loadFailed = true
        fallbackActive = false
        // Stops the swipe spinner, whichever path led to the error.
        binding.swipeRefresh.isRefreshing = false
        // A retry whose load failed answers here, so the button can be tapped again.
        binding.retryButton.isEnabled = true
        binding.errorMessage.text = getString(R.string.offline_message)
        // The offline screen has no title, so a disabled title shown earlier is cleared.
        binding.errorTitle.text = ""
        viewModel.errorMessage.value = message
        binding.webView.stopLoading()

        // Blank out the WebView content
        val webViewUrl = binding.webView.url
        // The page is replaced with about:blank unless it is already blank.
        if (!webViewUrl.isNullOrBlank() && !webViewUrl.equals("about:blank", ignoreCase = true)) {
            binding.webView.loadUrl("about:blank")
        }

        // showOffline handles visibility only; the texts are set above.
        showOffline()
    }


    @Suppress("deprecation")
    fun launchFileChooser(fileChooserParams: WebChromeClient.FileChooserParams?) {
        try {
            val intentChooser: Intent? = fileChooserParams?.createIntent()
            if (intentChooser != null) {
                // The page's accepted MIME types are passed on, so the picker can filter by them.
                intentChooser.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams?.acceptTypes)
            }

            val fileIntent = Intent.createChooser(intentChooser, resources.getString(R.string.select_file))
            // Image uploads also offer the camera and the gallery
            if (acceptsImages(fileChooserParams)) {
                // From API 29 only the camera permission is requested; earlier versions also need
                // storage write. After a request this method returns, and
                // onRequestPermissionsResult calls it again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (ContextCompat.checkSelfPermission(
                            this@MainActivity,
                            Manifest.permission.CAMERA
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.CAMERA), 101)
                        return
                    }
                } else if (ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        Manifest.permission.CAMERA
                    ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), 102)
                    return
                }
                // The camera URI is kept in the ViewModel so onActivityResult can find it, also
                // after a rotation.
                viewModel.cameraPhotoUri = ActivityHelper.createCameraImageUri(this)
                val photoUri = viewModel.cameraPhotoUri
                if (photoUri != null) {
                    // The camera and gallery entries are added to the chooser; if no camera URI
                    // could be made, a plain chooser opens.
                    fileIntent.putExtra(
                        Intent.EXTRA_INITIAL_INTENTS,
                        arrayOf<Parcelable>(
                            createCameraIntent(photoUri),
                            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        )
                    )
                }
            }

            // Code 100 routes the result to onActivityResult.
            startActivityForResult(fileIntent, 100)
        } catch (e: Exception) {
            // If building or starting the chooser fails, the user sees a toast and the page's
            // callback is cancelled so it does not stay pending.
            Toast.makeText(this@MainActivity, resources.getString(R.string.error_filechooser), Toast.LENGTH_SHORT).show()
            val message = "MainActivity - showDialogSelectFile(fileChooserParams: $fileChooserParams)"
            Log.e("app_log", "$message - catch: $e")
            FirebaseCrashlytics.getInstance().run {
                log("$message - catch: $e")
                recordException(e)
            }
            resetFileChooser()
        }
    }

    fun showAppDisabled() {
        // appDisabled is set first, so any later showLoadingState or showRetryState calls are
        // ignored while this screen is up.
        appDisabled = true
        FirebaseAnalytics.getInstance(App.instance!!).logEvent(
            "app_disabled", Bundle()
        )
        // Cancel running fade animations of the overlays
        binding.splashLayout.animate().cancel()
        binding.loadingLayout.animate().cancel()
        binding.errorTitle.text = getString(R.string.app_disabled_title)
        val defaultMessage = getString(R.string.app_disabled_message)
        val remoteMessage = FirebaseRemoteConfig.getInstance().getString("app_disabled_message")
        // A non-blank remote message replaces the bundled one.
        binding.errorMessage.text = remoteMessage.ifBlank { defaultMessage }
        binding.retryButton.isEnabled = true
        binding.errorLayout.visibility = View.VISIBLE
        binding.webView.visibility = View.GONE
        binding.splashLayout.visibility = View.GONE
        binding.loadingLayout.visibility = View.GONE

        // Blank out the WebView content behind the overlay
        binding.webView.stopLoading()
        val webViewUrl = binding.webView.url
        if (!webViewUrl.isNullOrBlank() && !webViewUrl.equals("about:blank", ignoreCase = true)) {
            binding.webView.loadUrl("about:blank")
        }
    }

    fun showOffline() {
        // Only visibility changes here; showError has already set the texts.
        FirebaseAnalytics.getInstance(App.instance!!).logEvent(
            "offline_shown", Bundle()
        )
        binding.errorLayout.visibility = View.VISIBLE
        binding.webView.visibility = View.GONE
        binding.splashLayout.visibility = View.GONE
        binding.loadingLayout.visibility = View.GONE
    }


    /**
     * Show loading spinner state: progress visible, everything else hidden.
     */
    fun showLoadingState() {
        // Ignored while disabled, so the disabled screen is not hidden.
        if (appDisabled) {
            return
        }
        binding.errorLayout.visibility = View.GONE
        binding.splashLayout.visibility = View.VISIBLE
        binding.loadingLayout.visibility = View.GONE
        binding.webView.visibility = View.GONE
    }

    /**
     * Show the reload overlay; error and splash layouts hidden.
     */
    fun showRetryState() {
        // Unlike showLoadingState, this leaves the WebView's visibility alone, so the overlay
        // covers the current page.
        if (appDisabled) {
            return
        }
        binding.errorLayout.visibility = View.GONE
        binding.splashLayout.visibility = View.GONE
        binding.loadingLayout.visibility = View.VISIBLE
    }

    /**
     * Load initial URL from intent data, push notification deep link, or persisted ViewModel state.
     * Guards against double-load via [initialLoadDone].
     *
     */
    fun loadFromIntent() {
        // Only the first call in an activity does anything; onNewIntent loads later links itself.
        if (initialLoadDone) return
        initialLoadDone = true

        // A notification link wins over intent data, which wins over the saved URL.
        val notificationUrl = if (intent.hasExtra("notification_href")) intent.getStringExtra("notification_href") else null
        val dataUri = intent.data
        if (notificationUrl != null) {
            loadUrlSafely(notificationUrl)
        } else if (dataUri != null) {
            try {
                loadUrlSafely(dataUri.toString())
            } catch (e: Exception) {
                // A failing data URI is reported and the fallback site URL is loaded instead.
                val message = "MainActivity - onCreate(intent.data = ${intent.data})"
                Log.e("app_log", "$message - catch: $e")
                FirebaseCrashlytics.getInstance().run {
                    log("$message - catch: $e")
                    recordException(e)
                }
                loadUrlSafely("https://site.example")
            }
        } else {
            // With no link, the saved URL flow is collected for the rest of the lifecycle scope,
            // so each later non-blank value is loaded as well.
            viewModel.savedUrl.onEach { url ->
                if (!url.isNullOrBlank()) loadUrlSafely(url)
            }.launchIn(lifecycleScope)
        }
    }

    companion object {
        /** True when the file chooser accepts images, so the camera can be offered. */
        fun acceptsImages(params: WebChromeClient.FileChooserParams?): Boolean {
            // Null params or null accept types give false, as does an empty array.
            val acceptTypes = params?.acceptTypes ?: return false
            for (type in acceptTypes) {
                val lowerType = type.lowercase(Locale.ROOT)
                if (lowerType.contains("image") || lowerType.contains("jpeg") || lowerType.contains("jpg") || lowerType.contains("png")) {
                    return true
                }
            }
            return false
        }
    }
}
