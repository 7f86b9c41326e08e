package util

import androidx.core.net.toUri
import androidx.webkit.WebViewFeature

object AppUtils {
    /** Adds the query to the URL's own query, if any; a blank query leaves the URL as it is. */
    fun buildUrl(url: String, query: String): String {
        if (query.isBlank()) return url
        val uri = url.toUri()
        val fullQuery = listOfNotNull(uri.encodedQuery, query).joinToString("&")
        return uri.buildUpon().encodedQuery(fullQuery).build().toString()
    }

    /** Whether this device's WebView supports the named androidx.webkit feature. */
    fun isFeatureEnabled(name: String): Boolean = WebViewFeature.isFeatureSupported(name)
}
