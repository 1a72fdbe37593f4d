/*
 * Fetches the opening link from Firestore and hands it to a caller's callback once the
 * asynchronous read succeeds.
 */
package com.selreno.bet.cld.service

import android.content.Context
import com.google.firebase.firestore.FirebaseFirestore

// Reads the link that the app opens from the Firestore document config/link (field "link")
class FirestoreManager(private val context: Context) {

    /**
     * The callback runs only on a successful read whose document holds the field, so a failed read
     * or a missing document or field leaves the caller never hearing back.
     */
    fun init(callback: (String) -> Unit) {
        FirebaseFirestore.getInstance().document("config/link").get()
            .addOnSuccessListener { document -> document.getString("link")?.let(callback) }
    }
}
