/*
 * Core-facing hook kept by @Keep from shrinking; each app open starts Mi Push eligibility checks
 * and registration.
 */
package com.moengage.mi.internal

import android.content.Context
import androidx.annotation.Keep
import com.moengage.core.internal.push.mipush.MiPushHandler

@Keep
class MiPushHandlerImpl : MiPushHandler {

    override fun onAppOpen(context: Context) {
        MiPushController.initMiPushIfRequired(context)
    }
}
