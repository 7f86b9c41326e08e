package app.startup

import android.graphics.Bitmap
import android.os.Build
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.push.RemoteConfigFetcher
import com.google.firebase.crashlytics.FirebaseCrashlytics
import ru.cynovex.app.R
import ru.cynovex.app.ui.MainActivity

// WebViewClient
internal class MainWebViewClient(
    private val activity: MainActivity,
) : WebViewClient() {
    /**
     * Both overloads go through shouldOverrideUrl; a request with no URL returns false and
     * WebView loads it itself.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        val url = request?.url?.toString() ?: return false
        return activity.shouldOverrideUrl(url)
    }

    /**
     * The String overload uses the same decision, so both callback paths behave alike.
     */
    override fun shouldOverrideUrlLoading(
        webView: WebView,
        url: String,
    ): Boolean = activity.shouldOverrideUrl(url)

    override fun onPageStarted(
        view: WebView?,
        url: String?,
        favicon: Bitmap?,
    ) {
        super.onPageStarted(view, url, favicon)
        // Cleared at each start so a failure from the previous load does not block this one.
        activity.loadFailed = false
    }

    override fun onPageCommitVisible(
        view: WebView?,
        url: String?,
    ) {
        super.onPageCommitVisible(view, url)
        // A load already marked failed must not dismiss the loading screen.
        if (activity.loadFailed) return

        val isRealPage =
            RemoteConfigFetcher.isAppEnabled() &&
                !activity.appDisabled &&
                !url.isNullOrBlank() &&
                !url.equals("about:blank", ignoreCase = true) &&
                url.trim().lowercase().let {
                    !it.startsWith("chrome-error://") &&
                        !it.startsWith("data:text/html")
                }

        // Acts only while the WebView itself is not visible; once it is shown, later commits skip
        // hideLoadingIfReady.
        if (isRealPage && view != null && view.visibility != View.VISIBLE) {
            activity.hideLoadingIfReady()
        }
    }

    override fun onPageFinished(
        view: WebView?,
        url: String?,
    ) {
        super.onPageFinished(view, url)
        // Флашим cookies только для реальной страницы
        if (!url.isNullOrBlank() &&
            !url.equals("about:blank", ignoreCase = true) &&
            !url.trim().lowercase().startsWith("chrome-error://") &&
            !url.trim().lowercase().startsWith("data:text/html")
        ) {
            CookieManager.getInstance().flush()
            // Kept so the next start can restore and prerender this page.
            activity.viewModel.tokenRepository().saveLastUrl(url)
            FirebaseCrashlytics.getInstance().log("Page finished loading: $url")

            // Only on API 35 and above is the page body shifted with JavaScript.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // getIdentifier returns 0 when the platform dimen is absent, and the height then
                // falls back to 0.
                val statusBarHeight =
                    activity.resources
                        .getIdentifier("status_bar_height", "dimen", "android")
                        .let { id ->
                            if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
                        }

                // Example: a 120 px status bar gives a 30 px top margin, while a missing dimen
                // gives -90 px.
                val verticalOffset = statusBarHeight - 90

                val css =
                    """
                                javascript:(function() {
                                    document.body.style.marginTop = '${verticalOffset}px';
                    //                var elem = document.getElementById('nav_app_button');
                    //                if (elem) {
                    //                    elem.style.paddingBottom = '20px'; 
                    //                }
                                })();
                    """.trimIndent()
                // Evaluated without a result callback; a null view skips the margin entirely.
                view?.evaluateJavascript(css, null)
            }
        }
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        response: WebResourceResponse?,
    ) {
        super.onReceivedHttpError(view, request, response)
        // Only main-frame failures switch to the error screen; errors on subresources are ignored.
        if (request?.isForMainFrame == true) {
            // A missing response becomes 0 and matches neither branch, as do codes below 400. For
            // example, 503 gives error_server and 404 gives error_load_failed.
            val status = response?.statusCode ?: 0
            when {
                status >= 500 -> activity.showError(activity.resources.getString(R.string.error_server))
                status >= 400 -> activity.showError(activity.resources.getString(R.string.error_load_failed))
            }
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        super.onReceivedError(view, request, error)
        if (request?.isForMainFrame == true) {
            val errorCode = error?.errorCode
            val msg =
                when (errorCode) {
                    // Connection-type codes map to the no-internet text; any other code, including
                    // a null error, gets the generic load failure.
                    ERROR_HOST_LOOKUP, ERROR_CONNECT, ERROR_TIMEOUT, ERROR_IO, ERROR_UNKNOWN ->
                        activity.resources.getString(R.string.error_no_internet)
                    else -> activity.resources.getString(R.string.error_load_failed)
                }
            activity.showError(msg)
        }
    }
}
