package com.selreno.bet.cld

import android.webkit.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @get:Rule
    val folder = TemporaryFolder()

    private fun documents(json: String) = System.setProperty("firestore.documents", folder.newFile().apply { writeText(json) }.path)

    private fun loaded(webView: WebView?) = webView?.let { shadowOf(it).lastLoadedUrl }

    @Test
    fun firstRunLoadsTheFirestoreLink() {
        documents("""{"config/link": {"link": "https://example.org/start"}}""")
        assertEquals("https://example.org/start", loaded(Host.webView(Host.launch().get())))
    }
}
