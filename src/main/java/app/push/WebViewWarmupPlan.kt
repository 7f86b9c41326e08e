package app.push

/**
 * Сценарий прогрева WebView к моменту первой загрузки сайта.
 */
data class WebViewWarmupPlan(
    val prefetchUrl: String?,
) {
    val shouldStartProcess: Boolean get() = true

    /**
     * Hash and toString include the constant shouldStartProcess; equals compares prefetchUrl only.
     */
    override fun hashCode(): Int = 31 * shouldStartProcess.hashCode() + (prefetchUrl?.hashCode() ?: 0)

    override fun toString(): String =
        "WebViewWarmupPlan(shouldStartProcess=$shouldStartProcess, prefetchUrl=$prefetchUrl)"
}
