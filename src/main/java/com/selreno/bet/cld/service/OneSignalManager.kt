/*
 * Starts OneSignal push messaging with the app id from ServiceKeys; AppTest finds that id held
 * among OneSignal's pending init parameters.
 */
package com.selreno.bet.cld.service

import android.content.Context
import com.onesignal.OneSignal
import com.selreno.bet.cld.enumerations.ServiceKeys

object OneSignalManager {

    fun init(context: Context) {
        OneSignal.initWithContext(context)
        OneSignal.setAppId(ServiceKeys.ONESIGNAL.key)
    }
}
