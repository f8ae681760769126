/*
 * Thin wrapper over the core storage repository for this module's token, push-service name,
 * opt-out flag and feature status. Each call fetches the storage repository again, using the
 * context and config held by this instance.
 */
package com.moengage.mi.internal

import android.content.Context
import com.moengage.core.SdkConfig
import com.moengage.core.internal.storage.StorageProvider
import com.moengage.core.model.FeatureStatus

internal class MiPushRepository(private val context: Context, private val sdkConfig: SdkConfig) {

    /**
     * TokenHandler compares this value with each newly delivered token to decide whether to resend
     * it.
     */
    internal fun getSavedToken(): String {
        return StorageProvider.getRepository(context, sdkConfig).pushTokens.oemToken
    }

    /**
     * Writes under the "mi_push_token" key.
     */
    internal fun savePushToken(pushToken: String) {
        StorageProvider.getRepository(context, sdkConfig).storePushToken("mi_push_token", pushToken)
    }

    internal fun isPushNotificationOptedOut(): Boolean {
        return StorageProvider.getRepository(context, sdkConfig).getDevicePreferences().isPushOptedOut
    }

    internal fun setPushService(serviceName: String) {
        StorageProvider.getRepository(context, sdkConfig).storePushService(serviceName)
    }

    fun getFeatureStatus(): FeatureStatus {
        return StorageProvider.getRepository(context, sdkConfig).featureStatus
    }
}
