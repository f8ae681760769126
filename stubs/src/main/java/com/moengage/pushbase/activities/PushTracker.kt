// Stand-in for the core SDK's click-tracking activity (the core SDK is not served).
package com.moengage.pushbase.activities

import android.app.Activity

class PushTracker : Activity()
