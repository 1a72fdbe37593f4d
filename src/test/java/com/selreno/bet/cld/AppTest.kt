/*
 * Checks the app end to end under Robolectric: that launch starts push and analytics with the
 * service keys, that the splash loads the Firestore or stored link into a WebView, and how the web
 * screen answers the engine's callbacks. Firestore documents come from a temporary JSON file named
 * through a system property, and Amplitude uploads go to a loopback HTTP server started before
 * each test. Web-screen tests begin with openTheWebScreen, then call the app's WebViewClient and
 * WebChromeClient directly, since Robolectric's WebView loads nothing by itself.
 */
package com.selreno.bet.cld

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.app.Instrumentation
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.*
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.amplitude.api.Amplitude
import com.onesignal.OneSignal
import com.selreno.bet.cld.activity.MainActivity
import com.selreno.bet.cld.enumerations.ServiceKeys
import com.selreno.bet.cld.storage.StorageManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebSettings

@RunWith(RobolectricTestRunner::class)
class AppTest {

    /**
     * Gives each test fresh files for documents(), which are removed afterwards.
     */
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Read on each use because Robolectric makes a new application for every test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Carries the '; wv' marker, so the user-agent check can tell whether the app removed it.
     */
    private val agent = "Mozilla/5.0 (Linux; Android 15; wv) Chrome/120.0 Mobile Safari/537.36"
    /**
     * Set by openTheWebScreen, which tests must call before reading splash or webView.
     */
    private lateinit var splash: Activity
    private lateinit var webView: WebView
    /**
     * Read through the shadow each time, so it sees whichever chrome client the app set last.
     */
    private val chrome get() = shadowOf(webView).webChromeClient

    // What Amplitude uploads to a loopback server that its server URL points at: (API key, event)
    private val events = mutableListOf<Pair<String, JSONObject>>()
    /**
     * Port 0 lets the system pick a free port, and a backlog of 0 asks for the default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before
    fun startAmplitudeServer() {
        // Amplitude posts a form whose client field holds the API key and whose e field holds a
        // JSON array of events. For example, client=K&e=[{..},{..}] adds two pairs (K, event).
        server.createContext("/") { exchange ->
            val form = exchange.requestBody.readBytes().decodeToString().split("&")
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val uploaded = JSONArray(form["e"])
            // Locked because the server handles requests on its own thread while the test reads
            // the list.
            synchronized(events) { for (i in 0 until uploaded.length()) events += form.getValue("client") to uploaded.getJSONObject(i) }
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1)
        }
        server.start()
        // Points the shared Amplitude instance at whatever port the server got.
        Amplitude.getInstance().setServerUrl("http://127.0.0.1:${server.address.port}/")
    }

    @After
    fun stopAmplitudeServer() = server.stop(0)

    // The API key that the first event of that type (and url) was uploaded with
    private fun uploaded(type: String, url: String? = null): String? {
        fun find() = synchronized(events) {
            // url is compared only when given, so uploaded("open_app") matches any open_app event.
            events.firstOrNull { (_, e) -> e["event_type"] == type && (url == null || e.getJSONObject("event_properties")["url"] == url) }
        }
        // Each round forces an upload, because the SDK batches events and sends them from its own
        // thread. After about ten seconds with no match, this gives null.
        Host.idleUntil { Amplitude.getInstance().uploadEvents(); find() != null }
        return find()?.first
    }

    private fun documents(json: String) = System.setProperty("firestore.documents", folder.newFile().apply { writeText(json) }.path)

    /**
     * Gives null for a null WebView, so a splash that never ends fails the equality checks instead
     * of throwing.
     */
    private fun loaded(webView: WebView?) = webView?.let { shadowOf(it).lastLoadedUrl }

    @Test
    fun appStartsPushAndAnalyticsWithTheServiceKeys() {
        assertSame(app, App.getInstance())
        // OneSignal keeps the app id pending until its remote params come; its server can't be reached here
        val pending = OneSignal::class.java.getDeclaredMethod("getDelayedInitParams").apply { isAccessible = true }.invoke(null)
        assertEquals(ServiceKeys.ONESIGNAL.key, pending.javaClass.getDeclaredMethod("getAppId").apply { isAccessible = true }.invoke(pending))
        Host.launch()
        assertEquals(ServiceKeys.AMPLITUDE.key, uploaded("open_app"))
    }

    @Test
    fun splashRunsFullScreenLogsTheOpeningAndFillsItsBar() {
        documents("""{"config/link": {"link": "https://example.org/"}}""")
        val controller = Host.launch()
        val splash = controller.get()
        val decor = splash.window.decorView
        // Only the FULLSCREEN and HIDE_NAVIGATION bits are compared, so other flags such as
        // IMMERSIVE_STICKY may differ.
        val fullScreen = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        assertEquals(fullScreen, decor.systemUiVisibility and fullScreen)
        // After focus returns and the flags are cleared and reported, the splash must hide the
        // bars again within the second idled below.
        controller.windowFocusChanged(true)
        decor.systemUiVisibility = 0
        decor.dispatchSystemUiVisibilityChanged(0)
        shadowOf(splash.mainLooper).idleFor(Duration.ofSeconds(1))
        assertEquals(fullScreen, decor.systemUiVisibility and fullScreen)

        val bar = splash.findViewById<ProgressBar>(R.id.splashProgressBar)
        assertNotNull(Host.webView(splash))
        // Host.webView has already waited for the WebView, and by then the bar must read 100.
        assertEquals(100, bar.progress)
        assertNotNull(uploaded("open_app"))
    }

    @Test
    fun firstRunLoadsTheFirestoreLinkAndWithoutOneStaysOnTheSplash() {
        documents("""{"config/link": {"link": "https://example.org/start"}}""")
        assertEquals("https://example.org/start", loaded(Host.webView(Host.launch().get())))

        // A document without a link never reaches the callback. The splash must still fill its
        // bar, then keep its image and add no WebView.
        documents("""{"config/link": {}}""")
        val splash = Host.launch().get()
        assertTrue(Host.idleUntil { splash.findViewById<ProgressBar>(R.id.splashProgressBar).progress == 100 })
        // The sleep and idle give any late step after the bar fills a chance to run before the
        // checks.
        Thread.sleep(300)
        shadowOf(splash.mainLooper).idle()
        assertTrue(Host.webViews(splash).isEmpty())
        assertNotNull(splash.findViewById(R.id.imageView))
    }

    @Test
    fun returningRunLoadsTheStoredLinkWithoutFirestore() {
        // Firestore offers a different link, so loading the stored one shows that the stored URL
        // wins. single() shows that no second WebView was added for the Firestore link.
        documents("""{"config/link": {"link": "https://example.org/firestore"}}""")
        StorageManager.firstUrl = "https://example.org/stored"
        val splash = Host.launch().get()
        assertNotNull(Host.webView(splash))
        Thread.sleep(300)
        shadowOf(splash.mainLooper).idle()
        assertEquals("https://example.org/stored", loaded(Host.webViews(splash).single()))
    }

    @Test
    fun firstFinishedPageIsRememberedAndEveryPageLogged() {
        documents("""{"config/link": {"link": "https://example.org/first"}}""")
        val webView = Host.webView(Host.launch().get())!!
        val client = shadowOf(webView).webViewClient
        // Called by hand because Robolectric's WebView never finishes a page. The first call
        // stores the URL, and the second must leave it alone.
        client.onPageFinished(webView, webView.url)
        webView.loadUrl("https://example.org/second")
        client.onPageFinished(webView, webView.url)
        // The raw preference is read, so StorageManager's fallback text cannot pass for a stored
        // URL.
        assertEquals("https://example.org/first", app.getSharedPreferences("storage", 0).getString("firstUrl", null))
        // After two finished pages the counter stands at 1, so the second page does not raise it.
        assertEquals(1, StorageManager.webViewPageCounter)
        assertNotNull(uploaded("open_url", "https://example.org/first"))
        assertNotNull(uploaded("open_url", "https://example.org/second"))
        // A fresh launch in the same test reads the stored URL and loads it.
        assertEquals("https://example.org/first", loaded(Host.webView(Host.launch().get())))
    }

    @Test
    fun emptyPageOpensTheMainScreen() {
        openTheWebScreen()
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
        // the engine hands back the page's markup as a JSON string
        val pageHtml = shadowOf(webView).lastEvaluatedJavascriptCallback
        // Markup whose body has text must keep the web screen. Only an empty body starts
        // MainActivity.
        pageHtml.onReceiveValue("\"\\u003Chtml>\\u003Chead>\\u003C/head>\\u003Cbody>Hi\\u003C/body>\\u003C/html>\"")
        assertNull(shadowOf(app).nextStartedActivity)
        pageHtml.onReceiveValue("\"\\u003Chtml>\\u003Chead>\\u003C/head>\\u003Cbody>\\u003C/body>\\u003C/html>\"")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        // Built from the started intent to show that MainActivity sets up and puts its layout into
        // the content view.
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertNotNull(main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
    }

    // The web screen of a returning run: the tests below play the engine's part through the app's own clients
    private fun openTheWebScreen() {
        // Set before launch so the app reads this agent when it configures the WebView.
        ShadowWebSettings.setDefaultUserAgent(agent)
        // A stored URL means Firestore is skipped, and the counter of 1 matches the state the page
        // test above leaves after its first finished page.
        StorageManager.firstUrl = "https://example.org/"
        StorageManager.webViewPageCounter = 1
        splash = Host.launch().get()
        webView = Host.webView(splash)!!
    }

    /**
     * A main-frame GET with a user gesture, which is enough for shouldOverrideUrlLoading to read
     * the URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun openPopup(): WebView {
        val transport = webView.WebViewTransport()
        // The app must put its new WebView into the transport and return true; transport.webView
        // is then the popup.
        assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain(Handler(splash.mainLooper), 0, transport)))
        return transport.webView
    }

    /**
     * Takes the next started intent off the queue, so each call checks and uses up one start.
     */
    private fun startedView(url: String) = shadowOf(app).nextStartedActivity.let { it.action == Intent.ACTION_VIEW && it.data == Uri.parse(url) }

    @Test
    fun webScreenReplacesTheSplashWithOneConfiguredWebView() {
        openTheWebScreen()
        assertNull(splash.findViewById(R.id.imageView))
        assertNull(splash.findViewById(R.id.splashProgressBar))
        // Exactly one WebView is left in the container, with the splash image and bar gone.
        assertEquals(listOf(webView), Host.webViews(splash))
        assertEquals("https://example.org/", loaded(webView))
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && supportMultipleWindows())
            // The expected agent is the default one with '; wv' removed.
            assertEquals(agent.replace("; wv", ""), userAgentString)
        }
        assertTrue(CookieManager.getInstance().acceptCookie())

        val progressBar = splash.findViewById<View>(R.id.progressBar)
        // A progress of 10 right after launch keeps the bar hidden. Progress 50 after a 600 ms
        // sleep shows it, and 100 hides it again, so the bar depends on elapsed time as well as on
        // progress.
        chrome.onProgressChanged(webView, 10)
        assertEquals(View.GONE, progressBar.visibility)
        Thread.sleep(600)
        chrome.onProgressChanged(webView, 50)
        assertEquals(View.VISIBLE, progressBar.visibility)
        chrome.onProgressChanged(webView, 100)
        assertEquals(View.GONE, progressBar.visibility)
        assertEquals(View.VISIBLE, webView.visibility)
        // Instrumentation runs pause and resume on the activity, which must pass them on to the
        // WebView.
        with(Instrumentation()) { callActivityOnPause(splash); callActivityOnResume(splash) }
        assertTrue(shadowOf(webView).wasOnPauseCalled() && shadowOf(webView).wasOnResumeCalled())
    }

    @Test
    fun outsideLinksOpenWithActionViewAndWebLinksStay() {
        openTheWebScreen()
        val client = shadowOf(webView).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123")))
        assertTrue(startedView("tel:123"))
        // From here, starting an activity that nothing handles throws. The app must therefore
        // catch the unknown scheme and still return true.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("unknown-scheme:x")))
        // https links return false so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://example.org/next")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://m.facebook.com/oauth/error?x=1")))
        // Because tel was already taken off the queue, this null shows that the unknown scheme and
        // the oauth error page opened nothing.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun popupsOpenOnTopAndCloseBackToTheWebViewBelow() {
        openTheWebScreen()
        val popup = openPopup()
        assertEquals(listOf(webView, popup), Host.webViews(splash))
        // The WebView below is hidden while the popup is on top.
        assertEquals(View.GONE, webView.visibility)
        // Both closes are delivered, the popup's client first. Afterwards only the first WebView
        // remains, shown again.
        shadowOf(popup).webChromeClient.onCloseWindow(popup)
        chrome.onCloseWindow(webView)
        assertEquals(listOf(webView), Host.webViews(splash))
        assertEquals(View.VISIBLE, webView.visibility)
    }

    @Test
    fun backGoesBackClosesPopupsAndLeavesTheApp() {
        openTheWebScreen()
        shadowOf(webView).pushEntryToHistory("https://example.org/a")
        shadowOf(webView).pushEntryToHistory("https://example.org/b")
        // Two pushed entries make canGoBack true, so this back calls goBack and leaves the WebView
        // at its first entry. The second back closes the popup, and the third back, with neither
        // left, finishes the activity.
        splash.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        openPopup()
        splash.onBackPressed()
        assertEquals(listOf(webView), Host.webViews(splash))
        assertEquals(View.VISIBLE, webView.visibility)
        assertFalse(splash.isFinishing)
        splash.onBackPressed()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun fileInputOpensTheChooserAndHandsBackThePickOrNull() {
        openTheWebScreen()
        val picked = mutableListOf<List<Uri>?>()
        // Records each pick handed back, null included, in order.
        val callback = ValueCallback<Array<Uri>> { picked += it?.toList() }
        chrome.onShowFileChooser(webView, callback, null)
        val chooser = shadowOf(splash).nextStartedActivityForResult.intent
        @Suppress("DEPRECATION")
        val content = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_GET_CONTENT, "*/*"), listOf(chooser.action, content.action, content.type))
        val file = Uri.parse("content://files/photo.jpg")
        // An OK result with a data URI gives a one-item array, and the cancelled one below gives
        // null, so picked ends as [[file], null].
        shadowOf(splash).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        chrome.onShowFileChooser(webView, callback, null)
        shadowOf(splash).receiveResult(shadowOf(splash).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(file), null), picked)
    }

    @Test
    fun cameraRequestIsGrantedOnceTheCameraPermissionIs() {
        openTheWebScreen()
        var grants = 0
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.EMPTY
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { grants++ }
            override fun deny() {}
        }
        // With the permission already held, the request is granted at once. Once it is denied, the
        // app asks for CAMERA and grants only when the result comes back granted, so grants goes
        // 1, 1, 2.
        shadowOf(app).grantPermissions(CAMERA)
        chrome.onPermissionRequest(request)
        shadowOf(app).denyPermissions(CAMERA)
        chrome.onPermissionRequest(request)
        assertEquals(1, grants)
        val asked = shadowOf(splash).lastRequestedPermission
        assertArrayEquals(arrayOf(CAMERA), asked.requestedPermissions)
        shadowOf(app).grantPermissions(CAMERA)
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(2, grants)
    }

    @Test
    fun downloadsOpenTheirUrlWithActionView() {
        openTheWebScreen()
        // The arguments are url, user agent, content disposition, MIME type and content length.
        shadowOf(webView).downloadListener.onDownloadStart("https://example.org/a.pdf", agent, "", "application/pdf", 10)
        assertTrue(startedView("https://example.org/a.pdf"))
        // Starting an unhandled activity now throws, so the listener must catch the unknown
        // scheme. The test passes if no exception escapes.
        shadowOf(app).checkActivities(true)
        shadowOf(webView).downloadListener.onDownloadStart("unknown-scheme:x", agent, "", "", 0)
    }

    @Test
    fun fullscreenVideoShowsInItsContainerAndGoesBack() {
        openTheWebScreen()
        val fullscreen = splash.findViewById<FrameLayout>(R.id.fullscreenContainer)
        val video = View(splash)
        var hidden = false
        // hidden records whether the app called onCustomViewHidden on the callback.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(fullscreen.visibility, webView.visibility))
        assertSame(video, fullscreen.getChildAt(0))
        // Hiding must remove the video, show the WebView again and call the callback.
        chrome.onHideCustomView()
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(fullscreen.visibility, webView.visibility))
        assertEquals(0, fullscreen.childCount)
        assertTrue(hidden)
    }
}
