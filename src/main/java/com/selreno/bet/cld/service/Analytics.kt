/*
 * Sends two events to the shared Amplitude instance: open_app with no properties, and open_url
 * with the visited address under the url property, which AppTest reads back from event_properties.
 */
package com.selreno.bet.cld.service

import com.amplitude.api.Amplitude
import org.json.JSONObject

object Analytics {

    fun openApp() {
        Amplitude.getInstance().logEvent("open_app")
    }

    fun openUrl(url: String) {
        Amplitude.getInstance().logEvent("open_url", JSONObject().put("url", url))
    }
}
