/*
 * Holds the Room database of queued messages, one per process, built lazily from the application
 * context so that no Activity is retained.
 */
package com.example.vibechat.queue

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [PendingMessageEntity::class], version = 1, exportSchema = false)
abstract class PendingMessagesDb : RoomDatabase() {

    abstract fun pendingMessageDao(): PendingMessageDao

    companion object {
        @Volatile
        private var instance: PendingMessagesDb? = null

        fun get(context: Context): PendingMessagesDb =
            instance ?: synchronized(this) {
                // The second null check, made inside the lock, stops two threads from each
                // building a database.
                instance ?: Room.databaseBuilder(context.applicationContext, PendingMessagesDb::class.java, "pending_messages.db")
                    .build()
                    .also { instance = it }
            }
    }
}
