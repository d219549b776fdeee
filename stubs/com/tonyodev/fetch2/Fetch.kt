// Stand-in for the Fetch download library (not served by any registry): a small working
// downloader. Each request is fetched over HTTP (OkHttp) into its file on a worker thread, at most
// the configured number at a time, resuming with a Range request after a pause. Listener events,
// notification updates and result callbacks run on the main thread. Requests whose network type
// the active network does not allow (Wi-Fi-only off Wi-Fi, anything offline) wait, and start on
// the next connectivity change that allows them. Deleting a download removes its file too.
package com.tonyodev.fetch2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.tonyodev.fetch2core.Func
import okhttp3.Call
import okhttp3.OkHttpClient
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

class Fetch private constructor(val fetchConfiguration: FetchConfiguration) {

    private val context = fetchConfiguration.appContext
    private val client = OkHttpClient()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newCachedThreadPool { Thread(it, "fetch-download").apply { isDaemon = true } }
    private val listeners = CopyOnWriteArraySet<FetchListener>()
    /**
     * Downloads live only in this map, so they are gone once the process ends; Fetch keeps them in
     * a database and finds them again after a restart.
     */
    private val downloads = LinkedHashMap<Int, Download>()
    /** Downloads with a transfer thread; the value is its HTTP call once made. */
    private val running = HashMap<Int, Call?>()
    /** Downloads already reported as waiting for the network. */
    private val waiting = HashSet<Int>()

    init {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = onNetworkChanged()
        }
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        else context.registerReceiver(receiver, filter)
    }

    fun addListener(listener: FetchListener): Fetch = apply { listeners.add(listener) }

    fun removeListener(listener: FetchListener): Fetch = apply { listeners.remove(listener) }

    fun enqueue(requests: List<Request>, func: Func<List<Pair<Request, Error>>>? = null): Fetch {
        val results = synchronized(this) { requests.map { it to enqueue(it) } }
        mainHandler.post { func?.call(results) }
        schedule()
        return this
    }

    private fun enqueue(request: Request): Error {
        val existing = downloads[request.id]
        if (existing == null) {
            val download = Download(request, if (fetchConfiguration.autoStart) Status.QUEUED else Status.ADDED)
            downloads[request.id] = download
            post(download) { onAdded(it) }
            if (download.status == Status.QUEUED) post(download) { onQueued(it, false) }
        } else if (request.enqueueAction == EnqueueAction.UPDATE_ACCORDINGLY) {
            // the new settings apply; what is finished or running goes on
            existing.request = request
            val finished = existing.status == Status.COMPLETED && File(request.file).exists()
            if (!finished && existing.status !in listOf(Status.DOWNLOADING, Status.QUEUED, Status.PAUSED, Status.ADDED)) {
                existing.status = Status.QUEUED
                existing.error = Error.NONE
                post(existing) { onQueued(it, false) }
            }
        }
        // Every request gets Error.NONE here, even one that already exists under
        // DO_NOT_ENQUEUE_IF_EXISTING and is left as it was; Fetch reports an error for such a
        // request.
        return Error.NONE
    }

    fun getDownloads(func: Func<List<Download>>): Fetch {
        val list = synchronized(this) { downloads.values.map { it.copy() } }
        mainHandler.post { func.call(list) }
        return this
    }

    fun pause(ids: List<Int>): Fetch = update(ids, listOf(Status.ADDED, Status.QUEUED, Status.DOWNLOADING)) {
        it.status = Status.PAUSED
        stop(it)
        post(it) { onPaused(it) }
    }

    fun pauseAll(): Fetch = pause(allIds())

    fun resume(ids: List<Int>): Fetch = update(ids, listOf(Status.PAUSED, Status.ADDED)) {
        it.status = Status.QUEUED
        post(it) { onResumed(it) }
    }

    fun resumeAll(): Fetch = resume(allIds())

    fun retry(ids: List<Int>): Fetch = update(ids, listOf(Status.FAILED, Status.CANCELLED)) {
        it.status = Status.QUEUED
        it.error = Error.NONE
        post(it) { onQueued(it, false) }
    }

    fun delete(id: Int): Fetch = delete(listOf(id), null, null)

    /** func gets the deleted downloads; error is never called here (unknown ids are skipped). */
    fun delete(ids: List<Int>, func: Func<List<Download>>?, error: Func<Error>?): Fetch {
        val deleted = mutableListOf<Download>()
        update(ids, Status.values().toList()) {
            downloads.remove(it.id)
            it.status = Status.DELETED
            stop(it)
            File(it.file).delete()
            deleted.add(it.copy())
            post(it) { onDeleted(it) }
        }
        mainHandler.post { func?.call(deleted) }
        return this
    }

    fun deleteAll(): Fetch = delete(allIds(), null, null)

    private fun allIds() = synchronized(this) { downloads.keys.toList() }

    private fun update(ids: List<Int>, from: List<Status>, change: (Download) -> Unit): Fetch {
        synchronized(this) {
            ids.mapNotNull { downloads[it] }.filter { it.status in from }.forEach(change)
        }
        schedule()
        return this
    }

    /** Ends the transfer of a download that has left DOWNLOADING. */
    private fun stop(download: Download) {
        waiting.remove(download.id)
        running[download.id]?.cancel()
    }

    private fun onNetworkChanged() {
        synchronized(this) {
            if (fetchConfiguration.retryOnNetworkGain && isAllowed(NetworkType.ALL)) {
                downloads.values.filter { it.status == Status.FAILED && it.error == Error.NO_NETWORK_CONNECTION }
                    .forEach { it.status = Status.QUEUED; it.error = Error.NONE }
            }
        }
        schedule()
    }

    private fun isAllowed(networkType: NetworkType): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetworkInfo
        if (network == null || !network.isConnected) return false
        return networkType == NetworkType.ALL ||
                (networkType == NetworkType.WIFI_ONLY && network.type == ConnectivityManager.TYPE_WIFI)
    }

    /** Starts queued downloads that the network allows, up to the concurrent limit. */
    private fun schedule() {
        val starting = mutableListOf<Download>()
        synchronized(this) {
            downloads.values.filter { it.status == Status.QUEUED && !running.containsKey(it.id) }.forEach {
                if (!isAllowed(it.networkType)) {
                    if (waiting.add(it.id)) post(it) { onWaitingNetwork(it) }
                } else if (running.size < fetchConfiguration.concurrentLimit) {
                    waiting.remove(it.id)
                    it.status = Status.DOWNLOADING
                    running[it.id] = null
                    starting.add(it)
                }
            }
        }
        starting.forEach { executor.execute { transfer(it) } }
    }

    private fun transfer(download: Download) {
        try {
            val file = File(download.file)
            file.parentFile?.mkdirs()
            val from = if (download.downloaded > 0 && file.length() == download.downloaded) download.downloaded else 0L
            val builder = okhttp3.Request.Builder().url(download.url)
            if (from > 0) builder.header("Range", "bytes=$from-")
            val call = client.newCall(builder.build())
            synchronized(this) {
                if (download.status != Status.DOWNLOADING) return
                running[download.id] = call
            }
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    fail(download, Error.REQUEST_NOT_SUCCESSFUL, IOException("HTTP ${response.code} for ${download.url}"))
                    return
                }
                val body = response.body!!
                val append = from > 0 && response.code == 206
                synchronized(this) {
                    download.downloaded = if (append) from else 0
                    download.total = if (body.contentLength() >= 0) download.downloaded + body.contentLength() else -1
                }
                post(download) { onStarted(it, emptyList(), 1) }
                val started = System.currentTimeMillis()
                var reported = started
                FileOutputStream(file, append).use { out ->
                    val input = body.byteStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        val now = System.currentTimeMillis()
                        synchronized(this) {
                            download.downloaded += read
                            if (download.status != Status.DOWNLOADING) return
                        }
                        if (now - reported >= PROGRESS_INTERVAL_MS) {
                            reported = now
                            val perSecond = (download.downloaded - from) * 1000 / maxOf(1, now - started)
                            download.etaInMilliSeconds =
                                if (download.total > 0 && perSecond > 0) (download.total - download.downloaded) * 1000 / perSecond else -1
                            post(download) { onProgress(it, it.etaInMilliSeconds, perSecond) }
                        }
                    }
                }
            }
            synchronized(this) {
                if (download.status != Status.DOWNLOADING) return
                download.status = Status.COMPLETED
                download.total = download.downloaded
                download.etaInMilliSeconds = 0
            }
            post(download) { onProgress(it, 0, 0) }
            post(download) { onCompleted(it) }
        } catch (e: IOException) {
            fail(download, if (isAllowed(NetworkType.ALL)) Error.UNKNOWN else Error.NO_NETWORK_CONNECTION, e)
        } finally {
            synchronized(this) { running.remove(download.id) }
            schedule()
        }
    }

    private fun fail(download: Download, error: Error, throwable: Throwable) {
        synchronized(this) {
            if (download.status != Status.DOWNLOADING) return
            download.status = Status.FAILED
            download.error = error
            error.throwable = throwable
        }
        post(download) { onError(it, error, throwable) }
    }

    /** Hands a copy of the download, as it is now, to every listener and the notification manager. */
    private fun post(download: Download, event: FetchListener.(Download) -> Unit) {
        val copy = synchronized(this) { download.copy() }
        mainHandler.post {
            listeners.forEach { it.event(copy) }
            fetchConfiguration.fetchNotificationManager?.postDownloadUpdate(copy)
        }
    }

    companion object {
        private const val PROGRESS_INTERVAL_MS = 200L

        fun getInstance(fetchConfiguration: FetchConfiguration): Fetch = Fetch(fetchConfiguration)
    }
}
