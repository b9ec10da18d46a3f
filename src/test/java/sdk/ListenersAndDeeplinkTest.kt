/*
 * Robolectric tests that the user-id and attribution listeners receive what the local server gave,
 * and that a deferred or launch deeplink reaches the app or the server.
 */
package sdk

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.util.Base64
import app.signing.AnalyticsFacade
import app.signing.AttributionListener
import app.signing.AttributionStatus
import app.signing.DeeplinkLauncher
import app.signing.UserIdListener
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.ReferrerDetails
import ir.metrix.AttributionData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListenersAndDeeplinkTest {
    /**
     * Clears the staged referrer so it cannot reach the next test.
     */
    @After
    fun noReferrer() = InstallReferrerClient.setDeviceReferrer(null)

    @Test
    fun userIdListenerGetsTheIdTheServerGave() {
        val host = SdkHost().start()
        var got: String? = null
        // The listener is set before open, so it is in place when the id comes back.
        AnalyticsFacade.setUserIdListener(object : UserIdListener { override fun onUserIdReceived(id: String) { got = id } })
        host.open()
        AnalyticsFacade.trackUserAttributes(mapOf("a" to "b"))
        host.settle()
        // parcels[1] is the parcel sent after the user id arrived; the first one carries an empty
        // userId, as StartAndSessionTest shows.
        assertEquals((host.server.parcels[1]["header"] as Map<*, *>)["userId"], got)
        assertEquals(36, got!!.length)
    }

    @Test
    fun attributionListenerGetsAttributedWithTheManifestTrackerToken() {
        val host = SdkHost().start()
        val got = mutableListOf<AttributionData>()
        AnalyticsFacade.setAttributionListener(object : AttributionListener { override fun onAttributionChanged(data: AttributionData) { got += data } })
        host.open()
        // tok1 is SdkHost's default metrix_trackerToken meta-data.
        assertEquals(listOf(AttributionStatus.ATTRIBUTED to "tok1"), got.map { it.status to it.trackerToken })
    }

    @Test
    fun deferredDeeplinkIsOfferedToTheLauncherAndOpened() {
        val link = "myapp://promo/1"
        val encoded = Base64.encodeToString(link.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        // The referrer is staged before start; the link is URL-safe Base64 without line breaks.
        InstallReferrerClient.setDeviceReferrer(ReferrerDetails("utm_source=x&is_deeplink=true&metrix_deeplink=$encoded"))
        val host = SdkHost().start()
        val component = ComponentName(host.app, MainActivity::class.java)
        shadowOf(host.app.packageManager).apply {
            addActivityIfNotPresent(component)
            addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("myapp") })
        }
        val offered = mutableListOf<Uri>()
        // add returns true, so the launcher accepts every link.
        AnalyticsFacade.setDeeplinkLauncher(object : DeeplinkLauncher { override fun launchReceivedDeeplink(deeplink: Uri) = offered.add(deeplink) })
        host.open()
        assertEquals(listOf(Uri.parse(link)), offered)
        val started = shadowOf(host.app).nextStartedActivity
        // The opened intent is a VIEW of the same link, held to this app's package by the next
        // check.
        assertEquals(Intent.ACTION_VIEW to Uri.parse(link), started.action to started.data)
        assertEquals(host.app.packageName, started.`package`)
    }

    @Test
    fun viewDeeplinkTokenReachesTheServer() {
        val host = SdkHost().start()
        // A VIEW launch whose link carries metrix_token yields one SYSTEM deeplinkLaunch event
        // with that token.
        host.open(intent = Intent(Intent.ACTION_VIEW, Uri.parse("myapp://x?metrix_token=abc")))
        val event = host.events("SYSTEM").single()
        assertEquals("deeplinkLaunch" to mapOf("metrix_token" to "abc"), event["name"] to event["attributes"])
    }
}
