package app.push

import app.repository.TokenRepository
import org.json.JSONObject

/**
 * Reports opened push campaigns to the shop's backend.
 */
class PushTracker {
    /** Runs in the background; a failure is logged by the post and never reaches the caller. */
    fun trackPushClick(campaignId: String) {
        ExecutorHolder.executor.execute {
            TokenRepository.post("push/click", JSONObject().put("campaign_id", campaignId))
        }
    }
}
