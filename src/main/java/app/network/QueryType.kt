/*
 * Two-way choice between STANDARD and GRAPHQL query types.
 */
package app.network

enum class QueryType {
    STANDARD,
    GRAPHQL
}
