/*
 * Collects status messages from a flow. Null values are ignored, and the remote disabled flag
 * takes precedence. Otherwise the message is put on the offline screen and retry is enabled again.
 */
package app.startup

import app.push.RemoteConfigFetcher
import kotlinx.coroutines.flow.FlowCollector
import ru.cynovex.app.ui.MainActivity

internal class StatusTextCollector(
    private val activity: MainActivity,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value == null) return

        // Всё равно уважаем удалённый флаг.
        if (!RemoteConfigFetcher.isAppEnabled()) {
            activity.showAppDisabled()
            return
        }

        activity.binding.statusText.text = value
        activity.binding.retryButton.isEnabled = true
        activity.showOffline()
    }
}
