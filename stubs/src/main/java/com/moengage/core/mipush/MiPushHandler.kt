// Stand-in for the core SDK's older Mi Push handler type (the core SDK is not served).
package com.moengage.core.mipush

import android.app.Application

interface MiPushHandler {
    fun initMiPushIfRequired(application: Application)
}
