// Stand-in for the Mi Push client SDK, which no registry serves. Its service and servers are not
// rebuilt: registerPush only records what it was given, and the host (here the example or a test)
// delivers messages and the register result to the receiver's callbacks itself.
package com.xiaomi.mipush.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Imitates the Mi Push SDK's message, receiver and client types; the receiver's callbacks run only
 * when the host calls them, and registrations keeps every appId and appKey pair, duplicates
 * included, in call order.
 */
class MiPushMessage(var content: String? = null) {
    override fun toString() = "MiPushMessage{content=$content}"
}

class MiPushCommandMessage(
    var command: String? = null,
    var resultCode: Long = 0,
    var commandArguments: List<String>? = null
) {
    override fun toString() =
        "MiPushCommandMessage{command=$command, resultCode=$resultCode, commandArguments=$commandArguments}"
}

abstract class PushMessageReceiver : BroadcastReceiver() {
    // The Mi Push service's intents are not rebuilt; the host calls the callbacks below directly.
    override fun onReceive(context: Context, intent: Intent) {}

    open fun onReceivePassThroughMessage(context: Context?, miPushMessage: MiPushMessage?) {}

    open fun onNotificationMessageClicked(context: Context?, miPushMessage: MiPushMessage?) {}

    open fun onNotificationMessageArrived(context: Context?, miPushMessage: MiPushMessage?) {}

    open fun onReceiveRegisterResult(context: Context?, miPushCommandMessage: MiPushCommandMessage?) {}

    open fun onRequirePermissions(context: Context?, requiredPermission: Array<String>?) {}
}

object MiPushClient {
    /** Each registerPush call as (appId, appKey). */
    val registrations = CopyOnWriteArrayList<Pair<String?, String?>>()

    fun registerPush(context: Context, appId: String?, appKey: String?) {
        registrations.add(appId to appKey)
    }
}
