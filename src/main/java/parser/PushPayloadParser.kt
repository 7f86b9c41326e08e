package parser

import app.push.PushPayload

object PushPayloadParser {
    /**
     * Builds the payload from a message's data keys. A blank value counts as absent; title and body
     * fall back to the notification's, then to "", and the image to the notification's image.
     */
    fun parse(
        fields: Map<String, String>,
        fallbackTitle: String?,
        fallbackBody: String?,
        fallbackImageUrl: String?,
    ): PushPayload {
        fun value(key: String): String? = fields[key]?.takeIf { it.isNotBlank() }

        return PushPayload(
            title = value("title") ?: fallbackTitle ?: "",
            body = value("body") ?: fallbackBody ?: "",
            href = value("notification_href"),
            campaignId = value("campaign_id"),
            imageUrl = value("image_url") ?: fallbackImageUrl?.takeIf { it.isNotBlank() },
            type = value("push_type"),
            orderId = value("order_id"),
            status = value("order_status"),
        )
    }
}
