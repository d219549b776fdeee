package testing

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper.getMainLooper
import androidx.work.Configuration
import app.network.NetworkMonitor
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.galmenia.cloudacademyapp.networking.NetworkService
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import learningapi.LearningApiServer
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration

/**
 * The learning API replacement on 127.0.0.1 for one test, with NetworkService pointed at it and
 * RxJava's main thread (and, unless [trampolineIo] is false, its I/O and single schedulers) run
 * on the calling thread.
 */
class LearningApiRule(private val trampolineIo: Boolean = true) : ExternalResource() {
    val server = LearningApiServer()

    override fun before() {
        if (trampolineIo) {
            RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
            RxJavaPlugins.setSingleSchedulerHandler { Schedulers.trampoline() }
        }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        NetworkService.instance.baseUrl = server.start()
    }

    override fun after() {
        server.stop()
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }
}

/** Runs the main looper until the condition holds (work that comes in on other threads). */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(getMainLooper()).idle()
        Thread.sleep(10)
    }
    assertTrue(condition())
}

/** Makes [type] (ConnectivityManager.TYPE_*) the connected network and broadcasts the change. */
fun setNetwork(type: Int) {
    val app = RuntimeEnvironment.getApplication()
    val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    shadowOf(connectivity).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
    )
    app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
}

/** A connected Wi-Fi network, as the app's network monitor sees it too. */
fun goOnline() {
    setNetwork(ConnectivityManager.TYPE_WIFI)
    NetworkMonitor.isNetworkAvailable = true
    NetworkMonitor.isWifi = true
}

/** Runs the main looper's delayed work out (a snackbar still on screen would hold the app's snackbar queue for the next test), then no network. */
fun goOffline() {
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5))
    NetworkMonitor.isNetworkAvailable = false
    NetworkMonitor.isWifi = null
}

/**
 * A validated Wi-Fi network, which the workers wait for, and a WorkManager of this test's
 * application: the one the run's first application made, and its constraint trackers, watch that
 * application's network.
 */
fun startWorkers() {
    setNetwork(ConnectivityManager.TYPE_WIFI)
    val app = RuntimeEnvironment.getApplication()
    val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val validated = ShadowNetworkCapabilities.newInstance()
    shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
    if (WorkManagerImpl.getInstance(app).applicationContext === app) return
    val config = Configuration.Builder().build()
    Trackers::class.java.getMethod("setInstance", Trackers::class.java).invoke(null, null)
    WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor)))
}
