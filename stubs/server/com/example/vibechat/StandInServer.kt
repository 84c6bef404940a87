// Stand-in for the chat HTTP API and the media upload host: one small HTTP server on 127.0.0.1
// that checks and keeps what it receives, for the tests to read.
package com.example.vibechat

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class StandInServer : Dispatcher() {

    class Message(val chatId: String, val body: JSONObject)

    private val server = MockWebServer()
    val messages = CopyOnWriteArrayList<Message>()
    val media = CopyOnWriteArrayList<ByteArray>()

    val url: String
        get() = server.url("").toString().trimEnd('/')

    fun start() {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: ""
        val send = Regex("/api/chats/([^/]+)/messages/send").matchEntire(path)
        return when {
            request.method != "POST" -> json(405, """{"error":"method not allowed"}""")
            send != null -> send(send.groupValues[1], JSONObject(request.body.readUtf8()))
            path == "/upload" -> upload(request)
            else -> json(404, """{"error":"no such path"}""")
        }
    }

    private fun send(chatId: String, body: JSONObject): MockResponse {
        val type = body.optString("messageType")
        if (body.optString("senderEmail").isEmpty() || type.isEmpty()) {
            return json(400, """{"error":"senderEmail and messageType are required"}""")
        }
        if (type != "text" && body.optString("attachmentUrl").isEmpty()) {
            return json(400, """{"error":"attachmentUrl is required for $type"}""")
        }
        messages += Message(chatId, body)
        return json(200, JSONObject().put("id", messages.size).put("chatId", chatId).toString())
    }

    private fun upload(request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")?.toMediaType()?.parameter("boundary")
            ?: return json(400, """{"error":{"message":"multipart body expected"}}""")
        var bytes = ByteArray(0)
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val content = part.body.readByteArray()
                if (part.headers["Content-Disposition"].orEmpty().contains("name=\"file\"")) bytes = content
            }
        }
        if (bytes.isEmpty()) return json(400, """{"error":{"message":"Invalid image file"}}""")
        media += bytes
        return json(200, JSONObject().put("secure_url", "$url/media/${media.size}").toString())
    }

    private fun json(code: Int, body: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)
}
