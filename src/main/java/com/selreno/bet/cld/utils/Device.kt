/*
 * Reads the device's advertising id for callers running in a coroutine.
 */
package com.selreno.bet.cld.utils

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Device {

    // The advertising id, or null where Play services is absent; AdvertisingIdClient refuses the main thread
    suspend fun getAdvertisingId(context: Context): String? = withContext(Dispatchers.IO) {
        try {
            // Only the two Play services exceptions become null; others that getAdvertisingIdInfo
            // can throw, such as IOException, reach the caller.
            AdvertisingIdClient.getAdvertisingIdInfo(context).id
        } catch (e: GooglePlayServicesNotAvailableException) {
            null
        } catch (e: GooglePlayServicesRepairableException) {
            null
        }
    }
}
