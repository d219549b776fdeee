package schedulers

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers

/** The scheduler of the main thread, where views are touched. */
object ThreadSchedulers {
    @JvmStatic
    fun scheduler(): Scheduler = AndroidSchedulers.mainThread()
}
