// Stand-in for the Firebase Realtime Database client's reference to one path (see FirebaseDatabase).
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.atomic.AtomicLong

class DatabaseReference internal constructor(private val database: FirebaseDatabase, val path: String) {

    fun child(pathString: String): DatabaseReference =
        DatabaseReference(database, if (path.isEmpty()) pathString else "$path/$pathString")

    /** A child under a new unique key; keys sort in the order they were made. */
    fun push(): DatabaseReference =
        child("-%019d".format(pushCount.incrementAndGet()))

    fun setValue(value: Any?): Task<Void> {
        if (!database.online) return TaskCompletionSource<Void>().task
        database.values[path] = value
        return Tasks.forResult<Void>(null)
    }

    private companion object {
        val pushCount = AtomicLong()
    }
}
