// Stand-in for the core SDK's public classes (the core SDK is not served). The host sets the
// foreground state and tells the background listeners when the app goes to the background.
package com.moengage.core

import com.moengage.core.listeners.AppBackgroundListener
import java.util.concurrent.CopyOnWriteArrayList

object MoEngage {
    @Volatile
    var appForeground = false

    fun isAppForeground() = appForeground
}

class MoECallbacks private constructor() {
    val appBackgroundListeners = CopyOnWriteArrayList<AppBackgroundListener>()

    fun addAppBackgroundListener(listener: AppBackgroundListener) {
        appBackgroundListeners.add(listener)
    }

    companion object {
        private val instance = MoECallbacks()

        @JvmStatic
        fun getInstance() = instance
    }
}

class Properties {
    val attributes = LinkedHashMap<String, Any?>()
    var isInteractive = true
        private set

    fun setNonInteractive(): Properties {
        isInteractive = false
        return this
    }

    fun addAttribute(name: String, value: Any?): Properties {
        attributes[name] = value
        return this
    }
}
