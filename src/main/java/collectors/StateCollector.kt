package collectors

import app.startup.MainViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Hands each collected value to the view model; kind 2 is the URL to restore.
 */
class StateCollector(
    private val viewModel: MainViewModel,
    private val kind: Int,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (kind == 2) {
            viewModel.savedUrl.value = value
        }
    }
}
