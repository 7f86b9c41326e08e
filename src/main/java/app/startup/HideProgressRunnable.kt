/*
 * Resets one part of MainActivity's overlay when run, typically as an animation end action. Kind 0
 * hides the loading layout, kind 1 hides the error layout, and any other kind hides the progress
 * bar.
 */
package app.startup

import helpers.ActivityHelper
import android.view.View
import ru.cynovex.app.R
import ru.cynovex.app.ui.MainActivity

internal class HideProgressRunnable(
    private val activity: MainActivity,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {

            // When appDisabled is set, nothing changes. Alpha is set back to 1 so the next time
            // the layout is shown it is not faded.
            0 -> if (!activity.appDisabled) {
                activity.binding.loadingLayout.visibility = View.GONE
                activity.binding.loadingLayout.alpha = 1f
                ActivityHelper.setStatusBarColor(activity, R.color.error_bottom)
            }

            1 -> {
                activity.binding.errorLayout.visibility = View.GONE
                activity.binding.errorLayout.alpha = 1f
            }

            else -> activity.binding.progressBar.visibility = View.GONE
        }
    }
}
