// Stand-in for the core SDK's background callback (the core SDK is not served).
package com.moengage.core.listeners

import android.content.Context

interface AppBackgroundListener {
    fun onAppBackground(context: Context)
}
