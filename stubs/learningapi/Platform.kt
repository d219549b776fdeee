/*
 * The rules of the learning API replacement (see LearningApiServer.kt): what each call answers,
 * computed from the data file and from what each user sent (progress, bookmarks, feedback,
 * sessions, saved explanations). Kept in memory for the server's life.
 */
package learningapi

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

class Platform(private val data: ObjectNode, private val mapper: ObjectMapper, private val base: String) {

    /** What one user did; all keys are "type:id". */
    private class UserState {
        val completed = mutableMapOf<String, LocalDate>()
        val started = mutableMapOf<String, Int>()
        val bookmarks = mutableMapOf<String, LocalDate>()
        val feedback = mutableMapOf<String, Boolean>()
        val issues = mutableListOf<JsonNode>()
        val savedExplanations = linkedSetOf<Int>()
        val removed = mutableMapOf<String, MutableSet<String>>()
        val lpStep = mutableMapOf<String, String>()
        val certificates = mutableSetOf<String>()
        val results = mutableListOf<Result>()
        val watched = mutableMapOf<String, Int>()
    }

    /** One graded quiz or exam session. */
    private class Result(val quiz: String, val skill: String, val correct: Int, val wrong: Int, val skipped: Int,
                         val total: Int, val isExam: Boolean, val passed: Boolean, val day: LocalDate, val areas: List<ObjectNode> = emptyList())

    /** A quiz session: its questions and the answers given so far. */
    private class QuizSession(val id: Int, val userId: Int, val quiz: ObjectNode, val mode: String, val questions: List<ObjectNode>) {
        val answers = mutableMapOf<Int, List<Int>>()
        var result: Result? = null
    }

    companion object {
        /** A signed-out visitor: no subscription, nothing done; only free content opens. */
        val VISITOR: ObjectNode = ObjectMapper().createObjectNode().put("id", 0)
    }

    private val states = ConcurrentHashMap<Int, UserState>()
    private val sessions = ConcurrentHashMap<Int, QuizSession>()
    private val nextId = AtomicInteger(1000)
    private val hidden = listOf("free", "skill", "questionIds", "correct", "related", "password", "magicToken", "context", "passPercent", "subscription", "file")

    private fun state(userId: Int) = states.getOrPut(userId) { UserState() }

    // ---- data look-ups -------------------------------------------------------------------------

    fun userList(): String = data["users"].joinToString { it["email"].asText() + " / " + it["password"].asText() }

    fun user(id: Int): ObjectNode =
        data["users"].firstOrNull { it["id"].asInt() == id } as ObjectNode? ?: throw ApiError(401, "unknown user")

    private fun hasSubscription(user: ObjectNode): Boolean {
        val sub = user["subscription"]
        return sub != null && !sub.isNull && LocalDate.parse(sub["expires"].asText()) >= LocalDate.now(ZoneOffset.UTC)
    }

    private fun key(type: String, id: String) = "$type:$id"
    private fun compoundKey(compound: JsonNode) = key(compound["entityType"].asText(), compound["entityId"].asText())
    private fun key(e: JsonNode) = if (e.isArray) key(e[0].asText(), e[1].asText()) else compoundKey(e["compoundId"])

    private fun raw(type: String, id: String): ObjectNode = data["entities"].firstOrNull {
        it["compoundId"]["entityType"].asText() == type && it["compoundId"]["entityId"].asText() == id
    } as ObjectNode? ?: throw ApiError(404, "no $type $id")

    private fun raw(key: String) = key.split(':').let { raw(it[0], it[1]) }

    private fun question(id: Int): ObjectNode =
        data["questions"].firstOrNull { it["id"].asInt() == id } as ObjectNode? ?: throw ApiError(404, "no question $id")

    private fun questionsOf(quiz: JsonNode) = quiz["questionIds"].map { question(it.asInt()) }

    /** The entity keys a learning path or course is made of, in order. */
    private fun stepKeys(e: JsonNode): List<String> = (e["steps"] ?: mapper.createArrayNode()).filter { it.isArray }.map { key(it) }

    private fun canAccess(user: ObjectNode, e: JsonNode) = e["free"]?.asBoolean() == true || hasSubscription(user)

    private fun strip(node: JsonNode): ObjectNode = (node.deepCopy<JsonNode>() as ObjectNode).also { it.remove(hidden) }

    private fun compound(key: String): ObjectNode =
        mapper.createObjectNode().put("entityId", key.substringAfter(':')).put("entityType", key.substringBefore(':'))

    private fun ok() = mapper.createObjectNode().put("ok", true)

    // ---- progress --------------------------------------------------------------------------------

    /** 0..100: a lecture, resource, quiz or exam is done, or as far as it was watched; a course or path by its steps. */
    private fun completeness(userId: Int, key: String): Double {
        if (key in state(userId).completed) return 100.0
        val steps = stepKeys(raw(key))
        if (steps.isEmpty()) return (state(userId).watched[key] ?: 0).toDouble()
        return steps.sumOf { completeness(userId, it) } / steps.size
    }

    private fun start(userId: Int, key: String): Int = state(userId).started.getOrPut(key) { nextId.incrementAndGet() }

    /** Marks an entity done; a course or path whose steps are all done is done too. */
    private fun complete(userId: Int, key: String) {
        start(userId, key)
        state(userId).completed.putIfAbsent(key, LocalDate.now(ZoneOffset.UTC))
        data["entities"].filter { stepKeys(it).contains(key) }.forEach { parent ->
            start(userId, key(parent))
            if (stepKeys(parent).all { completeness(userId, it) >= 100.0 }) complete(userId, key(parent))
        }
    }

    /**
     * An activity report (watched, read): a progress of 100 or more completes the entity, less starts it;
     * the furthest progress reported counts.
     */
    fun progress(c: Call, type: String, id: String, body: JsonNode?): ObjectNode {
        raw(type, id)
        val progress = body?.get("progress")?.asInt() ?: 0
        state(c.userId).watched.merge(key(type, id), progress.coerceIn(0, 100), ::maxOf)
        if (progress >= 100) complete(c.userId, key(type, id)) else start(c.userId, key(type, id))
        return mapper.createObjectNode().put("id", start(c.userId, key(type, id))).put("entityId", id).put("entityType", type)
            .put("progress", completeness(c.userId, key(type, id)).toInt())
    }

    // ---- entities --------------------------------------------------------------------------------

    private fun interactions(userId: Int, key: String): ObjectNode {
        val s = state(userId)
        val node = mapper.createObjectNode()
        node.set<JsonNode>("compoundId", compound(key))
        node.putObject("feedback").put("isPositive", s.feedback[key])
        s.bookmarks[key]?.let { node.putObject("bookmark").put("id", key.hashCode() and 0xffffff).put("creationDate", it.toString()) }
            ?: node.putNull("bookmark")
        node.putObject("statistics").put("studentsCount", states.values.count { key in it.started })
        return node
    }

    /** An entity as the user sees it: progress, session, interactions, permission; steps expanded one level when [deep]. */
    fun entity(user: ObjectNode, key: String, deep: Boolean = true): ObjectNode {
        val userId = user["id"].asInt()
        val s = state(userId)
        val e = raw(key)
        val out = strip(e)
        val done = completeness(userId, key)
        out.putObject("progress").put("progressCompleteness", done).put("progressSuccessful", done)
        out.set<JsonNode>("interactions", interactions(userId, key))
        val access = canAccess(user, e)
        out.putObject("permission").put("canAccess", access).put("actionRequired", if (access) null else "subscribe")
        out.put("isPaywallProtected", e["free"]?.asBoolean() != true)
        if (e.path("player").path("sources").size() > 0) out.put("isSuitableForDownload", true)
        if (e["steps"] != null) {
            val steps = out.putArray("steps")
            e["steps"].forEachIndexed { i, step ->
                val node = if (!step.isArray) strip(step)
                    else if (deep) entity(user, key(step), deep = false)
                    else mapper.createObjectNode().set<ObjectNode>("compoundId", compound(key(step)))
                steps.add(node.put("order", i + 1))
            }
        }
        s.started[key]?.let { id ->
            val session = out.putObject("session").put("id", id).put("activeSessionId", id)
            s.completed[key]?.let { session.put("endDate", it.toString()) }
            if (key in s.certificates) session.put("certificateUrl", certificateUrl(userId, key))
            s.lpStep[key]?.let { step ->
                session.putObject("currentStep").put("isCompleted", step in s.completed)
                    .set<JsonNode>("entity", entity(user, step, deep = false))
            }
        }
        return out
    }

    fun entity(c: Call, type: String, id: String) = entity(c.user!!, key(type, id))

    fun interactions(c: Call, type: String, id: String): ObjectNode {
        raw(type, id)
        return interactions(c.userId, key(type, id))
    }

    /** Stores a bookmark (true/false) and/or a vote (feedback.isPositive) for an entity. */
    fun updateInteraction(c: Call, type: String, id: String, body: JsonNode?): ObjectNode {
        raw(type, id)
        val k = key(type, id)
        val s = state(c.userId)
        body?.get("bookmark")?.takeIf { !it.isNull }?.let { if (it.asBoolean(true)) s.bookmarks.putIfAbsent(k, LocalDate.now(ZoneOffset.UTC)) else s.bookmarks.remove(k) }
        body?.get("feedback")?.get("isPositive")?.takeIf { !it.isNull }?.let { s.feedback[k] = it.asBoolean() }
        return interactions(c.userId, k)
    }

    /** A vote ({type, id, positive}) or an issue report ({type, id, message, issueType}) on a question, explanation or quiz. */
    fun feedback(c: Call, body: JsonNode?): ObjectNode {
        val b = body ?: throw ApiError(400, "no feedback")
        val s = state(c.userId)
        if (b.hasNonNull("message")) s.issues.add(b) else s.feedback[key(b.path("type").asText(), b.path("id").asText())] = b.path("positive").asBoolean()
        return mapper.createObjectNode().put("votes", s.feedback.size).put("issues", s.issues.size)
    }

    /** Whether the user may open a resource, and its file; opening it completes it. */
    fun resourcePermission(c: Call, handle: String): ObjectNode {
        val e = data["entities"].firstOrNull { r -> r["steps"]?.any { it["resourceHandle"]?.asText() == handle } == true }
            ?: throw ApiError(404, "no resource $handle")
        val access = canAccess(c.user!!, e)
        val out = mapper.createObjectNode().put("canAccess", access)
        if (access) {
            val file = e["steps"].first { it["resourceHandle"]?.asText() == handle }["file"]?.asText()
            out.put("url", file ?: "${base}files/pdf/${e["compoundId"]["entityId"].asText()}.pdf")
            complete(c.userId, key(e))
        }
        return out
    }

    fun related(c: Call, questionId: Int): ArrayNode =
        mapper.createArrayNode().addAll(question(questionId)["related"].map { entity(c.user!!, key(it), deep = false) })

    // ---- learning paths ----------------------------------------------------------------------------

    fun startLearningPath(c: Call, lpId: String): ObjectNode {
        val lp = raw("learning_path", lpId)
        val s = state(c.userId)
        start(c.userId, key(lp))
        s.lpStep.putIfAbsent(key(lp), stepKeys(lp).firstOrNull { it !in s.completed } ?: stepKeys(lp).first())
        return ok()
    }

    /** Opens a step of a path: it becomes the path's current step and is started; refused without access. */
    fun learningPathSession(c: Call, lpId: String, stepId: String): ObjectNode {
        val lp = raw("learning_path", lpId)
        val step = stepKeys(lp).firstOrNull { it.substringAfter(':') == stepId } ?: throw ApiError(404, "no step $stepId")
        if (!canAccess(c.user!!, raw(step))) throw ApiError(403, "subscription required")
        start(c.userId, key(lp))
        state(c.userId).lpStep[key(lp)] = step
        return mapper.createObjectNode().put("id", start(c.userId, step)).put("mode", "learning_path")
            .put("entityId", stepId).put("entityType", step.substringBefore(':'))
    }

    // ---- quiz sessions -------------------------------------------------------------------------------

    private fun quizByConfig(configId: Int): ObjectNode = data["entities"].firstOrNull {
        it["quizConfigId"]?.asInt() == configId
    } as ObjectNode? ?: throw ApiError(404, "no quiz config $configId")

    private fun isCorrect(q: JsonNode, given: List<Int>) = given.sorted() == q["correct"].map { it.asInt() }.sorted()

    /** A question as models.Question; study mode shows which answers are right and the explanation. */
    private fun questionOut(q: JsonNode, position: Int, study: Boolean): ObjectNode {
        val out = mapper.createObjectNode().put("question_id", q["id"].asText()).put("discussion_id", q["explanation"]["id"].asText())
            .put("text", q["text"].asText()).put("explanation", if (study) q["explanation"]["text"].asText() else null)
            .put("correct_answers_count", q["correct"].size()).put("position", position)
        val right = q["correct"].map { it.asInt() }
        out.putArray("answers").addAll(q["answers"].map { a ->
            mapper.createObjectNode().put("id", a["id"].asInt()).put("text", a["text"].asText())
                .put("isCorrect", if (study) a["id"].asInt() in right else null)
        })
        return out
    }

    /**
     * Creates a session on a quiz, exam or contextual quiz (by quizConfigId), on its own or as a step
     * of a learning path (learningPathId). A difficulty keeps only
     * that level's questions (all of them when none match). Refused without access.
     */
    fun createSession(c: Call, mode: String, body: JsonNode?): ObjectNode {
        val configId = body?.get("quizConfigId")?.takeIf { !it.isNull }?.asInt() ?: throw ApiError(400, "no quizConfigId")
        val quiz = quizByConfig(configId)
        if (!canAccess(c.user!!, quiz)) throw ApiError(403, "subscription required")
        val all = questionsOf(quiz)
        val level = body["difficulty"]?.takeIf { !it.isNull }?.asText()?.lowercase()
        val picked = all.filter { level == null || it["difficulty"].asText() == level }.ifEmpty { all }
        val session = QuizSession(nextId.incrementAndGet(), c.userId, quiz, mode, picked)
        sessions[session.id] = session
        start(c.userId, key(quiz))
        // Taken as a step of a learning path: it becomes that path's current step.
        body["learningPathId"]?.takeIf { !it.isNull }?.asText()?.let { lpId ->
            val lp = raw("learning_path", lpId)
            if (key(quiz) in stepKeys(lp)) { start(c.userId, key(lp)); state(c.userId).lpStep[key(lp)] = key(quiz) }
        }
        val out = mapper.createObjectNode().put("id", session.id).put("mode", mode)
            .put("entityId", quiz["compoundId"]["entityId"].asText()).put("entityType", quiz["compoundId"]["entityType"].asText())
        quiz["timeLimit"]?.let { out.put("timeLimit", it.asInt()) }
        out.putArray("questions").addAll(picked.mapIndexed { i, q -> questionOut(q, i, mode == "study") })
        return out
    }

    /** Checks the answers chosen for one question and keeps them in the user's open sessions holding it. */
    fun sendAnswers(c: Call, questionId: Int, given: List<Int>): ObjectNode {
        val q = question(questionId)
        sessions.values.filter { it.userId == c.userId && it.result == null && it.questions.any { x -> x["id"].asInt() == questionId } }
            .forEach { it.answers[questionId] = given }
        val out = mapper.createObjectNode().put("questionId", questionId).put("isCorrect", isCorrect(q, given))
        out.set<JsonNode>("correctAnswers", q["correct"])
        out.put("explanation", q["explanation"]["text"].asText()).put("explanationId", q["explanation"]["id"].asInt())
            .put("link", q["explanation"]["link"].takeIf { !it.isNull }?.asText())
        return out
    }

    /**
     * Grades a session: the answers sent now over those sent one by one before. An exam passes at its pass mark
     * and scores each of its areas (a skill) by the area's questions in the session.
     */
    fun uploadSession(c: Call, body: JsonNode?): ObjectNode {
        val s = sessions[body?.path("sessionId")?.asInt() ?: -1]?.takeIf { it.userId == c.userId } ?: throw ApiError(404, "no session")
        body!!["answers"]?.fields()?.forEach { (q, a) -> s.answers[q.toInt()] = a.map { it.asInt() } }
        fun right(q: JsonNode) = s.answers[q["id"].asInt()]?.let { isCorrect(q, it) } == true
        val correct = s.questions.count { right(it) }
        val skipped = s.questions.count { q -> s.answers[q["id"].asInt()].isNullOrEmpty() }
        val total = s.questions.size
        val isExam = s.quiz["compoundId"]["entityType"].asText() == "exam"
        val passed = 100 * correct >= (s.quiz["passPercent"]?.asInt() ?: 0) * total
        val areas = s.quiz["areas"]?.map { a ->
            val qs = s.questions.filter { it["skill"] == a["skill"] }
            mapper.createObjectNode().put("title", a["title"].asText()).put("requiredScore", a["requiredScore"].asInt())
                .put("score", if (qs.isEmpty()) 0 else 100 * qs.count { right(it) } / qs.size)
        }.orEmpty()
        val result = Result(key(s.quiz), s.quiz["skill"].asText(), correct, total - correct - skipped, skipped, total, isExam, passed,
            LocalDate.now(ZoneOffset.UTC), areas)
        if (s.result == null) state(c.userId).results.add(result)
        s.result = result
        if (passed) complete(c.userId, key(s.quiz))
        val out = mapper.createObjectNode().put("sessionId", s.id).put("correctAnswers", correct).put("wrongAnswers", result.wrong)
            .put("skippedAnswers", skipped).put("score", score(result))
        if (isExam) out.put("passed", passed).putArray("areas").addAll(areas)
        val statuses = out.putObject("statuses")
        s.questions.forEach { q ->
            val given = s.answers[q["id"].asInt()]
            statuses.put(q["id"].asText(), if (given.isNullOrEmpty()) "SKIPPED" else if (isCorrect(q, given)) "CORRECT" else "WRONG")
        }
        return out
    }

    private fun score(r: Result) = if (r.total == 0) 0 else 100 * r.correct / r.total

    /** The user's last graded result on a quiz config (models.QuizResultModel); an untaken one reports zeros and no pass. */
    fun examInfo(c: Call, configId: Int): ObjectNode {
        val quiz = quizByConfig(configId)
        val r = state(c.userId).results.lastOrNull { it.quiz == key(quiz) }
        return mapper.createObjectNode().put("recommendedID", configId)
            .put("isExam", quiz["compoundId"]["entityType"].asText() == "exam")
            .put("correctAnswers", r?.correct ?: 0).put("wrongAnswers", r?.wrong ?: 0).put("skippedAnswers", r?.skipped ?: 0)
            .put("score", r?.let { score(it) } ?: 0).put("eventContent", quiz["title"].asText()).put("passed", r?.passed)
            .also { it.putArray("areas").addAll(r?.areas.orEmpty()) }
    }

    // ---- saved explanations ----------------------------------------------------------------------------

    private fun questionByExplanation(explanationId: Int) = data["questions"].firstOrNull {
        it["explanation"]["id"].asInt() == explanationId
    } ?: throw ApiError(404, "no explanation $explanationId")

    fun saveExplanation(c: Call, explanationId: Int): ObjectNode {
        questionByExplanation(explanationId)
        state(c.userId).savedExplanations.add(explanationId)
        return ok()
    }

    fun deleteExplanation(c: Call, explanationId: Int): ObjectNode {
        if (!state(c.userId).savedExplanations.remove(explanationId)) throw ApiError(404, "not saved")
        return ok()
    }

    fun savedExplanations(c: Call): ArrayNode = mapper.createArrayNode().addAll(state(c.userId).savedExplanations.map {
        val q = questionByExplanation(it)
        mapper.createObjectNode().put("id", q["id"].asInt()).put("text", q["text"].asText()).put("explanationId", it)
            .put("explanation", q["explanation"]["text"].asText())
    })

    // ---- contextual quiz ---------------------------------------------------------------------------------

    private fun contextual(filter: (JsonNode) -> Boolean) =
        data["entities"].firstOrNull { it["compoundId"]["entityType"].asText() == "contextual_quiz" && filter(it) }

    /** The contextual quiz attached to an entity (its id is also its quizConfigId for createSession). */
    fun contextualObject(c: Call, entityId: String): ObjectNode {
        val cq = contextual { it["context"][1].asText() == entityId } ?: throw ApiError(404, "no contextual quiz for $entityId")
        val out = mapper.createObjectNode().put("id", cq["quizConfigId"].asInt()).put("title", cq["title"].asText())
        out.set<JsonNode>("compoundId", cq["compoundId"])
        out.set<JsonNode>("questionIds", cq["questionIds"])
        return out
    }

    /** The user's answered questions of a contextual quiz: CORRECT or WRONG, from their latest answers. */
    fun contextualSessions(c: Call, cqId: Int): ObjectNode {
        val cq = contextual { it["quizConfigId"].asInt() == cqId } ?: throw ApiError(404, "no contextual quiz $cqId")
        val given = mutableMapOf<Int, List<Int>>()
        sessions.values.filter { it.userId == c.userId }.sortedBy { it.id }.forEach { given.putAll(it.answers) }
        val out = mapper.createObjectNode()
        val list = out.putArray("sessions")
        questionsOf(cq).forEach { q ->
            given[q["id"].asInt()]?.let { list.addObject().put("question_id", q["id"].asInt()).put("status", if (isCorrect(q, it)) "CORRECT" else "WRONG") }
        }
        return out
    }

    // ---- curation ------------------------------------------------------------------------------------------

    private fun stripe(user: ObjectNode, id: Int, title: String, keys: List<String>, type: String): ObjectNode {
        val removed = state(user["id"].asInt()).removed[id.toString()] ?: emptySet<String>()
        val out = mapper.createObjectNode().put("id", id).put("title", title).put("dynamicType", type)
        out.putArray("items").addAll(keys.filter { it !in removed }.distinct().map { entity(user, it, deep = false) })
        return out
    }

    /**
     * Stripes: what the user has started and not finished (id 1), their bookmarks (id 2), then the
     * catalogue's stripes for the category, narrowed to one product's content; empty ones left out.
     */
    fun curation(c: Call, categoryIdOrSlug: String?, product: String?): ObjectNode {
        val user = c.user!!
        val category = nodeSlug(categoryIdOrSlug)
        val s = state(c.userId)
        val top = setOf("learning_path", "course", "quiz", "exam", "resource")
        val stripes = mutableListOf(
            stripe(user, 1, "Continue studying", s.started.keys.filter { it.substringBefore(':') in top && it !in s.completed }, "progress"),
            stripe(user, 2, "Bookmarks", s.bookmarks.keys.toList(), "bookmarks"))
        val productKey = productKey(product)
        data["stripes"].filter { category.isNullOrEmpty() || it["category"].isNull || it["category"].asText() == category }.forEach { st ->
            stripes.add(stripe(user, st["id"].asInt(), st["title"].asText(), st["items"].map { key(it) }.filter { inProduct(productKey, it) }, "static"))
        }
        val out = mapper.createObjectNode()
        out.putArray("stripes").addAll(stripes.filter { it["items"].size() > 0 })
        return out
    }

    /** The entity key of the product with this id or slug, if there is one. */
    private fun productKey(idOrSlug: String?) = idOrSlug?.let { p -> data["products"].firstOrNull { it["id"].asText() == p || it["slug"].asText() == p } }
        ?.let { key(it["generalType"].asText(), it["entityId"].asText()) }

    /** Whether [k] is the product's content (any, without a product): the product, a step of it, or what it is a step of. */
    private fun inProduct(productKey: String?, k: String) = productKey == null || k == productKey || productKey in stepKeys(raw(k)) || k in stepKeys(raw(productKey))

    /** After a quiz: content related to the questions the user got wrong or skipped (stripe id 3); a lecture is named by its course. */
    fun curationResultQuiz(c: Call): ObjectNode {
        val answered = sessions.values.filter { it.userId == c.userId && it.result != null }
        val keys = answered.flatMap { s -> s.questions.filter { q -> s.answers[q["id"].asInt()]?.let { isCorrect(q, it) } != true } }
            .flatMap { q -> q["related"].map { key(it) } }
            .map { k -> if (k.startsWith("lecture:")) data["entities"].first { k in stepKeys(it) }.let { key(it) } else k }
        val out = mapper.createObjectNode()
        val list = out.putArray("stripes")
        if (keys.isNotEmpty()) list.add(stripe(c.user!!, 3, "Improve your score", keys, "improve_score"))
        return out
    }

    /** Takes an entity out of one of the user's stripes; out of the bookmarks stripe (2) it is unbookmarked. */
    fun removeFromStripe(c: Call, stripeId: String, body: JsonNode?): ObjectNode {
        val k = compoundKey(body?.get("compoundId") ?: throw ApiError(400, "no entity"))
        val s = state(c.userId)
        if (stripeId == "2") s.bookmarks.remove(k) else s.removed.getOrPut(stripeId) { mutableSetOf() }.add(k)
        return ok()
    }

    // ---- user, skills, assignments -------------------------------------------------------------------------

    fun me(c: Call): ObjectNode {
        val out = strip(c.user!!)
        out.put("hasSubscription", hasSubscription(c.user))
        val mine = overall(c.userId)
        out.putObject("skillOverall").put("score", mine).put("level", level(mine))
            .put("leaderboard", data["users"].count { overall(it["id"].asInt()) > mine } + 1)
        return out
    }

    /** The skill routes are the caller's own: another user's id is refused. */
    fun own(c: Call, userId: String): Call = if (userId == c.userId.toString()) c else throw ApiError(403, "not your skills")

    /** Per skill: the percentage of right answers over the user's graded sessions up to [until]. */
    private fun skillScores(userId: Int, until: LocalDate? = null): Map<String, Int> =
        state(userId).results.filter { until == null || !it.day.isAfter(until) }.groupBy { it.skill }
            .mapValues { (_, rs) -> 100 * rs.sumOf { it.correct } / maxOf(1, rs.sumOf { it.total }) }

    private fun overall(userId: Int, until: LocalDate? = null) = skillScores(userId, until).values.let { if (it.isEmpty()) 0 else it.sum() / it.size }

    /** The skills' average, which the profile opens on. */
    private val OVERALL = "aggregation-overall"

    /** What the user completed, counted by kind (v3.CompleteAggregateResponse). */
    fun aggregate(c: Call): ObjectNode {
        val out = mapper.createObjectNode().put("first_name", c.user!!["firstName"].asText())
            .put("last_name", c.user["lastName"].asText()).put("public_profile_id", "profile-${c.userId}")
        val done = state(c.userId).completed.keys.groupingBy { it.substringBefore(':') }.eachCount()
        val counts = out.putObject("consumption")
        listOf("course", "exam", "quiz", "learning_path", "lab", "resource").forEach { counts.put(it, done[it] ?: 0) }
        return out
    }

    private fun level(score: Int) = when { score >= 80 -> "expert"; score >= 50 -> "intermediate"; else -> "beginner" }

    /** The date a start or end parameter names (ISO, date first); anything else leaves that end open. */
    private fun day(text: String?) = text?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }

    /**
     * One skill as a chart (v4.UserSkills, MinifiedUserSkills): the score line, one point per day
     * the user was graded between start and end, then the "extra" line (the sessions) when asked.
     * The overall score is the average of the skills, charted over every graded session.
     */
    fun skill(c: Call, slug: String, from: String?, to: String?, activity: Boolean): ObjectNode {
        val skill = if (slug == OVERALL) mapper.createObjectNode().put("id", 0).put("title", "Overall").put("type", "aggregation")
            else data["skills"].firstOrNull { it["slug"].asText() == slug } ?: throw ApiError(404, "no skill $slug")
        val start = day(from); val end = day(to)
        val mine = state(c.userId).results.filter { (slug == OVERALL || it.skill == slug) && (start == null || !it.day.isBefore(start)) && (end == null || !it.day.isAfter(end)) }
        fun scoreUntil(day: LocalDate?) = if (slug == OVERALL) overall(c.userId, day) else skillScores(c.userId, day)[slug] ?: 0
        val out = mapper.createObjectNode()
        val node = out.putArray("data").addObject().put("id", skill["id"].asInt()).put("title", skill["title"].asText())
            .put("type", skill["type"].asText()).put("slug", slug)
        val details = node.putArray("details")
        val score = details.addObject().put("key", "score").put("value", scoreUntil(end))
        val series = score.putArray("series")
        val events = if (activity) details.addObject().put("key", "extra").put("value", mine.size).putArray("series") else null
        mine.forEach { r ->
            val x = r.day.atStartOfDay().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"))
            series.addObject().put("x", x).put("y", scoreUntil(r.day))
            events?.addObject()?.put("x", x)?.putObject("y")?.put("quiz_session_type", r.quiz.substringBefore(':'))
                ?.put("quiz_config_title", raw(r.quiz)["title"].asText())?.put("score_delta", score(r))
        }
        return out
    }

    /**
     * Sub-skills of a skill (its questions' difficulty levels) with the user's score on each
     * (v3.UserSkillStripeEntry); those of the overall score are the skills.
     */
    fun subskills(c: Call, slug: String): ArrayNode {
        val out = mapper.createArrayNode()
        if (slug == OVERALL) data["skills"].forEachIndexed { i, skill ->
            val score = skillScores(c.userId)[skill["slug"].asText()]
            out.addObject().put("title", skill["title"].asText()).put("children_count", data["questions"].count { it["skill"] == skill["slug"] })
                .put("type", skill["type"].asText()).put("slug", skill["slug"].asText()).put("position", i)
                .putObject("values").put("score", score).put("projected_score", score?.let { minOf(100, it + 10) }).put("level", level(score ?: 0))
        }
        val answers = sessions.values.filter { it.userId == c.userId && it.result != null }.flatMap { s -> s.questions.map { it to s.answers[it["id"].asInt()] } }
        listOf("beginner", "intermediate", "advanced").forEachIndexed { i, lvl ->
            val qs = data["questions"].filter { it["skill"].asText() == slug && it["difficulty"].asText() == lvl }
            if (qs.isEmpty()) return@forEachIndexed
            val mine = answers.filter { (q, _) -> q["skill"].asText() == slug && q["difficulty"].asText() == lvl }
            val score = if (mine.isEmpty()) null else 100 * mine.count { (q, a) -> a != null && isCorrect(q, a) } / mine.size
            val entry = out.addObject().put("title", "$slug $lvl").put("children_count", qs.size).put("type", "subskill")
                .put("slug", "$slug-$lvl").put("position", i)
            entry.putObject("values").put("score", score).put("projected_score", score?.let { minOf(100, it + 10) })
                .put("level", level(score ?: 0))
        }
        return out
    }

    /** The user's assignments, done or not by their progress. */
    fun assignments(c: Call, completed: Boolean?): ObjectNode {
        val out = mapper.createObjectNode()
        val list = out.putArray("results")
        data["assignments"].filter { it["userId"].asInt() == c.userId }.sortedBy { it["dueDate"].asText() }.forEach { a ->
            val k = key(a["entity"])
            val done = completeness(c.userId, k) >= 100.0
            if (completed == null || completed == done) {
                list.addObject().put("id", a["id"].asInt()).put("title", a["title"].asText()).put("dueDate", a["dueDate"].asText())
                    .put("completed", done).set<JsonNode>("compoundId", compound(k))
            }
        }
        return out
    }

    // ---- catalogue (GraphQL) -----------------------------------------------------------------------------------

    /** The slug of the category-tree node with this id, or the text itself (the library sends a category's id). */
    private fun nodeSlug(idOrSlug: String?): String? = idOrSlug?.let { v ->
        data["categories"].flatMap { listOf(it) + it["children"] }.firstOrNull { it["id"].asText() == v }?.get("slug")?.asText() ?: v }

    /** The products under a category-tree node, or, for a product's id or slug, the products within that product. */
    fun products(generalType: String?, nodeIdOrSlug: String?, limit: Int?, offset: Int?): ObjectNode {
        val product = productKey(nodeIdOrSlug)
        val node = if (product != null) null else nodeSlug(nodeIdOrSlug)
        val all = data["products"].filter { (generalType == null || it["generalType"].asText() == generalType) && (node == null || it["node"].asText() == node)
            && inProduct(product, key(it["generalType"].asText(), it["entityId"].asText())) }
        val page = all.drop(offset ?: 0).take(limit ?: all.size)
        val out = mapper.createObjectNode()
        out.putObject("products").put("total", all.size).putArray("items").addAll(page.map {
            mapper.createObjectNode().put("id", it["id"].asInt()).put("slug", it["slug"].asText()).put("displayTitle", it["displayTitle"].asText())
        })
        return out
    }

    fun categoryTree(): ObjectNode = mapper.createObjectNode().also { it.set<JsonNode>("categoryTree", data["categories"]) }

    /** The search filters: the content types and difficulties that search finds. */
    fun searchConfig(): ObjectNode {
        val out = mapper.createObjectNode()
        val cfg = out.putObject("searchConfig")
        cfg.putArray("types").addAll(searchable().map { it["compoundId"]["entityType"] }.distinct())
        cfg.putArray("difficulties").addAll(searchable().mapNotNull { it["difficultyLabel"] }.distinct())
        return out
    }

    private fun certificateUrl(userId: Int, key: String) = "${base}files/pdf/certificate-$userId-${key.substringAfter(':')}.pdf"

    /** A certificate for a completed learning path (or course, exam) of this id; refused while not completed. */
    fun certificate(c: Call, id: String): ObjectNode {
        val e = data["entities"].firstOrNull { it["compoundId"]["entityId"].asText() == id } ?: throw ApiError(404, "no $id")
        if (completeness(c.userId, key(e)) < 100.0) throw ApiError(403, "not completed")
        state(c.userId).certificates.add(key(e))
        return mapper.createObjectNode().also { it.putObject("certificate").put("url", certificateUrl(c.userId, key(e))) }
    }

    fun configuration(): JsonNode = data["configuration"]

    // ---- sign-in ------------------------------------------------------------------------------------------------

    fun checkPassword(email: String?, password: String?): Int =
        data["users"].firstOrNull { it["email"].asText().equals(email, true) && it["password"].asText() == password }
            ?.get("id")?.asInt() ?: throw ApiError(401, "wrong email or password")

    fun checkMagicToken(token: String): Int =
        data["users"].firstOrNull { it["magicToken"].asText() == token }?.get("id")?.asInt() ?: throw ApiError(401, "invalid magic token")

    // ---- company sign-in -------------------------------------------------------------------------------------------

    /** The company whose sign-in provider serves the email's domain, if any. */
    private fun companyOf(email: String?): JsonNode? = data["companies"].firstOrNull {
        email?.substringAfterLast('@', "")?.equals(it["emailDomain"].asText(), true) == true }

    /** The sign-in page of the email's company and the landing URL that its form posts to. */
    fun ssoProvider(email: String?): ObjectNode {
        val id = (companyOf(email) ?: throw ApiError(404, "no company sign-in for this email"))["id"].asText()
        return mapper.createObjectNode().put("request_url", "${base}sso/$id/sign-in").put("redirect_url", "${base}sso/$id/landing")
    }

    /** A plain sign-in page: the company's name and a form that posts the email and password to the landing URL. */
    fun ssoPage(companyId: String): FileBody {
        val company = data["companies"].firstOrNull { it["id"].asText() == companyId } ?: throw ApiError(404, "no company $companyId")
        return FileBody(("<html><body><h1>${company["name"].asText()}</h1><form method=\"post\" action=\"${base}sso/$companyId/landing\">" +
            "<input name=\"email\" type=\"email\"><input name=\"password\" type=\"password\"><button type=\"submit\">Sign in</button>" +
            "</form></body></html>").toByteArray(), "text/html")
    }

    /** The user that the company's page signs in: one of that company's users, with the right password. */
    fun checkCompanyUser(companyId: String, email: String?, password: String?): Int {
        if (companyOf(email)?.get("id")?.asText() != companyId) throw ApiError(401, "not a user of this company")
        return checkPassword(email, password)
    }

    // ---- files the download engine fetches ----------------------------------------------------------------------

    /** Generated files: a small video, WebVTT subtitles naming the lecture and language, a one-page PDF naming the resource. */
    fun file(kind: String, name: String): FileBody = when (kind) {
        "video" -> FileBody(ByteArray(64 * 1024) { i -> (i * 31 + name.hashCode()).toByte() }, "video/mp4")
        "subtitles" -> {
            // One file per language the lecture lists ("211-es.vtt"); its cue names the lecture and the language.
            val lecture = raw("lecture", name.substringBefore('-'))
            val language = lecture["player"]["subtitles"].firstOrNull { it["url"].asText().endsWith("/$name") } ?: throw ApiError(404, "no subtitles $name")
            FileBody("WEBVTT\n\n00:00:00.000 --> 00:00:05.000\n${lecture["title"].asText()} (${language["langDisplayName"].asText()})\n".toByteArray(), "text/vtt")
        }
        "pdf" -> FileBody(pdf(name.removeSuffix(".pdf")), "application/pdf")
        "avatar" -> FileBody(avatar(name.substringBefore('.').toIntOrNull() ?: 0), "image/png")
        "web" -> raw("resource", name.substringBefore('.')).let { page(it["title"].asText(), it["description"].asText()) }
        else -> throw ApiError(404, "no file $kind/$name")
    }

    /** A SCORM package's step as a page that names it and the session it runs in. */
    fun scormPage(resourceId: String, stepId: String, session: String?): FileBody {
        val step = raw("resource", resourceId)["steps"].firstOrNull { it["compoundId"]["entityId"].asText() == stepId }
            ?: throw ApiError(404, "no step $stepId")
        return page(step["title"].asText(), "<p>Step $stepId, session ${session ?: "new"}.</p>")
    }

    private fun page(title: String, body: String) = FileBody("<html><head><title>$title</title></head><body><h1>$title</h1>$body</body></html>".toByteArray(), "text/html")

    /** A plain square in a colour per user. */
    private fun avatar(userId: Int): ByteArray {
        val image = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = if (userId == 1) Color(0x1E88E5) else Color(0x43A047); fillRect(0, 0, 48, 48); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun pdf(id: String): ByteArray {
        val title = runCatching { raw("resource", id)["title"].asText() }.getOrDefault(id).replace(Regex("[()\\\\]"), "")
        val stream = "BT /F1 18 Tf 72 720 Td ($title) Tj ET"
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${stream.length} >>\nstream\n$stream\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        val sb = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = sb.length
        sb.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { sb.append(String.format("%010d 00000 n \n", it)) }
        sb.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return sb.toString().toByteArray(Charsets.ISO_8859_1)
    }

    // ---- search ---------------------------------------------------------------------------------------------------

    private fun label(type: String) = type.split('_').joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }

    /** What search finds: every entity but contextual quizzes, which the app opens only from their own intent. */
    private fun searchable() = data["entities"].filter { it["compoundId"]["entityType"].asText() != "contextual_quiz" }

    /** A search result: the entity's key, texts and labels, its parent (a lecture's course) and its rating (positive votes of 5). */
    private fun searchItem(e: JsonNode): ObjectNode {
        val k = key(e)
        val out = mapper.createObjectNode()
        out.set<JsonNode>("compoundID", compound(k))
        out.put("title", e["title"].asText()).put("shortDescription", (e["shortDescription"] ?: e["description"])?.asText().orEmpty())
            .put("difficultyLabel", e["difficultyLabel"]?.asText()).put("typeLabel", label(k.substringBefore(':')))
        e["category"]?.asText()?.let { c -> out.put("category", data["categories"].firstOrNull { it["slug"].asText() == c }?.get("displayTitle")?.asText() ?: c) }
        data["entities"].firstOrNull { k in stepKeys(it) }?.let { parent ->
            out.putObject("parentObj").put("title", parent["title"].asText())
                .put("normalizedDescriptiveTypeLabel", label(parent["compoundId"]["entityType"].asText()))
                .set<JsonNode>("compoundId", parent["compoundId"])
        }
        val votes = states.values.mapNotNull { it.feedback[k] }
        out.put("rating", if (votes.isEmpty()) null else 5.0 * votes.count { it } / votes.size)
        return out
    }

    private fun csv(text: String?) = text?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()

    /** Entities whose title or description contain [query] (any case), of the given types and difficulties (comma-separated; none: all). */
    fun search(query: String, types: String?, difficulties: String?): ArrayNode {
        val t = csv(types)
        val d = csv(difficulties)
        val found = searchable().filter { e ->
            listOf("title", "description").any { e[it]?.asText()?.contains(query, true) == true } &&
                (t.isEmpty() || e["compoundId"]["entityType"].asText() in t) && (d.isEmpty() || e["difficultyLabel"]?.asText() in d)
        }
        return mapper.createArrayNode().addAll(found.map { searchItem(it) })
    }

    /** Titles that contain [query], the matched part in <b>, as HTML. */
    fun suggestions(query: String): ArrayNode {
        fun html(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        return mapper.createArrayNode().addAll(searchable().map { it["title"].asText() }.distinct().mapNotNull { title ->
            val at = title.indexOf(query, ignoreCase = true)
            if (query.isBlank() || at < 0) null else mapper.createObjectNode().put("highLightedSuggestion",
                html(title.take(at)) + "<b>" + html(title.substring(at, at + query.length)) + "</b>" + html(title.substring(at + query.length)))
        })
    }

    /** The entities most users have started, the most first (catalogue order among equals). */
    fun mostPopular(limit: Int): ArrayNode = mapper.createArrayNode().addAll(
        searchable().sortedByDescending { e -> states.values.count { key(e) in it.started } }.take(limit).map { searchItem(it) })
}
