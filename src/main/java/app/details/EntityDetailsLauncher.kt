package app.details

import android.content.Context
import com.galmenia.cloudacademyapp.networking.response.v3.Entity

/**
 * Opens a content item's details from a card. The details screens (course, learning path, lab,
 * resource) are not in the program yet; until they are, the item goes to the listener alone.
 */
class EntityDetailsLauncher(private val context: Context, private val listener: ((Entity) -> Unit)?) {

    fun showDetails(entity: Entity) {
        listener?.invoke(entity)
    }
}
