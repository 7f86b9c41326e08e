package prerender

import android.webkit.WebView
import androidx.webkit.PrerenderOperationCallback
import androidx.webkit.WebViewCompat
import java.util.concurrent.Executor

object Prerenderer {
    /** Asks the WebView to prerender the URL; the callback answers on the executor. */
    fun prerender(webView: WebView, url: String, executor: Executor, callback: PrerenderOperationCallback) {
        WebViewCompat.prerenderUrlAsync(webView, url, null, executor, callback)
    }
}
