/*
 * Gives typed fields for the main screen's web view, pull-to-refresh container, progress bar,
 * splash, loading and error panels, their texts and the retry button.
 */
package databinding

import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ru.cynovex.app.R

/**
 * Views of layout_main, looked up once by id.
 */
class MainBinding private constructor(root: View) {
    val webView: WebView = root.findViewById(R.id.web_view)
    val swipeRefresh: SwipeRefreshLayout = root.findViewById(R.id.swipe_refresh)
    val progressBar: ProgressBar = root.findViewById(R.id.progress_bar)
    val splashLayout: View = root.findViewById(R.id.splash_layout)
    val loadingLayout: View = root.findViewById(R.id.loading_layout)
    val errorLayout: View = root.findViewById(R.id.error_layout)
    val errorTitle: TextView = root.findViewById(R.id.error_title)
    val errorMessage: TextView = root.findViewById(R.id.error_message)
    val statusText: TextView = root.findViewById(R.id.status_text)
    val retryButton: Button = root.findViewById(R.id.retry_button)

    /**
     * The constructor is private, so every instance comes from bind, which does all the lookups on
     * the root view it is given.
     */
    companion object {
        fun bind(root: View): MainBinding = MainBinding(root)
    }
}
