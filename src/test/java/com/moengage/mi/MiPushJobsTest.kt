/*
 * Drives each job through the entry point a host would call, then checks the outcome in the
 * records that MiPushTestBase resets before every test. Those records are registrations, the
 * device-add count, the saved token and push service, handled payloads, the inbox, started
 * activities, tracked events and the strings the listener heard. Work that runs on the task thread
 * is awaited with settle before any check.
 */
package com.moengage.mi

import com.moe.pushlibrary.MoEHelper
import com.moengage.pushbase.activities.PushTracker
import com.moengage.pushbase.internal.PushHelper
import com.xiaomi.mipush.sdk.MiPushClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** One test a job, through the module's entry points as the hosts call them. */
class MiPushJobsTest : MiPushTestBase() {

    @Test
    fun appOpenRegistersWithConfiguredIdAndKey() {
        com.moengage.mi.internal.MiPushHandlerImpl().onAppOpen(app)
        settle()
        // Exactly one registration is expected, using the id and key set in setUpHosts.
        assertEquals(listOf("app-id" to "app-key"), MiPushClient.registrations)
    }

    @Test
    fun olderHandlerRegistersWithoutChecks() {
        // With a Google manufacturer, app open would register nothing, yet the older handler still
        // registers. The check runs without settle, so it registers on the calling thread.
        ShadowBuild.setManufacturer("Google")
        com.moengage.mi.MiPushHandlerImpl().initMiPushIfRequired(app)
        assertEquals(listOf("app-id" to "app-key"), MiPushClient.registrations)
    }

    @Test
    fun registerResultSendsANewTokenOnce() {
        registerResult(0, "mi-token")
        registerResult(0, "mi-token")
        settle()
        // The listener hears both results, but an unchanged token leads to only one server call.
        assertEquals(listOf("token:mi-token", "token:mi-token"), heard)
        assertEquals(1, deviceAddCalls)
        assertEquals("mi-token", storage.pushTokens.oemToken)
        assertEquals("MI_PUSH", storage.preferences.getString("push_service", null))
    }

    @Test
    fun passPushTokenSendsTheToken() {
        MoEMiPushHelper.getInstance().passPushToken(app, "app-token")
        settle()
        assertEquals(listOf("token:app-token"), heard)
        assertEquals(1, deviceAddCalls)
        assertEquals("app-token", storage.pushTokens.oemToken)
        assertEquals("MI_PUSH", storage.preferences.getString("push_service", null))
    }

    @Test
    fun passThroughGoesToPushHandlingOrListeners() {
        receiver.onReceivePassThroughMessage(app, platform)
        receiver.onReceivePassThroughMessage(app, foreign)
        settle()
        // single() also asserts that the foreign message was not handed on.
        val handled = PushHelper.getInstance().handledPayloads.single()
        assertEquals("c-1", handled.getString("gcm_campaign_id"))
        assertEquals("pushAmpPlus", handled.getString("moe_push_source"))
        assertEquals(listOf("pass:${foreign.content}"), heard)
    }

    @Test
    fun clickWritesInboxAndStartsTrackerOrReachesListeners() {
        // Without a launcher activity the click would write and start nothing.
        addLauncherActivity()
        receiver.onNotificationMessageClicked(app, platform)
        receiver.onNotificationMessageClicked(app, foreign)
        settle()
        val inbox = storage.inbox
        assertEquals(1, inbox.length())
        val entry = inbox.getJSONObject(0)
        assertEquals("pushAmpPlus", entry.getString("moe_push_source"))
        assertFalse(entry.isNull("MOE_MSG_RECEIVED_TIME"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PushTracker::class.java.name, started.component?.className)
        assertEquals("c-1", started.getStringExtra("gcm_campaign_id"))
        assertEquals(listOf("click:${foreign.content}"), heard)
    }

    @Test
    fun arrivalIsTrackedThenSynced() {
        receiver.onNotificationMessageArrived(app, platform)
        settle()
        val (name, properties) = MoEHelper.getInstance(app).trackedEvents.single()
        assertEquals("MOE_NOTIFICATION_RECEIVED_PA_PLUS", name)
        assertFalse(properties.isInteractive)
        assertEquals("c-1", properties.attributes["gcm_campaign_id"])
        assertEquals(1, MoEHelper.getInstance(app).syncs.get())
    }

    @Test
    fun removedListenerHearsNothing() {
        MoEMiPushHelper.getInstance().removeEventListener(listener)
        receiver.onReceivePassThroughMessage(app, foreign)
        // A token result after removal must not reach the listener either.
        registerResult(0, "mi-token")
        settle()
        assertEquals(emptyList<String>(), heard)
    }
}
