// Stand-in for the Firebase Firestore client, which no registry here serves: only the members that
// FirestoreManager calls. Documents come from a JSON file whose path the system property
// "firestore.documents" names: {"collection/document": {"field": "value"}}. Reads complete
// asynchronously through the Task API, like the real client's.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executors

class FirebaseFirestore private constructor() {

    fun document(path: String) = DocumentReference(path)

    companion object {
        private val instance = FirebaseFirestore()
        internal val executor = Executors.newSingleThreadExecutor()

        @JvmStatic
        fun getInstance() = instance
    }
}

class DocumentReference internal constructor(private val path: String) {

    fun get(): Task<DocumentSnapshot> = Tasks.call(FirebaseFirestore.executor) {
        val documents = JSONObject(File(System.getProperty("firestore.documents")).readText())
        DocumentSnapshot(documents.optJSONObject(path))
    }
}

class DocumentSnapshot internal constructor(private val fields: JSONObject?) {

    /**
     * A field holding a non-string gives null in this stub, unlike Firestore, where getString
     * throws a RuntimeException.
     */
    fun getString(field: String) = fields?.opt(field) as? String
}
