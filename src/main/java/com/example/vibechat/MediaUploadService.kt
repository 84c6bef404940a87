/*
 * Uploads one local file to the media host as a multipart form and turns the host's reply into an
 * UploadResult. uploadImage reads uploadUrl at call time, makes a fresh client through
 * ChatHttpClients and blocks the calling thread until the reply or an I/O failure.
 */
package com.example.vibechat

import android.net.Uri
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

object MediaUploadService {

    /**
     * Sent as the upload_preset form field with every upload.
     */
    private const val UPLOAD_PRESET = "chat_media"

    /** The media host's upload address, a setting: runs and tests here point it at this machine. */
    @Volatile
    var uploadUrl = "https://media-upload.example/upload"

    /**
     * A success carries the url; a failure carries error.
     */
    class UploadResult(val success: Boolean, val url: String? = null, val error: String? = null)

    /** Posts the file at uri.path and blocks until the host answers with the file's secure_url. */
    fun uploadImage(uri: Uri): UploadResult {
        val file = File(uri.path ?: "")
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, file.asRequestBody("application/octet-stream".toMediaType()))
            .addFormDataPart("upload_preset", UPLOAD_PRESET)
            .build()
        val request = Request.Builder().url(uploadUrl).post(body).build()
        /**
         * Only I/O failures are caught and returned as an UploadResult; other exceptions still
         * propagate.
         */
        return try {
            ChatHttpClients.newClient().newCall(request).execute().use { response ->
                val json = runCatching { JSONObject(response.body?.string() ?: "") }.getOrNull()
                val secureUrl = json?.optString("secure_url").orEmpty()
                when {
                    // Uses the message in {"error":{"message":...}} when present; otherwise a 500
                    // reply gives "Upload failed: HTTP 500".
                    !response.isSuccessful -> UploadResult(false, error = json?.optJSONObject("error")?.optString("message")
                        ?.takeIf { it.isNotEmpty() } ?: "Upload failed: HTTP ${response.code}")
                    secureUrl.isEmpty() -> UploadResult(false, error = "secure_url missing")
                    else -> UploadResult(true, url = secureUrl)
                }
            }
        } catch (e: InterruptedIOException) {
            UploadResult(false, error = "Upload timed out: ${e.message}")
        } catch (e: IOException) {
            UploadResult(false, error = e.message ?: "Upload failed")
        }
    }
}
