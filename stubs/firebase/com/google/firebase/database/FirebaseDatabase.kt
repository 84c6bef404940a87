// Stand-in for the Firebase Realtime Database client, which no registry here serves: it keeps each
// written value in memory by its path, readable for checks. Only the members the worker calls.
package com.google.firebase.database

import java.util.concurrent.ConcurrentHashMap

class FirebaseDatabase private constructor() {

    /** Every value written so far, by its path such as "Chats/<chatId>/messages/<key>". */
    val values = ConcurrentHashMap<String, Any?>()

    /** While offline no write is stored or confirmed, as the server never acknowledges it. */
    @Volatile
    var online = true
        private set

    fun goOffline() { online = false }

    fun goOnline() { online = true }

    val reference: DatabaseReference
        get() = DatabaseReference(this, "")

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}
