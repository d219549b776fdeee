package utils

import android.content.res.Resources
import com.qa.application.R

object DurationFormatter {

    /** A duration in seconds as hours and minutes: 4500 gives "1h 15m", 2700 "45m", under a minute "1m". */
    @JvmStatic
    fun formatDuration(resources: Resources, seconds: Int): String {
        val minutes = maxOf(1, (seconds + 30) / 60)
        val hours = minutes / 60
        val rest = minutes % 60
        return when {
            hours == 0 -> resources.getString(R.string.duration_minutes, rest)
            rest == 0 -> resources.getString(R.string.duration_hours, hours)
            else -> resources.getString(R.string.duration_hours_minutes, hours, rest)
        }
    }
}
