/*
 * Handles each Mi Push token delivered to the module. It notifies app listeners on the main
 * thread, then sends the token to the server and stores it only when it differs from the saved
 * one. processPushToken serialises callers with a lock, so two tokens that arrive together cannot
 * both pass the change check before either one is saved.
 */
package com.moengage.mi.internal

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.moengage.core.internal.MoEDispatcher
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.utils.MoEUtils
import com.moengage.mi.MoEMiPushHelper

internal object TokenHandler {

    private val tag = "${MODULE_TAG}TokenHandler"
    private val lock = Any()

    internal fun processPushToken(context: Context, token: String, registeredBy: String) {
        synchronized(lock) {
            Logger.v("$tag processPushToken() : Token: $token, Registered By: $registeredBy")
            // Empty tokens stop here, so listeners are never told about an empty token.
            if (MoEUtils.isEmptyString(token)) {
                Logger.w("$tag processPushToken() : Passed push token is empty no processing required.")
                return
            }
            // Listeners hear every non-empty token, including one that matches the saved value and
            // is not resent.
            notifyListeners(token)
            val repository = Injection.getRepository(context)
            if (MiPushEvaluator().shouldSendTokenToServer(
                    repository.getSavedToken(),
                    token
                )
            ) {
                Logger.v("$tag processPushToken() : Will try to send token to server. Token: $token")
                // The server registration is requested first; the token is then saved and the push
                // service marked as MI_PUSH, all inside the lock.
                MoEDispatcher.getInstance(context)
                    .getDeviceAddManager().registerOemPushToken(context)
                repository.savePushToken(token)
                repository.setPushService("MI_PUSH")
            } else {
                Logger.v("$tag processPushToken() : Token already sent to server. Need not" +
                    " resend again.")
            }
        }
    }

    /**
     * Each listener runs on the main thread in its own try block, so one failure does not skip the
     * others.
     */
    private fun notifyListeners(token: String) {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            try {
                for (eventListener in MoEMiPushHelper.getInstance().eventListener) {
                    try {
                        eventListener.onTokenAvailable(token)
                    } catch (exception: Exception) {
                        Logger.e("$tag notifyListeners() : ", exception)
                    }
                }
            } catch (ex: Exception) {
                Logger.e("$tag notifyListeners: Exception: ", ex)
            }
        }
    }
}
