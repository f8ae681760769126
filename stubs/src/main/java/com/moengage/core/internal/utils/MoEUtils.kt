// Stand-in for the core SDK's utilities (the core SDK is not served).
package com.moengage.core.internal.utils

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.moengage.core.internal.logger.Logger
import org.json.JSONObject

object MoEUtils {
    fun isEmptyString(string: String?) = string == null || string.trim().isEmpty()

    fun deviceManufacturer(): String = Build.MANUFACTURER

    fun jsonToBundle(json: JSONObject): Bundle? {
        val bundle = Bundle()
        for (key in json.keys()) bundle.putString(key, json.getString(key))
        return bundle
    }

    @Suppress("DEPRECATION")
    fun dumpIntentExtras(tag: String, extras: Bundle) {
        for (key in extras.keySet()) Logger.v("$tag dumpIntentExtras() : $key : ${extras.get(key)}")
    }

    fun currentMillis() = System.currentTimeMillis()
}

/** The app's launch intent, null where it has none. */
fun Context.getLauncherActivityIntent(): Intent? = packageManager.getLaunchIntentForPackage(packageName)
