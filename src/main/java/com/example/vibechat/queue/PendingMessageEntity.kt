package com.example.vibechat.queue

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A chat message queued while it could not be sent. localId also gives the send order.
 */
@Entity(tableName = "pending_messages")
data class PendingMessageEntity(
    @PrimaryKey(autoGenerate = true) val localId: Long = 0L,
    val chatId: String? = null,
    val ownerId: String? = null,
    // "TEXT", "IMAGE" or "VOICE"
    val type: String? = null,
    val text: String? = null,
    // A file: URI of the photo or voice note to upload
    val localUri: String? = null,
    val voiceDuration: Long = 0L,
    // "PENDING" at first; the worker writes SENDING, FAILED and INVALID_MEDIA
    var status: String = "PENDING",
    var retryCount: Int = 0,
    var lastError: String = "",
    var errorCode: String = "",
    var nextRetryAt: Long = 0L,
    val expiresAt: Long = 0L
)
