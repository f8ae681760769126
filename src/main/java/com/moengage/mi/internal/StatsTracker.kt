/*
 * Records a received event for Mi Push messages that carry a MoEngage campaign.
 * logNotificationReceived queues trackNotificationReceived on the core TaskManager. That function
 * parses the message content as JSON into a bundle and drops messages that are not from the
 * MoEngage platform or that lack a campaign id. It then tracks a non-interactive event carrying
 * the campaign attributes and requests an immediate data sync.
 */
package com.moengage.mi.internal

import android.content.Context
import com.moe.pushlibrary.MoEHelper
import com.moengage.core.Properties
import com.moengage.core.internal.executor.TaskManager
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.utils.MoEUtils
import com.moengage.pushbase.MoEPushHelper
import com.moengage.pushbase.internal.MoEngageNotificationUtils
import com.xiaomi.mipush.sdk.MiPushMessage
import org.json.JSONObject

private const val TAG = "${MODULE_TAG}StatsTracker"

internal fun logNotificationReceived(context: Context, message: MiPushMessage) {
    try {
        Logger.v("$TAG logNotificationReceived(): ")
        // Tracking errors are caught inside trackNotificationReceived, so this catch only covers
        // queuing the task.
        TaskManager.getInstance().executeRunnable {
            trackNotificationReceived(context, message)
        }
    } catch (exception: Exception) {
        Logger.e("$TAG logNotificationReceived() : ", exception)
    }
}

private fun trackNotificationReceived(context: Context, message: MiPushMessage) {
    try {
        // Blank content ends here. Malformed JSON throws and is caught below, so neither case
        // tracks an event.
        if (message.content.isNullOrBlank()) {
            return
        }

        val pushPayload = MoEUtils.jsonToBundle(JSONObject(message.content))
            ?: return

        if (MoEPushHelper.getInstance().isFromMoEngagePlatform(pushPayload).not()) {
            return
        }

        // A missing key yields the empty default, which the blank check that follows rejects.
        val campaignId = pushPayload.getString("gcm_campaign_id", "")
        if (campaignId.isNullOrBlank()) {
            return
        }

        val properties = Properties()
        properties.setNonInteractive()
        properties.addAttribute("gcm_campaign_id", campaignId)
        MoEngageNotificationUtils.addAttributesToProperties(pushPayload, properties)
        MoEHelper.getInstance(context)
            .trackEvent("MOE_NOTIFICATION_RECEIVED_PA_PLUS", properties)
        MoEHelper.getInstance(context).syncInteractionDataNow()
    } catch (exception: Exception) {
        Logger.e("$TAG trackNotificationReceived() : ", exception)
    }
}
