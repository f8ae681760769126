// Stand-in for the core SDK's Mi Push handler type, called on each app open (the core SDK is not
// served).
package com.moengage.core.internal.push.mipush

import android.content.Context

interface MiPushHandler {
    fun onAppOpen(context: Context)
}
