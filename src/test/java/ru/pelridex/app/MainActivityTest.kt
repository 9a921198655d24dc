/*
 * Robolectric tests drive the launcher activity end to end. Each test publishes values to the
 * in-process Remote Config stub, launches the activity, and then feeds it WebView callbacks,
 * network changes, clicks and broadcasts through shadows. Outcomes are read from the fragment in
 * the container, view visibility, the WebView's last URL, dialogs, toasts, snackbars, download
 * requests and started activities. Work the activity posts to the main looper runs only on idle(),
 * so each step that posts work is followed by it before asserting.
 */
package ru.pelridex.app

import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.remoteconfig.RemoteConfigServer
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Publishes [config] to the Remote Config server (null: out of reach) and starts the launcher activity. */
    @Suppress("UNCHECKED_CAST")
    private fun launch(config: Map<String, String>? = null): MainActivity {
        // The stub reads this shared value, so each launch replaces what an earlier launch
        // published; null makes the fetch fail.
        RemoteConfigServer.published = config
        // The launcher class is read from the manifest's launch intent; the cast is unchecked,
        // hence the Suppress annotation.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Class.forName(intent.component!!.className) as Class<MainActivity>
        // setup() runs create through resume; idle then runs what start-up posted to the main
        // looper.
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        idle()
        return activity
    }

    /**
     * Runs the tasks due at the current fake clock time; delayed tasks wait until idleFor advances
     * the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * false leaves no active network, which the activity reads as offline; true makes connected
     * Wi-Fi the active network.
     */
    private fun setNetwork(on: Boolean) {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            if (on) ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
            ) else null
        )
    }

    private fun MainActivity.webView(): WebView = findViewById(R.id.webView)

    private fun MainActivity.screen() = supportFragmentManager.findFragmentById(R.id.container)

    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "error $code"
    }

    /**
     * A top-level GET of the default domain, passed with each fake error so that the error belongs
     * to the page itself.
     */
    private val mainFrame = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("https://app.site.example")
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startShowsLoadingScreenThenThePage() {
        val activity = launch(mapOf("domain" to "https://site.test/"))
        val webView = activity.webView()
        val shadow = shadowOf(webView)

        assertTrue(activity.screen() is LoadingFragment)
        assertEquals(View.GONE, webView.visibility)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(webView.settings.javaScriptCanOpenWindowsAutomatically)
        assertNotNull(shadow.webChromeClient)
        assertNotNull(shadow.downloadListener)
        // The domain published in Remote Config is loaded exactly as given.
        assertEquals("https://site.test/", shadow.lastLoadedUrl)

        // Robolectric's WebView loads nothing, so the test fires onPageFinished itself; only then
        // does the WebView show and the container hide.
        shadow.webViewClient.onPageFinished(webView, shadow.lastLoadedUrl)
        idle()
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.container).visibility)
    }

    @Test
    fun unreachableRemoteConfigLoadsTheDefaultDomain() {
        // With the fetch failing, the loaded URL is the built-in default.
        assertEquals("https://app.site.example", shadowOf(launch(null).webView()).lastLoadedUrl)
    }

    @Test
    fun updateIsOfferedOnlyForANewerVersion() {
        // 20 gives no dialog and 21 does, so an update is offered only for a value above 20, the
        // version this build treats as current.
        launch(mapOf("app_version" to "20"))
        assertNull(ShadowDialog.getLatestDialog())

        launch(mapOf("app_version" to "21"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The title is looked up by the appcompat id because the dialog is the androidx
        // AlertDialog.
        assertEquals(app.getString(R.string.app_update), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals(app.getString(R.string.app_update_message), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        assertEquals(app.getString(R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        assertEquals(app.getString(R.string.update), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
    }

    @Test
    fun updateDownloadsTheApkAndOpensTheInstallerOnceItIsThere() {
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The expected landing place of the update: pelridex.apk in the app's external Download
        // folder.
        val apk = File(app.getExternalFilesDir("Download"), "pelridex.apk")
        fun clickUpdate(): MainActivity {
            val activity = launch(mapOf("app_version" to "21"))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            return activity
        }

        val activity = clickUpdate()
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("https://apk.downloads.example/pelridex.apk", request.uri.toString())
        assertEquals(Uri.fromFile(apk), request.destination)

        // The shadow downloads nothing, so the test writes the file by hand; the shadow gives ids
        // 0 and 1 to the first two enqueues.
        apk.writeText("apk")
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        idle()
        // The installer gets a content URI under the ru.pelridex.app.provider authority with a
        // read grant, not a file URI.
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://ru.pelridex.app.provider/downloads/pelridex.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // A second update removes the file left by the first before downloading again.
        val second = clickUpdate()
        assertFalse(apk.exists())
        // Completion arrives but the file is absent, so no installer is started.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L))
        idle()
        assertNull(shadowOf(second).nextStartedActivity)
    }

    @Test
    fun noNetworkScreenRefreshesOnlyOnceTheNetworkIsBack() {
        setNetwork(false)
        val activity = launch(null)
        // Offline at launch, the no-network screen shows instead and the WebView stays hidden.
        assertTrue(activity.screen() is FailedNetworkFragment)
        assertEquals(View.GONE, activity.webView().visibility)

        // Refreshing while still offline only shows the failed_network toast.
        activity.findViewById<View>(R.id.buttonRefresh).performClick()
        assertEquals(app.getString(R.string.failed_network), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity.webView()).lastLoadedUrl)

        setNetwork(true)
        // Once online, refresh returns to the loading screen and loads the default domain, since
        // no config was published.
        activity.findViewById<View>(R.id.buttonRefresh).performClick()
        idle()
        assertTrue(activity.screen() is LoadingFragment)
        assertEquals("https://app.site.example", shadowOf(activity.webView()).lastLoadedUrl)
    }

    @Test
    fun pageErrorsShowTheFailedOrNoNetworkScreenAfterThePageFinishes() {
        val activity = launch(null)
        val webView = activity.webView()
        // Reports a main-frame error and, unless finish is false, the end of the page, then lets
        // posted work run.
        fun fail(code: Int, finish: Boolean = true) {
            val client = shadowOf(webView).webViewClient
            client.onReceivedError(webView, mainFrame, error(code))
            if (finish) client.onPageFinished(webView, null)
            idle()
        }

        // An error alone changes nothing; the screen switches only when the page finishes.
        fail(WebViewClient.ERROR_HOST_LOOKUP, finish = false)
        assertTrue(activity.screen() is LoadingFragment)

        setNetwork(false)
        // A host lookup failure while offline leads to the no-network screen.
        fail(WebViewClient.ERROR_HOST_LOOKUP)
        assertTrue(activity.screen() is FailedNetworkFragment)
        assertEquals(View.GONE, webView.visibility)

        setNetwork(true)
        activity.findViewById<View>(R.id.buttonRefresh).performClick()
        // A bad URL while online leads to the general failure screen, with the container shown
        // over the hidden WebView.
        fail(WebViewClient.ERROR_BAD_URL)
        assertTrue(activity.screen() is FailedFragment)
        assertEquals(View.GONE, webView.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.container).visibility)
    }

    @Test
    fun backGoesBackThenClosesOnASecondPressWithinOneAndAHalfSeconds() {
        val activity = launch(null)
        val shadow = shadowOf(activity.webView())
        // While the WebView has history, back goes back a page instead of acting on the activity.
        shadow.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)

        shadow.setCanGoBack(false)
        // With no history, the first press only shows a snackbar; idle lets the snackbar appear.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(
            app.getString(R.string.click_again_close_app),
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
        )
        assertFalse(activity.isFinishing)

        // 1600 ms passes the 1500 ms window, so this press counts as a first press again and only
        // the next one closes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageDownloadIsEnqueuedAndAnnounced() {
        val activity = launch(null)
        val listener = shadowOf(activity.webView()).downloadListener
        // A blob URL is skipped: nothing is enqueued and no toast appears.
        listener.onDownloadStart("blob:https://site.test/5e1f", "agent", "", "application/pdf", 10L)
        assertNull(ShadowToast.getTextOfLatestToast())
        // An ordinary URL is enqueued with DownloadManager and announced with the download_started
        // toast.
        listener.onDownloadStart("https://site.test/files/report.pdf", "agent", "", "application/pdf", 10L)

        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        assertEquals("https://site.test/files/report.pdf", shadowOf(downloads.getRequest(0)).uri.toString())
        assertEquals(app.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fullScreenVideoCoversTheWindowInLandscapeUntilHidden() {
        val activity = launch(null)
        val chrome = shadowOf(activity.webView()).webChromeClient
        val video = View(activity)
        var hidden = false
        assertNull(chrome.defaultVideoPoster)

        // Showing a view adds it to the decor view, locks landscape and sets the fullscreen flag.
        chrome.onShowCustomView(video) { hidden = true }
        assertEquals(activity.window.decorView, video.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        assertNotNull(chrome.defaultVideoPoster)

        // A second show while one is up hides the first: its view is removed, orientation and
        // flags are reset, and its callback is called.
        chrome.onShowCustomView(View(activity), WebChromeClient.CustomViewCallback { })
        assertNull(video.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        assertEquals(0, activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
        assertTrue(hidden)
    }
}
