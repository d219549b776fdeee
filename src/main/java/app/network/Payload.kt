/*
 * Holds a value read through ModelDeserializer; only Payload itself can set it.
 */
package app.network

import com.fasterxml.jackson.databind.annotation.JsonDeserialize

@JsonDeserialize(using = ModelDeserializer::class)
class Payload {
    var value: String? = null
        private set
}
