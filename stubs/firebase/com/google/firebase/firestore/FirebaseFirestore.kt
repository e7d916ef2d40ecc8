// Stand-in for Cloud Firestore (a cloud database, not served by the registry): each added document is
// stored as a JSON file under the app's files folder, firestore/<collection>/<id>.json, and its id
// handed back. See README, Stand-ins.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.io.File
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

class FirebaseFirestore private constructor(private val root: File) {
    fun collection(path: String): CollectionReference = CollectionReference(File(root, path))

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseFirestore =
            FirebaseFirestore(File(FirebaseApp.getInstance().applicationContext.filesDir, "firestore"))
    }
}

class CollectionReference internal constructor(private val dir: File) {
    fun add(data: Map<String, Any?>): Task<DocumentReference> = try {
        val id = newId()
        dir.mkdirs()
        val doc = JSONObject()
        for ((key, value) in data) doc.put(key, toJson(value))
        File(dir, "$id.json").writeText(doc.toString(2))
        Tasks.forResult(DocumentReference(id))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private fun toJson(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is FieldValue -> System.currentTimeMillis()
        is Iterable<*> -> JSONArray(value.map { toJson(it) })
        else -> value
    }

    private fun newId(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return String(CharArray(20) { chars[random.nextInt(chars.length)] })
    }

    private companion object {
        val random = SecureRandom()
    }
}

class DocumentReference internal constructor(val id: String)

/** serverTimestamp() is written as the store's clock, in epoch milliseconds. */
class FieldValue private constructor() {
    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = FieldValue()
    }
}
