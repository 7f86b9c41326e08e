package app.startup

import android.os.Bundle
import app.push.RemoteConfigFetcher
import com.google.firebase.analytics.FirebaseAnalytics
import ru.cynovex.app.App
import ru.cynovex.app.ui.MainActivity

// Обработчик нажатий
internal class RetryClickListener(
    private val activity: MainActivity,
) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View) {
        FirebaseAnalytics.getInstance(App.instance!!).logEvent("retry_tap", Bundle())
        // Kept disabled until the retry flow answers; the offline branches of MainActivityAction
        // and StatusTextCollector, the disabled screen and a failed load enable it again.
        activity.binding.retryButton.isEnabled = false

        // Единая проверка через Remote Config (flags = 1), затем fallback проверяет сеть/статус.
        RemoteConfigFetcher.fetchConfig(1, MainActivityAction(activity, 2))
    }
}
