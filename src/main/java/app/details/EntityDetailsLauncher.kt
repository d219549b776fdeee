package app.details

import android.app.Activity
import android.content.Context
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import navigation.EntityOpener

/**
 * Opens a content item's details from a card: the listener when there is one, else the item's
 * screen through EntityOpener.
 */
class EntityDetailsLauncher(private val context: Context, private val listener: ((Entity) -> Unit)?) {

    fun showDetails(entity: Entity) {
        listener?.invoke(entity) ?: (context as? Activity)?.let { EntityOpener(it, null).open(entity) }
    }
}
