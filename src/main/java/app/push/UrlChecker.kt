/*
 * Classifies URL strings: it allowlists hosts for https links and runs own-site and social media
 * checks. Host and scheme parsing is lenient and returns null instead of throwing.
 */
package app.push

object UrlChecker {
    val EXTERNAL_SCHEMES =
        setOf(
            "tel",
            "sms",
            "smsto",
            "mms",
            "mmsto",
            "mailto",
            "whatsapp",
            "tg",
            "viber",
            "skype",
        )
    val BLOCKED_SCHEMES = setOf("intent", "javascript", "file", "content", "data")

    fun isHostAllowed(
        url: String?,
        allowedHosts: List<String>,
    ): Boolean {
        if (url.isNullOrBlank()) return false
        val scheme = getScheme(url)
        if (scheme != "https") return false
        val host = getHost(url) ?: return false
        if (allowedHosts.isEmpty()) return false
        // Matches a host exactly or as a subdomain: with h = shop.example, m.shop.example passes
        // but badshop.example does not, since the dot is required.
        return allowedHosts.any { h ->
            host == h || host.endsWith(".$h")
        }
    }

    fun isOwnSiteUrl(url: String?): Boolean =
        isHostAllowed(
            url,
            listOf("shop.example"),
        )

    fun isSocialMediaUrl(url: String): Boolean {
        val host = getHost(url) ?: return false
        return host == "instagram.com" || host.endsWith(".instagram.com") ||
            host == "vk.com" || host.endsWith(".vk.com")
    }

    fun getHost(url: String): String? =
        try {
            // A string without :// is parsed as https, so a bare vk.com/x still yields a host;
            // unparsable input gives null.
            java.net.URI(if (!url.contains("://")) "https://$url" else url).host?.lowercase(java.util.Locale.US)
        } catch (e: Exception) {
            null
        }

    fun getScheme(url: String): String? {
        val u = url.trim()
        val colon = u.indexOf(':')
        // No colon, or a colon at index 0, means there is no scheme.
        if (colon <= 0) return null
        val s = u.substring(0, colon).lowercase(java.util.Locale.US)
        if (s.isEmpty() || !s[0].isLetter()) return null
        for (i in s.indices) {
            val c = s[i]
            if (!c.isLetterOrDigit() && c != '+' && c != '.' && c != '-') return null
        }
        return s
    }
}
