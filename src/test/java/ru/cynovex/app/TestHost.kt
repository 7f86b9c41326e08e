package ru.cynovex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import app.push.ExecutorHolder
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part in tests and the start: the device's network, a backend and the shop's https
 * site on this machine, and the main looper.
 */
object TestHost {
    /** Bodies of the requests the backend received, as "path body". */
    val requests = CopyOnWriteArrayList<String>()

    /** The status the backend answers with. */
    @Volatile
    var backendStatus = 200

    private val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGP4z8DwHwAFAAH/iZk9HQAAAABJRU5ErkJggg==")

    private val server: HttpServer by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/") { exchange ->
                requests.add(exchange.requestURI.path + " " + exchange.requestBody.readBytes().decodeToString())
                exchange.sendResponseHeaders(backendStatus, -1)
                exchange.close()
            }
            createContext("/img.png") { exchange ->
                exchange.responseHeaders.add("Content-Type", "image/png")
                exchange.sendResponseHeaders(200, png.size.toLong())
                exchange.responseBody.use { it.write(png) }
            }
            createContext("/page.html") { exchange ->
                exchange.responseHeaders.add("Content-Type", "text/html")
                exchange.sendResponseHeaders(200, 2)
                exchange.responseBody.use { it.write("ok".toByteArray()) }
            }
            createContext("/big.png") { exchange ->
                // Declares more than the 5 MiB limit; the client stops before reading the body.
                exchange.responseHeaders.add("Content-Type", "image/png")
                runCatching { exchange.sendResponseHeaders(200, 6L * 1024 * 1024); exchange.close() }
            }
            start()
        }
    }

    /** Points the backend setting, and every https URL, at the server on this machine. */
    fun startBackend() {
        val base = "http://127.0.0.1:${server.address.port}"
        System.setProperty("backend.url", "$base/api")
        // The factory can be set once per JVM; it reads the server's address at each connection.
        if (System.getProperty("test.https") == null) {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL) = URL(System.getProperty("test.https") + u.file).openConnection()
                }
            }
        }
        System.setProperty("test.https", base)
        requests.clear()
        backendStatus = 200
    }

    fun setOnline(context: Context, online: Boolean) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits until the background executor has run everything handed to it so far. */
    fun drainBackground() {
        val done = CountDownLatch(1)
        ExecutorHolder.executor.execute { done.countDown() }
        done.await(10, TimeUnit.SECONDS)
    }

    fun request(url: String, mainFrame: Boolean = true): WebResourceRequest =
        object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
}
