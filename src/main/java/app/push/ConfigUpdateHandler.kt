/*
 * Listens for realtime Remote Config updates. When any updated key belongs to the app shell key
 * set, it activates the fetched values and, on success, posts every registered listener to the
 * main-thread handler so screens re-read them. Errors are logged and reported to Crashlytics.
 */
package app.push

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException

class ConfigUpdateHandler : ConfigUpdateListener {
    override fun onUpdate(configUpdate: ConfigUpdate) {
        val updatedKeys = configUpdate.updatedKeys

        // An update with no changed keys carries nothing to activate.
        if (updatedKeys.isEmpty()) {
            return
        }

        // Keys outside the app shell set are not activated by this handler; an update touching
        // only unrelated keys skips activation entirely.
        val needsAppUpdate = updatedKeys.any { it in RemoteConfigFetcher.APP_CONFIG_KEYS }

        if (needsAppUpdate) {
            FirebaseRemoteConfig
                .getInstance()
                .activate()
                .addOnCompleteListener { task ->
                    // Each registered screen re-evaluates what it shows with the activated values.
                    if (task.isSuccessful) {
                        RemoteConfigFetcher.listeners.forEach { RemoteConfigFetcher.mainHandler.post(it) }
                    }
                }
        }
    }

    override fun onError(error: FirebaseRemoteConfigException) {
        Log.e("remote_config", "AppRemoteConfig - realtime update - catch: $error")
        FirebaseCrashlytics.getInstance().log("AppRemoteConfig - realtime update - catch: $error")
        FirebaseCrashlytics.getInstance().recordException(error)
    }
}
