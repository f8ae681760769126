// Stand-in for the core SDK's tracking API (the core SDK is not served): events and syncs are
// recorded, not sent to a server.
package com.moe.pushlibrary

import android.content.Context
import com.moengage.core.Properties
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class MoEHelper private constructor() {
    val trackedEvents = CopyOnWriteArrayList<Pair<String, Properties>>()
    val syncs = AtomicInteger()

    fun trackEvent(eventName: String, properties: Properties) {
        trackedEvents.add(eventName to properties)
    }

    fun syncInteractionDataNow() {
        syncs.incrementAndGet()
    }

    companion object {
        private val instance = MoEHelper()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
