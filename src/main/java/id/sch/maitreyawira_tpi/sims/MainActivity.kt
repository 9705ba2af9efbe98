/*
 * Shows a splash video over a WebView that loads the site, then registers the stored push token
 * with that site. The site address is the launching intent's data, or the base_url resource when
 * there is none. After each page finishes loading, the web client registers through FcmRegistrar
 * only if FcmTokenStore has a token that is not yet marked registered. Only a successful answer
 * sets that mark, so a failed attempt is tried again on the next page load.
 */
package id.sch.maitreyawira_tpi.sims

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val baseUrl = intent.dataString ?: getString(R.string.base_url)

        val splash = findViewById<CenterCropVideoView>(R.id.splash)!!
        // The view learns the video size only once the player is prepared, and requestLayout
        // re-measures it to crop with that size.
        splash.setOnPreparedListener { mp ->
            splash.videoWidth = mp.videoWidth
            splash.videoHeight = mp.videoHeight
            splash.requestLayout()
        }
        splash.setOnCompletionListener { splash.visibility = View.GONE }
        splash.setVideoURI(Uri.parse("android.resource://$packageName/${R.raw.splash}"))
        splash.start()

        val web = findViewById<WebView>(R.id.web)!!
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                val store = FcmTokenStore.INSTANCE
                val token = store.getToken(this@MainActivity)
                if (token == null || store.isRegistered(this@MainActivity)) return
                FcmRegistrar.registerAsync(baseUrl, token) { success, _, _ ->
                    if (success) store.setRegistered(this@MainActivity, true)
                }
            }
        }
        web.loadUrl(baseUrl)
    }
}
