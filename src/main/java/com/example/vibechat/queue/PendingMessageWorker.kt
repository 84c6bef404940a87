/*
 * Drains the on-device queue of unsent chat messages and delivers each one either to the chat HTTP
 * API or to Firebase Realtime Database. The route depends on whether the chat id looks like a
 * UUID. Image and voice rows are uploaded through MediaUploadService first, and the returned URL
 * goes into the message. A delivered row is deleted together with its local file. A failure is
 * sorted by its exception message text: some rows are parked as INVALID_MEDIA, while the rest are
 * marked FAILED with a backoff time, and the whole run then ends with a WorkManager retry.
 */
package com.example.vibechat.queue

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.example.vibechat.ChatHttpClients
import com.example.vibechat.FullLogger
import com.example.vibechat.MediaUploadService
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * WorkManager calls doWork on a background thread, so the blocking network calls and latch waits
 * below do not run on the main thread.
 */
class PendingMessageWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    companion object {
        private const val TAG = "OfflineQueue"
    }

    private fun legacyDb(): DatabaseReference =
        FirebaseDatabase.getInstance().reference

    private fun legacyChatsRef(): DatabaseReference =
        legacyDb().child("Chats")

    private fun legacyChatRef(chatId: String): DatabaseReference =
        legacyChatsRef().child(chatId)

    /**
     * Adds no path segment; it returns the chat node itself, so messages live directly under
     * Chats/<chatId>/messages.
     */
    private fun legacyMessagesRootRef(chatId: String): DatabaseReference =
        legacyChatRef(chatId)

    private fun legacyMessagesRef(chatId: String): DatabaseReference =
        legacyMessagesRootRef(chatId).child("messages")

    private fun legacyChatMessagesRef(chatId: String): DatabaseReference =
        legacyMessagesRef(chatId)

    /**
     * push() makes a new child key on every call, so each Firebase send writes a new message node
     * rather than overwriting an earlier one.
     */
    private fun legacyMessagePushRef(chatId: String): DatabaseReference =
        legacyChatMessagesRef(chatId).push()

    override fun doWork(): Result {
        Log.d(TAG, "PendingMessageWorker started")
        FullLogger.d(TAG, "PendingMessageWorker started")
        val db = PendingMessagesDb.get(applicationContext)
        val dao = db.pendingMessageDao()
        val now = System.currentTimeMillis()
        // Expired rows are purged before the query so they are not picked up for sending.
        dao.deleteExpired(now)

        // Every time check in this run, including the retry schedule, uses this single now value
        // taken at the start.
        val pending = dao.getPendingForSend(now)
        Log.d(TAG, "Found ${pending.size} pending messages to send")
        FullLogger.d(TAG, "Found ${pending.size} pending messages to send")
        if (pending.isEmpty()) return Result.success()

        for (entity in pending) {
            Log.d(TAG, "Processing message: localId=${entity.localId}, type=${entity.type}, chatId=${entity.chatId}, retryCount=${entity.retryCount}")
            FullLogger.d(TAG, "Processing message: localId=${entity.localId}, type=${entity.type}, chatId=${entity.chatId}, retryCount=${entity.retryCount}")
            // Re-checks expiry on each returned row; an expired row loses its local media file as
            // well as its database row.
            if (entity.expiresAt <= now) {
                Log.d(TAG, "Message expired, deleting: localId=${entity.localId}")
                FullLogger.d(TAG, "Message expired, deleting: localId=${entity.localId}")
                deleteLocalMediaIfAny(entity.localUri)
                dao.delete(entity)
                continue
            }

            try {
                // The SENDING state and the cleared error fields are saved before the network
                // call, so the stored row shows the attempt while it is in progress.
                entity.status = "SENDING"
                entity.lastError = ""
                entity.errorCode = ""
                entity.nextRetryAt = 0L
                dao.update(entity)

                Log.d(TAG, "Sending message: localId=${entity.localId}")
                FullLogger.d(TAG, "Sending message: localId=${entity.localId}")
                sendEntity(entity)
                // The local file and the row are removed only after sendEntity returns without
                // throwing.
                deleteLocalMediaIfAny(entity.localUri)
                dao.delete(entity)
                Log.d(TAG, "Delivered pending message localId=${entity.localId}")
                FullLogger.d(TAG, "Delivered pending message localId=${entity.localId}")
            } catch (e: Exception) {
                Log.e(TAG, "Exception sending message localId=${entity.localId}: ${e.message}", e)
                FullLogger.e(TAG, "Exception sending message localId=${entity.localId}: ${e.message}", e)
                // Non-retryable rows are kept with nextRetryAt 0 and status INVALID_MEDIA, and the
                // loop moves on to the next row.
                if (isNonRetryable(e)) {
                    deleteLocalMediaIfAny(entity.localUri)
                    entity.status = "INVALID_MEDIA"
                    entity.lastError = e.message ?: "invalid media"
                    entity.errorCode = classifyErrorCode(e)
                    entity.nextRetryAt = 0L
                    dao.update(entity)
                    Log.e(TAG, "Pending message marked INVALID_MEDIA localId=${entity.localId}", e)
                } else {
                    // For example, a first failure gives retryCount 1 and a delay of 20 s;
                    // returning retry leaves any later rows in this batch for the next run.
                    entity.retryCount += 1
                    entity.status = "FAILED"
                    entity.lastError = e.message ?: "unknown"
                    entity.errorCode = classifyErrorCode(e)
                    entity.nextRetryAt = now + retryDelayMillis(entity.retryCount)
                    dao.update(entity)
                    Log.e(TAG, "Failed pending message localId=${entity.localId}, retryCount=${entity.retryCount}, nextRetryAt=${entity.nextRetryAt}", e)
                    return Result.retry()
                }
            }
        }

        // Reached only when no row hit a retryable failure.
        Log.d(TAG, "PendingMessageWorker completed successfully")
        return Result.success()
    }

    private fun sendEntity(entity: PendingMessageEntity) {
        // Определяем формат chatId: если UUID — отправляем через HTTP API, иначе через Firebase
        val chatId = entity.chatId ?: throw IllegalStateException("chatId is null")
        // Matches the 8-4-4-4-12 hex digit layout in either case; any other string, including an
        // empty one, goes to Firebase.
        val isUuid = chatId.matches(Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"))

        if (isUuid) {
            // Новый формат: отправляем через HTTP API
            sendEntityViaHttpApi(entity)
        } else {
            // Старый формат: отправляем через Firebase
            sendEntityViaFirebase(entity)
        }
    }

    /**
     * Sends ownerId as senderEmail; unlike the Firebase path, the localId is not included in the
     * body.
     */
    private fun sendEntityViaHttpApi(entity: PendingMessageEntity) {
        val chatId = entity.chatId ?: throw IllegalStateException("chatId is null")
        val senderEmail = entity.ownerId

        // Определяем тип сообщения и контент
        val messageType: String
        val text: String
        var attachmentUrl: String? = null

        when (entity.type) {
            "TEXT" -> {
                messageType = "text"
                text = entity.text ?: ""
            }
            "IMAGE" -> {
                messageType = "photo"
                text = ""
                // Images and voice notes both go through the same upload helper, and the resulting
                // URL is sent as attachmentUrl.
                attachmentUrl = uploadUriAndWait(entity.localUri, entity.type)
            }
            "VOICE" -> {
                messageType = "voice"
                text = ""
                attachmentUrl = uploadUriAndWait(entity.localUri, entity.type)
            }
            else -> throw IllegalStateException("Unknown pending type: ${entity.type}")
        }

        // Отправляем через HTTP API
        val json = JSONObject().apply {
            put("senderEmail", senderEmail)
            put("text", text)
            put("messageType", messageType)
            // Text messages carry no attachmentUrl key at all.
            if (attachmentUrl != null) {
                put("attachmentUrl", attachmentUrl)
            }
        }

        val client = ChatHttpClients.newClient()
        val request = Request.Builder()
            .url("${ChatHttpClients.chatApiBaseUrl}/api/chats/$chatId/messages/send")
            .post(RequestBody.create("application/json".toMediaType(), json.toString()))
            .build()

        Log.d(TAG, "Sending message via HTTP API: chatId=$chatId, type=$messageType")

        // execute() blocks until the response arrives, and use closes it afterwards. A non-2xx
        // status throws with the code and body in the message, so that text later decides
        // retryability; a body containing "not found", for example, is treated as non-retryable.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val errorBody = response.body?.string() ?: "Unknown error"
                throw Exception("HTTP API error ${response.code}: $errorBody")
            }
            Log.d(TAG, "Message sent successfully via HTTP API")
        }
    }

    private fun sendEntityViaFirebase(entity: PendingMessageEntity) {
        // Старая логика отправки через Firebase для старых чатов
        val timestamp = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date())
        val payload = hashMapOf<String, Any?>(
            "ownerId" to entity.ownerId,
            "date" to timestamp,
            "read" to false,
            "clientLocalId" to entity.localId
        )

        when (entity.type) {
            "TEXT" -> {
                payload["text"] = entity.text ?: ""
            }
            "IMAGE" -> {
                payload["text"] = ""
                payload["imageUrl"] = uploadUriAndWait(entity.localUri, entity.type)
            }
            "VOICE" -> {
                payload["text"] = ""
                payload["voiceUrl"] = uploadUriAndWait(entity.localUri, entity.type)
                // Only voice messages store a duration, taken as-is from the row.
                payload["voiceDuration"] = entity.voiceDuration
            }
            else -> throw IllegalStateException("Unknown pending type: ${entity.type}")
        }

        // sendEntity has already rejected a null chatId, so the empty fallback is not reached
        // through that path.
        val messageRef = legacyMessagePushRef(entity.chatId ?: "")
        // The latch and AtomicReference hand the write result from the Firebase listener thread
        // back to this worker thread.
        val latch = CountDownLatch(1)
        val writeError = AtomicReference<Exception?>(null)

        messageRef.setValue(payload).addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                writeError.set(task.exception ?: Exception("Firebase write failed"))
            }
            latch.countDown()
        }

        // This blocks the worker thread for at most 10 seconds. The listener stores any failure
        // before counting down, so the error is visible here once the latch opens. A write not
        // confirmed in that time fails too, so the row stays queued for a retry.
        if (!latch.await(10, TimeUnit.SECONDS)) throw Exception("Firebase write not confirmed in 10 s")
        writeError.get()?.let { throw it }
    }

    /**
     * The type argument is only logged; images and voice both go to
     * MediaUploadService.uploadImage.
     */
    private fun uploadUriAndWait(localUri: String?, type: String?): String {
        if (TextUtils.isEmpty(localUri)) {
            throw IllegalStateException("localUri is empty")
        }
        val uri = Uri.parse(localUri)
        Log.d(TAG, "Starting upload for URI: $localUri, type: $type")

        // Проверка, что файл существует
        val file = File(uri.path ?: "")
        if (!file.exists()) {
            Log.w(TAG, "File does not exist at path: ${uri.path}")
            throw Exception("File not found: ${uri.path}")
        }
        Log.d(TAG, "File exists, size: ${file.length() / 1024}KB, path: ${file.absolutePath}")

        val result = MediaUploadService.uploadImage(uri)

        if (!result.success) {
            val errorMsg = result.error ?: "Upload failed"
            Log.e(TAG, "Upload failed: $errorMsg")
            throw Exception(errorMsg)
        }

        val url = result.url
        // A successful upload with a blank URL still counts as a failure; this message matches
        // none of the non-retryable phrases, so the row is retried.
        if (url.isNullOrBlank()) {
            Log.e(TAG, "Upload completed but URL is null or empty")
            throw Exception("Upload failed: no URL returned")
        }

        Log.d(TAG, "Upload successful, URL: $url")
        return url
    }

    /**
     * Matching is on the lowercased exception message; an exception with no message is always
     * treated as retryable.
     */
    private fun isNonRetryable(e: Exception): Boolean {
        val msg = e.message?.lowercase(Locale.ROOT) ?: return false
        return msg.contains("invalid image file") ||
                msg.contains("localuri is empty") ||
                msg.contains("unknown pending type") ||
                msg.contains("no such file") ||
                msg.contains("not found")
    }

    private fun classifyErrorCode(e: Exception): String {
        val msg = e.message?.lowercase(Locale.ROOT) ?: ""
        // The first matching branch wins. For example, "HTTP API error 404: not found" yields
        // FILE_NOT_FOUND, and a message with none of these phrases yields UNKNOWN.
        return when {
            msg.contains("invalid image file") -> "INVALID_IMAGE_FILE"
            msg.contains("localuri is empty") -> "LOCAL_URI_EMPTY"
            msg.contains("no such file") || msg.contains("not found") -> "FILE_NOT_FOUND"
            msg.contains("timed out") -> "UPLOAD_TIMEOUT"
            msg.contains("secure_url missing") -> "UPLOAD_RESPONSE_INVALID"
            else -> "UNKNOWN"
        }
    }

    private fun retryDelayMillis(retryCount: Int): Long {
        // The shift is capped at 6. Retry 1 gives 20 s, retry 2 gives 40 s and retry 5 gives 320
        // s. From retry 6 on, 640 s is cut to the 10 minute ceiling of 600 000 ms.
        val cappedShift = min(retryCount, 6)
        val baseMs = (1L shl cappedShift) * 10_000L
        return min(baseMs, TimeUnit.MINUTES.toMillis(10))
    }

    private fun deleteLocalMediaIfAny(localUri: String?) {
        if (TextUtils.isEmpty(localUri)) return
        try {
            val uri = Uri.parse(localUri)
            // Only file: URIs are deleted; other schemes are left untouched. The result of
            // delete() is ignored, and any exception is swallowed, so cleanup never fails the
            // send.
            if ("file".equals(uri.scheme, ignoreCase = true)) {
                val path = uri.path ?: return
                if (path.isEmpty()) return
                val file = File(path)
                if (file.exists()) {
                    file.delete()
                }
            }
        } catch (ignored: Exception) {
        }
    }

}
