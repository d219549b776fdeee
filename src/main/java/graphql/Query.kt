package graphql

/**
 * A GraphQL operation: its name, its document, its variables and the class its data parses into.
 */
abstract class Query<D>(
    val operationName: String,
    val document: String,
    val variables: Map<String, Any?>,
    val dataClass: Class<D>
)
