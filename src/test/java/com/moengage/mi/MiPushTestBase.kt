/*
 * Puts every test on the same footing. setUpHosts first waits out work left by the previous test,
 * then restores the config, remote config, foreground flag and device properties. It also empties
 * storage and the shared records and adds a listener that turns each callback into a string in
 * heard; removeListener takes that listener off again after the test. Tests then call the receiver
 * or MoEMiPushHelper, wait with settle, and compare heard and the records.
 */
package com.moengage.mi

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.moe.pushlibrary.MoEHelper
import com.moengage.core.MoEngage
import com.moengage.core.SdkConfig
import com.moengage.core.internal.MoEDispatcher
import com.moengage.core.internal.executor.TaskManager
import com.moengage.core.internal.remoteconfig.RConfigManager
import com.moengage.core.internal.storage.StorageProvider
import com.moengage.mi.listener.MiPushEventListener
import com.moengage.pushbase.internal.PushHelper
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties

/**
 * The hosts' part for the tests: a Xiaomi device with a Mi UI version, a filled-in config, and
 * storage and the stand-ins' records emptied before each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class MiPushTestBase {

    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val receiver = MoEMiPushReceiver()
    protected val platform = MiPushMessage("""{"moe_platform":"true","gcm_campaign_id":"c-1"}""")
    protected val foreign = MiPushMessage("""{"title":"other sender"}""")
    /**
     * One string per callback, prefixed token:, pass: or click:, so a test checks kind, content
     * and order in one list. JUnit builds a new instance for each test, so this list starts empty,
     * while the singletons cleared in setUpHosts outlive each test.
     */
    protected val heard = mutableListOf<String>()
    protected val listener = object : MiPushEventListener() {
        override fun onTokenAvailable(token: String) {
            heard.add("token:$token")
        }

        override fun onNonMoEngagePassThroughMessage(context: Context, message: MiPushMessage) {
            heard.add("pass:${message.content}")
        }

        override fun onNonMoEngageNotificationClicked(context: Context, message: MiPushMessage) {
            heard.add("click:${message.content}")
        }
    }

    /**
     * Getters, so each use fetches the current config, repository and counter.
     */
    protected val config get() = SdkConfig.getConfig()
    protected val storage get() = StorageProvider.getRepository(app, config)
    protected val deviceAddCalls get() = MoEDispatcher.getInstance(app).getDeviceAddManager().oemTokenRegistrations.get()

    @Before
    fun setUpHosts() {
        // Runs first so tasks still queued by the previous test finish before the state below is
        // reset, rather than writing into it afterwards.
        settle()
        config.push.miPush.appId = "app-id"
        config.push.miPush.appKey = "app-key"
        config.push.miPush.registrationEnabled = true
        config.push.tokenRetryInterval = 1
        RConfigManager.getConfig().isMiPushEnabled = true
        MoEngage.appForeground = true
        ShadowBuild.setManufacturer("Xiaomi")
        ShadowSystemProperties.override("ro.miui.ui.version.code", "14")
        // Drops what earlier tests saved in preferences: the token, push service, opt-out flag,
        // SDK switch and inbox.
        storage.preferences.edit().clear().commit()
        MiPushClient.registrations.clear()
        MoEDispatcher.getInstance(app).getDeviceAddManager().oemTokenRegistrations.set(0)
        PushHelper.getInstance().handledPayloads.clear()
        MoEHelper.getInstance(app).trackedEvents.clear()
        MoEHelper.getInstance(app).syncs.set(0)
        // Added on every setup; the matching removal after each test keeps listeners of finished
        // tests off the shared helper.
        MoEMiPushHelper.getInstance().addEventListener(listener)
    }

    @After
    fun removeListener() {
        MoEMiPushHelper.getInstance().removeEventListener(listener)
    }

    protected fun addLauncherActivity() {
        val launcher = ComponentName(app, "com.example.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Passing no extra arguments gives an empty token list; the command defaults to register, so
     * other commands must be named.
     */
    protected fun registerResult(code: Long, vararg args: String, command: String = "register") =
        receiver.onReceiveRegisterResult(app, MiPushCommandMessage(command, code, args.toList()))

    /** Waits for the core SDK's task thread, then runs what was posted to the main thread. */
    protected fun settle() {
        val done = CountDownLatch(1)
        // Since TaskManager runs tasks one at a time in order, this one runs only after all work
        // queued before it.
        TaskManager.getInstance().executeRunnable { done.countDown() }
        // The await result is ignored, so after five seconds the test goes on even if the queue
        // never drained.
        done.await(5, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
