package navigation

import androidx.annotation.StringRes
import com.qa.application.R

/**
 * The main menu's sections: the slug that tracks and routes them, the label they are logged
 * under and the title they show.
 */
enum class LibrarySlug(val slug: String, @StringRes val title: Int) {
    DASHBOARD("dashboard", R.string.section_dashboard),
    LIBRARY("library", R.string.section_library),
    SEARCH("search", R.string.section_search),
    DOWNLOADS("downloads", R.string.section_downloads),
    PROFILE("profile", R.string.section_profile);

    fun key() = slug

    fun label() = name.lowercase()
}
