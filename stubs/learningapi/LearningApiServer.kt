/*
 * A replacement of the learning platform's API, for the tests and the start; not the platform.
 * It serves the REST calls of networking.clients.GalmeNiaClient, the GraphQL queries of
 * repository.DataRepository and the files the download engine fetches (video, subtitles, PDF),
 * on 127.0.0.1. Its catalogue and users are in one data file, learning-api-data.json beside this
 * file; every answer is computed from that data and from what the app sent (Platform.kt).
 * In-process: LearningApiServer().start() returns the base URL; stop() ends it.
 * On its own (port 8080 unless -Dlearningapi.port=N):
 *   mvn -B compile exec:java -Dexec.mainClass=learningapi.LearningApiServer
 */
package learningapi

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class ApiError(val status: Int, message: String) : RuntimeException(message)

/** A file body, served as it is (downloads). */
class FileBody(val bytes: ByteArray, val type: String)

/** One request: the signed-in user (null when signed out on a public route), path and query parameters, body. */
class Call(val user: ObjectNode?, val path: Map<String, String>, val query: Map<String, String>, val body: JsonNode?) {
    val userId: Int get() = user!!["id"].asInt()
    fun p(name: String): String = path[name] ?: throw ApiError(400, "missing $name")
}

class LearningApiServer @JvmOverloads constructor(private val dataFile: File = defaultDataFile()) {

    /** Lifetime of the access tokens issued from now on; 0 or less issues tokens already expired. */
    @Volatile var tokenLifetimeSeconds: Long = 3600

    var baseUrl: String = ""
        private set

    private val mapper = ObjectMapper()
    private var http: HttpServer? = null
    private val accessTokens = ConcurrentHashMap<String, Pair<Int, Long>>()
    private val refreshTokens = ConcurrentHashMap<String, Int>()
    private lateinit var platform: Platform
    private val routes = mutableListOf<Route>()

    private class Route(val method: String, val regex: Regex, val names: List<String>, val public: Boolean,
                        val open: Boolean, val handler: (Call) -> Any?)

    /** Starts on 127.0.0.1 (a free port when [port] is 0) and returns the base URL, ending in "/". */
    @JvmOverloads
    fun start(port: Int = 0): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        baseUrl = "http://127.0.0.1:${server.address.port}/"
        // The data names its own files as "{base}/files/..."; they are served from this server.
        val text = dataFile.readText().replace("{base}/", baseUrl)
        platform = Platform(mapper.readTree(text) as ObjectNode, mapper, baseUrl)
        routes.clear()
        routes()
        server.createContext("/") { exchange -> handle(exchange) }
        // Daemon threads: a server started in-process never keeps the JVM alive.
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "learning-api").apply { isDaemon = true } }
        server.start()
        http = server
        return baseUrl
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    /**
     * Registers a route; "{name}" in the pattern is a path parameter. public: no token needed.
     * open: a caller without any token is a signed-out visitor (the app lets them explore content);
     * a token that is sent must be valid. Other routes need a valid token.
     */
    private fun route(method: String, pattern: String, public: Boolean = false, open: Boolean = false, handler: (Call) -> Any?) {
        val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        val regex = Regex("^/?" + pattern.trimStart('/').replace(Regex("\\{\\w+}"), "([^/]+)") + "/?$")
        routes.add(Route(method, regex, names, public, open, handler))
    }

    /** Issues an access token (with the current lifetime) and a refresh token for the user. */
    private fun issueTokens(userId: Int, refresh: String = UUID.randomUUID().toString()): ObjectNode {
        val token = UUID.randomUUID().toString()
        accessTokens[token] = userId to System.currentTimeMillis() + tokenLifetimeSeconds * 1000
        refreshTokens[refresh] = userId
        return mapper.createObjectNode().put("token", token).put("refreshToken", refresh)
    }

    /** A new access token for a refresh token issued here; the refresh token stays valid. */
    private fun refresh(refreshToken: String?): ObjectNode {
        val userId = refreshTokens[refreshToken ?: ""] ?: throw ApiError(401, "invalid refresh token")
        return issueTokens(userId, refreshToken!!)
    }

    private fun userFor(exchange: HttpExchange): ObjectNode {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: throw ApiError(401, "not signed in")
        val (userId, expiresAt) = accessTokens[header.removePrefix("Bearer ").trim()]
            ?: throw ApiError(401, "invalid token")
        if (System.currentTimeMillis() >= expiresAt) throw ApiError(401, "token expired")
        return platform.user(userId)
    }

    private fun handle(exchange: HttpExchange) {
        var status = 200
        var type = "application/json"
        var bytes: ByteArray
        try {
            val uri = exchange.requestURI
            val path = uri.rawPath
            val query = fields(uri.rawQuery)
            val raw = exchange.requestBody.readBytes()
            // A sign-in page posts its form's fields; they come to the route as a JSON object.
            val body = if (raw.isEmpty()) null else if (exchange.requestHeaders.getFirst("Content-Type")?.startsWith(FORM) == true)
                mapper.valueToTree<JsonNode>(fields(String(raw))) else runCatching { mapper.readTree(raw) }.getOrNull()
            val onPath = routes.filter { it.regex.matches(path) }
            val route = onPath.firstOrNull { it.method == exchange.requestMethod }
                ?: throw ApiError(if (onPath.isEmpty()) 404 else 405, "no route ${exchange.requestMethod} $path")
            val values = route.regex.find(path)!!.groupValues.drop(1).map { decode(it) }
            // Public routes still know a signed-in caller when a valid token comes along.
            val user = when {
                route.public -> runCatching { userFor(exchange) }.getOrNull()
                route.open && exchange.requestHeaders.getFirst("Authorization") == null -> Platform.VISITOR
                else -> userFor(exchange)
            }
            // One call at a time: the platform's per-user state is plain collections.
            val result = synchronized(platform) { route.handler(Call(user, route.names.zip(values).toMap(), query, body)) }
            when (result) {
                is FileBody -> { bytes = result.bytes; type = result.type }
                null -> { bytes = ByteArray(0); status = 204 }
                else -> bytes = mapper.writeValueAsBytes(result)
            }
            if (result is FileBody) {
                // Ranged reads let a paused download resume where it stopped.
                val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')
                val from = range?.toIntOrNull()
                if (from != null && from in 1 until bytes.size) {
                    exchange.responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
                    bytes = bytes.copyOfRange(from, bytes.size)
                    status = 206
                }
            }
        } catch (e: ApiError) {
            status = e.status
            bytes = mapper.writeValueAsBytes(mapper.createObjectNode().put("message", e.message))
        } catch (e: Exception) {
            status = 500
            bytes = mapper.writeValueAsBytes(mapper.createObjectNode().put("message", e.toString()))
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (status == 204) -1 else bytes.size.toLong())
        exchange.responseBody.use { if (status != 204) it.write(bytes) }
    }

    /**
     * The calls of GalmeNiaClient (REST, relative to the base URL), the requests the offline queue
     * replays (interactions, activity, feedback), DataRepository's GraphQL and the download files.
     */
    private fun routes() {
        val p = platform
        // sign-in and tokens
        route("POST", "auth/login", public = true) { c ->
            issueTokens(p.checkPassword(c.body?.get("email")?.asText(), c.body?.get("password")?.asText())) }
        route("POST", "auth/magic-token/{token}", public = true) { c -> issueTokens(p.checkMagicToken(c.p("token"))) }
        route("POST", "auth/refresh", public = true) { c -> refresh(c.body?.get("refreshToken")?.asText()) }
        // company sign-in: the provider of an email's company, its sign-in page, and the landing URL the page posts to
        route("GET", "auth/sso/provider", public = true) { c -> p.ssoProvider(c.query["email"]) }
        route("GET", "sso/{company}/sign-in", public = true) { c -> p.ssoPage(c.p("company")) }
        route("POST", "sso/{company}/landing", public = true) { c ->
            issueTokens(p.checkCompanyUser(c.p("company"), c.body?.get("email")?.asText(), c.body?.get("password")?.asText())) }
        route("GET", "configuration", public = true) { p.configuration() }
        route("GET", "me") { c -> p.me(c) }
        // entities and what the user does with them
        route("GET", "entities/{type}/{id}", open = true) { c -> p.entity(c, c.p("type"), c.p("id")) }
        route("GET", "lectures/{id}", open = true) { c -> p.entity(c, "lecture", c.p("id")) }
        route("GET", "interactions/{type}/{id}") { c -> p.interactions(c, c.p("type"), c.p("id")) }
        route("PUT", "interactions/{type}/{id}") { c -> p.updateInteraction(c, c.p("type"), c.p("id"), c.body) }
        route("POST", "sessions/{type}/{id}") { c -> p.progress(c, c.p("type"), c.p("id"), c.body) }
        route("POST", "feedback") { c -> p.feedback(c, c.body) }
        route("GET", "resources/{handle}/permission") { c -> p.resourcePermission(c, c.p("handle")) }
        route("GET", "questions/{id}/related") { c -> p.related(c, c.p("id").toInt()) }
        // learning paths and quiz sessions
        route("POST", "learning-paths/{lpId}/start") { c -> p.startLearningPath(c, c.p("lpId")) }
        route("POST", "learning-paths/{lpId}/steps/{stepId}/session") { c -> p.learningPathSession(c, c.p("lpId"), c.p("stepId")) }
        route("POST", "quiz-sessions/upload") { c -> p.uploadSession(c, c.body) }
        route("POST", "quiz-sessions/{mode}") { c -> p.createSession(c, c.p("mode"), c.body) }
        route("POST", "questions/{id}/answers") { c -> p.sendAnswers(c, c.p("id").toInt(), c.body?.map { it.asInt() } ?: emptyList()) }
        route("GET", "exam-info") { c -> p.examInfo(c, c.query["quiz_config_id"]?.toIntOrNull() ?: throw ApiError(400, "no quiz_config_id")) }
        route("GET", "saved-explanations") { c -> p.savedExplanations(c) }
        route("PUT", "saved-explanations/{id}") { c -> p.saveExplanation(c, c.p("id").toInt()) }
        route("DELETE", "saved-explanations/{id}") { c -> p.deleteExplanation(c, c.p("id").toInt()) }
        route("GET", "contextual-quizzes/{entityId}") { c -> p.contextualObject(c, c.p("entityId")) }
        route("GET", "contextual-quizzes/{id}/sessions") { c -> p.contextualSessions(c, c.p("id").toInt()) }
        // curation, skills, assignments
        route("GET", "curation", open = true) { c -> p.curation(c, c.query["category"], c.query["product"]) }
        route("GET", "curation/mobile-result-quiz") { c -> p.curationResultQuiz(c) }
        route("POST", "stripes/{stripeId}/remove") { c -> p.removeFromStripe(c, c.p("stripeId"), c.body) }
        route("GET", "assignments") { c -> p.assignments(c, c.query["completed"]?.toBoolean()) }
        route("GET", "users/{userId}/aggregate") { c -> p.aggregate(p.own(c, c.p("userId"))) }
        route("GET", "users/{userId}/skills/{slug}/score") { c ->
            p.skill(p.own(c, c.p("userId")), c.p("slug"), c.query["start"], c.query["end"], activity = false) }
        route("GET", "users/{userId}/skills/{slug}/detail") { c ->
            p.skill(p.own(c, c.p("userId")), c.p("slug"), c.query["start"], c.query["end"], c.query["activity_data"] == "true") }
        route("GET", "users/{userId}/skills/{slug}/subskills") { c -> p.subskills(p.own(c, c.p("userId")), c.p("slug")) }
        // search: open to signed-out visitors
        route("GET", "search", open = true) { c -> p.search(c.query["q"].orEmpty(), c.query["types"], c.query["difficulties"]) }
        route("GET", "search/suggestions", open = true) { c -> p.suggestions(c.query["q"].orEmpty()) }
        route("GET", "search/popular", open = true) { c -> p.mostPopular(c.query["limit"]?.toIntOrNull() ?: 10) }
        // GraphQL: the operation name picks the query; the catalogue is open to signed-out users
        route("POST", "graphql", public = true) { c ->
            val v = c.body?.get("variables")
            fun arg(n: String) = v?.get(n)?.takeIf { !it.isNull }
            val out = mapper.createObjectNode()
            try {
                out.set<JsonNode>("data", when (val op = c.body?.get("operationName")?.asText()) {
                    "Products" -> p.products(arg("generalType")?.asText(), arg("node")?.asText(), arg("limit")?.asInt(), arg("offset")?.asInt())
                    "CategoryTree" -> p.categoryTree()
                    "SearchConfig" -> p.searchConfig()
                    "GenerateCertificate" -> p.certificate(c.also { if (it.user == null) throw ApiError(401, "not signed in") },
                        arg("id")?.asText() ?: throw ApiError(400, "no id"))
                    else -> throw ApiError(400, "unknown operation $op")
                })
            } catch (e: ApiError) {
                // GraphQL answers errors in the body; only a missing sign-in stays a 401, so the token can be refreshed.
                if (e.status == 401) throw e
                out.putNull("data").putArray("errors").addObject().put("message", e.message)
            }
            out
        }
        // files for downloads
        route("GET", "files/{kind}/{name}", public = true) { c -> p.file(c.p("kind"), c.p("name")) }
        // a SCORM package's page for one step, in the user's session
        route("GET", "scorm/{resourceId}/{stepId}", public = true) { c -> p.scormPage(c.p("resourceId"), c.p("stepId"), c.query["session"]) }
    }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    /** The fields of a query or a posted form ("a=1&b=2"). */
    private fun fields(text: String?): Map<String, String> = (text ?: "").split('&').filter { it.isNotEmpty() }.associate {
        val kv = it.split('=', limit = 2)
        decode(kv[0]) to decode(kv.getOrElse(1) { "" })
    }

    companion object {
        private const val FORM = "application/x-www-form-urlencoded"

        /** The data file: the system property learningapi.data, else the copy beside this source. */
        @JvmStatic
        fun defaultDataFile(): File =
            File(System.getProperty("learningapi.data") ?: "stubs/learningapi/learning-api-data.json")

        @JvmStatic
        fun main(args: Array<String>) {
            val server = LearningApiServer()
            val url = server.start((args.firstOrNull() ?: System.getProperty("learningapi.port", "8080")).toInt())
            println("Learning API replacement listening on $url (users: ${server.platform.userList()})")
            Thread.currentThread().join()
        }
    }
}
