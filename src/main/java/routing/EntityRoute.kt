package routing

import android.net.Uri
import com.galmenia.cloudacademyapp.models.StripeType

/** A piece of content to open: its type and the slug the platform knows it by. */
data class EntityRoute(val type: StripeType, val slug: String) {

    companion object {
        /**
         * Reads "<type>/<slug>", alone or ending a link's path ("https://host/course/201"); null
         * when the type is unknown or the slug is missing.
         */
        @JvmStatic
        fun parse(route: String): EntityRoute? {
            val segments = Uri.parse(route).pathSegments.takeLast(2)
            if (segments.size < 2) return null
            val type = StripeType.createStripeTypeFromString(segments[0]) ?: return null
            return EntityRoute(type, segments[1])
        }
    }
}
