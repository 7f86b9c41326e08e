/*
 * Drives MainActivity's progress bar, swipe-refresh spinner and loading fallback from WebView
 * progress, and hands file-chooser requests to the activity. fallbackActive is set on the first
 * progress below 100 and cleared at 100. This means the loading, retry or offline state is entered
 * once per load and dismissed once. While the app is disabled by either the activity flag or the
 * remote flag, only the spinner is stopped.
 */
package app.startup

import helpers.ActivityHelper
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.push.RemoteConfigFetcher
import com.google.firebase.crashlytics.FirebaseCrashlytics
import ru.cynovex.app.R
import ru.cynovex.app.ui.MainActivity

// WebChromeClient
internal class ProgressWebChromeClient(
    private val activity: MainActivity,
) : WebChromeClient() {
    override fun onProgressChanged(
        view: WebView?,
        newProgress: Int,
    ) {
        super.onProgressChanged(view, newProgress)
        // The bar value is updated before any check, so it moves even on disabled or error pages.
        activity.binding.progressBar.progress = newProgress
        val currentUrl = view?.url

        if (!activity.appDisabled && RemoteConfigFetcher.isAppEnabled()) {
            if (newProgress >= 100) {
                val isRealPage =
                    !currentUrl.isNullOrBlank() &&
                        !currentUrl.equals("about:blank", ignoreCase = true) &&
                        currentUrl.trim().lowercase().let {
                            !it.startsWith("chrome-error://") &&
                                !it.startsWith("data:text/html")
                        }

                // A finished blank or error page only stops the spinner and returns before
                // hideLoadingIfReady can run.
                if (!isRealPage) {
                    activity.binding.swipeRefresh.isRefreshing = false
                    return
                }
            }

            if (newProgress < 100) {
                // Fades the bar in from alpha 0 only when it is hidden, so repeated ticks below
                // 100 do not restart the animation.
                if (activity.binding.progressBar.visibility != View.VISIBLE) {
                    activity.binding.progressBar.alpha = 0f
                    activity.binding.progressBar.visibility = View.VISIBLE
                    activity.binding.progressBar
                        .animate()
                        .alpha(1f)
                        .setDuration(200)
                        .start()
                }

                if (!activity.fallbackActive) {
                    activity.fallbackActive = true
                    // No network takes precedence. Otherwise the first load shows the loading
                    // state and later loads show the retry state.
                    if (!ActivityHelper.isNetworkAvailable(activity)) {
                        activity.showError(activity.resources.getString(R.string.error_no_internet))
                    } else if (activity.firstLoad) {
                        activity.showLoadingState()
                    } else {
                        activity.showRetryState()
                    }
                }
            } else {
                // After the 300 ms fade, HideProgressRunnable with kind 2 sets the bar to GONE.
                activity.binding.progressBar
                    .animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction(HideProgressRunnable(activity, 2))
                    .start()
                activity.binding.swipeRefresh.isRefreshing = false

                if (activity.fallbackActive) {
                    activity.fallbackActive = false
                    // A failed load keeps its error screen. With no network at completion, the
                    // no-internet message replaces the dismissal.
                    if (!activity.loadFailed) {
                        if (ActivityHelper.isNetworkAvailable(activity)) {
                            activity.hideLoadingIfReady()
                        } else {
                            activity.showError(activity.resources.getString(R.string.error_no_internet))
                        }
                    }
                }
            }
        } else {
            activity.binding.swipeRefresh.isRefreshing = false
        }
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean {
        try {
            // The previous chooser is reset before the new callback and params are stored;
            // launchFileChooser then reads the params back from the view model.
            activity.resetFileChooser()
            activity.viewModel.filePathCallback = filePathCallback
            activity.viewModel.fileChooserParams = fileChooserParams
            activity.launchFileChooser(activity.viewModel.fileChooserParams)
            return true
        } catch (e: Exception) {
            Log.e("dev_user", "MainActivity - onShowFileChooser - catch: $e")
            FirebaseCrashlytics.getInstance().log("MainActivity - onShowFileChooser - catch: $e")
            FirebaseCrashlytics.getInstance().recordException(e)
            // On failure the callback is stored again before resetFileChooser runs. Returning true
            // tells WebView the request was handled.
            activity.viewModel.filePathCallback = filePathCallback
            activity.resetFileChooser()
            return true
        }
    }
}
