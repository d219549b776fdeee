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
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class Platform(private val data: ObjectNode, private val mapper: ObjectMapper, private val base: String) {

    /** What one user did; all keys are "type:id". */
    private class UserState {
        val completed = mutableSetOf<String>()
        val started = mutableSetOf<String>()
        val bookmarks = mutableSetOf<String>()
        val feedback = mutableMapOf<String, Boolean>()
        val issues = mutableListOf<JsonNode>()
        val savedExplanations = linkedSetOf<Int>()
        val removed = mutableMapOf<String, MutableSet<String>>()
        val lpStep = mutableMapOf<String, String>()
        val results = mutableListOf<Result>()
    }

    /** One graded quiz or exam session. */
    private class Result(val quiz: String, val skill: String, val correct: Int, val wrong: Int, val skipped: Int,
                         val total: Int, val isExam: Boolean, val passed: Boolean, val day: LocalDate)

    /** A quiz session: its questions and the answers given so far. */
    private class QuizSession(val id: Int, val userId: Int, val quiz: ObjectNode, val mode: String, val questions: List<ObjectNode>) {
        val answers = mutableMapOf<Int, List<Int>>()
        var result: Result? = null
    }

    private val states = ConcurrentHashMap<Int, UserState>()
    private val sessions = ConcurrentHashMap<Int, QuizSession>()
    private val nextSessionId = AtomicInteger(1000)
    private val hidden = setOf("free", "skill", "question_ids", "correct", "related", "password", "magic_token", "context")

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
    private fun key(e: JsonNode) = compoundKey(e["compound_id"])
    private fun key(ref: ArrayNode) = key(ref[0].asText(), ref[1].asText())

    private fun raw(type: String, id: String): ObjectNode = data["entities"].firstOrNull {
        it["compound_id"]["entity_type"].asText() == type && it["compound_id"]["entity_id"].asText() == id
    } as ObjectNode? ?: throw ApiError(404, "no $type $id")

    private fun raw(key: String) = key.split(':').let { raw(it[0], it[1]) }

    private fun question(id: Int): ObjectNode =
        data["questions"].firstOrNull { it["id"].asInt() == id } as ObjectNode? ?: throw ApiError(404, "no question $id")

    private fun questionsOf(quiz: JsonNode) = quiz["question_ids"].map { question(it.asInt()) }

    /** The entity keys a learning path or course is made of, in order. */
    private fun stepKeys(e: JsonNode): List<String> =
        (e["steps"] ?: mapper.createArrayNode()).filter { it.isArray }.map { key(it as ArrayNode) }

    private fun canAccess(user: ObjectNode, e: JsonNode) = e["free"]?.asBoolean() == true || hasSubscription(user)

    private fun strip(node: JsonNode): ObjectNode = (node.deepCopy<JsonNode>() as ObjectNode).also { it.remove(hidden) }

    // ---- progress --------------------------------------------------------------------------------

    /** 0..1: a lecture, resource, quiz or exam is done or not; a course or path by its steps. */
    private fun completeness(userId: Int, key: String): Double {
        val s = state(userId)
        if (key in s.completed) return 1.0
        val steps = stepKeys(raw(key))
        if (steps.isEmpty()) return 0.0
        return steps.sumOf { completeness(userId, it) } / steps.size
    }

    /** Marks an entity done; a course or path whose steps are all done is done too. */
    fun complete(userId: Int, key: String) {
        val s = state(userId)
        s.started.add(key)
        s.completed.add(key)
        data["entities"].filter { stepKeys(it).contains(key) }.forEach { parent ->
            s.started.add(key(parent))
            if (stepKeys(parent).all { completeness(userId, it) >= 1.0 }) complete(userId, key(parent))
        }
    }

    /** A progress report for an entity: 1 or more completes it, anything else starts it. */
    fun progress(c: Call, type: String, id: String, progress: Double) {
        raw(type, id)
        if (progress >= 1.0) complete(c.userId, key(type, id)) else state(c.userId).started.add(key(type, id))
    }

    // ---- entities --------------------------------------------------------------------------------

    private fun interactions(userId: Int, key: String): ObjectNode {
        val s = state(userId)
        val node = mapper.createObjectNode()
        node.set<JsonNode>("compound_id", compound(key))
        node.put("bookmark", key in s.bookmarks)
        val fb = node.putObject("feedback")
        s.feedback[key]?.let { fb.put("is_positive", it) } ?: fb.putNull("is_positive")
        node.putObject("statistics").put("students_count", states.values.count { key in it.started })
        return node
    }

    private fun compound(key: String): ObjectNode =
        mapper.createObjectNode().put("entity_id", key.substringAfter(':')).put("entity_type", key.substringBefore(':'))

    private fun permission(user: ObjectNode, e: JsonNode): ObjectNode {
        val ok = canAccess(user, e)
        return mapper.createObjectNode().put("can_access", ok).put("action_required", if (ok) null else "subscribe")
    }

    /** An entity as the user sees it, with steps expanded one level when [deep]. */
    fun entity(user: ObjectNode, key: String, deep: Boolean = true): ObjectNode {
        val userId = user["id"].asInt()
        val e = raw(key)
        val out = strip(e)
        out.putObject("progress").put("progress_completeness", completeness(userId, key))
        out.put("is_completed", key in state(userId).completed)
        out.set<JsonNode>("interactions", interactions(userId, key))
        out.set<JsonNode>("permission", permission(user, e))
        out.put("is_paywall_protected", e["free"]?.asBoolean() != true)
        if (e["steps"] != null) {
            val steps = out.putArray("steps")
            e["steps"].forEachIndexed { i, step ->
                val node = if (step.isArray && deep) entity(user, key(step as ArrayNode), deep = false)
                else if (step.isArray) mapper.createObjectNode().set<ObjectNode>("compound_id", compound(key(step as ArrayNode)))
                else strip(step)
                steps.add(node.put("order", i + 1))
            }
        }
        if (e["compound_id"]["entity_type"].asText() == "learning_path") {
            state(userId).lpStep[key]?.let { stepKey ->
                val session = out.putObject("session").put("id", "lp-$userId-${key.substringAfter(':')}")
                session.putObject("current_step").put("is_completed", stepKey in state(userId).completed)
                    .set<JsonNode>("entity", entity(user, stepKey, deep = false))
            }
        }
        return out
    }

    fun entity(c: Call, type: String, id: String) = entity(c.user!!, key(type, id))

    fun interactions(c: Call, type: String, id: String): ObjectNode {
        raw(type, id)
        return interactions(c.userId, key(type, id))
    }

    /** Stores a bookmark and/or a vote sent for an entity; answers the interactions as they now stand. */
    fun updateInteraction(c: Call, type: String, id: String, body: JsonNode?): ObjectNode {
        raw(type, id)
        val k = key(type, id)
        val s = state(c.userId)
        body?.get("bookmark")?.takeIf { !it.isNull }?.let { if (it.asBoolean()) s.bookmarks.add(k) else s.bookmarks.remove(k) }
        body?.get("feedback")?.let { it["is_positive"] ?: it }?.takeIf { !it.isNull && !it.isObject }?.let { s.feedback[k] = it.asBoolean() }
        return interactions(c.userId, k)
    }

    /** A vote or an issue report on a question, explanation or quiz session. */
    fun feedback(c: Call, body: JsonNode?): ObjectNode {
        val b = body ?: throw ApiError(400, "no feedback")
        val s = state(c.userId)
        val k = key(b.path("type").asText("question"), b.path("id").asText())
        if (b.has("message") || b.has("issue_type")) s.issues.add(b) else s.feedback[k] = b.path("positive").asBoolean()
        return mapper.createObjectNode().put("stored", true).put("issues", s.issues.size)
    }

    fun resourcePermission(c: Call, handle: String): ObjectNode {
        val e = data["entities"].firstOrNull { r -> r["steps"]?.any { it["resource_handle"]?.asText() == handle } == true }
            ?: throw ApiError(404, "no resource $handle")
        val out = permission(c.user!!, e)
        if (out["can_access"].asBoolean()) {
            out.put("url", "${base}files/pdf/${e["compound_id"]["entity_id"].asText()}.pdf")
            complete(c.userId, key(e))
        }
        return out
    }

    fun related(c: Call, questionId: Int): ArrayNode =
        mapper.createArrayNode().addAll(question(questionId)["related"].map { entity(c.user!!, key(it as ArrayNode), deep = false) })

    // ---- learning paths ----------------------------------------------------------------------------

    fun startLearningPath(c: Call, lpId: String): ObjectNode {
        val lp = raw("learning_path", lpId)
        val k = key(lp)
        val s = state(c.userId)
        s.started.add(k)
        s.lpStep.putIfAbsent(k, stepKeys(lp).firstOrNull { it !in s.completed } ?: stepKeys(lp).first())
        return entity(c.user!!, k)
    }

    /** Opens a step of a path: the step becomes the current one and is started. */
    fun learningPathSession(c: Call, lpId: String, stepId: String): ObjectNode {
        val lp = raw("learning_path", lpId)
        val stepKey = stepKeys(lp).firstOrNull { it.substringAfter(':') == stepId } ?: throw ApiError(404, "no step $stepId")
        if (!canAccess(c.user!!, raw(stepKey))) throw ApiError(403, "subscription required")
        val s = state(c.userId)
        s.started.add(key(lp)); s.started.add(stepKey)
        s.lpStep[key(lp)] = stepKey
        val session = mapper.createObjectNode().put("id", "lp-${c.userId}-$lpId")
        session.putObject("current_step").put("is_completed", stepKey in s.completed)
            .set<JsonNode>("entity", entity(c.user, stepKey, deep = false))
        return session
    }

    // ---- quiz sessions -------------------------------------------------------------------------------

    private fun quizByConfig(configId: Int): ObjectNode = data["entities"].firstOrNull {
        it["quiz_config_id"]?.asInt() == configId
    } as ObjectNode? ?: throw ApiError(404, "no quiz config $configId")

    private fun questionOut(q: ObjectNode, withSolution: Boolean): ObjectNode {
        val out = strip(q)
        if (!withSolution) out.remove("explanation")
        out.put("correct_answers_count", q["correct"].size())
        out.put("is_multiple_choice", q["correct"].size() > 1)
        return out
    }

    /**
     * Creates a quiz or exam session. study: answers are checked one by one; test: graded at
     * upload. A difficulty keeps only that level's questions (all of them when none match).
     */
    fun createSession(c: Call, mode: String, body: JsonNode?): ObjectNode {
        val b = body ?: throw ApiError(400, "no session request")
        val configId = (b["quiz_config_id"] ?: b["entity_id"] ?: throw ApiError(400, "no quiz_config_id")).asInt()
        val quiz = quizByConfig(configId)
        if (!canAccess(c.user!!, quiz)) throw ApiError(403, "subscription required")
        val all = questionsOf(quiz)
        val level = b["difficulty"]?.asText()?.lowercase()
        val picked = all.filter { level == null || it["difficulty"].asText() == level }.ifEmpty { all }
        val session = QuizSession(nextSessionId.incrementAndGet(), c.userId, quiz, mode, picked)
        sessions[session.id] = session
        state(c.userId).started.add(key(quiz))
        return sessionOut(session)
    }

    private fun sessionOut(s: QuizSession): ObjectNode {
        val out = mapper.createObjectNode().put("id", s.id).put("quiz_config_id", s.quiz["quiz_config_id"].asInt())
            .put("mode", s.mode).put("title", s.quiz["title"].asText())
        out.set<JsonNode>("compound_id", s.quiz["compound_id"])
        out.putArray("questions").addAll(s.questions.map { questionOut(it, s.mode == "study") })
        return out
    }

    private fun isCorrect(q: JsonNode, given: List<Int>) = given.sorted() == q["correct"].map { it.asInt() }.sorted()

    /** Checks the answers given to one question: whether they are right, the right ones, the explanation. */
    fun sendAnswers(c: Call, questionId: Int, given: List<Int>): ObjectNode {
        val q = question(questionId)
        sessions.values.filter { it.userId == c.userId && it.result == null && it.questions.any { x -> x["id"].asInt() == questionId } }
            .forEach { it.answers[questionId] = given }
        val out = mapper.createObjectNode().put("question_id", questionId).put("is_correct", isCorrect(q, given))
        out.set<JsonNode>("correct_answers", q["correct"])
        out.set<JsonNode>("explanation", q["explanation"])
        return out
    }

    /** Grades a session: the answers sent now, then those sent one by one before. */
    fun uploadSession(c: Call, body: JsonNode?): ObjectNode {
        val b = body ?: throw ApiError(400, "no session")
        val s = sessions[b.path("session_id").asInt()]?.takeIf { it.userId == c.userId } ?: throw ApiError(404, "no session")
        b["answers"]?.forEach { a -> s.answers[a["question_id"].asInt()] = a["answers"].map { it.asInt() } }
        val correct = s.questions.count { q -> s.answers[q["id"].asInt()]?.let { isCorrect(q, it) } == true }
        val skipped = s.questions.count { q -> s.answers[q["id"].asInt()].isNullOrEmpty() }
        val total = s.questions.size
        val isExam = s.quiz["compound_id"]["entity_type"].asText() == "exam"
        val passed = 100 * correct >= (s.quiz["pass_percent"]?.asInt() ?: 0) * total
        val result = Result(key(s.quiz), s.quiz["skill"].asText(), correct, total - correct - skipped, skipped, total, isExam, passed,
            LocalDate.now(ZoneOffset.UTC))
        if (s.result == null) state(c.userId).results.add(result)
        s.result = result
        if (passed) complete(c.userId, key(s.quiz))
        return resultOut(result, s.quiz).put("session_id", s.id)
    }

    private fun resultOut(r: Result, quiz: JsonNode): ObjectNode {
        val out = mapper.createObjectNode().put("recommended_id", quiz["quiz_config_id"].asInt()).put("is_exam", r.isExam)
            .put("correct_answers", r.correct).put("wrong_answers", r.wrong).put("skipped_answers", r.skipped)
            .put("total_questions", r.total).put("score", if (r.total == 0) 0 else 100 * r.correct / r.total)
            .put("passed", r.passed)
        out.put("event_content", quiz["title"].asText())
        return out
    }

    /** The user's last graded result for a quiz config; an untaken one reports zeros. */
    fun examInfo(c: Call, configId: Int): ObjectNode {
        val quiz = quizByConfig(configId)
        val r = state(c.userId).results.lastOrNull { it.quiz == key(quiz) }
            ?: Result(key(quiz), quiz["skill"].asText(), 0, 0, 0, quiz["question_ids"].size(),
                quiz["compound_id"]["entity_type"].asText() == "exam", false, LocalDate.now(ZoneOffset.UTC))
        return resultOut(r, quiz)
    }

    // ---- saved explanations ----------------------------------------------------------------------------

    private fun questionByExplanation(explanationId: Int) = data["questions"].firstOrNull {
        it["explanation"]["id"].asInt() == explanationId
    } as ObjectNode? ?: throw ApiError(404, "no explanation $explanationId")

    fun saveExplanation(c: Call, explanationId: Int): ObjectNode {
        questionByExplanation(explanationId)
        state(c.userId).savedExplanations.add(explanationId)
        return mapper.createObjectNode().put("saved", true)
    }

    fun deleteExplanation(c: Call, explanationId: Int): ObjectNode {
        if (!state(c.userId).savedExplanations.remove(explanationId)) throw ApiError(404, "not saved")
        return mapper.createObjectNode().put("saved", false)
    }

    fun savedExplanations(c: Call): ArrayNode = mapper.createArrayNode()
        .addAll(state(c.userId).savedExplanations.map { questionOut(questionByExplanation(it), true).put("is_saved", true) })

    // ---- contextual quiz ---------------------------------------------------------------------------------

    /** The contextual quiz attached to an entity, with its questions. */
    fun contextualObject(c: Call, entityId: String): ObjectNode {
        val cq = data["entities"].firstOrNull {
            it["compound_id"]["entity_type"].asText() == "contextual_quiz" && it["context"]?.get(1)?.asText() == entityId
        } ?: throw ApiError(404, "no contextual quiz for $entityId")
        val out = strip(cq)
        out.putArray("questions").addAll(questionsOf(cq).map { questionOut(it, true) })
        return out
    }

    /** One status per question of the contextual quiz: correct, wrong or not answered, from the user's answers. */
    fun contextualSessions(c: Call, cqEntityId: Int): ObjectNode {
        val cq = raw("contextual_quiz", cqEntityId.toString())
        val given = sessions.values.filter { it.userId == c.userId }.flatMap { it.answers.entries }.associate { it.key to it.value }
        val out = mapper.createObjectNode()
        val list = out.putArray("sessions")
        questionsOf(cq).forEach { q ->
            val a = given[q["id"].asInt()]
            list.addObject().put("question_id", q["id"].asInt())
                .put("status", if (a == null) "unanswered" else if (isCorrect(q, a)) "correct" else "wrong")
        }
        return out
    }

    // ---- curation ------------------------------------------------------------------------------------------

    private fun stripe(user: ObjectNode, id: String, title: String, keys: List<String>, type: String): ObjectNode {
        val removed = state(user["id"].asInt()).removed[id] ?: emptySet<String>()
        val out = mapper.createObjectNode().put("id", id).put("title", title).put("dynamic_type", type)
        out.putArray("items").addAll(keys.filter { it !in removed }.distinct().map { entity(user, it, deep = false) })
        return out
    }

    /**
     * Stripes for the library: what the user is doing (continue studying), their bookmarks, then the
     * catalogue's stripes for the category and product asked for; empty stripes are left out.
     */
    fun curation(c: Call, category: String?, product: String?): ObjectNode {
        val user = c.user!!
        val s = state(c.userId)
        val stripes = mutableListOf<ObjectNode>()
        val top = setOf("learning_path", "course", "quiz", "exam", "resource")
        stripes.add(stripe(user, "continue-studying", "Continue studying",
            s.started.filter { it.substringBefore(':') in top && it !in s.completed }, "continue_studying"))
        stripes.add(stripe(user, "bookmarks", "Bookmarks", s.bookmarks.toList(), "bookmarks"))
        val productKey = product?.let { p -> data["products"].firstOrNull { it["id"].asText() == p || it["title"].asText() == p } }
            ?.let { key(it["general_type"].asText(), it["entity_id"].asText()) }
        data["stripes"].filter { st -> category.isNullOrEmpty() || st["category"].isNull || st["category"].asText() == category }
            .forEach { st ->
                val keys = st["items"].map { key(it as ArrayNode) }.filter { productKey == null || it == productKey || productKey in stepKeys(raw(it)) || it in stepKeys(raw(productKey)) }
                stripes.add(stripe(user, st["id"].asText(), st["title"].asText(), keys, "static"))
            }
        if (s.savedExplanations.isNotEmpty()) {
            val ex = mapper.createObjectNode().put("id", "saved-explanations").put("title", "Saved explanations")
                .put("dynamic_type", "explanations")
            ex.set<JsonNode>("items", savedExplanations(c))
            stripes.add(ex)
        }
        val out = mapper.createObjectNode()
        out.putArray("stripes").addAll(stripes.filter { it["items"].size() > 0 })
        return out
    }

    /** After a quiz: what to study for the skills of the user's weakest results. */
    fun curationResultQuiz(c: Call): ObjectNode {
        val weak = state(c.userId).results.filter { it.correct < it.total }.map { it.skill }.toSet()
        val keys = data["questions"].filter { it["skill"].asText() in weak }.flatMap { q -> q["related"].map { key(it as ArrayNode) } }
        val out = mapper.createObjectNode()
        out.putArray("stripes").apply { if (keys.isNotEmpty()) add(stripe(c.user!!, "improve-score", "Improve your score", keys, "improve_score")) }
        return out
    }

    /** Hides an entity from one of the user's stripes; a bookmark removed from its stripe is unbookmarked. */
    fun removeFromStripe(c: Call, stripeId: String, body: JsonNode?): ObjectNode {
        val k = compoundKey(body?.get("compound_id") ?: throw ApiError(400, "no entity"))
        val s = state(c.userId)
        if (stripeId == "bookmarks") s.bookmarks.remove(k) else s.removed.getOrPut(stripeId) { mutableSetOf() }.add(k)
        return mapper.createObjectNode().put("removed", k)
    }

    private fun compoundKey(compound: JsonNode) = key(compound["entity_type"].asText(), compound["entity_id"].asText())

    // ---- user, skills, assignments -------------------------------------------------------------------------

    fun me(c: Call): ObjectNode {
        val out = strip(c.user!!)
        out.put("has_subscription", hasSubscription(c.user))
        val scores = skillScores(c.userId)
        val overall = if (scores.isEmpty()) 0 else scores.values.sum() / scores.size
        out.putObject("skill_overall").put("score", overall).put("level", level(overall))
            .put("leaderboard", states.keys.count { skillScores(it).values.sum() > scores.values.sum() } + 1)
        return out
    }

    /** Per skill: the percentage of right answers over all of the user's graded sessions. */
    private fun skillScores(userId: Int, until: LocalDate? = null): Map<String, Int> =
        state(userId).results.filter { until == null || !it.day.isAfter(until) }.groupBy { it.skill }
            .mapValues { (_, rs) -> 100 * rs.sumOf { it.correct } / maxOf(1, rs.sumOf { it.total }) }

    private fun level(score: Int) = when { score >= 80 -> "expert"; score >= 50 -> "intermediate"; else -> "beginner" }

    /**
     * Skills as charts: for each skill (or only [slug]), one point per day the user was graded in
     * the range, the score up to that day, and the session that changed it.
     */
    fun skills(c: Call, slug: String?, from: String?, to: String?): ObjectNode {
        val results = state(c.userId).results
        val out = mapper.createObjectNode()
        val list = out.putArray("data")
        data["skills"].filter { slug.isNullOrEmpty() || it["slug"].asText() == slug }.forEach { skill ->
            val sk = skill["slug"].asText()
            val mine = results.filter { it.skill == sk && (from == null || it.day.toString() >= from.take(10)) && (to == null || it.day.toString() <= to.take(10)) }
            val score = list.addObject().put("id", skill["id"].asInt()).put("title", skill["title"].asText())
                .put("type", skill["type"].asText()).put("slug", sk)
            val details = score.putArray("details")
            val line = details.addObject().put("key", "score").put("value", skillScores(c.userId)[sk]?.toString())
            val series = line.putArray("series")
            val activity = details.addObject().put("key", "activity").put("value", mine.size.toString())
            val sessionsSeries = activity.putArray("series")
            mine.forEach { r ->
                val x = r.day.atStartOfDay().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"))
                series.addObject().put("x", x).put("y", skillScores(c.userId, r.day)[sk] ?: 0)
                val quiz = raw(r.quiz)
                sessionsSeries.addObject().put("x", x).putObject("y")
                    .put("quiz_session_type", quiz["compound_id"]["entity_type"].asText())
                    .put("quiz_config_title", quiz["title"].asText()).put("score_delta", 100 * r.correct / maxOf(1, r.total))
            }
        }
        return out
    }

    /** Sub-skills of one skill (here: its questions' difficulty levels) with the user's score on each. */
    fun subskills(c: Call, slug: String): ArrayNode {
        val out = mapper.createArrayNode()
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
        data["assignments"].filter { it["user_id"].asInt() == c.userId }.forEach { a ->
            val k = key(a["entity"] as ArrayNode)
            val done = completeness(c.userId, k) >= 1.0
            if (completed == null || completed == done) {
                list.addObject().put("id", a["id"].asInt()).put("title", a["title"].asText()).put("due_date", a["due_date"].asText())
                    .put("is_completed", done).set<JsonNode>("entity", entity(c.user!!, k, deep = false))
            }
        }
        out.put("count", list.size())
        return out
    }

    // ---- catalogue (GraphQL queries) ---------------------------------------------------------------------------

    fun products(generalType: String?, node: String?, limit: Int?, offset: Int?): ObjectNode {
        val all = data["products"].filter { (generalType == null || it["general_type"].asText() == generalType) && (node == null || it["node"].asText() == node) }
        val page = all.drop(offset ?: 0).take(limit ?: all.size)
        val out = mapper.createObjectNode()
        out.putObject("products").put("total_count", all.size).putArray("items").addAll(page.map { strip(it) })
        return out
    }

    fun categoryTree(): ObjectNode = mapper.createObjectNode().also { it.set<JsonNode>("category_tree", data["categories"]) }

    fun searchConfig(): ObjectNode {
        val out = mapper.createObjectNode()
        val cfg = out.putObject("search_config")
        cfg.putArray("entity_types").addAll(data["entities"].map { it["compound_id"]["entity_type"] }.distinct())
        cfg.putArray("categories").addAll(data["categories"].map { it["slug"] })
        return out
    }

    /** A certificate for a completed learning path or exam; refused while it is not done. */
    fun certificate(c: Call, id: String): ObjectNode {
        val e = data["entities"].firstOrNull { it["compound_id"]["entity_id"].asText() == id } ?: throw ApiError(404, "no $id")
        if (completeness(c.userId, key(e)) < 1.0) throw ApiError(403, "not completed")
        val out = mapper.createObjectNode()
        out.putObject("generate_certificate").put("id", "cert-${c.userId}-$id").put("url", "${base}files/pdf/cert-${c.userId}-$id.pdf")
        return out
    }

    fun configuration(): JsonNode = data["configuration"]

    // ---- sign-in ------------------------------------------------------------------------------------------------

    fun checkPassword(email: String?, password: String?): Int =
        data["users"].firstOrNull { it["email"].asText().equals(email, true) && it["password"].asText() == password }
            ?.get("id")?.asInt() ?: throw ApiError(401, "wrong email or password")

    fun checkMagicToken(token: String): Int =
        data["users"].firstOrNull { it["magic_token"].asText() == token }?.get("id")?.asInt() ?: throw ApiError(401, "invalid magic token")

    // ---- files the download engine fetches ----------------------------------------------------------------------

    /** Generated files: a small video, WebVTT subtitles naming the lecture, a one-page PDF naming the resource. */
    fun file(kind: String, name: String): FileBody = when (kind) {
        "video" -> FileBody(ByteArray(64 * 1024) { i -> (i * 31 + name.hashCode()).toByte() }, "video/mp4")
        "subtitles" -> {
            val title = runCatching { raw("lecture", name.substringBefore('-'))["title"].asText() }.getOrDefault(name)
            FileBody("WEBVTT\n\n00:00:00.000 --> 00:00:05.000\n$title\n".toByteArray(), "text/vtt")
        }
        "pdf" -> FileBody(pdf(name.removeSuffix(".pdf")), "application/pdf")
        "avatar" -> FileBody(ByteArray(0), "image/png")
        else -> throw ApiError(404, "no file $kind/$name")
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
}
