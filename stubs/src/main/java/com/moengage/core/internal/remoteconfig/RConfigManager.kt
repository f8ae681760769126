// Stand-in for the core SDK's remote config (the core SDK is not served): Mi Push on by default.
package com.moengage.core.internal.remoteconfig

class RemoteConfig {
    @Volatile
    var isMiPushEnabled = true
}

object RConfigManager {
    private val config = RemoteConfig()

    fun getConfig() = config
}
