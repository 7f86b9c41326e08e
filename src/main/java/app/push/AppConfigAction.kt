package app.push

/** What the screen does after the remote config is read. */
enum class AppConfigAction {
    SHOW_DISABLED,
    RELOAD_SITE,
    KEEP,
}
