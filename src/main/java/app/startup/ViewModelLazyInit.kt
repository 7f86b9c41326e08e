/*
 * Returns MainActivity's default view-model factory when kind is 0, and its ViewModelStore for any
 * other kind, typed as Any.
 */
package app.startup

import ru.cynovex.app.ui.MainActivity

internal class ViewModelLazyInit(
    private val activity: MainActivity,
    private val kind: Int,
) : () -> Any {
    override fun invoke(): Any {
        when (kind) {

            0 -> {
                return activity.defaultViewModelProviderFactory
            }

            else -> {

                return activity.viewModelStore
            }
        }
    }
}
