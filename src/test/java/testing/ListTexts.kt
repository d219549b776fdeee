package testing

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** The texts of the rows' views with this id, as the list shows them. */
fun RecyclerView.texts(id: Int = android.R.id.text1) =
    (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }
