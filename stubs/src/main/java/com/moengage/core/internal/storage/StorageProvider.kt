// Stand-in for the core SDK's storage (the core SDK is not served): one repository per process,
// backed by the app's SharedPreferences file "moe_core": tokens under their keys, "push_service",
// "push_opted_out" (default false), "sdk_enabled" (default true) and the inbox as a JSON array
// under "inbox".
package com.moengage.core.internal.storage

import android.content.Context
import android.content.SharedPreferences
import com.moengage.core.SdkConfig
import com.moengage.core.model.FeatureStatus
import org.json.JSONArray
import org.json.JSONObject

class PushTokens(val oemToken: String)

class DevicePreferences(val isPushOptedOut: Boolean)

class CoreRepository(val preferences: SharedPreferences) {
    val pushTokens get() = PushTokens(preferences.getString("mi_push_token", "") ?: "")

    val featureStatus get() = FeatureStatus(preferences.getBoolean("sdk_enabled", true))

    val inbox get() = JSONArray(preferences.getString("inbox", "[]"))

    fun storePushToken(key: String, token: String) = preferences.edit().putString(key, token).apply()

    fun storePushService(name: String) = preferences.edit().putString("push_service", name).apply()

    fun getDevicePreferences() = DevicePreferences(preferences.getBoolean("push_opted_out", false))

    @Synchronized
    fun storeInboxMessage(message: JSONObject) =
        preferences.edit().putString("inbox", inbox.put(message).toString()).apply()
}

object StorageProvider {
    private var repository: CoreRepository? = null

    @Synchronized
    fun getRepository(context: Context, sdkConfig: SdkConfig) = repository
        ?: CoreRepository(context.applicationContext.getSharedPreferences("moe_core", Context.MODE_PRIVATE))
            .also { repository = it }
}
