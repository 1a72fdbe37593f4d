/*
 * Hosts a stack of WebViews inside an activity. The public init builds the first one, and each
 * popup window a page opens gets a new WebView pushed onto views and shown on top while the view
 * below is hidden. Back presses and window-close callbacks pop that stack, destroying the top view
 * and revealing the previous one. ChromeClient also swaps the page for a fullscreen container
 * during custom views, covers slow loads with a progress bar, and hands file-chooser and
 * permission requests to the lambdas given to init. init must run before loadUrl or any lifecycle
 * callback, because the lateinit fields stay unset until then.
 */
package com.selreno.bet.cld.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

class WebView : AppCompatActivity() {

    private lateinit var context: Context
    private lateinit var container: ConstraintLayout
    private lateinit var fullscreen: FrameLayout
    private lateinit var progressBar: ProgressBar

    /**
     * Stack of live WebViews, oldest first; the last entry is the one on screen, and the private
     * init appends every view it configures, including the root.
     */
    private val views: MutableList<android.webkit.WebView> = mutableListOf()
    /**
     * Set by onShowCustomView and cleared by onHideCustomView; the callback is kept so the page
     * can be told when fullscreen ends.
     */
    private var mFullScreenView: View? = null
    private var mFullscreenViewCallback: WebChromeClient.CustomViewCallback? = null
    private lateinit var fileChooserAction: (ValueCallback<Array<Uri>>?) -> Unit
    private lateinit var permissionAction: (PermissionRequest) -> Unit
    /**
     * Only the root WebView built by the public init; popups opened later are reachable only
     * through views, so the state and lifecycle overrides below act on this one.
     */
    lateinit var webView: android.webkit.WebView

    /**
     * Must be called once before loadUrl; it stores the host views and callbacks, then builds the
     * root WebView and adds it to the container.
     */
    fun init(
        context: Context, container: ConstraintLayout,
        fullscreen: FrameLayout,
        progressBar: ProgressBar,
        fileChooserAction: (ValueCallback<Array<Uri>>?) -> Unit,
        permissionAction: (PermissionRequest) -> Unit
    ) {
        this.context = context
        this.container = container
        this.fullscreen = fullscreen
        this.progressBar = progressBar
        this.fileChooserAction = fileChooserAction
        this.permissionAction = permissionAction
        webView = android.webkit.WebView(context)
        init(webView, ChromeClient(), WebviewClient(context))
        webView.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )
        container.fitsSystemWindows = true
        container.addView(webView)
    }

    fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // State is saved only while the root view is visible, so nothing is saved while a popup, a
        // fullscreen view or the slow-load progress bar is covering it.
        if (webView.visibility == View.VISIBLE) {
            webView.saveState(outState)
        }
    }

    override fun onBackPressed() {
        // With popups open, back first walks the top popup's history; once it has none, the popup
        // is removed, destroyed and popped, and the view below is shown. For example, root plus
        // one popup with no history goes from size 2 to 1 and the root becomes visible.
        if (views.size > 1) {
            val last = views.last()
            if (last.canGoBack()) last.goBack()
            else {
                with(last) {
                    visibility = View.GONE
                    container.removeView(last)
                    destroy()
                }
                views.removeLast()
                views.last().visibility = View.VISIBLE
            }
        } else {
            // With only the root left, back navigates its history and falls through to the default
            // activity behaviour at its first page; an empty stack also falls through.
            if (views.size == 1) if (views.last().canGoBack()) views.last().goBack() else super.onBackPressed()
            else super.onBackPressed()
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (webView.visibility == View.VISIBLE) {
            webView.restoreState(savedInstanceState)
        }
    }

    override fun onResume() {
        super.onResume()
        if (webView.visibility == View.VISIBLE) {
            // Cookies are flushed to persistent storage each time the visible root view resumes or
            // pauses.
            CookieManager.getInstance().flush()
            webView.onResume()
        }
    }

    override fun onPause() {
        super.onPause()
        if (webView.visibility == View.VISIBLE) {
            CookieManager.getInstance().flush()
            webView.onPause()
        }
    }

    private fun init(webView: android.webkit.WebView, wcc: ChromeClient, wvc: WebviewClient) {

        // Every touch flushes cookies; returning false leaves the event for the WebView to handle
        // as usual.
        webView.setOnTouchListener { _, _ ->
            CookieManager.getInstance().flush()
            false
        }

        webView.isSaveEnabled = true
        webView.webChromeClient = wcc
        webView.isFocusableInTouchMode = true

        @Suppress("DEPRECATION")
        run {
            // Third-party cookie acceptance is set per view, so every popup built here gets the
            // same setting.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
            CookieManager.getInstance().setAcceptCookie(true)
        }

        webView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        webView.isFocusable = true

        // Downloads go to whatever app handles ACTION_VIEW for the URL; if no app does, the
        // exception is swallowed and nothing happens.
        webView.setDownloadListener { url, _, _, _, _ ->
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            try {
                webView.context.startActivity(intent)
            } catch (ignored: ActivityNotFoundException) { }
        }
        webView.webViewClient = wvc

        with(webView.settings) {
            setRenderPriority(WebSettings.RenderPriority.HIGH)
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            // Together with javaScriptCanOpenWindowsAutomatically, this makes new-window requests
            // reach onCreateWindow instead of loading in place.
            setSupportMultipleWindows(true)
            pluginState = WebSettings.PluginState.ON
            cacheMode = WebSettings.LOAD_DEFAULT
            loadsImagesAutomatically = true
            @Suppress("DEPRECATION")
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            setEnableSmoothTransition(true)
            databaseEnabled = true
            savePassword = true
            domStorageEnabled = true
            @Suppress("DEPRECATION")
            setAllowUniversalAccessFromFileURLs(false)
            saveFormData = true
            // Strips the "; wv" token from the platform's default user agent string.
            userAgentString = userAgentString.replace("; wv", "")
            allowFileAccess = true
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            @Suppress("DEPRECATION")
            setAllowFileAccessFromFileURLs(false)
        }
        // The view is registered last, so it is on the stack only once it is fully configured.
        views.add(webView)
    }

    inner class ChromeClient : WebChromeClient() {

        /**
         * True while no load is being timed; the first progress event of a load records startTime
         * and clears it.
         */
        private var isItStart = true
        private var startTime: Long = 0

        override fun onHideCustomView() {
            // Reverses onShowCustomView: the custom view leaves the container, the page is
            // notified through the stored callback, and the root WebView is shown again.
            fullscreen.removeView(mFullScreenView)
            mFullscreenViewCallback?.onCustomViewHidden()
            mFullScreenView = null
            webView.visibility = View.VISIBLE
            fullscreen.visibility = View.GONE
        }

        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            webView.visibility = View.GONE
            fullscreen.visibility = View.VISIBLE
            fullscreen.addView(view)
            mFullScreenView = view
            mFullscreenViewCallback = callback
        }

        override fun onProgressChanged(view: android.webkit.WebView?, newProgress: Int) {
            if (isItStart) {
                startTime = System.currentTimeMillis()
                isItStart = false
            } else {
                // Once a load has run past 500 ms, the page is hidden behind the progress bar;
                // with events at 0 ms and 700 ms, the bar appears on the second. Faster loads
                // never show it.
                if (System.currentTimeMillis() - startTime > 500) {
                    progressBar.visibility = View.VISIBLE
                    view?.visibility = View.GONE
                }
            }

            // Completion restores the page and rearms timing for the next load; if 100 is also the
            // first event, startTime is set and then discarded.
            if (newProgress == 100) {
                progressBar.visibility = View.GONE
                view?.visibility = View.VISIBLE
                isItStart = true
            }

            super.onProgressChanged(view, newProgress)
        }


        override fun onCreateWindow(view: android.webkit.WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            // Builds a popup WebView with its own clients, hides the current top view, and returns
            // the new view through the message's WebViewTransport. Sending the message lets the
            // page's new window load into it, and returning true reports that a window was
            // created.
            val newWebView = android.webkit.WebView(context)
            views.last().visibility = View.GONE
            init(newWebView, ChromeClient(), WebviewClient(context))
            container.addView(newWebView)
            val transport = resultMsg!!.obj as android.webkit.WebView.WebViewTransport
            transport.webView = newWebView
            resultMsg.sendToTarget()
            return true
        }

        override fun onCloseWindow(window: android.webkit.WebView?) {
            super.onCloseWindow(window)
            // Only popups are closed; with a single view left the request is ignored, so the root
            // is never destroyed here. The view below is shown before the removed one is torn
            // down.
            val last = if (views.size > 1) views.removeLast() else null
            last?.let {
                views.last().visibility = View.VISIBLE
                with(last) {
                    visibility = View.GONE
                    container.removeView(last)
                    destroy()
                }
            }
        }

        override fun onShowFileChooser(
            webView: android.webkit.WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?,
        ): Boolean {
            // Returning true means the host owns filePathCallback, and the lambda must eventually
            // invoke it, with null when nothing is picked.
            fileChooserAction(filePathCallback)
            return true
        }

        override fun onPermissionRequest(request: PermissionRequest) {
            // The lambda decides whether to grant or deny the request.
            permissionAction(request)
        }
    }
}
