/*
 * Posts GraphQL operations over a lazily built OkHttp client and parses each reply into a
 * QueryResponse typed by the query's data class. run makes the blocking call and throws
 * IOException on a non-2xx status or on a reported error. observe wraps run for RxJava callers,
 * and because fromCallable runs on the subscribing thread, those callers choose the thread.
 * execute runs it on the IO dispatcher for coroutines and turns every exception, and a reply
 * without data, into ApiResult.Error.
 */
package repository

import app.network.QueryType
import com.galmenia.cloudacademyapp.networking.NetworkService
import graphql.CategoryTreeQuery
import graphql.ProductsQuery
import graphql.Query
import graphql.QueryResponse
import graphql.SearchConfigQuery
import helpers.JsonFileStore
import io.reactivex.Observable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import results.ApiResult
import java.io.IOException

/**
 * The platform's GraphQL API at "<base URL>graphql": each operation is posted as
 * {"operationName", "query", "variables"} and answered with {"data", "errors"}.
 */
object DataRepository {
    /**
     * Built on first use, so NetworkService must be ready by the first query.
     */
    private val client: OkHttpClient by lazy { NetworkService.instance.createClient(QueryType.GRAPHQL) }

    private fun <D> run(query: Query<D>): QueryResponse<D> {
        val mapper = JsonFileStore.objectMapper()
        val body = JsonFileStore.toJson(
            mapOf("operationName" to query.operationName, "query" to query.document, "variables" to query.variables)
        ).toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(NetworkService.instance.baseUrl + "graphql").post(body).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("GraphQL ${query.operationName}: HTTP ${response.code}")
            // QueryResponse is generic, so its full type is built with the query's data class as
            // parameter; otherwise data could not be read into D.
            val type = mapper.typeFactory.constructParametricType(QueryResponse::class.java, query.dataClass)
            val result: QueryResponse<D> = mapper.readValue(response.body!!.string(), type)
            // Only the first error is reported, and any error fails the whole call even when data
            // came back with it.
            result.errors?.firstOrNull()?.let { throw IOException("GraphQL ${query.operationName}: ${it.message}") }
            return result
        }
    }

    private fun <D> observe(query: Query<D>): Observable<QueryResponse<D>> = Observable.fromCallable { run(query) }

    fun getProducts(generalType: String?, node: String?, limit: Int?, offset: Int?): Observable<QueryResponse<ProductsQuery.Data>> =
        observe(ProductsQuery(generalType, node, limit, offset))

    fun getCategoryTree(): Observable<QueryResponse<CategoryTreeQuery.Data>> = observe(CategoryTreeQuery())

    fun launchSearchConfig(): Observable<QueryResponse<SearchConfigQuery.Data>> = observe(SearchConfigQuery())

    suspend fun <D> execute(query: Query<D>): ApiResult<D> = withContext(Dispatchers.IO) {
        try {
            val data = run(query).data
            if (data != null) ApiResult.Success(data) else ApiResult.Error(IOException("no data"))
        } catch (e: Exception) {
            ApiResult.Error(e)
        }
    }
}
