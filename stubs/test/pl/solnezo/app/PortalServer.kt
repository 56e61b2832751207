// Stand-in for the fan portal's server (it can't be had here): a small working replacement of the
// two endpoints the app calls, on mockwebserver3 over TLS for fanzone.example. The test JVM's hosts
// file (surefire's -Djdk.net.hosts.file) points that name at 127.0.0.1, where it listens on 443.
package pl.solnezo.app

import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

class PortalServer : Dispatcher() {
    private val server = MockWebServer()
    private val sessions = ConcurrentHashMap<String, String>()
    private val latestMessages = ConcurrentHashMap<String, JSONObject>()
    private val messageIds = AtomicLong()

    /** The last registration each user's session sent, and how many token POSTs came in. */
    val tokens = ConcurrentHashMap<String, JSONObject>()
    val tokenPosts = AtomicInteger()

    fun start() = apply {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("fanzone.example").build()
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    override fun close() = server.close()

    /** Logs [user] in and returns the session cookie ("name=value") that the page would be given. */
    fun login(user: String): String {
        val sessionId = UUID.randomUUID().toString()
        sessions[sessionId] = user
        return "$SESSION_COOKIE=$sessionId"
    }

    fun sendMessage(to: String, senderName: String, message: String): JSONObject {
        val id = messageIds.incrementAndGet()
        return JSONObject()
            .put("message_id", id)
            .put("sender_name", senderName)
            .put("message", message)
            .put("url", "https://fanzone.example/messages/$id")
            .also { latestMessages[to] = it }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val user = request.headers["Cookie"].orEmpty().split(';').map(String::trim)
            .firstNotNullOfOrNull { sessions[it.removePrefix("$SESSION_COOKIE=")] }
        return when (request.url.encodedPath) {
            "/includes/ajax/chat/mobile_unread.php" -> json(
                JSONObject().put("logged_in", user != null).put("latest", user?.let { latestMessages[it] })
            )
            "/includes/ajax/chat/mobile_fcm_token.php" -> {
                tokenPosts.incrementAndGet()
                if (user == null) return MockResponse(401, Headers.headersOf(), "")
                tokens[user] = JSONObject(request.body!!.utf8())
                json(JSONObject().put("ok", true))
            }
            else -> MockResponse(404, Headers.headersOf(), "")
        }
    }

    private fun json(body: JSONObject) = MockResponse(200, Headers.headersOf("Content-Type", "application/json"), body.toString())

    companion object {
        const val SESSION_COOKIE = "PHPSESSID"
    }
}
