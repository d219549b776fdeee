package work

import androidx.work.Data
import androidx.work.workDataOf

/** Builds the input data of the app's workers. */
class WorkerHelper private constructor() {

    fun buildData(vararg pairs: Pair<String, Any?>): Data = workDataOf(*pairs)

    companion object {
        val instance = WorkerHelper()
    }
}
