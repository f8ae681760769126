/*
 * Checks the rules the jobs rest on and the inputs they must drop: when a token counts as new,
 * which preconditions stop registration, when a failed registration is retried, and how empty,
 * malformed or non-MoEngage input is ignored. Most tests feed several bad inputs in a row and
 * assert once at the end that no record changed, so any single stray call fails the test. The
 * precondition loop calls setUpHosts again each round so that only one precondition fails at a
 * time.
 */
package com.moengage.mi

import com.moe.pushlibrary.MoEHelper
import com.moengage.core.MoECallbacks
import com.moengage.core.MoEngage
import com.moengage.core.internal.remoteconfig.RConfigManager
import com.moengage.mi.internal.MiPushEvaluator
import com.moengage.mi.internal.MiPushHandlerImpl
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties

/** The rules and error paths that the jobs rest on. */
class MiPushRulesTest : MiPushTestBase() {

    @Test
    fun evaluatorSendsOnlyNewTokensAndNeedsMiUiMiPushAndCredentials() {
        val evaluator = MiPushEvaluator()
        // A token is sent when it differs from the other one, even if that other one is empty;
        // equal tokens are not sent again.
        assertTrue(evaluator.shouldSendTokenToServer("", "t"))
        assertFalse(evaluator.shouldSendTokenToServer("t", "t"))
        assertTrue(evaluator.shouldSendTokenToServer("t", "u"))
        // The module needs a non-empty version string, a true third argument, and both an app id
        // and a key; an empty id or a null key each disables it.
        assertTrue(evaluator.canEnableModule("14", config, true))
        assertFalse(evaluator.canEnableModule("", config, true))
        assertFalse(evaluator.canEnableModule("14", config, false))
        config.push.miPush.appId = ""
        assertFalse(evaluator.canEnableModule("14", config, true))
        config.push.miPush.appId = "app-id"
        config.push.miPush.appKey = null
        assertFalse(evaluator.canEnableModule("14", config, true))
    }

    @Test
    fun appOpenDoesNotRegisterWhenAPreconditionFails() {
        val preconditions = listOf(
            { ShadowBuild.setManufacturer("Google") },
            { storage.preferences.edit().putBoolean("push_opted_out", true).commit() },
            { config.push.miPush.registrationEnabled = false },
            { RConfigManager.getConfig().isMiPushEnabled = false },
            { ShadowSystemProperties.override("ro.miui.ui.version.code", "") }
        )
        for (fail in preconditions) {
            // Undoes what the previous lambda changed, so only the current precondition is broken.
            setUpHosts()
            fail()
            MiPushHandlerImpl().onAppOpen(app)
            settle()
            assertEquals(emptyList<Any>(), MiPushClient.registrations)
        }
    }

    @Test
    fun failedRegisterRetriesOnlyInTheForeground() {
        config.push.tokenRetryInterval = 0
        registerResult(22022)
        // Polls up to 50 times at 100 ms, five seconds in all, and stops once a registration
        // appears; the zero interval makes the retry due at once.
        repeat(50) { if (MiPushClient.registrations.isEmpty()) Thread.sleep(100) }
        assertEquals(listOf("app-id" to "app-key"), MiPushClient.registrations)

        MiPushClient.registrations.clear()
        // One failure in the foreground, then the app goes to the background, then a second
        // failure there. After 1.3 s the first retry would be due at the one-second interval, so
        // the empty list shows that going to the background drops a pending retry and that a
        // failure in the background schedules none.
        config.push.tokenRetryInterval = 1
        registerResult(22022)
        MoEngage.appForeground = false
        MoECallbacks.getInstance().appBackgroundListeners.forEach { it.onAppBackground(app) }
        registerResult(22022)
        Thread.sleep(1300)
        settle()
        assertEquals(emptyList<Any>(), MiPushClient.registrations)
    }

    @Test
    fun registerResultIsIgnoredWithoutRegistrationCommandOrToken() {
        // A token under another command, a missing token, an empty token and a null list are all
        // ignored.
        registerResult(0, "other-command-token", command = "subscribe-topic")
        registerResult(0)
        registerResult(0, "")
        receiver.onReceiveRegisterResult(app, MiPushCommandMessage("register", 0, null))
        // With registration disabled, even a good token, or a failure with a zero retry interval,
        // must do nothing; the 200 ms sleep gives such a retry time to show.
        config.push.miPush.registrationEnabled = false
        config.push.tokenRetryInterval = 0
        registerResult(0, "disabled-token")
        registerResult(22022)
        Thread.sleep(200)
        settle()
        assertEquals(0, deviceAddCalls)
        assertEquals("", storage.pushTokens.oemToken)
        assertEquals(emptyList<String>(), heard)
        assertEquals(emptyList<Any>(), MiPushClient.registrations)
    }

    @Test
    fun passPushTokenRejectsEmptyTokenDisabledSdkOtherDevicesAndOptOut() {
        val helper = MoEMiPushHelper.getInstance()
        // A blank token counts as empty.
        helper.passPushToken(app, " ")
        storage.preferences.edit().putBoolean("sdk_enabled", false).commit()
        helper.passPushToken(app, "disabled")
        storage.preferences.edit().putBoolean("sdk_enabled", true).commit()
        // A lower-case manufacturer is expected to fail the device check, so that match is
        // case-sensitive.
        ShadowBuild.setManufacturer("xiaomi")
        helper.passPushToken(app, "other-device")
        ShadowBuild.setManufacturer("Xiaomi")
        storage.preferences.edit().putBoolean("push_opted_out", true).commit()
        helper.passPushToken(app, "opted-out")
        settle()
        assertEquals(0, deviceAddCalls)
        assertEquals(emptyList<String>(), heard)
        assertNull(storage.preferences.getString("push_service", null))
    }

    @Test
    fun clickWithoutLauncherOrWithBadContentDoesNothing() {
        val helper = MoEMiPushHelper.getInstance()
        // Without a launcher activity even a platform click writes no inbox entry and starts
        // nothing.
        helper.onNotificationClicked(app, platform)
        addLauncherActivity()
        helper.onNotificationClicked(app, MiPushMessage(""))
        helper.onNotificationClicked(app, MiPushMessage("not json"))
        settle()
        assertEquals(0, storage.inbox.length())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun arrivalWithoutCampaignIdIsNotTracked() {
        // The platform marker alone is not enough: without a campaign id nothing is tracked or
        // synced.
        receiver.onNotificationMessageArrived(app, MiPushMessage("""{"moe_platform":"true"}"""))
        receiver.onNotificationMessageArrived(app, foreign)
        settle()
        assertEquals(0, MoEHelper.getInstance(app).trackedEvents.size)
        assertEquals(0, MoEHelper.getInstance(app).syncs.get())
    }

    @Test
    fun platformAndMiUiChecks() {
        val helper = MoEMiPushHelper.getInstance()
        assertTrue(helper.isFromMoEngagePlatform(platform))
        assertFalse(helper.isFromMoEngagePlatform(foreign))
        // Null content and broken JSON give false rather than an exception.
        assertFalse(helper.isFromMoEngagePlatform(MiPushMessage(null)))
        assertFalse(helper.isFromMoEngagePlatform(MiPushMessage("{broken")))
        assertTrue(helper.hasMiUi())
        ShadowSystemProperties.override("ro.miui.ui.version.code", "")
        assertFalse(helper.hasMiUi())
        ShadowSystemProperties.override("ro.miui.ui.version.code", "14")
        ShadowBuild.setManufacturer("Google")
        assertFalse(helper.hasMiUi())
    }
}
