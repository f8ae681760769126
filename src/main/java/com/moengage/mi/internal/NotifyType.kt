/*
 * Two constants, one for clicked notifications and one for pass-through messages.
 */
package com.moengage.mi.internal

/**
 * Kind of non-MoEngage message handed to the app's listeners.
 */
internal enum class NotifyType {
    NOTIFICATION_CLICK,
    PASS_THROUGH_MESSAGE
}
