/*
 * Logs the outcome of a prerender request: activation goes to the debug log, while an error goes
 * to the error log and to Crashlytics, both as a log line and as a recorded exception.
 */
package callbacks

import android.util.Log
import androidx.webkit.PrerenderException
import androidx.webkit.PrerenderOperationCallback
import com.google.firebase.crashlytics.FirebaseCrashlytics

/** A failed prerender is only logged: the page then loads the usual way. */
class PrerenderCallback : PrerenderOperationCallback {
    override fun onPrerenderActivated() {
        Log.d("app_log", "WebViewWarmup - prerender activated")
    }

    override fun onError(error: PrerenderException) {
        Log.e("app_log", "WebViewWarmup - prerender - catch: $error")
        FirebaseCrashlytics.getInstance().run {
            log("WebViewWarmup - prerender - catch: $error")
            recordException(error)
        }
    }
}
