// Stand-in for the core SDK's push helper (the core SDK is not served). A payload is from the
// platform when it carries "moe_platform": "true".
package com.moengage.pushbase

import android.os.Bundle

class MoEPushHelper private constructor() {
    fun isFromMoEngagePlatform(payload: Bundle) = payload.getString("moe_platform") == "true"

    companion object {
        private val instance = MoEPushHelper()

        @JvmStatic
        fun getInstance() = instance
    }
}
