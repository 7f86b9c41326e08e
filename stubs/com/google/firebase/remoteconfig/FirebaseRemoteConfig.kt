// Stand-in for Firebase Remote Config's client (firebase-config is not served here). It keeps the
// client's three stores: values fetched from RemoteConfigServer, values active, and the defaults
// (false, "") for keys without an active value. Tasks and listeners answer on the main thread.
package com.google.firebase.remoteconfig

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.Locale

class FirebaseRemoteConfig private constructor() {
    @Volatile
    private var fetched: Map<String, String>? = null

    @Volatile
    private var active: Map<String, String> = emptyMap()

    private val mainHandler = Handler(Looper.getMainLooper())

    fun getString(key: String): String = active[key] ?: ""

    fun getBoolean(key: String): Boolean = active[key]?.lowercase(Locale.ROOT) in TRUE_VALUES

    fun fetchAndActivate(): Task<Boolean> =
        answer(RemoteConfigServer.latencyMillis) {
            fetched = RemoteConfigServer.template ?: throw FirebaseRemoteConfigException("No config template is published")
            activateFetched()
        }

    fun activate(): Task<Boolean> = answer(0) { activateFetched() }

    /** The realtime service fetches each newly published template and reports the keys that differ from the active values. */
    fun addOnConfigUpdateListener(listener: ConfigUpdateListener) {
        RemoteConfigServer.subscribers.add(
            Runnable {
                val template = RemoteConfigServer.template ?: return@Runnable
                fetched = template
                val active = active
                val changed = (active.keys + template.keys).filterTo(HashSet()) { active[it] != template[it] }
                if (changed.isNotEmpty()) {
                    mainHandler.post { listener.onUpdate(ConfigUpdate(changed)) }
                }
            },
        )
    }

    // True when fetched values replaced the active ones, false when nothing new was fetched.
    private fun activateFetched(): Boolean {
        val values = fetched ?: return false
        fetched = null
        active = values
        return true
    }

    private fun answer(delayMillis: Long, work: () -> Boolean): Task<Boolean> {
        val source = TaskCompletionSource<Boolean>()
        mainHandler.postDelayed({
            try {
                source.setResult(work())
            } catch (e: FirebaseRemoteConfigException) {
                source.setException(e)
            }
        }, delayMillis)
        return source.task
    }

    companion object {
        private val TRUE_VALUES = setOf("1", "true", "t", "yes", "y", "on")
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
