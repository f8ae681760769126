/*
 * Lazily creates one shared MiPushRepository under a lock, so every caller in the module uses the
 * same instance.
 */
package com.moengage.mi.internal

import android.content.Context
import com.moengage.core.SdkConfig

internal object Injection {

    private val lock = Any()
    private var repository: MiPushRepository? = null

    /**
     * Only the first call's context and the config read at that moment are kept; contexts passed
     * on later calls are ignored.
     */
    fun getRepository(context: Context): MiPushRepository {
        if (repository == null) {
            synchronized(lock) {
                if (repository == null) {
                    val sdkConfig = SdkConfig.getConfig()
                    repository = MiPushRepository(context, sdkConfig)
                }
            }
        }
        return repository as MiPushRepository
    }
}
