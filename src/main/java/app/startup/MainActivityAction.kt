/*
 * Runs a deferred action on MainActivity chosen by kind. Kinds 0 and 1 call refresh with false or
 * true unless the activity is finishing. Any other kind re-runs the startup check, which is why
 * RetryClickListener passes kind 2 as its Remote Config callback.
 */
package app.startup

import helpers.ActivityHelper
import app.push.RemoteConfigFetcher
import ru.cynovex.app.ui.MainActivity

internal class MainActivityAction(
    private val activity: MainActivity,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {

            0 -> if (!activity.isFinishing) activity.refresh(false)

            1 -> if (!activity.isFinishing) activity.refresh(true)

            else -> {
                // The remote flag is checked before connectivity. Only when both pass is the error
                // cleared and the start URL reloaded. The offline branch re-enables the retry
                // button that RetryClickListener disabled.
                if (!RemoteConfigFetcher.isAppEnabled()) {
                    activity.showAppDisabled()
                } else {
                    if (!ActivityHelper.isNetworkAvailable(activity)) {
                        activity.binding.retryButton.isEnabled = true
                        activity.showOffline()
                    } else {
                        activity.appDisabled = false
                        activity.viewModel.errorMessage.value = null
                        // firstLoad selects the full loading screen; later attempts show the retry
                        // state instead.
                        if (activity.firstLoad) activity.showLoadingState() else activity.showRetryState()
                        activity.viewModel.reloadStartUrl()
                        activity.loadUrlSafely(activity.getStartUrl())
                    }
                }
            }
        }
    }
}
