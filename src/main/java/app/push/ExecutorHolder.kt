package app.push

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object ExecutorHolder {
    /** One background thread: prerender callbacks below API 28, and the backend requests. */
    val executor: Executor = Executors.newSingleThreadExecutor()
}
