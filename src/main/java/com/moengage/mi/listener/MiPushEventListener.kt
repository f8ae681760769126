package com.moengage.mi.listener

import android.content.Context
import androidx.annotation.MainThread
import com.xiaomi.mipush.sdk.MiPushMessage

/**
 * A base class which contains callbacks for Mi device integration.
 */
open class MiPushEventListener {

    /**
     * Provides whenever a non-MoEngage notification is clicked.
     *
     * @param context The context
     * @param message The object containing payload
     */
    @MainThread
    open fun onNonMoEngageNotificationClicked(context: Context, message: MiPushMessage) {
    }

    /**
     * Provides whenever a non-MoEngage passthrough message is received.
     *
     * @param context The context
     * @param message The object containing payload
     */
    @MainThread
    open fun onNonMoEngagePassThroughMessage(context: Context, message: MiPushMessage) {
    }

    /**
     * Provides the registration id.
     *
     * @param token The registration id
     */
    @MainThread
    open fun onTokenAvailable(token: String) {
    }

}
