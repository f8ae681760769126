// Stand-in for the core SDK's constants and dispatcher (the core SDK is not served). The server
// call that registers the token is not rebuilt: each call is counted.
package com.moengage.core.internal

import android.content.Context
import java.util.concurrent.atomic.AtomicInteger

object MoEConstants {
    const val ATTRIBUTE_TOKEN_REGISTERED_APP = "app"
    const val ATTRIBUTE_TOKEN_REGISTERED_MOE = "moe"
}

class DeviceAddManager {
    val oemTokenRegistrations = AtomicInteger()

    fun registerOemPushToken(context: Context) {
        oemTokenRegistrations.incrementAndGet()
    }
}

class MoEDispatcher private constructor() {
    private val deviceAddManager = DeviceAddManager()

    fun getDeviceAddManager() = deviceAddManager

    companion object {
        private val instance = MoEDispatcher()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
