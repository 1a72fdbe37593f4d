/*
 * Starts the app the way a device would and lets callers wait on its asynchronous work. launch
 * must come first. idleUntil then runs queued main-thread work between checks, and webView builds
 * on it to wait until the splash container holds a WebView.
 */
package com.selreno.bet.cld

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Runs the app under Robolectric as Android starts it: App from the manifest, then the launcher activity
object Host {

    fun launch(): ActivityController<Activity> {
        // as on Android, what the main thread leaves uncaught (a coroutine's, too) ends the run
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e }
        // The activity comes from the manifest's launcher intent, and the two non-null assertions
        // throw where none is declared.
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() takes the activity through create, start, post-create, resume and visible, as a
        // device would when it shows the activity.
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    }

    // Drives the main looper until the condition holds, for about ten seconds at most
    fun idleUntil(condition: () -> Boolean): Boolean {
        // The ten seconds come from 1000 rounds of a 10 ms sleep, plus the time spent idling. The
        // sleep lets background threads, such as the Firestore read or an HTTP upload, post their
        // results to the main looper.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(10)
        }
        return false
    }

    fun webViews(activity: Activity): List<WebView> {
        val container = activity.findViewById<ViewGroup>(R.id.splashContainer)
        // Only direct children are searched, in layout order, so a popup added over the first
        // WebView comes last.
        return (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<WebView>()
    }

    // The WebView that the splash ends in, or null where it never ends
    fun webView(activity: Activity) = if (idleUntil { webViews(activity).isNotEmpty() }) webViews(activity).last() else null
}
