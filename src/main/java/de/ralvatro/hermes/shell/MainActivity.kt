/*
 * Hosts the shop web app in a WebView and manages the native screen around it. This includes a
 * splash and spinner until the first page finishes, an error layout with retry, and a toolbar
 * shown only when the page leaves the shop's hosts. Geolocation is given only to those hosts. The
 * WebViewClient callbacks share the hasError and isLoaded flags with onResume and the retry
 * button. The updated timestamp is saved with the URL across recreation, and onResume uses it to
 * reload once more than five minutes have passed.
 */
package de.ralvatro.hermes.shell

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import de.ralvatro.hermes.shell.shared.WebAppInterface

import kotlinx.android.synthetic.main.ac_main.*

import java.net.URL
import java.nio.charset.Charset

class MainActivity : AppCompatActivity() {


    /**
     * Origin and callback of a geolocation prompt waiting on the runtime permission dialog;
     * onRequestPermissionsResult answers through them, and a newer prompt overwrites them.
     */
    private var geolocationOrigin: String? = null
    private var geolocationCallback: GeolocationPermissions.Callback? = null

    /**
     * Request code that links requestPermissions in GeoWebChromeClient to its result in
     * onRequestPermissionsResult.
     */
    private val REQUEST_FINE_LOCATION = 1

    /**
     * Switches between the splash overlay with spinner (true) and the page content (false);
     * errorLayout is left untouched either way.
     */
    private fun showLoadingView(isShow: Boolean) {
        if (isShow) {
            this.findViewById<LinearLayout>(R.id.content).visibility = View.GONE
            this.findViewById<RelativeLayout>(R.id.splashLayout).visibility = View.VISIBLE
            this.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        } else {
            this.findViewById<LinearLayout>(R.id.content).visibility = View.VISIBLE
            this.findViewById<RelativeLayout>(R.id.splashLayout).visibility = View.GONE
            this.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_FINE_LOCATION) {
            // An interrupted request delivers no results; treat it as denied
            val allow = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            // Retain is false, so the WebView asks again on the origin's next geolocation request.
            geolocationCallback?.invoke(geolocationOrigin, allow, false)
        }
    }

    inner class GeoWebChromeClient : WebChromeClient() {
        /**
         * Location is allowed only for hosts in the space-separated domains string or the host of
         * customerShopUrl; e.g. an origin whose host is not in that list is denied at once. On M
         * and later, a missing runtime permission opens the system dialog unless a rationale
         * should be shown, in which case the prompt is denied. Below M it is granted without a
         * runtime check.
         */
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            // Only the shop's own hosts get the location
            val host = Uri.parse(origin).host
            if (!getString(R.string.domains).split(" ").contains(host) && URL(getString(R.string.customerShopUrl)).host != host) {
                return callback.invoke(origin, false, false)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_FINE_LOCATION)
                        // The permission request answers asynchronously, so the prompt is parked
                        // here for onRequestPermissionsResult.
                        geolocationOrigin = origin
                        geolocationCallback = callback
                    } else {
                        callback.invoke(origin, false, false)
                    }
                } else {
                    callback.invoke(origin, true, false)
                }
            } else {
                callback.invoke(origin, true, false)
            }
        }
    }

    // Pushwoosh is looked up by reflection so the build works without it
    private fun registerNotifications() {
        val pushwoosh = Class.forName("com.pushwoosh.Pushwoosh")
        val getInstance = pushwoosh.getMethod("getInstance")
        val registerForPushNotifications = pushwoosh.getMethod("registerForPushNotifications")
        // getInstance is static, so the object passed to invoke is ignored.
        val inst = getInstance.invoke(pushwoosh)
        registerForPushNotifications.invoke(inst)
    }

    companion object {
        /**
         * Intent extra name; when true and useGoogleServices is set, the start URL gets
         * &openNews=true appended.
         */
        const val OPEN_NEWS_FLAG = "openNews"
    }

    /**
     * Set by a main-frame load error and cleared at each page start or retry; onPageFinished reads
     * it to choose the error or the content layout.
     */
    private var hasError = false
    /**
     * Turns true once any page finishes, even with an error; onResume shows the loading overlay
     * while it is false.
     */
    private var isLoaded = false
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface", "InlinedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ac_main)
        title = title.toString().toByteArray(Charsets.UTF_8).toString(Charset.forName("utf-8"))

        var openNews = false
        isLoaded = false
        // Host of the shop URL, compared with every started page's host to decide toolbar
        // visibility.
        val baseHost = URL(getString(R.string.customerShopUrl)).host

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)

        // Exposes WebAppInterface to page scripts as the global Android object.
        webView.addJavascriptInterface(WebAppInterface(this), "Android")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
        }
        webView.webChromeClient = GeoWebChromeClient()
        webView.settings.setGeolocationEnabled(true)

        webView.webViewClient = object : WebViewClient() {

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only main-frame failures count, so a failed image or script inside a page does
                // not bring up the error layout.
                if (request?.isForMainFrame == true) hasError = true
                super.onReceivedError(view, request, error)
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                hasError = false
                super.onPageStarted(view, url, favicon)
                val host = Uri.parse(url).host
                val domains = getString(R.string.domains)
                // The toolbar with Home and Reload appears only on hosts outside the domains list
                // and the shop host, giving the user a way back.
                if (domains.split(" ").contains(host) || baseHost == host) {
                    toolbar.visibility = View.GONE
                } else {
                    toolbar.visibility = View.VISIBLE
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Any URL starting with tel, such as tel:123, opens the dialer instead of loading;
                // returning false lets the WebView load every other URL itself.
                return if (url.startsWith("tel")) {
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse(url)
                    startActivity(intent)
                    true
                } else {
                    false
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // On error the splash stays as the backdrop behind the error layout and the
                // spinner stops.
                if (hasError) {
                    splashLayout.visibility = View.VISIBLE
                    progress.visibility = View.GONE
                    errorLayout.visibility = View.VISIBLE
                } else {
                    splashLayout.visibility = View.GONE
                    progress.visibility = View.GONE
                    errorLayout.visibility = View.GONE
                    content.visibility = View.VISIBLE
                }
                // Because it is set after errors too, onResume won't cover the error layout with
                // the spinner.
                isLoaded = true
            }
        }

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        if (resources.getBoolean(R.bool.useGoogleServices)) {
            registerNotifications()
            openNews = intent.getBooleanExtra(OPEN_NEWS_FLAG, false)
        }

        // Openness wins over restore: a fresh start loads the shop URL, while a recreation loads
        // the saved URL only if the WebView isn't already on it and keeps the saved timestamp so
        // the five-minute check counts from the original load.
        if (openNews) {
            // The & separator expects customerShopUrl to already carry a query part.
            webView.loadUrl(getString(R.string.customerShopUrl) + "&openNews=true")
            updated = System.currentTimeMillis()
        } else if (savedInstanceState == null) {
            webView.loadUrl(getString(R.string.customerShopUrl))
            updated = System.currentTimeMillis()
        } else if (webView.url != savedInstanceState.getString("url")) {
            webView.loadUrl(savedInstanceState.getString("url"))
            updated = savedInstanceState.getLong("LAST_UPDATED")
        }
        // Exposes this activity to page scripts under this name, so pages can call share.
        webView.addJavascriptInterface(this, "shell_jdskfndhs")

        // Inflate items into the Toolbar
        toolbar.inflateMenu(R.menu.ac_main)

        // Set the listeners
        toolbar.setOnMenuItemClickListener {

            // Returning true marks the menu click as handled; unknown items fall through as
            // unhandled.
            when (it.itemId) {
                R.id.action_home -> {
                    webView.loadUrl(getString(R.string.customerShopUrl))
                    true
                }
                R.id.action_reload -> {
                    webView.reload()
                    true
                }
                else -> false
            }
        }

        // Clears the error state and shows the splash with spinner before reloading; onPageStarted
        // and onPageFinished then settle the final layout.
        retryButton.setOnClickListener {
            hasError = false
            errorLayout.visibility = View.GONE
            splashLayout.visibility = View.VISIBLE
            progress.visibility = View.VISIBLE
            webView.reload()
        }
    }

    override fun onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when no history is
        // left.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The keys url and LAST_UPDATED are read back in onCreate when the activity is recreated.
        outState.putString("url", webView.url)
        outState.putLong("LAST_UPDATED", updated)
    }

    /**
     * Time in ms of the last full load; 0 means none yet, which turns off the refresh in onResume.
     */
    private var updated = 0L
    override fun onResume() {
        super.onResume()
        // 5 * 60 * 1000 = 300000 ms; returning after six minutes reloads and restarts the timer,
        // returning after four changes nothing.
        if (updated != 0L && (System.currentTimeMillis() - updated) > 5 * 60 * 1000) {
            isLoaded = false
            webView.reload()
            updated = System.currentTimeMillis()
        }
        // Also true on first start, since onResume runs before the initial page finishes, so the
        // splash shows during the first load.
        if (!isLoaded) {
            showLoadingView(true)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    @android.webkit.JavascriptInterface
    fun share(message: String) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_TEXT, message)
        shareIntent.type = "text/plain"
        startActivity(shareIntent)
    }
}
