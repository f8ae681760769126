// Runs every job of the module with this file playing its hosts: the app, the core SDK and the
// Mi Push SDK. Start it with: mvn -B test -Dtest=MiPushExample
package com.moengage.mi.example

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.moe.pushlibrary.MoEHelper
import com.moengage.core.MoECallbacks
import com.moengage.core.MoEngage
import com.moengage.core.SdkConfig
import com.moengage.core.internal.MoEDispatcher
import com.moengage.core.internal.executor.TaskManager
import com.moengage.core.internal.storage.StorageProvider
import com.moengage.mi.MoEMiPushHelper
import com.moengage.mi.MoEMiPushReceiver
import com.moengage.mi.listener.MiPushEventListener
import com.moengage.pushbase.internal.PushHelper
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties

/**
 * Runs under Robolectric so the package manager, main looper, system properties and Build fields
 * work on the JVM. The steps share one method because each reads what earlier ones left behind:
 * the listener, the saved token and the device-add count, none of which is reset in between.
 */
@RunWith(RobolectricTestRunner::class)
class MiPushExample {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Carries "moe_platform":"true" and a campaign id, which each MoEngage branch needs; foreign
     * has neither, so it takes the branch that reaches the app's listener.
     */
    private val platform = MiPushMessage("""{"moe_platform":"true","gcm_campaign_id":"campaign-7","gcm_title":"Hi"}""")
    private val foreign = MiPushMessage("""{"title":"from another sender"}""")

    @Test
    fun run() {
        // The app: its Mi Push config, a Xiaomi device with a Mi UI version, a launcher activity.
        SdkConfig.getConfig().push.miPush.appId = "example-app-id"
        SdkConfig.getConfig().push.miPush.appKey = "example-app-key"
        // SdkConfig documents this value in seconds, so a failed registration is retried after one
        // second, inside the 1.5-second sleeps below.
        SdkConfig.getConfig().push.tokenRetryInterval = 1
        // The Xiaomi manufacturer and a non-empty ro.miui.ui.version.code are both needed; the
        // rules tests expect hasMiUi to be false, and no registration, when either one changes.
        ShadowBuild.setManufacturer("Xiaomi")
        ShadowSystemProperties.override("ro.miui.ui.version.code", "14")
        // Without a launcher activity a MoEngage click writes no inbox entry and starts nothing,
        // as the rules tests expect.
        val launcher = ComponentName(app, "com.example.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val listener = object : MiPushEventListener() {
            override fun onTokenAvailable(token: String) = println("   listener: token $token")
            override fun onNonMoEngagePassThroughMessage(context: Context, message: MiPushMessage) =
                println("   listener: non-MoEngage pass-through $message")
            override fun onNonMoEngageNotificationClicked(context: Context, message: MiPushMessage) =
                println("   listener: non-MoEngage click $message")
        }
        MoEMiPushHelper.getInstance().addEventListener(listener)
        // A failed registration is retried only in the foreground, so this starts true for the
        // first failure below.
        MoEngage.appForeground = true

        // The core SDK opens the app through both handlers.
        com.moengage.mi.internal.MiPushHandlerImpl().onAppOpen(app)
        settle()
        println("1. app open: registerPush got ${MiPushClient.registrations}")
        MiPushClient.registrations.clear()
        // Registers without the device checks; its test expects a registration even with a Google
        // manufacturer and no settle.
        com.moengage.mi.MiPushHandlerImpl().initMiPushIfRequired(app)
        settle()
        println("2. older handler: registerPush got ${MiPushClient.registrations}")

        // The Mi Push SDK hands over the register result, twice with the same token.
        val receiver = MoEMiPushReceiver()
        val registered = MiPushCommandMessage("register", 0, listOf("mi-token-1"))
        receiver.onReceiveRegisterResult(app, registered)
        // The repeat reaches the listener again, but the device-add count printed next stays at
        // one because an unchanged token is not sent again.
        receiver.onReceiveRegisterResult(app, registered)
        settle()
        println("3. register result: ${deviceAddCalls()} device-add call(s), saved token " +
            "${storage().pushTokens.oemToken}, push service ${pushService()}")
        MiPushClient.registrations.clear()
        // A non-zero code with no token, which these tests treat as a failed registration; in the
        // foreground a retry with the configured id and key is expected.
        receiver.onReceiveRegisterResult(app, MiPushCommandMessage("register", 22022, null))
        // Longer than the one-second interval, so the retry is due before settle runs.
        Thread.sleep(1500)
        settle()
        println("   failed result in the foreground: retry registered ${MiPushClient.registrations}")
        MiPushClient.registrations.clear()
        receiver.onReceiveRegisterResult(app, MiPushCommandMessage("register", 22022, null))
        // The app goes to the background, both by the flag and through the listeners in
        // MoECallbacks, before the pending retry is due; the rules tests expect that retry to be
        // dropped and the list to stay empty.
        MoEngage.appForeground = false
        MoECallbacks.getInstance().appBackgroundListeners.forEach { it.onAppBackground(app) }
        Thread.sleep(1500)
        settle()
        println("   failed result, then background: retry registered ${MiPushClient.registrations}")

        // Differs from mi-token-1, so it counts as new, and the device-add count, never reset
        // here, should reach two.
        MoEMiPushHelper.getInstance().passPushToken(app, "app-token-2")
        settle()
        println("4. passPushToken: ${deviceAddCalls()} device-add call(s), saved token " +
            "${storage().pushTokens.oemToken}, push service ${pushService()}")

        // The platform payload goes on to PushHelper; foreign reaches the listener's pass-through
        // callback.
        receiver.onReceivePassThroughMessage(app, platform)
        receiver.onReceivePassThroughMessage(app, foreign)
        settle()
        println("5. pass-through: handed on ${PushHelper.getInstance().handledPayloads}")

        // The platform click writes an inbox entry and starts PushTracker with the campaign id
        // among its extras; foreign reaches the listener's click callback.
        receiver.onNotificationMessageClicked(app, platform)
        receiver.onNotificationMessageClicked(app, foreign)
        settle()
        val started = shadowOf(app).nextStartedActivity
        println("6. click: inbox ${storage().inbox}, started ${started.component?.className} with ${started.extras}")

        receiver.onNotificationMessageArrived(app, platform)
        settle()
        val helper = MoEHelper.getInstance(app)
        helper.trackedEvents.forEach { (name, properties) ->
            println("7. arrival: tracked $name interactive=${properties.isInteractive} ${properties.attributes}")
        }
        println("   syncs: ${helper.syncs}")

        println("8. isFromMoEngagePlatform: platform ${MoEMiPushHelper.getInstance().isFromMoEngagePlatform(platform)}, " +
            "other ${MoEMiPushHelper.getInstance().isFromMoEngagePlatform(foreign)}; hasMiUi ${MoEMiPushHelper.getInstance().hasMiUi()}")
        receiver.onRequirePermissions(app, arrayOf("android.permission.READ_PHONE_STATE"))
        MoEMiPushHelper.getInstance().removeEventListener(listener)
        receiver.onReceivePassThroughMessage(app, foreign)
        settle()
        println("   after removeEventListener the foreign message above reached no listener")
        @Suppress("DEPRECATION")
        MoEMiPushHelper.getInstance().setEventListener(listener)
        receiver.onReceivePassThroughMessage(app, foreign)
        settle()
        println("   after setEventListener it is heard again (line above)")
    }

    private fun storage() = StorageProvider.getRepository(app, SdkConfig.getConfig())

    private fun pushService() = storage().preferences.getString("push_service", null)

    private fun deviceAddCalls() = MoEDispatcher.getInstance(app).getDeviceAddManager().oemTokenRegistrations

    // Waits for the core SDK's task thread, then runs what was posted to the main thread.
    private fun settle() {
        val done = CountDownLatch(1)
        // TaskManager runs tasks in order on one thread, so this one runs only after all work
        // queued before it.
        TaskManager.getInstance().executeRunnable { done.countDown() }
        // The await result is ignored, so after five seconds the steps go on even if the queue
        // never drained.
        done.await(5, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
