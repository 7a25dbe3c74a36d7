// Stand-in for Cloud Firestore (not served): keeps the documents in memory, by path.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {

    val documents = HashMap<String, Map<*, *>>()

    fun collection(path: String) = CollectionReference(this, path)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

class CollectionReference(private val firestore: FirebaseFirestore, private val path: String) {
    fun document(id: String) = DocumentReference(firestore, "$path/$id")
}

class DocumentReference(private val firestore: FirebaseFirestore, private val path: String) {
    // Replaces the document.
    fun set(data: Map<*, *>): Task<Void> {
        // The shallow copy is stored at once and the returned task is already complete, whereas
        // Firestore's task completes only after the backend acknowledges the write.
        firestore.documents[path] = data.toMap()
        return Tasks.forResult(null)
    }
}
