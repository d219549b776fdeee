package schedulers

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

/** The scheduler for blocking work: network and disk. */
object SchedulerHolder {
    @JvmStatic
    fun scheduler(): Scheduler = Schedulers.io()
}
