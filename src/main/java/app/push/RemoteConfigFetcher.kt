package app.push

import android.os.Handler
import android.os.Looper
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.util.concurrent.CopyOnWriteArrayList

object RemoteConfigFetcher {
    // Ключи, которые относятся к оболочке приложения
    val APP_CONFIG_KEYS = setOf(
        "app_enabled",
        "app_disabled_message",
        "start_url"
    )

    /** Проверка флага приложения из кэша (без сетевого запроса) */
    @JvmStatic
    fun isAppEnabled(): Boolean {
        return FirebaseRemoteConfig.getInstance().getBoolean("app_enabled")
    }

    private const val FETCH_TIMEOUT_MS = 3000L
    /**
     * 720 minutes is 43200 seconds (12 hours), compared below as 43,200,000 ms.
     */
    private const val TTL_SECONDS = 720 * 60L

    @Volatile
    var lastFetchTime: Long = 0

    @Volatile
    var activated = false

    val mainHandler = Handler(Looper.getMainLooper())
    val listeners = CopyOnWriteArrayList<Runnable>()

    /** Re-evaluates a screen after the remote config changed. */
    fun interface ConfigChangeListener : Runnable

    @JvmStatic
    fun fetchConfig(
        flags: Int,
        listener: () -> Unit
    ) {
        val needsActivate = (flags and FLAG_SAVE_ONLY) == 0
        val currentTime = System.currentTimeMillis()
        val needsFetch =
            lastFetchTime <= 0 || currentTime - lastFetchTime >= TTL_SECONDS * 1000

        // The very first call always fetches, even with FLAG_SAVE_ONLY. After that, it returns at
        // once if activation isn't wanted or the cache is still fresh.
        if (lastFetchTime > 0 && (!needsActivate || !needsFetch)) {
            listener()
            return
        }

        // listener вызывается один раз: по таймауту или по завершении загрузки
        var completed = false
        // The timeout or the fetch completion, whichever comes first, calls listener; completed
        // stops the second call.
        val timeoutRunnable =
            Runnable {
                if (!completed) {
                    completed = true
                    listener()
                }
            }
        mainHandler.postDelayed(timeoutRunnable, FETCH_TIMEOUT_MS)

        // Set before the fetch finishes, so calls made while it runs see a fresh cache and return
        // early. A failed fetch restores the previous time, so the next call fetches again.
        val previousFetchTime = lastFetchTime
        lastFetchTime = currentTime
        FirebaseRemoteConfig
            .getInstance()
            .fetchAndActivate()
            .addOnCompleteListener { fetchTask ->
                mainHandler.removeCallbacks(timeoutRunnable)
                if (fetchTask.isSuccessful) {
                    activated = true
                } else {
                    lastFetchTime = previousFetchTime
                }
                if (!completed) {
                    completed = true
                    listener()
                }
            }
    }

    private val FLAG_SAVE_ONLY = 2
}
