// Stand-in for RxWorker of androidx.work's RxJava 2 module, which no registry here serves: a
// ListenableWorker whose work is the RxJava Single that createWork builds, run on the worker's
// background executor. Only what the app's workers call.
package androidx.work

import android.content.Context
import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

abstract class RxWorker(appContext: Context, workerParams: WorkerParameters) : ListenableWorker(appContext, workerParams) {

    private var subscription: Disposable? = null

    /** The work; its value is the worker's result, its error a failure. */
    abstract fun createWork(): Single<Result>

    override fun startWork(): ListenableFuture<Result> {
        val future = SettableFuture.create<Result>()
        subscription = createWork().subscribeOn(Schedulers.from(backgroundExecutor))
            .subscribe({ future.set(it) }, { future.setException(it) })
        return future
    }

    override fun onStopped() {
        subscription?.dispose()
    }
}
