package ru.cynovex.app

import android.content.Context
import app.push.NotificationHelper
import app.repository.TokenRepository
import java.util.function.Supplier

/**
 * Each supplier gives one shared instance, so the activity, its view model and FirebaseService see
 * the same TokenRepository.
 */
class AppContainer(context: Context) {
    private val tokenRepositoryInstance by lazy { TokenRepository(context) }
    private val notificationHelperInstance by lazy { NotificationHelper(context) }

    val tokenRepository = Supplier { tokenRepositoryInstance }
    val notificationHelper = Supplier { notificationHelperInstance }
}
