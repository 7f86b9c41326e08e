/*
 * Application entry point: on create it publishes itself and a new AppContainer through static
 * fields, then registers the realtime remote config listener, so the container is set before that
 * listener is added.
 */
package ru.cynovex.app

import android.app.Application
import app.push.ConfigUpdateHandler
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        container = AppContainer(this)
        // Realtime config changes reach the screen only through this handler.
        FirebaseRemoteConfig.getInstance().addOnConfigUpdateListener(ConfigUpdateHandler())
    }

    companion object {
        var instance: App? = null
        var container: AppContainer? = null
    }
}
