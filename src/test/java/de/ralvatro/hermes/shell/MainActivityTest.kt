/*
 * Drives MainActivity under Robolectric and checks what it does by reading shadows of its WebView
 * and of the activity itself. Each test builds a fresh activity with launch. It then feeds
 * WebViewClient or WebChromeClient callbacks by hand and asserts on view visibility, loaded URLs,
 * reload counts and started intents. The Pushwoosh singleton outlives single tests, so the push
 * test resets its flag first. The restart tests save a Bundle from one controller and set up a
 * second activity from it.
 */
package de.ralvatro.hermes.shell

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import com.pushwoosh.Pushwoosh
import de.ralvatro.hermes.shell.shared.WebAppInterface
import kotlinx.android.synthetic.main.ac_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val shopUrl = app.getString(R.string.customerShopUrl)
    /**
     * A getter, so the package manager is asked on every use rather than once per test instance.
     */
    private val launcher get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /**
     * setup() runs create, start, postCreate, resume and visible, so the activity has already
     * begun loading before any assertion.
     */
    private fun launch(intent: Intent = launcher) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * The shadow records lastLoadedUrl and the reload and goBack counts that the tests compare
     * against.
     */
    private val MainActivity.web get() = shadowOf(webView)

    /**
     * Hidden means GONE here, so a view left INVISIBLE fails just as a visible one would.
     */
    private fun assertShown(shown: Boolean, vararg views: View) =
        views.forEach { assertEquals(if (shown) View.VISIBLE else View.GONE, it.visibility) }

    @Test
    fun launchLoadsTheShopBehindTheLoadingView(): Unit = with(launch().get()) {
        assertEquals(shopUrl, web.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(web.getJavascriptInterface("Android") is WebAppInterface)
        // The activity registers itself as a second page interface, which is why pageSharesText
        // can call share() on it directly.
        assertSame(this, web.getJavascriptInterface("shell_jdskfndhs"))
        assertShown(false, content)
        assertShown(true, splashLayout, progress)
    }

    @Test
    fun loadedPageShowsTheContent(): Unit = with(launch().get()) {
        web.webViewClient.onPageStarted(webView, shopUrl, null)
        web.webViewClient.onPageFinished(webView, shopUrl)
        assertShown(true, content)
        assertShown(false, splashLayout, progress, errorLayout)
    }

    @Test
    fun loadErrorShowsTheErrorViewAndRetryReloads(): Unit = with(launch().get()) {
        val error = object : WebResourceError() { override fun getErrorCode() = -2; override fun getDescription() = "" }
        for (mainFrame in listOf(false, true)) {
            // Proxy answers getUrl with Uri.EMPTY and every other method with mainFrame, so
            // isForMainFrame takes the loop value. The sub-frame pass must leave errorLayout gone
            // even after onPageFinished, and only the main-frame pass shows it.
            val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ -> if (m.name == "getUrl") Uri.EMPTY else mainFrame }
            web.webViewClient.onReceivedError(webView, request as WebResourceRequest, error)
            web.webViewClient.onPageFinished(webView, shopUrl)
            assertShown(mainFrame, errorLayout)
        }
        // After a main-frame error the splash stays up, but its progress indicator is hidden.
        assertShown(true, splashLayout)
        assertShown(false, progress)

        retryButton.performClick()
        assertShown(false, errorLayout)
        assertShown(true, splashLayout, progress)
        assertEquals(1, web.reloadInvocations)
    }

    @Test
    fun toolbarHidesOnTheShopsHostsOnly(): Unit = with(launch().get()) {
        // Every space-separated entry of R.string.domains plus the shop's own host is tried. A
        // foreign URL first brings the toolbar back, so each pass checks both directions.
        for (host in getString(R.string.domains).split(" ") + URL(shopUrl).host) {
            web.webViewClient.onPageStarted(webView, "https://elsewhere.example.org/", null)
            assertShown(true, toolbar)
            web.webViewClient.onPageStarted(webView, "https://$host/page", null)
            assertShown(false, toolbar)
        }
        // A URL with no host counts as foreign and shows the toolbar.
        web.webViewClient.onPageStarted(webView, "about:blank", null)
        assertShown(true, toolbar)
    }

    @Test
    fun toolbarMenuGoesHomeAndReloads(): Unit = with(launch().get()) {
        webView.loadUrl("https://elsewhere.example.org/")
        assertTrue(toolbar.menu.performIdentifierAction(R.id.action_home, 0))
        assertEquals(shopUrl, web.lastLoadedUrl)
        assertTrue(toolbar.menu.performIdentifierAction(R.id.action_reload, 0))
        assertEquals(1, web.reloadInvocations)
    }

    @Test
    fun telLinksDialAndOtherLinksStayInThePage(): Unit = with(launch().get()) {
        // True means the activity handled the URL itself: a tel: link starts ACTION_DIAL with the
        // same URI. The shop URL returns false and starts nothing.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView, "tel:+49301234"))
        val dial = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:+49301234"), dial.data)
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(webView, shopUrl))
        assertNull(shadowOf(this).nextStartedActivity)
    }

    @Test
    fun geolocationPromptAsksForThePermissionAndAnswersThePage() {
        val answers = mutableListOf<Pair<String?, Boolean>>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers += origin to allow }
        val origin = "https://shop.example.com"
        // Every prompt launches a new activity, so each permission request is seen alone, while
        // callback collects the answers from all of them.
        fun prompt(from: String = origin) = launch().get().apply { web.webChromeClient.onGeolocationPermissionsShowPrompt(from, callback) }
        // The third result is an empty grant array, as when the request is cancelled, and it must
        // be answered as a refusal.
        for (result in listOf(intArrayOf(PackageManager.PERMISSION_GRANTED), intArrayOf(PackageManager.PERMISSION_DENIED), intArrayOf())) {
            val activity = prompt()
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, result)
        }
        // With a rationale due, no request is made and the page is refused. Once the permission is
        // granted, no request is made and the page is allowed.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        assertNull(shadowOf(prompt()).lastRequestedPermission)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertNull(shadowOf(prompt()).lastRequestedPermission)
        val stranger = "https://elsewhere.example.org"
        prompt(stranger)
        // Trace: granted→true, denied→false, empty→false, rationale→false, already granted→true,
        // and the other origin gets false despite the granted permission.
        assertEquals(listOf(true, false, false, false, true).map { origin to it } + (stranger to false), answers)
    }

    @Test
    fun newsFromANotificationOpensTheNewsAndRegistersForPush() {
        // The singleton keeps its flag between tests, so it is cleared before launching.
        Pushwoosh.getInstance().registrationRequested = false
        val activity = launch(launcher.putExtra(MainActivity.OPEN_NEWS_FLAG, true)).get()
        // The OPEN_NEWS_FLAG extra makes the activity load the shop URL with "&openNews=true"
        // appended.
        assertEquals("$shopUrl&openNews=true", activity.web.lastLoadedUrl)
        assertTrue(Pushwoosh.getInstance().registrationRequested)
    }

    @Test
    fun pageSharesText(): Unit = with(launch().get()) {
        share("Pizza!")
        val sent = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("text/plain", sent.type)
        assertEquals("Pizza!", sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun backGoesBackInThePageThenLeaves(): Unit = with(launch().get()) {
        // With history the back press calls goBack once and the activity stays. Without history it
        // finishes.
        web.setCanGoBack(true)
        onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(isFinishing)
        web.setCanGoBack(false)
        onBackPressed()
        assertTrue(isFinishing)
    }

    /**
     * setup(state) hands the saved Bundle to the new activity's creation and restore steps.
     */
    private fun restart(state: Bundle) = Robolectric.buildActivity(MainActivity::class.java, launcher).setup(state).get()

    @Test
    fun stateKeepsThePageAcrossARestart() {
        val first = launch()
        first.get().webView.loadUrl("$shopUrl&page=2")
        val state = Bundle()
        first.saveInstanceState(state)
        // The page URL is saved under "url" and a positive timestamp under "LAST_UPDATED".
        assertEquals("$shopUrl&page=2", state.getString("url"))
        assertTrue(state.getLong("LAST_UPDATED") > 0)
        assertEquals("$shopUrl&page=2", restart(state).web.lastLoadedUrl)
    }

    @Test
    fun resumeReloadsAPageOlderThanFiveMinutes() {
        val recent = launch()
        // Pausing and resuming right after launch leaves the timestamp fresh, so nothing reloads.
        recent.pause().resume()
        assertEquals(0, recent.get().web.reloadInvocations)
        val state = Bundle()
        recent.saveInstanceState(state)
        // The timestamp is moved back 6 * 60 * 1000 = 360000 ms, so the restored activity sees a
        // stale page and reloads exactly once.
        state.putLong("LAST_UPDATED", System.currentTimeMillis() - 6 * 60 * 1000)
        assertEquals(1, restart(state).web.reloadInvocations)
    }
}
