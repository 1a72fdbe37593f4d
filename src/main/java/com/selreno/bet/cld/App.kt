/*
 * Keeps a static handle to the running application, then starts OneSignal push messaging and
 * Amplitude analytics with foreground-session tracking when the process starts.
 */
package com.selreno.bet.cld

import android.app.Application
import com.amplitude.api.Amplitude
import com.selreno.bet.cld.enumerations.ServiceKeys
import com.selreno.bet.cld.service.OneSignalManager

class App : Application() {

    companion object {
        /**
         * Assigned only in onCreate, so getInstance throws if it is called before the application
         * is created.
         */
        private lateinit var sInstance: App

        fun getInstance(): App = sInstance
    }

    override fun onCreate() {
        super.onCreate()
        sInstance = this
        OneSignalManager.init(this)
        Amplitude
            .getInstance()
            .initialize(this, ServiceKeys.AMPLITUDE.key)
            .enableForegroundTracking(this)
    }
}
