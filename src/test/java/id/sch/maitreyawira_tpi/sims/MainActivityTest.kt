/*
 * Robolectric tests that drive MainActivity, FcmService and FcmRegistrar against a local HTTP
 * server. The server records each request's headers, with its method, URI and body, in a queue. It
 * answers with the current status field, so a test can change the reply partway through. Tests set
 * cookies through CookieManager and call the web client's onPageFinished directly. They then wait
 * on a registrar callback to know its background work is done.
 */
package id.sch.maitreyawira_tpi.sims

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val store = FcmTokenStore.INSTANCE
    /**
     * With a capacity of nine, add throws once a test triggers more requests than that.
     */
    private val requests = ArrayBlockingQueue<Pair<Headers, String>>(9)
    private var status = 200
    /**
     * Port 0 lets the system pick a free port, which url reads back; JUnit builds a new instance,
     * and so a new server, for each test.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            requests.add(ex.requestHeaders to "${ex.requestMethod} ${ex.requestURI} ${ex.requestBody.readBytes().decodeToString()}")
            // A length of -1 sends no response body; status is read per request, so setting it
            // affects only later calls.
            ex.sendResponseHeaders(status, -1)
            ex.close()
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"

    @After
    fun stopServer() = server.stop(0)

    /**
     * The server URL goes in as intent data, so the activity loads it instead of base_url; setup
     * takes the activity through create, start and resume.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_MAIN, Uri.parse(url)).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()

    /**
     * Clearing first means the server URL holds exactly the given cookies.
     */
    private fun cookies(vararg cookies: String) = CookieManager.getInstance().run {
        removeAllCookies(null)
        cookies.forEach { setCookie(url, it) }
    }

    // The registrar runs one call at a time: its answer means every earlier call has finished.
    private fun register(base: String = url, csrf: String? = null): Triple<Boolean, Int, String> {
        val answer = ArrayBlockingQueue<Triple<Boolean, Int, String>>(1)
        FcmRegistrar.registerAsync(base, "tok", csrf) { success, code, message -> answer.add(Triple(success, code, message)) }
        // A timeout after 20 seconds gives null, and the !! then fails the test.
        return answer.poll(20, TimeUnit.SECONDS)!!
    }

    private fun pageFinished(activity: MainActivity) {
        val web = activity.findViewById<WebView>(R.id.web)!!
        // Calls onPageFinished directly, then makes a second call to localhost, which has no
        // cookies and so answers no-cookie without a request; that answer marks the page's own
        // call as finished.
        shadowOf(web).webViewClient.onPageFinished(web, url)
        assertEquals(Triple(false, 0, "no-cookie"), register("http://localhost:1"))
    }

    @Test
    fun startShowsCenterCroppedSplashOverSite() {
        val activity = launch()
        val web = activity.findViewById<WebView>(R.id.web)!!
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        val splash = activity.findViewById<CenterCropVideoView>(R.id.splash)!!
        assertTrue(splash.isPlaying)
        assertEquals("android.resource://${activity.packageName}/${R.raw.splash}", shadowOf(splash).videoURIString)
        val exactly = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        val measure = { splash.measure(exactly(1080), exactly(1920)); splash.measuredWidth to splash.measuredHeight }
        // Before the player is prepared, the view takes the exact size it is given.
        assertEquals(1080 to 1920, measure())
        shadowOf(splash).onPreparedListener.onPrepared(object : MediaPlayer() {
            override fun getVideoWidth() = 320
            override fun getVideoHeight() = 180
        })
        // A 320x180 video fills the 1920 height at 16:9, so its width grows past 1080 to 3414 and
        // the sides are cropped off.
        assertEquals(3414 to 1920, measure())
        shadowOf(splash).onCompletionListener.onCompletion(null)
        assertEquals(View.GONE, splash.visibility)
    }

    @Test
    fun newTokenIsStoredAndChangeResetsRegistration() {
        val service = Robolectric.setupService(FcmService::class.java)
        service.onNewToken("a")
        store.setRegistered(service, true)
        // Saving the same token again keeps the registered mark; only a different token clears it.
        service.onNewToken("a")
        assertTrue(store.isRegistered(service))
        service.onNewToken("b")
        assertEquals("b", store.getToken(service))
        assertFalse(store.isRegistered(service))
        store.setRegistered(service, true)
        // clearRegistration drops the mark but keeps the token.
        store.clearRegistration(service)
        assertFalse(store.isRegistered(service))
        assertEquals("b", store.getToken(service))
    }

    @Test
    fun loadedPageRegistersTokenOnce() {
        val activity = launch()
        store.saveToken(activity, "tok")
        cookies("theme=dark", "laravel_session=s", "XSRF-TOKEN=a%3Db")
        pageFinished(activity)
        assertTrue(store.isRegistered(activity))
        // The second page finish sees the mark and sends nothing, so the queue holds exactly one
        // request.
        pageFinished(activity)
        val (headers, request) = requests.single()
        assertEquals("POST /notifications/fcm-token {\"token\":\"tok\",\"device_type\":\"android\"}", request)
        // Every cookie for the site is forwarded, unrelated ones included, in the order it was
        // set.
        assertEquals("theme=dark; laravel_session=s; XSRF-TOKEN=a%3Db", headers.getFirst("Cookie"))
        // The X-XSRF-TOKEN header carries the URL-decoded cookie value: a%3Db becomes a=b.
        assertEquals("a=b", headers.getFirst("X-XSRF-TOKEN"))
        assertEquals("XMLHttpRequest", headers.getFirst("X-Requested-With"))
    }

    @Test
    fun refusedOrFailedRegistrationIsReported() {
        // With no cookies, only an XSRF token, or only a session cookie, the call is refused with
        // code 0, and no request reaches the server.
        assertEquals(Triple(false, 0, "no-cookie"), register())
        cookies("XSRF-TOKEN=x")
        assertEquals(Triple(false, 0, "no-session-cookie names=XSRF-TOKEN"), register())
        cookies("laravel_session=s")
        assertEquals(Triple(false, 0, "laravel_session"), register())
        assertTrue(requests.isEmpty())

        status = 419
        // With a session cookie and an explicit csrf, the request is sent; a 419 reply comes back
        // as the code and as http-419 in the message.
        assertEquals(Triple(false, 419, "names=laravel_session http-419"), register(csrf = "c"))
        assertEquals("c", requests.remove().first.getFirst("X-CSRF-TOKEN"))
        val activity = launch()
        store.saveToken(activity, "tok")
        cookies("laravel_session=s", "XSRF-TOKEN=x")
        // The page-driven call also gets 419, so the registered mark stays unset.
        pageFinished(activity)
        assertEquals(1, requests.size)
        assertFalse(store.isRegistered(activity))

        // Once the server is stopped, the connection fails; the code is -1 and the message starts
        // with the exception's class name.
        server.stop(0)
        val (success, code, message) = register()
        assertEquals(false to -1, success to code)
        assertTrue(message, message.startsWith("ConnectException: "))
    }
}
