package premium

import com.fasterxml.jackson.databind.ObjectMapper

/** What the premium dialog says: the platform's reason for refusing content, or none. */
class PremiumInfo(val title: String?, val message: String?) {
    companion object {
        /** Reads the platform's error body ({"message": ...}); other text is the message itself. */
        fun parse(content: String?): PremiumInfo {
            val message = runCatching { ObjectMapper().readTree(content).get("message")?.asText() }.getOrNull()
            return PremiumInfo(null, message ?: content?.takeIf { it.isNotBlank() })
        }
    }
}
