/*
 * Runs the app once outside a device. main runs the Start class through JUnit, prints each
 * failure's stack trace and exits with 0 on success or 1 otherwise. The single test launches the
 * splash, waits for its WebView, plays a finished page and prints what was loaded, stored and
 * shown next.
 */
package com.selreno.bet.cld

import com.selreno.bet.cld.storage.StorageManager
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

// The start: runs the app once under Robolectric, its host here, and prints what came of it
fun main() {
    val result = JUnitCore().run(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        // Prints null when the property is unset, in which case the Firestore read has no file to
        // open.
        println("Documents: ${System.getProperty("firestore.documents")}")
        val splash = Host.launch().get()
        val webView = Host.webView(splash)
        println("Loaded: ${webView?.let { shadowOf(it).lastLoadedUrl } ?: "nothing, no link was found"}")
        // the engine's part: the page has finished loading
        webView?.let { shadowOf(it).webViewClient.onPageFinished(it, it.url) }
        println("Stored first URL: ${StorageManager.firstUrl}")
        // nextStartedActivity is null when the app started no other screen, so the splash's own
        // class is printed instead.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        println("Showing: ${next?.component?.className ?: splash.javaClass.name}")
    }
}
