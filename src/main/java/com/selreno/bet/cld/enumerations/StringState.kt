/*
 * Gives the text that StorageManager.firstUrl returns when no URL has been stored, so callers
 * compare against NULL.key rather than null.
 */
package com.selreno.bet.cld.enumerations

enum class StringState(val key: String) {
    NULL("null")
}
