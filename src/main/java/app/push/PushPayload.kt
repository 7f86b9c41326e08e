/*
 * Holds one push message's fields and derives the tag that groups its notifications.
 */
package app.push

data class PushPayload(
    val title: String,
    val body: String,
    val href: String?,
    val campaignId: String?,
    val imageUrl: String?,
    val type: String?,
    val orderId: String?,
    val status: String?,
) {
    /**
     * Example: type "ORDER_STATUS" with order id " 42 " gives "order:42"; otherwise a campaign id
     * is used, then title|body.
     */
    fun getTag(): String =
        when {
            type.equals("order_status", ignoreCase = true) && !orderId.isNullOrBlank() ->
                "order:${orderId.trim()}"

            !campaignId.isNullOrBlank() ->
                "push:$campaignId"

            else ->
                "push:${title}|${body}"
        }
}
