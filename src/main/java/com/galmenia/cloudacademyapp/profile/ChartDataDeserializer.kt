/*
 * Turns one chart point's JSON object into a ChartEntry. The x field is parsed as a date into
 * epoch seconds, and the y field becomes an Int, a String or a QuizConfigEntry depending on its
 * JSON type. The raw x text is kept alongside the computed seconds.
 */
package com.galmenia.cloudacademyapp.profile

import android.os.Build
import com.galmenia.cloudacademyapp.networking.response.v4.ChartEntry
import com.galmenia.cloudacademyapp.networking.response.v4.QuizConfigEntry
import com.galmenia.cloudacademyapp.util.DateUtils
import com.galmenia.cloudacademyapp.util.JsonUtils
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeType
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

class ChartDataDeserializer : JsonDeserializer<ChartEntry>() {

    override fun deserialize(p: JsonParser?, ctxt: DeserializationContext?): ChartEntry {
        val node: JsonNode? = p?.codec?.readTree(p)
        val value = node?.get("y")
        val dateString = node?.get("x")?.asText() ?: ""
        // Devices on API 26 and newer use java.time. If neither pattern matches, the second parse
        // throws out of deserialize, and the same happens for a missing x, which becomes an empty
        // string.
        val epochSecond: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val localDateTime = try {
                // UTC timestamp format
                LocalDateTime.parse(dateString, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"))
            } catch (ex: DateTimeParseException) {
                // fall back to the app's date format
                LocalDateTime.parse(dateString, DateTimeFormatter.ofPattern(DateUtils.getDateFormat().toPattern()))
            }
            // Both formats are UTC, as DateUtils reads them below.
            localDateTime.atZone(ZoneOffset.UTC).toInstant().epochSecond
        } else {
            val date = DateUtils.parseDate(dateString) ?: kotlin.run {
                DateUtils.getDateFormat().parse(dateString)
            }
            // Date.time is in milliseconds and integer division truncates, so 1500 ms gives 1
            // second.
            date.time / 1000
        }

        // A numeric y is read with asInt, so 2.7 becomes 2. A null, missing, boolean or array y
        // gives null.
        return ChartEntry(dateString, when (value?.nodeType) {
            JsonNodeType.NUMBER -> value?.asInt()
            JsonNodeType.STRING -> value?.asText()
            JsonNodeType.OBJECT -> JsonUtils.fromJson(value.toString(), QuizConfigEntry::class.java)
            else -> null
        }, epochSecond)
    }
}
