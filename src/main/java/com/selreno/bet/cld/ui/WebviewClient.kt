/*
 * Routes navigation for each WebView and reacts to finished pages. Web URLs stay in the WebView, a
 * matching OAuth error URL is dropped, and any other scheme goes to an external app via
 * ACTION_VIEW. After each load it reports the URL to Analytics and stores the first finished
 * page's URL in StorageManager once. It then reads the page markup back through JavaScript and
 * starts MainActivity when the document is empty.
 */
package com.selreno.bet.cld.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient

import com.selreno.bet.cld.activity.MainActivity
import com.selreno.bet.cld.enumerations.StringState
import com.selreno.bet.cld.service.Analytics
import com.selreno.bet.cld.storage.StorageManager

class WebviewClient(val context: Context) : WebViewClient() {

    // Page markup returned by the script for an empty document
    private val emptyPage = """"\u003Chtml>\u003Chead>\u003C/head>\u003Cbody>\u003C/body>\u003C/html>""""
    /**
     * Counts pages finished by this instance while the stored counter is still zero; only the
     * first one is recorded.
     */
    private var pageIterator = 0

    override fun shouldOverrideUrlLoading(view: android.webkit.WebView, url: String): Boolean {
        // The legacy overload always claims the load and loads web URLs itself, while the request
        // overload returns false so the WebView loads them.
        if (!handleUrl(url, view)) view.loadUrl(url)
        return true
    }

    override fun shouldOverrideUrlLoading(view: android.webkit.WebView, request: WebResourceRequest): Boolean {
        return handleUrl(request.url.toString(), view)
    }

    private fun handleUrl(url: String, view: android.webkit.WebView): Boolean {
        var handled = false

        if (url.startsWith("https://m.facebook.com/oauth/error")) handled = true
        else {
            if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                try {
                    with(view.context) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                } catch (ignored: Exception) { }
                handled = true
            }
        }
        return handled
    }

    override fun onPageFinished(view: android.webkit.WebView, url: String?) {
        super.onPageFinished(view, url)
        Analytics.openUrl(url.toString())

        if (StorageManager.webViewPageCounter == 0) {
            if (++pageIterator == 1) {
                StorageManager.webViewPageCounter = 1
                StorageManager.firstUrl = view.url ?: StringState.NULL.key
            }
        }
        // evaluateJavascript delivers its result as a JSON-encoded string, which is why emptyPage
        // carries surrounding quotes and JSON escapes.
        view.evaluateJavascript("(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();") {
            if (it == emptyPage) context.startActivity(Intent(context, MainActivity::class.java))
        }
    }
}
