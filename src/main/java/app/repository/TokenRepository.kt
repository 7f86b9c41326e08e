package app.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.push.ExecutorHolder
import app.push.UrlChecker
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * Holds the push token until the shop's backend has it, and the last own-site page shown.
 */
class TokenRepository(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("token_prefs", Context.MODE_PRIVATE)

    /** The token waiting for registration; the prefs keep it across restarts. */
    @Volatile
    var pendingToken: String? = null

    val urlState = MutableStateFlow<String?>(null)

    fun lastUrl(): String? = prefs.getString(KEY_LAST_URL, null)

    /** Only own-site pages are kept, so a restore or prerender never opens another site. */
    fun saveLastUrl(url: String) {
        if (UrlChecker.isOwnSiteUrl(url)) {
            prefs.edit().putString(KEY_LAST_URL, url).apply()
        }
    }

    /** The registered token, added to the prerendered page so the site can link it to the session. */
    fun queryValue(): String =
        prefs.getString(KEY_REGISTERED, null)?.let { "fcm_token=" + URLEncoder.encode(it, "UTF-8") } ?: ""

    fun onFcmTokenReceived(token: String) {
        pendingToken = token
        prefs.edit().putString(KEY_PENDING, token).apply()
        registerToken()
    }

    /**
     * Sends the pending token in the background. Only a 2xx answer stores it as registered; on any
     * failure it stays pending, and the next resume tries again.
     */
    fun registerToken() {
        val token = pendingToken ?: return
        ExecutorHolder.executor.execute {
            if (post("push/token", JSONObject().put("token", token).put("platform", "android"))) {
                prefs.edit().putString(KEY_REGISTERED, token).remove(KEY_PENDING).apply()
                if (pendingToken == token) pendingToken = null
            }
        }
    }

    companion object {
        private const val KEY_PENDING = "pending_firebase_token"
        private const val KEY_REGISTERED = "registered_firebase_token"
        private const val KEY_LAST_URL = "last_url"
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val READ_TIMEOUT_MS = 7_000

        /** The backend's base URL; the system property "backend.url" points a run at another host. */
        private val backendUrl: String
            get() = System.getProperty("backend.url", "https://shop.example/api")

        /**
         * Posts the JSON body to the backend and tells whether it answered 2xx. Failures are logged,
         * never thrown. Called off the main thread.
         */
        fun post(path: String, body: JSONObject): Boolean {
            var connection: HttpURLConnection? = null
            return try {
                connection = URL("$backendUrl/$path").openConnection() as HttpURLConnection
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = READ_TIMEOUT_MS
                connection.instanceFollowRedirects = false
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                val responseCode = connection.responseCode
                if (responseCode !in 200..299) throw IOException("HTTP $responseCode")
                true
            } catch (e: Exception) {
                Log.e("app_log", "TokenRepository - post($path) - catch: $e")
                FirebaseCrashlytics.getInstance().run {
                    log("TokenRepository - post($path) - catch: $e")
                    recordException(e)
                }
                false
            } finally {
                connection?.disconnect()
            }
        }
    }
}
