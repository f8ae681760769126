package com.moengage.mi

import android.content.Context
import androidx.annotation.Keep
import com.moengage.core.SdkConfig
import com.moengage.core.internal.MoEConstants
import com.moengage.core.internal.logger.Logger
import com.moengage.mi.internal.MODULE_TAG
import com.moengage.mi.internal.MiPushController
import com.moengage.mi.internal.NotifyType
import com.moengage.mi.internal.TokenHandler
import com.moengage.mi.internal.logNotificationReceived
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

/**
 * [PushMessageReceiver] that hands Mi Push messages and the Mi Push token over to the MoEngage SDK.
 */
@Keep
class MoEMiPushReceiver : PushMessageReceiver() {

    private val tag = "${MODULE_TAG}MoEMiPushReceiver"


    /**
     * Receives pass through messages from Mi Push. Messages from MoEngage platform are passed on
     * to the SDK, any other message is reported as a non-MoEngage message.
     *
     * @param context         Instance of any Android [android.content.Context]
     * @param miPushMessage miPushMessage
     */
    override fun onReceivePassThroughMessage(context: Context?, miPushMessage: MiPushMessage?) {
        try {
            Logger.v("$tag onReceivePassThroughMessage() : Will try to process and show pass through message.")
            // Null context or message is logged and ignored. Nothing reaches the SDK or the
            // non-MoEngage path.
            if (miPushMessage == null || context == null) {
                Logger.w("$tag onReceivePassThroughMessage() : Context or Mi Push object is null.")
                return
            }

            // Messages not from MoEngage go to the controller tagged as PASS_THROUGH_MESSAGE so
            // they can be reported to the app.
            if (!MoEMiPushHelper.getInstance().isFromMoEngagePlatform(miPushMessage)) {
                MiPushController.notifyNonMoEngageMessage(context, miPushMessage, NotifyType.PASS_THROUGH_MESSAGE)
                return
            }

            // passPushPayload parses the content again and applies its own SDK-enabled check.
            MoEMiPushHelper.getInstance().passPushPayload(context, miPushMessage)

        } catch (e: Exception) {
            Logger.e("$tag onReceivePassThroughMessage() : ", e)
        }
    }

    /**
     * Called when the user clicks on a message. Clicks on messages from MoEngage platform are
     * processed by the SDK, any other message is reported as a non-MoEngage message.
     *
     * @param context         Instance of any Android [android.content.Context]
     * @param miPushMessage miPushMessage
     */
    override fun onNotificationMessageClicked(context: Context?, miPushMessage: MiPushMessage?) {
        try {
            Logger.v("$tag onNotificationMessageClicked() : Will try to process notification click")
            if (miPushMessage == null || context == null) {
                Logger.w("$tag onNotificationMessageClicked() : MiPushMessage object is null")
                return
            }

            // Same split as pass-through messages, but tagged NOTIFICATION_CLICK.
            if (!MoEMiPushHelper.getInstance().isFromMoEngagePlatform(miPushMessage)) {
                MiPushController.notifyNonMoEngageMessage(context, miPushMessage, NotifyType.NOTIFICATION_CLICK)
                return
            }

            MoEMiPushHelper.getInstance().onNotificationClicked(context, miPushMessage)

        } catch (e: Exception) {
            Logger.e("$tag onNotificationMessageClicked() : Exception: ", e)
        }
    }

    /**
     * Receives the result of the register command. On success the push token is passed on to the
     * SDK, on failure a retry of the token registration is scheduled.
     *
     * @param context                Instance of any Android [android.content.Context]
     * @param miPushCommandMessage miPushCommandMessage
     */
    override fun onReceiveRegisterResult(context: Context?, miPushCommandMessage: MiPushCommandMessage?) {
        try {
            Logger.v("$tag onReceiveRegisterResult() : Message: $miPushCommandMessage")
            // Null arguments are ignored without a log line.
            if (miPushCommandMessage == null || context == null) {
                return
            }
            // Checked before the command and result code, so with registration disabled even a
            // failed register schedules no retry.
            if (!SdkConfig.getConfig().push.miPush.isRegistrationEnabled) {
                Logger.w("$tag onReceiveRegisterResult() : MoEngage SDK registration is disabled. Ignoring token.")
                return
            }
            val command = miPushCommandMessage.command
            // Other command results reaching this callback are ignored.
            if ("register" != command) {
                Logger.v("$tag onReceiveRegisterResult() : Received command is not register command.")
                return
            }
            // A result code of 0 means success. Any other value schedules a token registration
            // retry and stops here.
            if (miPushCommandMessage.resultCode != 0L) {
                Logger.v("$tag onReceiveRegisterResult() : Registration failed.")
                MiPushController.scheduleTokenRegistrationRetry(context)
                return
            }

            // Null arguments, an empty list, or an empty first element yield no token. The token
            // is always the first argument.
            val commandArguments = miPushCommandMessage.commandArguments
            if (commandArguments != null) {
                val pushToken = if (commandArguments.size > 0) commandArguments[0] else null
                if (pushToken.isNullOrEmpty()) {
                    Logger.v("$tag onReceiveRegisterResult() : Token is null or empty")
                    return
                }
                // Marked as registered by MoEngage, unlike the app-registered path in
                // passPushToken. TokenHandler records the MI_PUSH service with a new token.
                TokenHandler.processPushToken(context, pushToken, MoEConstants.ATTRIBUTE_TOKEN_REGISTERED_MOE)
            }
        } catch (e: Exception) {
            Logger.e("$tag onReceiveRegisterResult() : Exception: ", e)
        }
    }

    /**
     * Logs the permissions required by Mi Push.
     *
     * @param context            Instance of any Android [android.content.Context]
     * @param requiredPermission requiredPermission
     */
    override fun onRequirePermissions(context: Context?, requiredPermission: Array<String>?) {
        try {
            // Only logs. The permissions are not requested or acted on here.
            Logger.v("$tag onRequirePermissions() : $requiredPermission")
        } catch (e: Exception) {
            Logger.e("$tag onRequirePermissions() : Exception: ", e)
        }
    }

    /**
     * Logs the receipt of a notification message.
     *
     * @param context         Instance of any Android [android.content.Context]
     * @param miPushMessage miPushMessage
     */
    override fun onNotificationMessageArrived(context: Context?, miPushMessage: MiPushMessage?) {
        try {
            if (context == null || miPushMessage == null) {
                return
            }
            // Records the arrival only. Display and payload handling happen elsewhere.
            logNotificationReceived(context, miPushMessage)
        } catch (e: Exception) {
            Logger.e("$tag onNotificationMessageArrived() : ", e)
        }
    }

}
