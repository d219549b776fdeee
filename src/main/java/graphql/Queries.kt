/*
 * Declares the GraphQL operations as Query subclasses, each fixing its operation name, document
 * text and variables and naming the Data class its answer parses into. Variables may be null, so
 * ProductsQuery sends an unset filter or page as a null variable.
 */
package graphql

import com.galmenia.cloudacademyapp.networking.response.v3.CategoryTreeResponse
import com.galmenia.cloudacademyapp.networking.response.v3.ChildrenItem
import com.galmenia.cloudacademyapp.networking.response.v3.SearchConfig

/**
 * The escaped dollar signs stop Kotlin interpolation, so the document keeps GraphQL's own
 * $generalType-style variables.
 */
class ProductsQuery(generalType: String?, node: String?, limit: Int?, offset: Int?) : Query<ProductsQuery.Data>(
    "Products",
    "query Products(\$generalType: String, \$node: String, \$limit: Int, \$offset: Int) { products(generalType: \$generalType, node: \$node, limit: \$limit, offset: \$offset) { total items { id slug displayTitle } } }",
    mapOf("generalType" to generalType, "node" to node, "limit" to limit, "offset" to offset),
    Data::class.java
) {
    /**
     * Every field has a default, so an answer missing parts still fills in: products null, total
     * 0, items empty.
     */
    data class Data(val products: Page? = null)
    data class Page(val total: Int = 0, val items: List<ChildrenItem> = emptyList())
}

class CategoryTreeQuery : Query<CategoryTreeQuery.Data>(
    "CategoryTree",
    "query CategoryTree { categoryTree { id slug displayTitle displayName children { id slug displayTitle } } }",
    emptyMap(),
    Data::class.java
) {
    data class Data(val categoryTree: List<CategoryTreeResponse>? = null)
}

class SearchConfigQuery : Query<SearchConfigQuery.Data>(
    "SearchConfig",
    "query SearchConfig { searchConfig { types difficulties } }",
    emptyMap(),
    Data::class.java
) {
    data class Data(val searchConfig: SearchConfig? = null)
}

/**
 * A mutation travels through the same Query type; its id is declared Int!, and the Kotlin Int
 * parameter always supplies one.
 */
class GenerateCertificateQuery(id: Int) : Query<GenerateCertificateQuery.Data>(
    "GenerateCertificate",
    "mutation GenerateCertificate(\$id: Int!) { certificate(id: \$id) { url } }",
    mapOf("id" to id),
    Data::class.java
) {
    data class Data(val certificate: Certificate? = null)
    /**
     * The url is nullable, so callers must handle an answer without a certificate link.
     */
    data class Certificate(val url: String? = null)
}
