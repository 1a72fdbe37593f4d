/*
 * Keeps the first page URL and a page counter across runs in the private SharedPreferences file
 * named storage. Each access looks the file up through App.getInstance(), so the app must exist
 * first, and apply() updates memory at once while writing to disk later.
 */
package com.selreno.bet.cld.storage

import android.content.Context
import com.selreno.bet.cld.App
import com.selreno.bet.cld.enumerations.StringState

object StorageManager {

    private val preferences
        get() = App.getInstance().getSharedPreferences("storage", Context.MODE_PRIVATE)

    /**
     * Before any URL is stored, this gives StringState.NULL.key, not null.
     */
    var firstUrl: String
        get() = preferences.getString("firstUrl", null) ?: StringState.NULL.key
        set(value) = preferences.edit().putString("firstUrl", value).apply()

    var webViewPageCounter: Int
        get() = preferences.getInt("webViewPageCounter", 0)
        set(value) = preferences.edit().putInt("webViewPageCounter", value).apply()
}
