// Stand-in for the core SDK's push handling (the core SDK is not served). The notification
// renderer is not rebuilt: handled payloads are kept in a list; inbox entries go to storage.
package com.moengage.pushbase.internal

import android.content.Context
import android.os.Bundle
import com.moengage.core.Properties
import com.moengage.core.SdkConfig
import com.moengage.core.internal.storage.StorageProvider
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class PushHelper private constructor() {
    val handledPayloads = CopyOnWriteArrayList<Bundle>()

    fun handlePushPayload(context: Context, payload: Bundle) {
        handledPayloads.add(payload)
    }

    @Suppress("DEPRECATION")
    fun writeMessageToInbox(context: Context, payload: Bundle) {
        val message = JSONObject()
        for (key in payload.keySet()) message.put(key, payload.get(key))
        StorageProvider.getRepository(context, SdkConfig.getConfig()).storeInboxMessage(message)
    }

    companion object {
        private val instance = PushHelper()

        @JvmStatic
        fun getInstance() = instance
    }
}

object MoEngageNotificationUtils {
    /** Adds each payload entry that the properties do not already hold. */
    @Suppress("DEPRECATION")
    fun addAttributesToProperties(payload: Bundle, properties: Properties) {
        for (key in payload.keySet()) {
            if (!properties.attributes.containsKey(key)) properties.addAttribute(key, payload.get(key))
        }
    }
}
