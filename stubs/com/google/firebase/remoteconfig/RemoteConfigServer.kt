// Stand-in for the Remote Config server and its realtime service: it holds the published template,
// which a run or a test publishes, and tells each subscribed client when a new one is published.
package com.google.firebase.remoteconfig

import java.util.concurrent.CopyOnWriteArrayList

object RemoteConfigServer {
    /** The published template; null until the first publish, or while the server can't be reached, so a fetch then fails. */
    @Volatile
    var template: Map<String, String>? = null
        internal set

    /** How long a fetch takes to answer, as over a slow network. */
    @Volatile
    var latencyMillis = 0L

    internal val subscribers = CopyOnWriteArrayList<Runnable>()

    fun publish(values: Map<String, String>) {
        template = values.toMap()
        subscribers.forEach { it.run() }
    }
}
