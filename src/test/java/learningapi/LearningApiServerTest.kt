package learningapi

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** The replacement API's own rules that the app's tests don't reach: grading, access by subscription and sign-in. */
class LearningApiServerTest {
    private val server = LearningApiServer()
    private val mapper = ObjectMapper()
    private val http = HttpClient.newHttpClient()
    private lateinit var base: String

    @Before fun start() { base = server.start() }
    @After fun stop() = server.stop()

    private fun call(token: String?, method: String, path: String, body: String? = null): Pair<Int, JsonNode?> {
        val request = HttpRequest.newBuilder(URI(base + path))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
        token?.let { request.header("Authorization", "Bearer $it") }
        val response = http.send(request.build(), HttpResponse.BodyHandlers.ofString())
        return response.statusCode() to response.body().takeIf { it.isNotEmpty() }?.let { mapper.readTree(it) }
    }

    private fun signIn(email: String, password: String) =
        call(null, "POST", "auth/login", """{"email":"$email","password":"$password"}""").second!!["token"].asText()

    @Test
    fun gradesSessionsAgainstTheDataAndScoresTheSkill() {
        val token = signIn("pro@example.com", "pro-secret-1")
        val (_, session) = call(token, "POST", "quiz-sessions/test", """{"quizConfigId":301,"difficulty":"BEGINNER"}""")
        val questions = session!!["questions"]
        assertEquals(listOf("1", "2"), questions.map { it["question_id"].asText() })
        assertTrue(questions.all { q -> q["answers"].all { it["isCorrect"].isNull } })

        // question 1 right, question 2 half answered (it has two right answers)
        val (_, graded) = call(token, "POST", "quiz-sessions/upload",
            """{"sessionId":${session["id"]},"answers":{"1":[11],"2":[21]}}""")
        assertEquals(listOf(1, 1, 0, 50), listOf("correctAnswers", "wrongAnswers", "skippedAnswers", "score").map { graded!![it].asInt() })
        assertEquals(50, call(token, "GET", "exam-info?quiz_config_id=301").second!!["score"].asInt())
        val skill = call(token, "GET", "users/1/skills/compute/score?start=2000-01-01&end=2100-01-01").second!!
        assertEquals(50, skill["data"][0]["details"][0]["value"].asInt())
        assertEquals(403, call(token, "GET", "users/2/skills/compute/score?start=a&end=b").first)
    }

    @Test
    fun accessFollowsTheSubscription() {
        val free = signIn("free@example.com", "free-secret-2")
        val pro = signIn("pro@example.com", "pro-secret-1")
        assertEquals(false, call(free, "GET", "entities/course/202").second!!["permission"]["canAccess"].asBoolean())
        assertEquals(true, call(pro, "GET", "entities/course/202").second!!["permission"]["canAccess"].asBoolean())
        assertEquals(403, call(free, "POST", "quiz-sessions/test", """{"quizConfigId":302}""").first)
        assertEquals(false, call(free, "GET", "resources/security-checklist/permission").second!!["canAccess"].asBoolean())
        assertEquals(true, call(free, "GET", "resources/storage-cheat-sheet/permission").second!!["canAccess"].asBoolean())
        // signed out: content can be explored, free content only opens; a bad token is refused
        assertEquals(false, call(null, "GET", "entities/course/202").second!!["permission"]["canAccess"].asBoolean())
        assertEquals(true, call(null, "GET", "entities/course/201").second!!["permission"]["canAccess"].asBoolean())
        assertEquals(401, call("not-a-token", "GET", "entities/course/201").first)
        assertEquals(401, call(null, "GET", "me").first)
    }
}
