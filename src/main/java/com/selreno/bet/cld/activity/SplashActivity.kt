/*
 * Shows a splash progress bar, then replaces it with a web page. A background loop advances the
 * bar every 50 ms until StorageManager holds a URL or 100 steps pass. openView then loads the
 * stored URL or asks FirestoreManager for one, and loadLink removes the splash views and sets up
 * the WebView wrapper. The page's file-chooser and camera-permission requests are served through
 * two result launchers registered as fields. Pause, resume and back presses are forwarded to the
 * web view once isLoaded is set.
 */
package com.selreno.bet.cld.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.widget.ProgressBar
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.selreno.bet.cld.R
import com.selreno.bet.cld.enumerations.StringState
import com.selreno.bet.cld.service.Analytics
import com.selreno.bet.cld.service.FirestoreManager
import com.selreno.bet.cld.storage.StorageManager
import com.selreno.bet.cld.ui.WebView
import com.selreno.bet.cld.utils.Device
import com.selreno.bet.cld.utils.extensions.Extensions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity(R.layout.activity_splash) {

    /**
     * Counts 50 ms steps of the splash loop and is also written to the progress bar, so the loop
     * ends after at most about 5 seconds (100 × 50 ms).
     */
    private var runIterator = 0
    /**
     * Set once the loop decides to open the page, so openView is posted only once.
     */
    private var isRun = false
    private var isLoaded = false
    private val wv = WebView()
    private var advertisingId = ""
    private lateinit var firebaseManager: FirestoreManager
    /**
     * Holds the page's pending file-chooser callback, which is cleared after it has received its
     * value.
     */
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set just before the camera permission prompt, so the grant result can replay the page's
     * original PermissionRequest through a ChromeClient.
     */
    private lateinit var pair: Pair<WebView.ChromeClient, PermissionRequest>

    private val permissionRequestLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                pair.let {
                    it.first.onPermissionRequest(it.second)
                }
            }
        }

    private val activityForResultListener =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) result.data
                ?.let { resultData ->
                    fileChooserCallback?.let {
                        resultData.data?.let {
                            fileChooserCallback?.onReceiveValue(
                                try {
                                    // If parsing throws, the page receives null, which WebView
                                    // treats as a cancelled selection.
                                    arrayOf(
                                        Uri.parse(resultData.dataString)
                                    )
                                } catch (e: Exception) {
                                    null
                                }
                            )
                            fileChooserCallback = null
                        }
                    }
                }
            else {
                // A cancelled or failed pick answers the page with null so its file input is
                // released.
                fileChooserCallback?.let {

                    it.onReceiveValue(null)
                    fileChooserCallback = null
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Extensions.hideSystemUI(this)
        init()
    }

    private fun init() {
        Analytics.openApp()
        firebaseManager = FirestoreManager(this)
        getAdvertisingId()
        progressLoader()
    }


    private fun getAdvertisingId() {
        // advertisingId stays empty until Device.getAdvertisingId returns on the main dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            advertisingId = Device.getAdvertisingId(this@SplashActivity).toString()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Whenever the system bars reappear (the FULLSCREEN flag is cleared), they are hidden
        // again after one second. Each focus change sets a new listener, which replaces the
        // previous one.
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                Handler(Looper.getMainLooper()).postDelayed({
                    Extensions.hideSystemUI(this)
                }, 1000)
            }
        }
    }

    // Advances the splash progress until a stored URL exists or the progress reaches 100
    private fun progressLoader() {
        CoroutineScope(Dispatchers.Default).launch {
            while (!isRun) {
                // With no stored URL the condition holds until runIterator reaches 100, so the
                // page opens after about 5 s. A stored URL ends the loop at the next check.
                if (!(runIterator < 100 && StorageManager.firstUrl == StringState.NULL.key)) {
                    isRun = true
                    runOnUiThread {
                        openView()
                    }
                    break
                }
                runIterator++
                delay(50)
                findViewById<ProgressBar>(R.id.splashProgressBar).progress = runIterator

            }
        }
    }

    private fun openView() {
        // The stored URL is checked again because the loop may have ended only because 100 steps
        // passed.
        if (StorageManager.firstUrl == StringState.NULL.key) getFirebaseLink()
        else loadLink(StorageManager.firstUrl)
    }

    /**
     * FirestoreManager calls back with the fetched URL, which goes straight to loadLink.
     */
    private fun getFirebaseLink() = firebaseManager.init { loadLink(it) }

    private fun loadLink(url: String) {
        val cl = findViewById<ConstraintLayout>(R.id.splashContainer)
        // The splash bar and image are removed from the shared container before initWebView uses
        // the same container.
        cl.removeView(findViewById(R.id.splashProgressBar))
        cl.removeView(findViewById(R.id.imageView))

        initWebView()
        // isLoaded gates onResume and onPause, which touch wv.webView and so must wait until init
        // has run.
        isLoaded = true
        wv.loadUrl(url)
    }


    private fun initWebView() {
        wv.init(
            context = this,
            container = findViewById(R.id.splashContainer),
            fullscreen = findViewById(R.id.fullscreenContainer),
            progressBar = findViewById(R.id.progressBar), {
                // An earlier pending callback is answered with null first, so it is not left
                // waiting when a new chooser replaces it.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = it

                val intent =
                    Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")

                activityForResultListener.launch(
                    Intent.createChooser(
                        intent,
                        ""
                    )
                )

            }, {
                // Without the camera permission, the request is stored and the system prompt is
                // shown. With it, every resource the page asked for is granted at once.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    pair = Pair(wv.ChromeClient(), it)
                    permissionRequestLauncher.launch(Manifest.permission.CAMERA)
                } else it.grant(it.resources)
            }

        )
    }

    // The web view's activity is never started: it is paused and resumed from here
    override fun onResume() {
        super.onResume()
        if (isLoaded) wv.webView.onResume()
    }

    override fun onPause() {
        super.onPause()
        if (isLoaded) {
            // Cookies are written to persistent storage before the web view pauses, so they
            // survive the process being killed in the background.
            CookieManager.getInstance().flush()
            wv.webView.onPause()
        }
    }

    override fun onBackPressed() {
        try {
            wv.onBackPressed()
            // After the wrapper handles the back press, its isFinishing flag decides whether this
            // activity and those below it in the task are finished.
            if (wv.isFinishing) finishAffinity()
        } catch (_: NullPointerException) {
            // A NullPointerException from the wrapper also closes the activity and those below it
            // in the task.
            finishAffinity()
        }

    }


}
