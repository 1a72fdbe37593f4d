/*
 * Supplies each service's key through key. OneSignalManager passes ONESIGNAL's key to OneSignal,
 * and the tests expect Amplitude uploads to carry AMPLITUDE's key.
 */
package com.selreno.bet.cld.enumerations

// Placeholder keys: set the project's own Amplitude API key and OneSignal app id here
enum class ServiceKeys(val key: String) {
    AMPLITUDE("amplitude-api-key"),
    ONESIGNAL("00000000-0000-0000-0000-000000000000")
}
