/*
 * Robolectric tests of event sending, attribution retries, session flow and deferred deeplinks,
 * each driving a fresh SdkHost and checking what its local server received. Time moves only
 * through advance and queued work runs only through settle, so each assertion follows an explicit
 * step.
 */
package sdk

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.util.Base64
import app.payload.ParcelSenderHolder
import app.payload.Priority
import app.signing.AnalyticsFacade
import app.signing.DeeplinkLauncher
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.ReferrerDetails
import ir.metrix.internal.utils.common.Clock
import ir.metrix.messaging.CustomEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import session.SessionFlowProvider
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class FlowRulesTest {
    /**
     * Clears the referrer that install sets, so it cannot reach the next test's host.
     */
    @After
    fun noReferrer() = InstallReferrerClient.setDeviceReferrer(null)

    /**
     * definitionId of each CUSTOM event the server got, in arrival order.
     */
    private fun SdkHost.slugs() = events("CUSTOM").map { it["definitionId"] }
    private fun SdkHost.asks() = server.requests.count { it.path.endsWith("/attribution") }
    private fun SdkHost.trackerAsked() = server.requests.any { it.path.startsWith("/tracker/") }
    /**
     * id and definitionId are the same, so storing one name twice gives two events with one id.
     */
    private fun custom(id: String) = CustomEvent(id = id, sessionId = "", sessionNum = 0, timestamp = Clock.now(),
        priority = Priority.WHENEVER, definitionId = id, attributes = emptyMap(), eventTags = emptyMap(), extra = null)

    @Test
    fun duplicateEventIdIsRefused() {
        val host = SdkHost().start()
        ParcelSenderHolder.getInstance().run { storeEvent(custom("a")); storeEvent(custom("a")) }
        // 31 seconds clears the send throttle, which the throttle test below places between 29 and
        // 31 seconds.
        host.advance(31)
        assertEquals(listOf("a"), host.slugs())
    }

    @Test
    fun customEventPastTheServedLimitIsNotSent() {
        // The served config caps pending custom events at 2, so the third tracked event is
        // dropped.
        val host = SdkHost().apply { server.config = mapOf("config" to mapOf("maxPendingCustomEvents" to 2)) }.start()
        listOf("a", "b", "c").forEach { AnalyticsFacade.trackEvent(it) }
        host.settle()
        host.advance(31)
        assertEquals(listOf("a", "b"), host.slugs())
    }

    @Test
    fun wheneverEventIsSentOnlyAfterTheThrottleTime() {
        val host = SdkHost().start()
        AnalyticsFacade.trackEvent("a")
        host.settle(); host.advance(29)
        assertEquals(0, host.slugs().size)
        host.advance(2)
        assertEquals(listOf("a"), host.slugs())
    }

    @Test
    fun hundredthWheneverEventTriggersASendWithoutTheClockMoving() {
        val host = SdkHost().start()
        // e0 to e98 stay pending while the clock stands still; the hundredth call sends all 100 at
        // once.
        repeat(99) { AnalyticsFacade.trackEvent("e$it") }
        host.settle()
        assertEquals(0, host.slugs().size)
        AnalyticsFacade.trackEvent("e99"); host.settle()
        assertEquals(100, host.slugs().size)
    }

    @Test
    fun eventsKeptWhileSendingWasOffAreSentByTheNextProcess() {
        // With sending off in the served config, the event is kept but never posted.
        val first = SdkHost().apply { server.config = mapOf("config" to mapOf("sendingEnabled" to false)) }.start()
        AnalyticsFacade.trackEvent("a")
        first.settle(); first.advance(31)
        assertEquals(0, first.slugs().size)
        // A new host empties the holders as a new process would, yet the kept event is still sent,
        // so it outlives them.
        val second = SdkHost().start()
        second.advance(31)
        assertEquals(listOf("a"), second.slugs())
    }

    @Test
    fun attributionIsAskedAgainTenSecondsAfterNotAttributedYet() {
        // Opening asks for attribution once; the repeat comes between 9 and 11 seconds later.
        val host = SdkHost(mapOf("metrix_appId" to "testapp")).start()
        host.open()
        assertEquals(1, host.asks())
        host.advance(9)
        assertEquals(1, host.asks())
        host.advance(2)
        assertEquals(2, host.asks())
    }

    @Test
    fun failedAttributionIsRetriedWithBackOff() {
        // the stub answers 404 to the attribution path of an app id holding a slash
        val host = SdkHost(mapOf("metrix_appId" to "a/b")).start()
        host.open()
        assertEquals(1, host.asks())
        // Asks reach 2 by 11 seconds, stay at 2 at 29 and reach 3 by 32, so the second wait is
        // longer than the first.
        host.advance(11)
        assertEquals(2, host.asks())
        host.advance(18)
        assertEquals(2, host.asks())
        host.advance(3)
        assertEquals(3, host.asks())
    }

    @Test
    fun sameActivityResumedAgainIsNotAddedTwice() {
        val host = SdkHost().start()
        host.open().pause().resume(); host.settle()
        assertEquals(listOf("MainActivity"), SessionFlowProvider.getSessionFlow().sessionActivities.map { it.name })
    }

    @Test
    fun pauseOfAnActivityThatIsNotTheLastStillEndsTheSession() {
        val host = SdkHost().start()
        val main = host.open()
        // ShopActivity is resumed last, so MainActivity is no longer the latest entry when it
        // pauses.
        host.open(ShopActivity::class.java)
        main.pause(); host.advance(31)
        // The duration update logs an error, yet the session still stops after 31 seconds.
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("Error trying to update activity duration") })
        assertEquals(1, host.events("SESSION_STOP").size)
    }

    @Test
    fun onlyTheFirstSessionSendsASessionStart() {
        val host = SdkHost().start()
        val main = host.open()
        main.pause(); host.advance(31)
        // Resuming after the 31-second stop opens a second session, numbered 1, which sends a stop
        // but no start.
        main.resume(); host.settle()
        main.pause(); host.advance(31)
        assertEquals(1, host.events("SESSION_START").size)
        assertEquals(listOf(0.0, 1.0), host.events("SESSION_STOP").map { it["sessionNum"] })
    }

    private val direct = "is_deeplink=true&metrix_deeplink=" +
        Base64.encodeToString("myapp://direct/1".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)

    /** Installs with [referrer], sets a launcher answering [answer]; returns the host and the links offered. */
    private fun install(referrer: String, answer: Boolean = true, appHandles: Boolean = true): Pair<SdkHost, List<Uri>> {
        InstallReferrerClient.setDeviceReferrer(ReferrerDetails(referrer))
        val host = SdkHost()
        host.server.registerTracker("T", "myapp://tracked/1")
        // Registers MainActivity as a VIEW handler for the myapp scheme; without it, no activity
        // resolves the link.
        if (appHandles) shadowOf(host.app.packageManager).run {
            val activity = ComponentName(host.app, MainActivity::class.java)
            addActivityIfNotPresent(activity)
            addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("myapp") })
        }
        host.start()
        val offered = CopyOnWriteArrayList<Uri>()
        AnalyticsFacade.setDeeplinkLauncher(object : DeeplinkLauncher {
            override fun launchReceivedDeeplink(deeplink: Uri) = answer.also { offered.add(deeplink) }
        })
        // Settles up to four more times until a link is offered, then once more so the resulting
        // activity start is done.
        repeat(4) { if (offered.isEmpty()) host.settle() }
        host.settle()
        return host to offered
    }

    /**
     * Takes the next started activity's data from Robolectric's queue, so a second call sees the
     * one after.
     */
    private fun SdkHost.opened() = shadowOf(app).nextStartedActivity?.data?.toString()

    @Test
    fun metrixDeeplinkIsChosenOverTheTracker() {
        // With both a Metrix deeplink and a token, the decoded link wins and the tracker is never
        // asked.
        val (host, offered) = install("$direct&metrix_token=T")
        assertEquals(listOf("myapp://direct/1"), offered.map { it.toString() })
        assertEquals("myapp://direct/1", host.opened())
        assertEquals(false, host.trackerAsked())
    }

    @Test
    fun trackerLocationIsUsedWithoutMetrixDeeplink() {
        val (host, offered) = install("is_deeplink=true&metrix_token=T")
        assertEquals(listOf("myapp://tracked/1"), offered.map { it.toString() })
        assertEquals("myapp://tracked/1", host.opened())
    }

    @Test
    fun trackerIsUsedWhenMetrixDeeplinkDoesNotDecode() {
        val (host, offered) = install("is_deeplink=true&metrix_deeplink=abcde&metrix_token=T")
        assertEquals(listOf("myapp://tracked/1"), offered.map { it.toString() })
        assertEquals("myapp://tracked/1", host.opened())
    }

    @Test
    fun trackerTokenIsReadFromAWhollyEncodedReferrer() {
        // The whole referrer is percent-encoded, so its separators are escaped, yet the token is
        // still found.
        val (_, offered) = install(Uri.encode("is_deeplink=true&metrix_token=T"))
        assertEquals(listOf("myapp://tracked/1"), offered.map { it.toString() })
    }

    @Test
    fun deferredDeeplinkIsNotOfferedAgainOnALaterStart() {
        val (first, _) = install("is_deeplink=true&metrix_token=T")
        assertEquals("myapp://tracked/1", first.opened())
        // A second install with the same referrer offers nothing and skips the tracker, as the
        // first start already delivered the link.
        val (host, offered) = install("is_deeplink=true&metrix_token=T")
        assertEquals(0, offered.size)
        assertNull(host.opened())
        assertEquals(false, host.trackerAsked())
    }

    @Test
    fun referrerWithoutDeeplinkOrTokenIsSkipped() {
        val (host, offered) = install("utm_source=x&is_deeplink=true")
        assertEquals(0, offered.size)
        assertNull(host.opened())
    }

    @Test
    fun referrerNotMarkedAsDeeplinkIsSkipped() {
        // Dropping is_deeplink=true stops the flow even though a link and a token are present.
        val (host, offered) = install(direct.replace("is_deeplink=true", "utm_source=x") + "&metrix_token=T")
        assertEquals(0, offered.size)
        assertEquals(false, host.trackerAsked())
        assertNull(host.opened())
    }

    @Test
    fun deeplinkDeclinedByTheLauncherIsNotOpened() {
        // The launcher is offered the link once but returns false, so no activity starts.
        val (host, offered) = install(direct, answer = false)
        assertEquals(1, offered.size)
        assertNull(host.opened())
    }

    @Test
    fun deeplinkTheAppCannotHandleIsNotOpened() {
        // The launcher accepts, but with no myapp handler registered nothing is started.
        val (host, offered) = install(direct, appHandles = false)
        assertEquals(1, offered.size)
        assertNull(host.opened())
    }
}
