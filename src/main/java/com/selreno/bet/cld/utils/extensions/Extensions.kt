/*
 * Puts an activity into sticky immersive mode by hiding the status and navigation bars on its
 * window.
 */
package com.selreno.bet.cld.utils.extensions

import android.app.Activity
import android.view.View

object Extensions {

    @Suppress("DEPRECATION")
    fun hideSystemUI(activity: Activity) {
        // Assigning replaces any earlier visibility flags. Under IMMERSIVE_STICKY, a swipe shows
        // the bars for a moment, and they hide again without the flags being cleared.
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }
}
