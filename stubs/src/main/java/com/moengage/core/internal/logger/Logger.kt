// Stand-in for the core SDK's logger (the core SDK is not served): writes onto android.util.Log.
package com.moengage.core.internal.logger

import android.util.Log

object Logger {
    private const val TAG = "MoEngage"

    fun v(message: String) {
        Log.v(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }

    fun e(message: String, throwable: Throwable? = null) {
        Log.e(TAG, message, throwable)
    }
}
