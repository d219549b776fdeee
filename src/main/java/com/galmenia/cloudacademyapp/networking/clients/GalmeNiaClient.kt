/*
 * Declares the platform's REST endpoints for Retrofit, which generates the implementation. Each
 * method returns an RxJava Observable that sends its one HTTP request when subscribed and emits
 * the parsed body. Path placeholders are filled from @Path arguments, and @Query arguments become
 * query parameters, with null ones left out. Calls typed to ResponseBody leave the answer
 * unparsed. The synch* calls wrap it in a Retrofit Response, so error statuses arrive as values
 * instead of errors.
 */
package com.galmenia.cloudacademyapp.networking.clients

import com.galmenia.cloudacademyapp.contextualquiz.model.CQSessionsResponse
import com.galmenia.cloudacademyapp.contextualquiz.model.ContextualObjectResponse
import com.galmenia.cloudacademyapp.models.QuizResultModel
import com.galmenia.cloudacademyapp.models.Session
import com.galmenia.cloudacademyapp.networking.request.`object`.SessionCreationRequest
import com.galmenia.cloudacademyapp.networking.request.`object`.SessionUploadRequest
import com.galmenia.cloudacademyapp.networking.response.AssignmentsResponse
import com.galmenia.cloudacademyapp.networking.response.ConfigurationResponse
import com.galmenia.cloudacademyapp.networking.response.NewLoginResponse
import com.galmenia.cloudacademyapp.networking.response.NewUserResponse
import com.galmenia.cloudacademyapp.networking.response.SSOProviderResponse
import com.galmenia.cloudacademyapp.networking.response.SessionUploadResponse
import com.galmenia.cloudacademyapp.networking.response.v3.CompleteAggregateResponse
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.networking.response.v3.InteractionResponse
import com.galmenia.cloudacademyapp.networking.response.v3.NewCurationResponse
import com.galmenia.cloudacademyapp.networking.response.v3.ResourcePermission
import com.galmenia.cloudacademyapp.networking.response.v3.UserSkillStripeEntry
import com.galmenia.cloudacademyapp.networking.response.v4.MinifiedUserSkills
import com.galmenia.cloudacademyapp.networking.response.v4.UserSkills
import com.galmenia.cloudacademyapp.question.model.SelectedAnswerResponse
import com.galmenia.cloudacademyapp.question.model.SingleQuestion
import com.galmenia.cloudacademyapp.search.models.SearchItem
import com.galmenia.cloudacademyapp.search.models.SearchSuggestion
import io.reactivex.Observable
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The learning platform's REST API, relative to the base URL. Every call but login, magic-token
 * login and refresh carries "Authorization: Bearer <token>"; an expired or unknown token gets 401.
 * Bodies and answers are JSON with the models' property names.
 */
interface GalmeNiaClient {

    /** Body {"email": .., "password": ..}; 401 for unknown credentials. */
    @POST("auth/login")
    fun login(@Body credentials: Map<String, String>): Observable<NewLoginResponse>

    /**
     * The magic token travels as a path segment, which Retrofit URL-encodes; no body is sent, and
     * the answer is read as the same NewLoginResponse a password login gives.
     */
    @POST("auth/magic-token/{token}")
    fun loginMagicToken(@Path("token") magicToken: String): Observable<NewLoginResponse>

    /** The sign-in provider of the email's company (its sign-in page and landing URL); 404 when it has none. */
    @GET("auth/sso/provider")
    fun getSSOProvider(@Query("email") email: String): Observable<SSOProviderResponse>

    /** Body {"refreshToken": ..}; a new access token (and refresh token) for a valid refresh token, else 401. */
    @POST("auth/refresh")
    fun refreshToken(@Body refreshToken: Map<String, String>): Observable<NewLoginResponse>

    /**
     * The user belonging to the bearer token sent, parsed into NewUserResponse, including the
     * company's and the user's action switches and the web session string.
     */
    @GET("me")
    fun me(): Observable<NewUserResponse>

    /**
     * Parsed into ConfigurationResponse, the model ConfigRepository keeps as its current
     * configuration.
     */
    @GET("configuration")
    fun appConfiguration(): Observable<ConfigurationResponse>

    /**
     * Both parts are path segments, so a type of "courses" and an id of "42" request
     * entities/courses/42; the answer is a single Entity.
     */
    @GET("entities/{type}/{id}")
    fun userEntityDetail(@Path("type") entityType: String, @Path("id") entityId: String): Observable<Entity>

    /**
     * A lecture by id alone, parsed into the same Entity model as userEntityDetail.
     */
    @GET("lectures/{id}")
    fun lectureDetail(@Path("id") lectureID: String): Observable<Entity>

    /**
     * Keyed like userEntityDetail; the answer holds the user's feedback and bookmark plus the
     * entity's student count.
     */
    @GET("interactions/{type}/{id}")
    fun getInteraction(@Path("type") entityType: String, @Path("id") entityId: String): Observable<InteractionResponse>

    /**
     * The handle is the kind carried by Entity.resourceHandle or Metadata.handle, placed in the
     * path as given.
     */
    @GET("resources/{handle}/permission")
    fun getResourcePermission(@Path("handle") resourceHandle: String): Observable<ResourcePermission>

    /**
     * Question ids are numeric here, unlike the string entity ids; the answer is a plain JSON list
     * of entities.
     */
    @GET("questions/{id}/related")
    fun getRelatedEntities(@Path("id") questionId: Int): Observable<List<Entity>>

    /**
     * The answer body is left unparsed; with the Rx adapter a non-2xx status arrives as an
     * HttpException error rather than as a value.
     */
    @POST("learning-paths/{lpId}/start")
    fun startLearningPath(@Path("lpId") lpID: String): Observable<ResponseBody>

    /**
     * Both ids are path segments; the answer is the quiz models.Session, not the v3 activity
     * Session that postSession returns.
     */
    @POST("learning-paths/{lpId}/steps/{stepId}/session")
    fun createLearningPathSession(@Path("lpId") lpID: String, @Path("stepId") lpStepID: String): Observable<Session>

    /** mode is "study", "test" or "exam". */
    @POST("quiz-sessions/{mode}")
    fun createSession(@Path("mode") quizMode: String, @Body request: SessionCreationRequest): Observable<Session>

    /**
     * The request maps each question id to the ids of the answers chosen; the answer carries
     * counts, score and per-question statuses.
     */
    @POST("quiz-sessions/upload")
    fun uploadSession(@Body request: SessionUploadRequest): Observable<SessionUploadResponse>

    @POST("sessions/{type}/{id}")
    fun postSession(
        @Path("type") entityType: String, @Path("id") entityId: Int,
        @Body activity: Map<String, @JvmSuppressWildcards Any>
    ): Observable<com.galmenia.cloudacademyapp.networking.response.v3.Session>

    /** Body: the ids of the chosen answers. */
    @POST("questions/{id}/answers")
    fun sendAnswers(@Path("id") questionId: Int, @Body correctAnswers: List<Int>): Observable<SelectedAnswerResponse>

    /**
     * A null quizConfigId drops the quiz_config_id parameter, so the request goes to exam-info
     * with no query at all.
     */
    @GET("exam-info")
    fun getExamInfo(@Query("quiz_config_id") quizConfigId: Int?): Observable<QuizResultModel>

    /**
     * The user's saved explanations, each returned as a SingleQuestion.
     */
    @GET("saved-explanations")
    fun getSavedExplanations(): Observable<List<SingleQuestion>>

    /**
     * Same path as deleteExplanation; only the HTTP verb decides between saving (PUT) and removing
     * (DELETE).
     */
    @PUT("saved-explanations/{id}")
    fun saveExplanation(@Path("id") explanationId: Int): Observable<ResponseBody>

    @DELETE("saved-explanations/{id}")
    fun deleteExplanation(@Path("id") explanationId: Int): Observable<ResponseBody>

    /**
     * The entity id is a string path segment here, while the sessions call below takes the numeric
     * id.
     */
    @GET("contextual-quizzes/{entityId}")
    fun getContextualObject(@Path("entityId") entityId: String): Observable<ContextualObjectResponse>

    /**
     * Takes the contextual quiz's numeric id; the answer is parsed into CQSessionsResponse.
     */
    @GET("contextual-quizzes/{id}/sessions")
    fun getContextualQuizSessions(@Path("id") cqEntityId: Int): Observable<CQSessionsResponse>

    /**
     * A null category or product leaves that parameter out; with both null the request is plain
     * curation.
     */
    @GET("curation")
    fun getCuration(@Query("category") category: String?, @Query("product") product: String?): Observable<NewCurationResponse>

    /**
     * A fixed path with no parameters, answered in the same stripe model as getCuration.
     */
    @GET("curation/mobile-result-quiz")
    fun curationMobileResultQuiz(): Observable<NewCurationResponse>

    /** Body: the entity to take out of the stripe. */
    @POST("stripes/{stripeId}/remove")
    fun removeFromStripe(@Body toBeRemoved: Entity, @Path("stripeId") stripeId: String): Observable<ResponseBody>

    /**
     * The Boolean is sent as text, so false requests assignments?completed=false.
     */
    @GET("assignments")
    fun getAssignments(@Query("completed") completed: Boolean): Observable<AssignmentsResponse>

    /** The user's completed content, counted by kind. */
    @GET("users/{userId}/aggregate")
    fun getCompleteAggregate(@Path("userId") userId: Int): Observable<CompleteAggregateResponse>

    /**
     * start and end are sent exactly as given; nothing here fixes their date format.
     */
    @GET("users/{userId}/skills/{slug}/score")
    fun getUserSkillScore(
        @Path("userId") userId: Int, @Path("slug") slug: String,
        @Query("start") start: String, @Query("end") end: String
    ): Observable<MinifiedUserSkills>

    /**
     * Each Boolean becomes "true" or "false" in activity_data and exam_tags.
     */
    @GET("users/{userId}/skills/{slug}/detail")
    fun getUserSkillDetail(
        @Path("userId") userId: Int, @Path("slug") slug: String,
        @Query("start") start: String, @Query("end") end: String,
        @Query("activity_data") useActivityData: Boolean, @Query("exam_tags") useExamTags: Boolean
    ): Observable<UserSkills>

    /**
     * nodeTypes is one string passed through unchanged; the answer is a list of stripe entries
     * rather than a UserSkills object.
     */
    @GET("users/{userId}/skills/{slug}/subskills")
    fun getUserSubskillsDetail(
        @Path("userId") userId: Int, @Path("slug") slug: String,
        @Query("start") start: String, @Query("end") end: String, @Query("node_types") nodeTypes: String,
        @Query("activity_data") useActivityData: Boolean, @Query("exam_tags") useExamTags: Boolean
    ): Observable<List<UserSkillStripeEntry>>

    /** Content whose title or description contains q; types and difficulties are comma-separated (none: all). */
    @GET("search")
    fun search(
        @Query("q") query: String, @Query("types") types: String?, @Query("difficulties") difficulties: String?
    ): Observable<List<SearchItem>>

    /**
     * Suggestions for a partial query q, as a list.
     */
    @GET("search/suggestions")
    fun searchSuggestions(@Query("q") query: String): Observable<List<SearchSuggestion>>

    /**
     * limit is sent as given to cap how many popular items are asked for.
     */
    @GET("search/popular")
    fun mostPopular(@Query("limit") limit: Int): Observable<List<SearchItem>>

    /** Replays of queued requests: url is relative to the base URL. */
    @GET
    fun synchGet(@Url url: String): Observable<Response<ResponseBody>>

    /**
     * A relative url resolves against the base URL, while an absolute one is used as it is.
     */
    @DELETE
    fun synchDelete(@Url url: String): Observable<Response<ResponseBody>>

    /**
     * The Response wrapper emits error statuses as values, so callers must check isSuccessful
     * themselves.
     */
    @POST
    fun synchPost(@Url url: String, @Body body: RequestBody?): Observable<Response<ResponseBody>>

    /**
     * Works like synchPost, with PUT as the verb.
     */
    @PUT
    fun synchPut(@Url url: String, @Body body: RequestBody?): Observable<Response<ResponseBody>>
}
