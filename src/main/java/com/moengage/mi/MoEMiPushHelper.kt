package com.moengage.mi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.moengage.core.internal.MoEConstants
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.utils.MoEUtils
import com.moengage.core.internal.utils.getLauncherActivityIntent
import com.moengage.mi.internal.Injection
import com.moengage.mi.internal.MODULE_TAG
import com.moengage.mi.internal.MiPushController
import com.moengage.mi.internal.PUSH_SOURCE_PUSH_AMP
import com.moengage.mi.internal.TokenHandler
import com.moengage.mi.listener.MiPushEventListener
import com.moengage.pushbase.MoEPushHelper
import com.moengage.pushbase.activities.PushTracker
import com.moengage.pushbase.internal.PushHelper
import com.xiaomi.mipush.sdk.MiPushMessage
import org.json.JSONObject

/**
 * Process-wide singleton, created only through getInstance(). It holds the registered
 * MiPushEventListener set.
 */
class MoEMiPushHelper private constructor() {

    @Deprecated(
        "This API is deprecated since SDK version 2.2.00",
        ReplaceWith("MoEMiPushHelper.getInstance().addEventListener()", "com.moengage.mi.MoEMiPushHelper")
    )
    fun setEventListener(listener: MiPushEventListener) {
        eventListeners.add(listener)
    }

    private val tag = "${MODULE_TAG}MoEMiPushHelper"

    /**
     * Plain HashSet, so adding a listener already present has no effect. No lock guards add,
     * remove or read.
     */
    private val eventListeners = HashSet<MiPushEventListener>()

    /**
     * Returns the backing set itself, not a copy, so later add and remove calls show through to
     * callers.
     */
    internal val eventListener: Set<MiPushEventListener>
        get() = eventListeners

    /**
     * Use this method to inform MoEngage SDK about the push token.
     * The token is accepted only on Xiaomi devices, with the SDK enabled and push not opted out.
     *
     * @param context Instance of any Android [Context]
     * @param pushToken Push token registered successfully.
     */
    fun passPushToken(context: Context, pushToken: String) {
        try {
            // An empty token is rejected before the repository is looked up, so nothing is stored
            // or logged beyond this warning.
            if (MoEUtils.isEmptyString(pushToken)) {
                Logger.w("$tag passPushToken() : Either Context is null or Token is empty/null.")
                return
            }
            val repository = Injection.getRepository(context)
            if (!repository.getFeatureStatus().isSdkEnabled) {
                Logger.v("$tag passPushToken() : SDK Disabled.")
                return
            }
            // Exact, case-sensitive match on the manufacturer string. A token passed on any other
            // device is dropped.
            if (MiPushConstants.MANUFACTURER_XIAOMI != MoEUtils.deviceManufacturer()) {
                Logger.w("$tag passPushToken() : Not a Xiaomi device, rejecting Mi token.")
                return
            }
            if (repository.isPushNotificationOptedOut()) {
                Logger.w("$tag passPushToken() : Push notification opted out rejecting token.")
                return
            }
            // The "MI_PUSH" service is recorded only after processPushToken returns. If it throws,
            // the catch below skips the setPushService call.
            TokenHandler.processPushToken(context, pushToken, MoEConstants.ATTRIBUTE_TOKEN_REGISTERED_APP)
            Injection.getRepository(context).setPushService("MI_PUSH")
        } catch (e: Exception) {
            Logger.e("$tag passPushToken() : ", e)
        }
    }

    /**
     * Call this method to pass on the notification click to the MoEngage SDK.
     *
     * If the [MiPushMessage] originated from MoEngage platform the SDK will takes it from here.
     *
     * @param context Instance of any Android [Context]
     * @param message Mi Push message object.
     */
    fun onNotificationClicked(context: Context, message: MiPushMessage) {
        try {
            Logger.v("$tag onNotificationClicked() : Notification clicked Payload: $message")
            val content = message.content
            if (MoEUtils.isEmptyString(content)) {
                Logger.w("$tag onNotificationClicked() : Cannot show message, content is empty.")
                return
            }

            // JSONObject throws on content that is not JSON, and the catch logs it. A null bundle
            // ends the click silently.
            val dataPayload = MoEUtils.jsonToBundle(JSONObject(content))
                ?: return
            // Clicks on messages not from MoEngage are ignored here. The receiver reports those
            // separately before calling this.
            if (!MoEPushHelper.getInstance().isFromMoEngagePlatform(dataPayload)) {
                return
            }

            Logger.v("$tag onNotificationClicked() : Processing notification click.")
            MoEUtils.dumpIntentExtras(tag, dataPayload)

            // Without a launcher activity the click is dropped before anything is written to the
            // inbox or tracked.
            val redirectIntent = context.getLauncherActivityIntent()
                ?: return
            redirectIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            // Receive time and source are stamped before the inbox write, so the stored entry
            // carries both.
            dataPayload.putLong("MOE_MSG_RECEIVED_TIME", MoEUtils.currentMillis())
            dataPayload.putString("moe_push_source", PUSH_SOURCE_PUSH_AMP)
            PushHelper.getInstance().writeMessageToInbox(context, dataPayload)
            val trackIntent = Intent(context, PushTracker::class.java)
            // The action is the click time in milliseconds as a string.
            trackIntent.action = MoEUtils.currentMillis().toString()
            // The context need not be an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK to
            // start an activity from a non-Activity context.
            trackIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            trackIntent.putExtras(dataPayload)
            context.startActivity(trackIntent)

        } catch (e: Exception) {
            Logger.e("$tag onNotificationClicked() : Exception: ", e)
        }
    }

    /**
     * Call this method to pass on the push payload to the MoEngage SDK.
     * This methods should be called only from [com.moengage.mi.MoEMiPushReceiver.onReceivePassThroughMessage]
     * if the message does not have Notification Content. The SDK would
     * itself find out if the message originated from MoEngage platform
     *
     * @param context Instance of any Android [Context]
     * @param message Mi Push message object.
     */
    fun passPushPayload(context: Context, message: MiPushMessage) {
        try {
            Logger.v("$tag passPushPayload() : Will try to show push notification.")
            // Only the SDK-enabled flag is checked here. Unlike passPushToken, there is no
            // manufacturer or opt-out check.
            if (!Injection.getRepository(context).getFeatureStatus().isSdkEnabled) {
                Logger.v("$tag passPushPayload() : SDK Disabled.")
                return
            }
            val content = message.content
            if (MoEUtils.isEmptyString(content)) {
                Logger.w("$tag passPushPayload() : Cannot show message, content is empty.")
                return
            }
            val dataPayload = MoEUtils.jsonToBundle(JSONObject(content))
                ?: return
            // Marks the payload with the same source as clicks, before it is handed to the push
            // handler.
            dataPayload.putString("moe_push_source", PUSH_SOURCE_PUSH_AMP)
            PushHelper.getInstance().handlePushPayload(context, dataPayload)
        } catch (e: Exception) {
            Logger.e("$tag passPushPayload() : ", e)
        }
    }


    /**
     * Use this method to check whether the [MiPushMessage] is from MoEngage platform or not.
     *
     * @param message Mi Push message object.
     * @return `true` if the [MiPushMessage] originated from MoEngage platform, `false` otherwise.
     */
    fun isFromMoEngagePlatform(message: MiPushMessage): Boolean {
        try {
            val content = message.content
            // Empty content, unparsable JSON and a null bundle all yield false. Exceptions are
            // logged and fall through to the final return.
            return if (MoEUtils.isEmptyString(content)) {
                false
            } else {
                val bundle = MoEUtils.jsonToBundle(JSONObject(content)) ?: return false
                MoEPushHelper.getInstance().isFromMoEngagePlatform(bundle)
            }
        } catch (e: Exception) {
            Logger.e("$tag isFromMoEngagePlatform() : ", e)
        }
        return false
    }

    /**
     * Use this method to check whether the device supports Mi UI or not.
     *
     * @return `true` for a Xiaomi device with a Mi UI version, `false` for any other device
     */
    fun hasMiUi(): Boolean {
        // Both must hold: manufacturer exactly "Xiaomi" and a non-empty Mi UI version.
        if (MiPushConstants.MANUFACTURER_XIAOMI != MoEUtils.deviceManufacturer()) {
            return false
        }
        return !MoEUtils.isEmptyString(MiPushController.getMiUiVersion())
    }

    /**
     * @param listener [MiPushEventListener] listening to events regarding [MiPushMessage] object.
     */
    fun addEventListener(listener: MiPushEventListener) {
        try {
            Logger.v("$tag addEventListener() : Adding a listener.")
            eventListeners.add(listener)
        } catch (e: Exception) {
            Logger.e("$tag addEventListener() : ", e)
        }
    }

    /**
     * @param listener [MiPushEventListener] listening to events regarding [MiPushMessage] object.
     */
    fun removeEventListener(listener: MiPushEventListener) {
        try {
            Logger.v("$tag removeEventListener() : Removing a listener.")
            eventListeners.remove(listener)
        } catch (e: Exception) {
            Logger.e("$tag removeEventListener() : ", e)
        }
    }


    companion object {
        private var INSTANCE: MoEMiPushHelper? = null

        @JvmStatic
        fun getInstance(): MoEMiPushHelper {
            // Lazily creates the instance. The class lock with a second null check keeps two
            // threads from each creating one.
            return INSTANCE ?: synchronized(MoEMiPushHelper::class.java) {
                INSTANCE ?: MoEMiPushHelper().also { INSTANCE = it }
            }
        }
    }
}
