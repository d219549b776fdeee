package graphql

/**
 * A GraphQL answer: the data of the operation, or the errors that stopped it.
 */
data class QueryResponse<T>(
    val data: T? = null,
    val errors: List<Error>? = null
) {
    data class Error(val message: String? = null)
}
