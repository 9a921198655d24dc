/*
 * Hosts a WebView that shows a site whose address comes from Firebase Remote Config, with loading,
 * load-failure and no-network screens swapped into a fragment container in its place. onCreate
 * checks connectivity, sets up the WebView and calls receiveDomain, whose fetch result picks the
 * URL and may offer an app update. The WebViewClient then hides the loading screen when a page
 * finishes, or switches to an error screen. The loading flag is the shared state that decides
 * whether onPageFinished may bring the WebView back. The update path downloads an APK through
 * DownloadManager and starts the installer from a broadcast receiver, while WebChrome handles
 * fullscreen video.
 */
package ru.pelridex.app

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentContainerView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity: AppCompatActivity() {

    private lateinit var webView: WebView

    private lateinit var fragmentContainer: FragmentContainerView

    /**
     * True from loadingPage(true) until the first onPageFinished or an error screen clears it;
     * onPageFinished brings the WebView back only while it is true.
     */
    private var loading: Boolean = false

    /**
     * Id of the queued update download, or -1 before one is enqueued; the install receiver
     * compares completion broadcasts against it.
     */
    private var updateDownloadId: Long = -1L

    /**
     * Set by a back press that finds no WebView history and reset by a coroutine 1500 ms later; a
     * second such press while it is set finishes the activity.
     */
    var close: Boolean = false

    /**
     * Back first walks the WebView history, and the double-press exit applies only when none is
     * left. Example: a press at 0 ms shows the snackbar, a press at 900 ms finishes, and a press
     * at 2000 ms only shows the snackbar again.
     */
    private val onBackPressedCallback: OnBackPressedCallback = object: OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (webView.canGoBack()) {
                webView.goBack()
            }
            else {
                if (close) {
                    finish()
                }
                else {
                    close = true
                    // The coroutine runs on the main dispatcher, the same thread that runs this
                    // callback, so both touch close from one thread.
                    CoroutineScope(Dispatchers.Main).launch {
                        delay(1500L)
                        close = false
                    }
                    Snackbar.make(findViewById(android.R.id.content), R.string.click_again_close_app, Snackbar.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    /**
     * Fallback site used when the config fetch fails or throws, and the fixed source of the update
     * APK.
     */
    companion object {
        @Deprecated("")
        private const val DEFAULT_DOMAIN: String = "https://app.site.example"
        @Deprecated("")
        private const val DEFAULT_UPDATE_URL: String = "https://apk.downloads.example/pelridex.apk"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Registered with the activity as lifecycle owner, so the callback is active only while
        // the activity is at least started and is removed when it is destroyed.
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
        webView = findViewById(R.id.webView)
        fragmentContainer = findViewById(R.id.container)
        // Разрешаем сторонние куки
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        // With no network at start, the WebView gets no clients, settings or download listener
        // here; only the retry button set up in failedNetwork configures part of them later.
        if (isInternetConnection()) {
            // Выставляем флаг активности фрагмента загрузки страницы
            loadingPage(true)
            // Устанавливаем сторонний обработчик запросов
            webView.webViewClient = initWebViewClient()
            // WebChrome lets video go fullscreen by laying the player view over the window's decor
            // view.
            webView.webChromeClient = WebChrome()
            webView.settings.also {
                it.javaScriptEnabled = true
                it.domStorageEnabled = true
                it.javaScriptCanOpenWindowsAutomatically = true
            }
            // Downloads started by pages are handed to DownloadManager and saved to the public
            // Downloads folder; see downloadListener.
            webView.setDownloadListener(downloadListener())
            // Делаем запрос на конфигурацию домена
            try {
                // The catch covers only exceptions thrown while starting the request; a failed
                // fetch is handled inside the completion listener instead.
                receiveDomain()
            }
            catch (e: Exception) {
                // Страхуемся на случай непредвиденных обстоятельств
                webView.loadUrl(DEFAULT_DOMAIN)
            }
        }
        else {
            // Блок ошибки отсутствия интернета
            failedNetwork()
        }
    }

    /**
     * The page loads only after the Remote Config fetch completes, so the loading screen stays up
     * until then. Thanks to the defaults, a missing domain key still yields DEFAULT_DOMAIN, and a
     * missing app_version yields the running VERSION_CODE, which never triggers the update dialog.
     */
    private fun receiveDomain() {
        val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig
        val configSettings: FirebaseRemoteConfigSettings = remoteConfigSettings {
            // 10800 seconds is three hours; within that window fetchAndActivate reuses cached
            // values instead of asking the server.
            minimumFetchIntervalInSeconds = 10800
        }
        // Словарь значений по умолчанию
        val defaultValues: HashMap<String, Any> = hashMapOf(// Ссылка на сайт
            "domain" to DEFAULT_DOMAIN,// Версия сборки
            "app_version" to BuildConfig.VERSION_CODE)
        // Установка значений
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(defaultValues)
        // Запрос на получение данных
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Получение данных и загрузка страницы
                    webView.loadUrl(remoteConfig.getString("domain"))
                    // Проверка версии приложения
                    try {
                        // Example: a remote app_version of 12 with a VERSION_CODE of 11 offers the
                        // update, while an equal or lower value does nothing.
                        if (remoteConfig.getLong("app_version") > BuildConfig.VERSION_CODE) {
                            // Предлагаем обновиться
                            showDialogAppUpdate()
                        }
                    } catch (e: Exception) {
                    }
                }
                else {
                    // Загружаем домен по умолчанию
                    webView.loadUrl(DEFAULT_DOMAIN)
                }
            }
    }

    /**
     * Builds a new client on each call; onCreate and the retry in failedNetwork both install a
     * fresh one before loading.
     */
    private fun initWebViewClient(): WebViewClient {
        // Возвращаем сторонний WebViewClient
        return object: WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            }

            /**
             * Fires for every finished page, error pages included, but only the first one after
             * loadingPage(true) brings the WebView back, because loading is cleared right here.
             */
            override fun onPageFinished(view: WebView?, url: String?) {
                // Проверяем на активность фрагмента ожидания
                if (loading) {
                    // Отключаем фрагмент ожидания
                    loadingPage(false)
                    loading = false
                }
            }

            /**
             * Only main-frame failures with one of two codes change the screen. A host lookup
             * failure shows the no-network screen when the device has no active network, and a bad
             * URL shows FailedFragment. Any other code, or a lookup failure while a network is
             * present, leaves the WebView's own error page in place.
             */
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Ошибки ресурсов страницы не заменяют её
                if (error != null && request?.isForMainFrame == true) {
                    // Выполняем проверку на сетевые ошибки
                    if (error.errorCode == ERROR_HOST_LOOKUP) {
                        // Повторная проверка сетевого подключения
                        if (!isInternetConnection()) {
                            failedNetwork()
                        }
                    }
                    else
                    if (error.errorCode == ERROR_BAD_URL) {
                        failedLoad()
                    }
                }
            }
        }
    }

    /**
     * Switches between the loading screen and the WebView. Showing uses commit and hiding uses
     * commitAllowingStateLoss; an exception from either is swallowed.
     */
    private fun loadingPage(visible: Boolean) {
        try {
            // Проверка состояния фрагмента ожидания
            if (visible) {
                loading = true
                // Убираем веб вью
                webView.visibility = View.GONE
                // Отображаем фрагмент загрузки
                supportFragmentManager.beginTransaction()
                    .replace(R.id.container, LoadingFragment())
                    .commit()
            }
            else {
                // Отображаем веб вью
                webView.visibility = View.VISIBLE
                // Убираем фрагмент
                supportFragmentManager.findFragmentById(R.id.container)?.let {
                    // The container is hidden after the fragment is removed; failedLoad and
                    // failedNetwork make it visible again before placing their screens in it.
                    supportFragmentManager.beginTransaction()
                        .remove(it)
                        .commitAllowingStateLoss()
                }
                // Убираем контейнер
                fragmentContainer.visibility = View.GONE
            }
        }
        catch (e: Exception) {
        }
    }

    /**
     * Replaces the WebView with FailedFragment after a main-frame bad-URL error; the WebView keeps
     * its state and is only hidden.
     */
    private fun failedLoad() {
        try {
            // Сбрасываем флаг, чтобы onPageFinished не скрыл ошибку
            loading = false
            // Убираем веб вью
            webView.visibility = View.GONE
            // Возвращаем контейнер
            if (fragmentContainer.visibility != View.VISIBLE) {
                fragmentContainer.visibility = View.VISIBLE
            }
            // Отображаем фрагмент
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, FailedFragment())
                .commitAllowingStateLoss()
        }
        catch (e: Exception) {
        }
    }

    /**
     * Replaces the WebView with FailedNetworkFragment and wires its refresh button to a retry. The
     * retry repeats only part of the onCreate setup: it installs new clients, enables JavaScript
     * and calls receiveDomain again, while DOM storage, window opening and the download listener
     * stay as onCreate left them.
     */
    private fun failedNetwork() {
        try {
            // Сбрасываем флаг, чтобы onPageFinished не скрыл ошибку
            loading = false
            val fragment: FailedNetworkFragment = FailedNetworkFragment()
            fragment.onButtonClick = {
                try {
                    // Выполняем новый запрос
                    if (isInternetConnection()) {
                        // Выставляем флаг активности фрагмента загрузки страницы
                        loadingPage(true)
                        // Устанавливаем сторонний обработчик запросов
                        webView.webViewClient = initWebViewClient()
                        webView.webChromeClient = WebChrome()
                        // Разрешаем JS
                        webView.settings.javaScriptEnabled = true
                        try {
                            receiveDomain()
                        }
                        catch (e: Exception) {
                            webView.loadUrl(DEFAULT_DOMAIN)
                        }
                    }
                    else {
                        // With still no network, the no-network screen stays and only a toast
                        // reports it.
                        Toast.makeText(applicationContext, R.string.failed_network, Toast.LENGTH_SHORT)
                            .show()
                    }
                }
                catch (e: Exception) {
                }
            }
            // Убираем веб вью
            webView.visibility = View.GONE
            // Возвращаем контейнер
            if (fragmentContainer.visibility != View.VISIBLE) {
                fragmentContainer.visibility = View.VISIBLE
            }
            // Заменяем контент
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commitAllowingStateLoss()
        }
        catch (e: Exception) {
        }
    }

    /**
     * True whenever the system reports any active network, even one with no working internet
     * access; a host lookup failure counts as network loss only when this returns false.
     */
    private fun isInternetConnection(): Boolean {
        return (getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager).activeNetworkInfo != null
    }

    /**
     * Cancel just closes the dialog; the update is offered again the next time receiveDomain
     * succeeds with a higher remote version.
     */
    private fun showDialogAppUpdate() {
        // Диалог с запросом на обновление приложения
        AlertDialog.Builder(this)
            .setTitle(R.string.app_update)
            .setMessage(R.string.app_update_message)
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .setPositiveButton(R.string.update) { _, _ ->
                downloadUpdate()
            }
            .show()
    }

    /**
     * Downloads the update APK from DEFAULT_UPDATE_URL into the app's external Downloads directory
     * under a fixed name, so every update uses the same path that installOptions later reads.
     */
    private fun downloadUpdate() {
        // Получаем путь к директории для сохранения файла
        val destination: String = "${getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}/pelridex.apk"
        // Приводим к формату URI
        val local: Uri = Uri.parse("file://$destination")
        // Удаляем предыдущий apk файл
        val file = File(destination)
        // Removing the old copy means the receiver's existence check can only find a file written
        // by this download.
        if (file.exists()) {
            file.delete()
        }
        // URL ссылка на скачивание файла
        val uri: Uri = Uri.parse(DEFAULT_UPDATE_URL)
        val request = DownloadManager.Request(uri).apply {
            // Название загрузки
            setTitle(getString(R.string.download_update))
            // Отображение в панели уведомлений
            setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            // Указываем назначение загрузки
            setDestinationUri(
                local
            )
            // Указываем тип данных
            setMimeType(
                "application/vnd.android.package-archive"
            )
            // Сканирование скачанных файлов
            allowScanningByMediaScanner()
        }

        // Запускаем сервис загрузки
        (getSystemService(
            Context.DOWNLOAD_SERVICE
        ) as DownloadManager).also {
            // Установка полученного файла
            installOptions(destination)
            // Загрузка файла
            updateDownloadId = it.enqueue(
                request
            )
        }
    }

    /**
     * Registers a one-shot receiver for download completions that opens the package installer on
     * the downloaded APK. It is called before enqueue so it is in place before the completion
     * broadcast can arrive; updateDownloadId is read only when a broadcast comes, by which time
     * downloadUpdate has stored the id.
     */
    private fun installOptions(destination: String) {
        registerReceiver(object: BroadcastReceiver() {
            // Runs for every completed download broadcast it receives, and stays registered until
            // the broadcast carrying the update's id arrives.
            override fun onReceive(context: Context?, intent: Intent?) {
                // Пропускаем завершение других загрузок
                if (intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != updateDownloadId) return
                // Проверка скачанного файла
                val file = File(destination)
                // If the file is missing, the installer is not started but the receiver is still
                // unregistered, so that attempt ends there. FileProvider.getUriForFile needs the
                // authority to match a provider declared in the manifest whose paths cover this
                // file, or it throws.
                if (file.exists()) {
                    // Получаем URI от FileProvider
                    val uri = FileProvider.getUriForFile(
                        this@MainActivity,
                        "ru.pelridex.app.provider",
                        file
                    )
                    // Создаем интент
                    val install = Intent(
                        Intent.ACTION_VIEW
                    ).apply {
                        // Разрешаем внешним приложениям доступ к URI
                        addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                        // Очищаем активити над целевой
                        addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                        )
                        // Помечаем источник установки как известный
                        putExtra(
                            Intent.EXTRA_NOT_UNKNOWN_SOURCE,
                            true
                        )
                        // Устанавливаем данные
                        setData(
                            uri
                        )
                    }

                    // Запускаем установщик
                    startActivity(
                        install
                    )
                }
                // Убираем BroadcastReceiver
                unregisterReceiver(this)
            }
        }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    /**
     * Each http(s) download link is handed to DownloadManager with a file name guessed from the
     * URL, Content-Disposition and MIME type. Example: a URL ending in report.pdf with no
     * Content-Disposition is saved as report.pdf in the public Downloads folder.
     */
    private fun downloadListener(): DownloadListener {
        // Загрузчик
        return DownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            // DownloadManager скачивает только http и https
            if (!URLUtil.isNetworkUrl(url)) return@DownloadListener
            // The MIME type set below comes from the URL's extension, not from the mimeType
            // argument; an extension MimeTypeMap does not know gives null.
            val request: DownloadManager.Request = DownloadManager.Request(
                Uri.parse(url)
            ).apply {
                // Media scanning is requested only below Android 10 (Q), where
                // allowScanningByMediaScanner became deprecated.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Сканирование файлов
                    allowScanningByMediaScanner()
                }
                // Уведомление в панели
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                // Путь сохранения
                setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(
                        url,
                        contentDisposition,
                        mimeType
                    )
                )
                // Тип данных
                setMimeType(
                    MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(
                            MimeTypeMap.getFileExtensionFromUrl(
                                url
                            )
                        )
                )
            }

            // ContextCompat.getSystemService returns null when the service is unavailable, and
            // then nothing is queued.
            ContextCompat.getSystemService(
                this,
                DownloadManager::class.java
            )?.enqueue(
                request
            )

            Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT)
                .show()
        }
    }

    // Обработчик видео
    private inner class WebChrome: WebChromeClient() {
        /**
         * Holds the decor view's system UI flags saved on entering fullscreen, for
         * onHideCustomView to restore.
         */
        private var systemUiVisibility: Int = 100
        /**
         * Non-null exactly while a fullscreen video view is attached to the decor view.
         */
        private var customView: View? = null
        /**
         * The WebView's callback for the current fullscreen view; it is invoked and cleared on
         * exit so the WebView can take the video back inline.
         */
        private var callback: CustomViewCallback? = null

        /**
         * Returns the play icon only while a fullscreen view is showing; otherwise it returns
         * null.
         */
        override fun getDefaultVideoPoster(): Bitmap? {
            return if (customView == null) {
                null
            }
            else BitmapFactory.decodeResource(applicationContext.resources, R.mipmap.ic_play_icon)
        }

        /**
         * The view is detached and the window flags and orientation are restored before the
         * WebView is told through the callback that the custom view is gone.
         */
        override fun onHideCustomView() {
            (window.decorView as FrameLayout)
                .removeView(customView)
            customView = null
            window.decorView.systemUiVisibility = systemUiVisibility
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            callback?.onCustomViewHidden()
            callback = null
        }

        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            // A second show request while one is already showing leaves fullscreen instead of
            // replacing the view.
            if (customView != null) {
                onHideCustomView()
                return
            }
            customView = view
            // Saved before the immersive flags below overwrite them, so onHideCustomView can
            // restore the earlier state.
            systemUiVisibility =
                window.decorView.systemUiVisibility
            // Fullscreen video is forced to landscape; onHideCustomView releases it back to
            // unspecified.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            this.callback = callback
            (window.decorView as FrameLayout).addView(
                customView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ))
            // The layout flags let the view reach under the status and navigation bars, and
            // IMMERSIVE keeps the bars hidden until the user swipes from an edge.
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE
        }
    }
}
