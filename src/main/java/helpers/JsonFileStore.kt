package helpers

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

/**
 * The one JSON mapper of the network layer and the caches: Kotlin-aware, unknown fields ignored.
 */
object JsonFileStore {
    private val mapper: ObjectMapper = ObjectMapper().registerKotlinModule()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)

    @JvmStatic
    fun objectMapper(): ObjectMapper = mapper

    @JvmStatic
    fun toJson(value: Any): String = mapper.writeValueAsString(value)
}
