/*
 * Robolectric tests that run PendingMessageWorker once through a test WorkManager, against rows
 * written straight into pending_messages with raw SQL. The chat API and upload addresses point at
 * a StandInServer started for each test. Each test inserts rows, runs one attempt, then checks the
 * rows left, the messages and media the server recorded, and, for chats outside the HTTP API, the
 * values held by FirebaseDatabase. setUp has to point both addresses at the server and clear the
 * table before any worker runs.
 */
package com.example.vibechat.queue

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.vibechat.ChatHttpClients
import com.example.vibechat.MediaUploadService
import com.example.vibechat.StandInServer
import com.google.firebase.database.FirebaseDatabase
import java.io.File
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PendingMessageWorkerTest {

    /**
     * Tests that expect the chat API use this id; olderChatsAreWrittenToFirebase uses a different
     * id and expects Firebase writes instead.
     */
    private val chat = "123e4567-e89b-12d3-a456-426614174000"
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so each test gets its own server and empty message and
     * media lists.
     */
    private val server = StandInServer()
    private lateinit var db: SupportSQLiteDatabase

    @Before
    fun setUp() {
        server.start()
        // Both settings are @Volatile and are read on the worker's thread, so they must be set
        // before any enqueue.
        ChatHttpClients.chatApiBaseUrl = server.url
        MediaUploadService.uploadUrl = "${server.url}/upload"
        // The worker runs on this separate thread, which is why runWorker polls instead of
        // assuming the work is done after enqueue.
        val config = Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()
        WorkManagerTestInitHelper.initializeTestWorkManager(context, config)
        // Gives raw SQL access to the same Room database the worker reads, bypassing the DAO.
        db = PendingMessagesDb.get(context).openHelper.writableDatabase
        // PendingMessagesDb.get keeps one cached instance, so rows from an earlier test could
        // still be there.
        db.execSQL("DELETE FROM pending_messages")
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The defaults give a due, unexpired TEXT row: nextRetryAt 0 is due at any time, and expiresAt
     * Long.MAX_VALUE is never dropped. Returns the new localId.
     */
    private fun insert(
        chatId: String = chat, type: String = "TEXT", text: String? = null, localUri: String? = null,
        ownerId: String? = "ann@example.com", status: String = "PENDING", nextRetryAt: Long = 0L,
        expiresAt: Long = Long.MAX_VALUE
    ): Long = db.insert("pending_messages", SQLiteDatabase.CONFLICT_NONE, ContentValues().apply {
        put("chatId", chatId); put("ownerId", ownerId); put("type", type); put("text", text)
        // The fixed voiceDuration of 4200 is what olderChatsAreWrittenToFirebase checks on the
        // voice write.
        put("localUri", localUri); put("voiceDuration", 4200L); put("status", status); put("retryCount", 0)
        put("lastError", ""); put("errorCode", ""); put("nextRetryAt", nextRetryAt); put("expiresAt", expiresAt)
    })

    /**
     * Returns every column as a string (retryCount comes back as "1"), or null once the row is
     * deleted, which is how the tests check removal.
     */
    private fun row(localId: Long): Map<String, String?>? =
        db.query("SELECT * FROM pending_messages WHERE localId = ?", arrayOf(localId)).use { c ->
            if (!c.moveToFirst()) null else c.columnNames.associateWith { c.getString(c.getColumnIndexOrThrow(it)) }
        }

    /**
     * The tests check that the worker deletes this file after a successful upload and also after a
     * rejected one.
     */
    private fun file(content: String) =
        File.createTempFile("media", ".bin", context.cacheDir).apply { writeText(content) }

    /** Runs the worker once through WorkManager; returns when that attempt is over. */
    private fun runWorker(): WorkInfo {
        val request = OneTimeWorkRequest.from(PendingMessageWorker::class.java)
        val workManager = WorkManager.getInstance(context)
        workManager.enqueue(request)
        // At most 3000 rounds with a 10 ms sleep, about 30 s, idling the main looper each round so
        // tasks posted to it can run.
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = workManager.getWorkInfoById(request.id).get()
            // && binds tighter than ||. A worker that asks for a retry goes back to ENQUEUED with
            // runAttemptCount 1 rather than finishing, so that state also counts as an attempt
            // that is over.
            if (info.state.isFinished || info.runAttemptCount > 0 && info.state == WorkInfo.State.ENQUEUED) return info
            Thread.sleep(10)
        }
        throw AssertionError("worker did not finish")
    }

    @Test
    fun emptyQueueSucceeds() {
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
    }

    @Test
    fun expiredRowsAreDroppedAndRowsNotDueAreLeft() {
        // expiresAt 1 lies before any current time, so this row should be deleted as expired.
        val expired = insert(text = "too late", expiresAt = 1L)
        val later = insert(text = "later", nextRetryAt = Long.MAX_VALUE)
        // getPendingForSend never picks INVALID_MEDIA rows, so this row must stay unchanged.
        val invalid = insert(type = "IMAGE", status = "INVALID_MEDIA")
        // Compares the whole rows, so a change to any column of either row fails the test.
        val before = listOf(row(later), row(invalid))

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertNull(row(expired))
        assertEquals(before, listOf(row(later), row(invalid)))
        assertTrue(server.messages.isEmpty())
    }

    @Test
    fun textRowsGoToTheChatApiInOrder() {
        // localId rises in insert order, and the server must receive the texts in that same order.
        val first = insert(text = "hello")
        val second = insert(text = "again")

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertEquals(listOf("hello", "again"), server.messages.map { it.body.getString("text") })
        server.messages.forEach {
            assertEquals(chat, it.chatId)
            assertEquals("ann@example.com", it.body.getString("senderEmail"))
            assertEquals("text", it.body.getString("messageType"))
        }
        assertNull(row(first))
        assertNull(row(second))
    }

    @Test
    fun rejectedRowIsRetriedLaterAndEndsTheRun() {
        // A null ownerId means no senderEmail is sent, so the server answers 400 with "senderEmail
        // and messageType are required".
        val rejected = insert(text = "who am I", ownerId = null)
        val next = insert(text = "waits")
        val start = System.currentTimeMillis()

        val info = runWorker()
        val end = System.currentTimeMillis()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        // ENQUEUED after one attempt shows that the worker asked for a retry instead of finishing.
        assertEquals(1, info.runAttemptCount)
        val failed = row(rejected)!!
        assertEquals("FAILED", failed["status"])
        assertEquals("1", failed["retryCount"])
        assertEquals("UNKNOWN", failed["errorCode"])
        assertTrue(failed["lastError"]!!, failed["lastError"]!!.contains("400") && failed["lastError"]!!.contains("senderEmail and messageType are required"))
        // The retry must be set 20 s after a moment inside the run: with start 1000 and end 1500,
        // nextRetryAt must fall in 21000..21500.
        assertTrue(failed["nextRetryAt"]!!.toLong() - 20_000L in start..end)
        // The rejection ends the run, so the next row is never tried and stays PENDING, and the
        // server records nothing.
        assertEquals("PENDING", row(next)!!["status"])
        assertTrue(server.messages.isEmpty())
    }

    @Test
    fun photoAndVoiceAreUploadedThenSent() {
        // Different contents let the order of server.media show which file was uploaded first.
        val photo = file("jpeg bytes")
        val voice = file("ogg bytes")
        val photoRow = insert(type = "IMAGE", localUri = "file://${photo.path}")
        val voiceRow = insert(type = "VOICE", localUri = "file://${voice.path}")

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertEquals(listOf("jpeg bytes", "ogg bytes"), server.media.map { String(it) })
        assertEquals(listOf("photo", "voice"), server.messages.map { it.body.getString("messageType") })
        // The server numbers media from 1 in upload order, so /media/1 belongs to the photo.
        assertEquals(listOf("${server.url}/media/1", "${server.url}/media/2"), server.messages.map { it.body.getString("attachmentUrl") })
        // Both temp files must be deleted once their messages are sent.
        assertFalse(photo.exists() || voice.exists())
        assertNull(row(photoRow))
        assertNull(row(voiceRow))
    }

    @Test
    fun badMediaIsMarkedInvalidAndTheRunGoesOn() {
        // The server rejects an empty upload with "Invalid image file", which should map to
        // INVALID_IMAGE_FILE. The missing file should map to FILE_NOT_FOUND.
        val empty = file("")
        val emptyRow = insert(type = "IMAGE", localUri = "file://${empty.path}")
        val missingRow = insert(type = "IMAGE", localUri = "file://${context.cacheDir}/gone.jpg")
        insert(text = "still sent")

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertEquals(listOf("INVALID_MEDIA", "INVALID_IMAGE_FILE"), listOf("status", "errorCode").map { row(emptyRow)!![it] })
        assertEquals(listOf("INVALID_MEDIA", "FILE_NOT_FOUND"), listOf("status", "errorCode").map { row(missingRow)!![it] })
        // The empty file is deleted even though its row is kept as INVALID_MEDIA.
        assertFalse(empty.exists())
        // Unlike a rejected send, bad media does not end the run, so the later text row is still
        // sent.
        assertEquals(listOf("still sent"), server.messages.map { it.body.getString("text") })
    }

    @Test
    fun olderChatsAreWrittenToFirebase() {
        val voice = file("ogg bytes")
        val textRow = insert(chatId = "legacy-chat-1", text = "old style")
        val voiceRow = insert(chatId = "legacy-chat-1", type = "VOICE", localUri = "file://${voice.path}")
        val start = System.currentTimeMillis()

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        // Under 10 s, so the worker must not wait out a long timeout on Firebase writes that are
        // confirmed at once.
        assertTrue(System.currentTimeMillis() - start < 10_000L)
        // FirebaseDatabase is one shared instance across tests, so only this chat's paths are
        // read. Push keys are a zero-padded counter, so sorting by path gives write order.
        val written = FirebaseDatabase.getInstance().values
            .filterKeys { it.startsWith("Chats/legacy-chat-1/messages/") }.toSortedMap().values.map { it as Map<*, *> }
        assertEquals(2, written.size)
        written.forEach {
            assertEquals("ann@example.com", it["ownerId"])
            assertEquals(false, it["read"])
            assertTrue(it["date"] is String)
        }
        // Each write carries its row's localId, so the text comes before the voice.
        assertEquals(listOf(textRow, voiceRow), written.map { it["clientLocalId"] })
        assertEquals("old style", written[0]["text"])
        // The voice is uploaded first, and its hosted URL is written as voiceUrl.
        assertEquals("${server.url}/media/1", written[1]["voiceUrl"])
        assertEquals(4200L, written[1]["voiceDuration"])
        assertNull(row(textRow))
        assertNull(row(voiceRow))
        // Nothing for this chat may reach the HTTP chat API.
        assertTrue(server.messages.isEmpty())

        val unconfirmed = insert(chatId = "legacy-chat-1", text = "offline")
        // While offline, setValue returns a task that never completes; the worker is expected to
        // give up, mark the row FAILED and ask for a retry.
        FirebaseDatabase.getInstance().goOffline()
        // goOnline runs in finally so that the shared instance is back online for later tests even
        // if runWorker throws.
        val info = try { runWorker() } finally { FirebaseDatabase.getInstance().goOnline() }
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals("FAILED", row(unconfirmed)!!["status"])
    }
}
