/*
 * Shared log-tag prefix and a push-source label for this module.
 */
package com.moengage.mi.internal

internal const val MODULE_TAG = "MiPush_4.0.1_"
internal const val PUSH_SOURCE_PUSH_AMP = "pushAmpPlus"
