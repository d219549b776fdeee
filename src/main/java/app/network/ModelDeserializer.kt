/*
 * Supplies the custom Jackson deserializer that Payload's annotation names, so Jackson calls
 * deserialize here in place of its default bean mapping whenever it reads a Payload.
 */
package app.network

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import java.io.IOException

class ModelDeserializer : JsonDeserializer<Payload>() {
    @Throws(IOException::class, JsonProcessingException::class)
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Payload? {
        return null
    }
}
