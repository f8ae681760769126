/*
 * Pure decision rules: whether a token must be sent, and whether the module may be enabled.
 */
package com.moengage.mi.internal

import com.moengage.core.SdkConfig
import com.moengage.core.internal.utils.MoEUtils

internal class MiPushEvaluator {

    /**
     * Returns true when no token is saved or the token has changed. For example, saved "a" and
     * current "b" give true.
     */
    fun shouldSendTokenToServer(savedToken: String, currentToken: String): Boolean {
        return if (MoEUtils.isEmptyString(savedToken)) true else savedToken != currentToken
    }

    /**
     * Needs a non-empty MIUI version, the remote flag on, and both app id and app key set.
     */
    fun canEnableModule(
        miUiVersion: String?,
        sdkConfig: SdkConfig,
        isMiPushEnabled: Boolean
    ): Boolean {
        if (MoEUtils.isEmptyString(miUiVersion)) {
            return false
        }
        if (!isMiPushEnabled) {
            return false
        }
        return !MoEUtils.isEmptyString(sdkConfig.push.miPush.appId) &&
            !MoEUtils.isEmptyString(sdkConfig.push.miPush.appKey)
    }
}
