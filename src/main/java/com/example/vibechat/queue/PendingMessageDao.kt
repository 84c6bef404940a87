package com.example.vibechat.queue

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import androidx.room.Update

@Dao
interface PendingMessageDao {

    @Query("DELETE FROM pending_messages WHERE expiresAt < :now")
    fun deleteExpired(now: Long)

    /** Rows due by now, in the order they were queued; INVALID_MEDIA rows are never picked. */
    @Query("SELECT * FROM pending_messages WHERE nextRetryAt <= :now AND status != 'INVALID_MEDIA' ORDER BY localId")
    fun getPendingForSend(now: Long): List<PendingMessageEntity>

    @Update
    fun update(entity: PendingMessageEntity)

    @Delete
    fun delete(entity: PendingMessageEntity)
}
