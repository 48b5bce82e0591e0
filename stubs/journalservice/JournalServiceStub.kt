/*
 * STAND-IN for the journal web service that JournalThis posts to; the real service can't be had here.
 * A small working server on 127.0.0.1 (okhttp's MockWebServer with a Dispatcher) with only what the
 * app calls: a login page whose form starts a session (an mj_sess_ cookie), /api/preferences,
 * /api/csrf, /api/inline-images and /api/posts, and the journal (/) and /pricing pages. It keeps
 * sessions, CSRF tokens, images and posts in memory. Its one account is unsubscribed until a
 * caller sets `subscribed`; until then posts are answered 402.
 * Alone: see README ("The journal service stand-in").
 */
package journalservice

import com.squareup.moshi.Moshi
import java.net.InetAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class JournalServiceStub(
    val email: String = "writer@example.com",
    val password: String = "journal",
) : Dispatcher() {
    data class Post(val id: Long, val content: String, val createdDate: String?)

    private val server = MockWebServer()
    private val csrfTokens = ConcurrentHashMap<String, String>() // session id -> its CSRF token
    private val images = ConcurrentHashMap<String, ByteArray>()
    private val jsonMap = Moshi.Builder().build().adapter(Map::class.java)
    val posts = CopyOnWriteArrayList<Post>()

    @Volatile
    var subscribed = false

    val baseUrl: String get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int = 0): JournalServiceStub = apply {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: "/"
        val post = request.method == "POST"
        val session = request.getHeader("Cookie").orEmpty().split(';').map { it.trim() }
            .firstOrNull { it.startsWith("$SESSION_COOKIE=") }?.substringAfter('=')?.takeIf { csrfTokens.containsKey(it) }
        return when {
            path == "/login" && post -> login(request.body.readUtf8())
            path == "/login" -> page("Sign in", LOGIN_FORM)
            path == "/pricing" -> page("Pricing", "<p>Subscribe to post entries to your journal.</p>")
            path.startsWith("/images/") -> images[path.removePrefix("/images/")]
                ?.let { MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(it)) }
                ?: json(404, """{"error":"Not found"}""")
            path == "/" && session == null -> MockResponse().setResponseCode(303).setHeader("Location", "/login")
            path == "/" -> page("Journal", posts.joinToString("") { "<article><p>${escape(it.content)}</p><small>${it.createdDate.orEmpty()}</small></article>" })
            session == null -> json(401, """{"error":"Sign in required"}""")
            path == "/api/preferences" -> json(200, "{}")
            path == "/api/csrf" -> json(200, """{"token":"${csrfTokens[session]}"}""")
            !post -> json(404, """{"error":"Not found"}""")
            request.getHeader("X-CSRF-Token") != csrfTokens[session] -> json(403, """{"error":"Invalid CSRF token"}""")
            path == "/api/inline-images" -> upload(request)
            path == "/api/posts" -> createPost(request.body.readUtf8())
            else -> json(404, """{"error":"Not found"}""")
        }
    }

    private fun login(form: String): MockResponse {
        val fields = form.split('&').associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        if (fields["email"] != email || fields["password"] != password) {
            return page("Sign in", "<p>Wrong email or password.</p>$LOGIN_FORM").setResponseCode(401)
        }
        val session = UUID.randomUUID().toString()
        csrfTokens[session] = UUID.randomUUID().toString()
        return MockResponse().setResponseCode(303).setHeader("Location", "/")
            .setHeader("Set-Cookie", "$SESSION_COOKIE=$session; Path=/; HttpOnly")
    }

    private fun upload(request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")?.toMediaType()?.parameter("boundary")
            ?: return json(400, """{"error":"Expected multipart/form-data"}""")
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                if (part.headers["Content-Disposition"]?.contains("name=\"image\"") == true) {
                    val id = UUID.randomUUID().toString()
                    images[id] = part.body.readByteArray()
                    return json(200, """{"url":"$baseUrl/images/$id"}""")
                }
            }
        }
        return json(400, """{"error":"No image part"}""")
    }

    private fun createPost(body: String): MockResponse {
        if (!subscribed) {
            return json(402, """{"error":"Subscription required","detail":"Posting needs an active subscription."}""")
        }
        val fields = runCatching { jsonMap.fromJson(body) }.getOrNull()
        val content = (fields?.get("content") as? String)?.takeIf { it.isNotBlank() }
            ?: return json(400, """{"error":"Content is required"}""")
        val id = posts.size + 1L
        posts += Post(id, content, fields["created_date"] as? String)
        return json(200, """{"id":$id}""")
    }

    private fun json(code: Int, body: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    private fun page(title: String, body: String) = MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
        .setBody("<!DOCTYPE html><html><head><title>$title</title></head><body><h1>$title</h1>$body</body></html>")

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    companion object {
        const val SESSION_COOKIE = "mj_sess_journal"
        private const val LOGIN_FORM = "<form method=\"post\" action=\"/login\">" +
            "<input name=\"email\" type=\"email\" placeholder=\"Email\">" +
            "<input name=\"password\" type=\"password\" placeholder=\"Password\">" +
            "<button type=\"submit\">Sign in</button></form>"
    }
}

/** Starts the stand-in alone: `[port]`, 8080 by default. */
fun main(args: Array<String>) {
    val stub = JournalServiceStub().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Journal service stand-in at ${stub.baseUrl} (sign in as ${stub.email} / ${stub.password})")
    Thread.currentThread().join()
}
