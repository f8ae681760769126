/*
 * Decides whether this device should register with Xiaomi's Mi Push and drives that registration.
 * initMiPushIfRequired hands the work to the core TaskManager, which runs canRegisterForPush
 * (opt-out, manufacturer, registration flag, MIUI version, remote and local config) and then calls
 * MiPushClient.registerPush, but only from the main process. A single-thread scheduler, kept in
 * the object's shared state, retries registration after the configured interval while the app is
 * in the foreground. The app-background listener registered in init shuts that scheduler down.
 * Callbacks for messages that did not come from MoEngage are posted to registered listeners on the
 * main thread.
 */
package com.moengage.mi.internal

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import com.moengage.core.MoECallbacks
import com.moengage.core.MoEngage
import com.moengage.core.SdkConfig
import com.moengage.core.internal.executor.TaskManager
import com.moengage.core.internal.executor.Work
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.remoteconfig.RConfigManager
import com.moengage.core.internal.utils.MoEUtils
import com.moengage.core.listeners.AppBackgroundListener
import com.moengage.mi.MiPushConstants
import com.moengage.mi.MoEMiPushHelper
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushMessage
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

@Suppress("TooManyFunctions")
internal object MiPushController : AppBackgroundListener {

    private val tag = "${MODULE_TAG}MiPushController"
    /**
     * Stays null until the first retry is scheduled; it is shut down on app background and
     * replaced by the next retry call.
     */
    private var scheduler: ScheduledExecutorService? = null

    /**
     * Runs once, when the object is first touched, so the background listener is active from the
     * first use of any member.
     */
    init {
        MoECallbacks.getInstance().addAppBackgroundListener(this)
    }

    /**
     * Returns false at the first failed check: push opt-out, a manufacturer other than Xiaomi, or
     * registration disabled in config. Only after these pass is the MIUI version read by
     * reflection and the evaluator asked.
     */
    internal fun canRegisterForPush(context: Context): Boolean {
        if (Injection.getRepository(context).isPushNotificationOptedOut()) {
            return false
        }
        if (MiPushConstants.MANUFACTURER_XIAOMI != MoEUtils.deviceManufacturer()) {
            return false
        }
        if (!SdkConfig.getConfig().push.miPush.isRegistrationEnabled()) {
            return false
        }
        val miUiVersion = getMiUiVersion()
        Logger.v("$tag canRegisterForPush() : Mi-Ui version: $miUiVersion")
        return MiPushEvaluator().canEnableModule(
            miUiVersion,
            SdkConfig.getConfig(),
            RConfigManager.getConfig().isMiPushEnabled
        )
    }

    // Lets the Java MiPushHandlerImpl reach this object.
    @JvmStatic
    fun getInstance(): MiPushController = this

    /**
     * Registers with the app id and key from SdkConfig, using the application context. Exceptions
     * are logged here and not rethrown to the caller.
     */
    fun initialiseMiPush(context: Context) {
        try {
            Logger.v("$tag initialiseMiPush() : Will initialise Mi Push if required.")
            // Outside the main process nothing is registered, so secondary app processes do not
            // call registerPush.
            if (!shouldInit(context)) {
                Logger.v("$tag initialiseMiPush() : Mi Push service already running need to re-initialise")
                return
            }
            Logger.v("$tag initialiseMiPush() : Will register for Mi Push")
            MiPushClient.registerPush(
                context.applicationContext,
                SdkConfig.getConfig().push.miPush.appId,
                SdkConfig.getConfig().push.miPush.appKey
            )
        } catch (exception: Exception) {
            Logger.e("$tag initialiseMiPush() : Exception: ", exception)
        }
    }

    // True only when running in the application's main process.
    private fun shouldInit(context: Context): Boolean {
        // Looks for this process's pid in the running-process list and compares its name with the
        // package name, which is the default name of an app's main process.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processInfos = am.runningAppProcesses
        val mainProcessName = context.packageName
        val myPid = Process.myPid()
        for (info in processInfos) {
            if (info.pid == myPid && mainProcessName == info.processName) {
                return true
            }
        }
        return false
    }

    /**
     * Does nothing while the app is in the background. A scheduler shut down by onAppBackground is
     * replaced with a new single-thread one. Example: with tokenRetryInterval 20,
     * initMiPushIfRequired runs 20 seconds after this call.
     */
    fun scheduleTokenRegistrationRetry(context: Context) {
        try {
            if (!MoEngage.isAppForeground()) {
                return
            }
            Logger.v("$tag scheduleTokenRegistrationRetry() : Will schedule token registration retry.")
            if (scheduler == null || scheduler!!.isShutdown) {
                scheduler = Executors.newScheduledThreadPool(1)
            }
            val runnable = Runnable {
                initMiPushIfRequired(context)
            }
            scheduler?.schedule(
                    runnable,
                    SdkConfig.getConfig().push.tokenRetryInterval.toLong(),
                    TimeUnit.SECONDS
            )
        } catch (exception: Exception) {
            Logger.e("$tag scheduleTokenRegistrationRetry() : ", exception)
        }
    }

    /**
     * shutdownNow discards any pending retry, so a retry scheduled before the app went to the
     * background never fires.
     */
    override fun onAppBackground(context: Context) {
        try {
            Logger.v("$tag onAppBackground() : Will shutdown scheduler.")
            if (scheduler != null && !scheduler!!.isShutdown) {
                scheduler?.shutdownNow()
            }
        } catch (exception: Exception) {
            Logger.e("$tag onAppBackground() : ", exception)
        }
    }

    /**
     * Moves the checks and the registration off the caller's thread. It is reached both on app
     * open and from the scheduled retry.
     */
    fun initMiPushIfRequired(context: Context) {
        Logger.v("$tag initMiPushIfRequired() : Will try to initialise Mi Push.")
        TaskManager.getInstance().execute(object : Work {
            override fun doWork() {
                if (canRegisterForPush(context)) {
                    initialiseMiPush(context)
                } else {
                    Logger.v("$tag Pre-conditions not met, cannot initialise Mi Push.")
                }
            }
        })
    }

    // Reads the MIUI version through the hidden android.os.SystemProperties API.
    @SuppressLint("PrivateApi")
    internal fun getMiUiVersion(): String? {
        try {
            // Without a class loader the reflective lookup cannot run, so the version is reported
            // as absent.
            if (this.javaClass.classLoader == null) {
                return null
            }
            // Calls SystemProperties.get with the MIUI version-code key. An unset property comes
            // back as an empty string, which canEnableModule rejects.
            val systemProperties = this.javaClass.classLoader?.loadClass("android.os.SystemProperties")
            val get =
                systemProperties?.getDeclaredMethod("get", String::class.java)
            return get?.invoke(
                systemProperties,
                "ro.miui.ui.version.code"
            ) as String
        } catch (exception: Exception) {
            // Any reflection failure is logged and the method falls through to return null.
            Logger.e("$tag getMiUiVersion() : MiUI version not found.")
        }
        return null
    }

    /**
     * Posts to the main looper, so listeners always run on the UI thread. notifyType picks which
     * callback each registered listener receives.
     */
    internal fun notifyNonMoEngageMessage(context: Context, message: MiPushMessage, notifyType: NotifyType) {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            try {
                when (notifyType) {
                    NotifyType.NOTIFICATION_CLICK -> {
                        for (listener in MoEMiPushHelper.getInstance()
                                .eventListener) {
                            // Each listener is guarded on its own, so one that throws does not
                            // stop the rest.
                            try {
                                listener.onNonMoEngageNotificationClicked(context, message)
                            } catch (exception: Exception) {
                                Logger.e("$tag notifyNonMoEngageMessage() : ", exception)
                            }
                        }
                    }
                    NotifyType.PASS_THROUGH_MESSAGE -> {
                        for (listener in MoEMiPushHelper.getInstance()
                                .eventListener) {
                            try {
                                listener.onNonMoEngagePassThroughMessage(context, message)
                            } catch (exception: Exception) {
                                Logger.e("$tag notifyNonMoEngageMessage() : ", exception)
                            }
                        }
                    }
                }
            } catch (exception: Exception) {
                // Covers failures while fetching the helper or its listener list.
                Logger.e("$tag notifyNonMoEngageMessage() : ", exception)
            }
        }
    }
}
