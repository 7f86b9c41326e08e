package app.startup

import collectors.StateCollector

internal class UiStateCollector(private val viewModel: MainViewModel) {
    /**
     * Returns only when urlState collection ends or is cancelled; each value goes to StateCollector
     * with kind 2.
     */
    suspend fun emit() {
        viewModel.repository.urlState.collect(
            StateCollector(viewModel, 2),
        )
    }
}
