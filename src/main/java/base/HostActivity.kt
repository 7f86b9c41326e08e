package base

import androidx.activity.ComponentActivity

/**
 * Base of the app's activities: ComponentActivity brings view models, the lifecycle scope and the
 * deprecated result callbacks that MainActivity overrides.
 */
open class HostActivity : ComponentActivity()
