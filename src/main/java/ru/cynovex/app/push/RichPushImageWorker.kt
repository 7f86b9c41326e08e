/*
 * Downloads a rich push's image in the background and posts the notification with it. A caller
 * hands a PushPayload to enqueue, which flattens its fields into WorkManager Data under the KEY_
 * constants and schedules one unique job per payload tag. doWork reads those keys back, fetches
 * the bitmap through downloadImage, rebuilds a payload with PushPayloadParser and passes both to
 * NotificationHelper. The keys written in enqueue and read in doWork must stay in step.
 */
package ru.cynovex.app.push

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import parser.PushPayloadParser
import app.push.NotificationHelper
import app.push.PushPayload
import app.push.UrlChecker

class RichPushImageWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : Worker(appContext, workerParams) {

    /**
     * Every path that gives up returns success rather than failure, so only the first failed
     * download asks WorkManager to run again.
     */
    override fun doWork(): Result {
        val imageUrl = inputData.getString(KEY_IMAGE_URL)
            ?: return Result.success()

        val bitmap = downloadImage(imageUrl)
        if (bitmap == null) {
            // runAttemptCount starts at 0, so with MAX_RETRIES = 1 the first failure retries after
            // the backoff, and the second attempt (count 1) gives up.
            if (runAttemptCount < MAX_RETRIES) return Result.retry()
            return Result.success()
        }

        // The Data keys differ from the parser's field names (href to notification_href, type to
        // push_type, status to order_status), so this map translates them; absent keys become
        // empty strings and no fallbacks are given.
        val payload = PushPayloadParser.parse(
            fields = mapOf(
                "title" to (inputData.getString(KEY_TITLE) ?: ""),
                "body" to (inputData.getString(KEY_BODY) ?: ""),
                "notification_href" to (inputData.getString(KEY_HREF) ?: ""),
                "campaign_id" to (inputData.getString(KEY_CAMPAIGN_ID) ?: ""),
                "push_type" to (inputData.getString(KEY_TYPE) ?: ""),
                "order_id" to (inputData.getString(KEY_ORDER_ID) ?: ""),
                "order_status" to (inputData.getString(KEY_STATUS) ?: ""),
                "image_url" to imageUrl,
            ),
            fallbackTitle = null,
            fallbackBody = null,
            fallbackImageUrl = null,
        )

        NotificationHelper(applicationContext).showNotification(payload, bitmap)

        return Result.success()
    }

    private fun downloadImage(urlString: String): Bitmap? {
        // URLs that UrlChecker does not accept as own-site are never fetched and count as a failed
        // download.
        if (!UrlChecker.isOwnSiteUrl(urlString)) return null

        val connection = URL(urlString).openConnection() as? HttpURLConnection ?: return null
        return try {
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            // Redirects are not followed, so only the checked URL is contacted; a 3xx reply falls
            // outside 200..299 below and yields null.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "image/*")
            connection.connect()

            val contentType = connection.contentType ?: ""
            val responseCode = connection.responseCode
            if (responseCode !in 200..299 || !contentType.startsWith("image/")) {
                return null
            }
            // An oversized declared length is rejected before any body is read; the read below is
            // capped too, because Content-Length can be missing (-1) or wrong.
            if (BoundedByteRead.isDeclaredSizeTooLarge(connection.contentLength.toLong(), MAX_IMAGE_BYTES)) {
                return null
            }

            val data = connection.inputStream.use { stream ->
                BoundedByteRead.readAtMost(stream, MAX_IMAGE_BYTES.toInt())
            } ?: return null

            // decodeByteArray returns null for bytes it cannot decode, which doWork treats like a
            // failed download.
            BitmapFactory.decodeByteArray(data, 0, data.size)
        } catch (_: Exception) {
            null
        } finally {
            // Runs on every exit from the try, including the early null returns.
            connection.disconnect()
        }
    }

    companion object {
        private const val MAX_RETRIES = 1
        /**
         * 5 × 1024 × 1024 = 5,242,880 bytes, small enough for the toInt() passed to readAtMost.
         */
        private const val MAX_IMAGE_BYTES = 5L * 1024 * 1024
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val READ_TIMEOUT_MS = 7_000

        const val KEY_TITLE = "title"
        const val KEY_BODY = "body"
        const val KEY_HREF = "href"
        const val KEY_IMAGE_URL = "image_url"
        const val KEY_CAMPAIGN_ID = "campaign_id"
        const val KEY_TYPE = "type"
        const val KEY_ORDER_ID = "order_id"
        const val KEY_STATUS = "status"

        /**
         * Returns without queuing when the payload has no image URL; null optional fields are
         * stored as empty strings.
         */
        fun enqueue(context: Context, payload: PushPayload) {
            val imageUrl = payload.imageUrl ?: return

            val inputData = Data.Builder()
                .putString(KEY_TITLE, payload.title)
                .putString(KEY_BODY, payload.body)
                .putString(KEY_HREF, payload.href ?: "")
                .putString(KEY_CAMPAIGN_ID, payload.campaignId ?: "")
                .putString(KEY_TYPE, payload.type ?: "")
                .putString(KEY_ORDER_ID, payload.orderId ?: "")
                .putString(KEY_STATUS, payload.status ?: "")
                .putString(KEY_IMAGE_URL, imageUrl)
                .build()

            // The job waits for a connected network and backs off exponentially from 10 seconds
            // between attempts.
            val workRequest = OneTimeWorkRequestBuilder<RichPushImageWorker>()
                .setInputData(inputData)
                .setConstraints(Constraints(requiredNetworkType = NetworkType.CONNECTED))
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .build()

            // Unique name prevents duplicate work if the same message is enqueued twice
            WorkManager.getInstance(context.applicationContext)
                .beginUniqueWork(
                    "rich-push-image-${payload.getTag()}",
                    ExistingWorkPolicy.REPLACE,
                    listOf(workRequest),
                )
                .enqueue()
        }
    }
}
