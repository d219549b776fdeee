package synch

import android.content.Context
import androidx.work.WorkManager
import com.galmenia.cloudacademyapp.synchronizer.services.SynchDataService

/** Tells whether the data sync (the unique work named after SynchDataService) is queued or running. */
class SynchStatus private constructor() {

    fun isSynchInProgress(context: Context): Boolean =
        WorkManager.getInstance(context)
            .getWorkInfosForUniqueWork(SynchDataService::class.java.simpleName).get()
            .any { !it.state.isFinished }

    companion object {
        private val instance = SynchStatus()

        @JvmStatic
        fun getInstance() = instance
    }
}
