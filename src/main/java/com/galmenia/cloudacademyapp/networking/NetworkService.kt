/*
 * Serves remote data through one shared instance. REST calls go through a Retrofit interface on an
 * OkHttp client that adds headers and handles expired tokens, and GraphQL calls go through
 * DataRepository. Most reads run a cache chain: an in-memory LRU map, then a JSON disk cache with
 * a one-hour age limit, then the network. Each result is wrapped in CachedFile, put in memory at
 * once and queued for a disk write that is drained under a lock. A second disk cache holds the
 * offline downloads list, mirrored in a synchronized working list, and other reads run a
 * WorkManager worker, wait for it and read its result from the cache.
 */
package com.galmenia.cloudacademyapp.networking

import android.content.Context
import android.util.Base64
import android.util.LruCache
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.galmenia.cloudacademyapp.contextualquiz.model.CQSessionsResponse
import com.galmenia.cloudacademyapp.contextualquiz.model.ContextualObjectResponse
import com.galmenia.cloudacademyapp.downloads.model.base.BaseDownloadable
import com.galmenia.cloudacademyapp.downloads.model.base.GroupEntityDownloadable
import com.galmenia.cloudacademyapp.models.QuizResultModel
import com.galmenia.cloudacademyapp.models.Session
import com.galmenia.cloudacademyapp.networking.clients.GalmeNiaClient
import com.galmenia.cloudacademyapp.networking.jwt.JWT
import com.galmenia.cloudacademyapp.networking.request.`object`.SessionCreationRequest
import com.galmenia.cloudacademyapp.networking.request.`object`.SessionUploadRequest
import com.galmenia.cloudacademyapp.networking.response.ConfigurationResponse
import com.galmenia.cloudacademyapp.networking.response.NewLoginResponse
import com.galmenia.cloudacademyapp.networking.response.SSOProviderResponse
import com.galmenia.cloudacademyapp.networking.response.AssignmentsResponse
import com.galmenia.cloudacademyapp.networking.response.NewUserResponse
import com.galmenia.cloudacademyapp.networking.response.SessionUploadResponse
import com.galmenia.cloudacademyapp.networking.response.v3.CachedFile
import com.galmenia.cloudacademyapp.networking.response.v3.CategoryTreeResponse
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.networking.response.v3.InteractionResponse
import com.galmenia.cloudacademyapp.networking.response.v3.NewCurationResponse
import com.galmenia.cloudacademyapp.networking.response.v3.ProductResponse
import com.galmenia.cloudacademyapp.networking.response.v3.ResourcePermission
import com.galmenia.cloudacademyapp.networking.response.v3.SearchConfig
import com.galmenia.cloudacademyapp.search.models.SearchItem
import com.galmenia.cloudacademyapp.search.models.SearchSuggestion
import com.galmenia.cloudacademyapp.networking.response.v3.CompleteAggregateResponse
import com.galmenia.cloudacademyapp.networking.response.v3.UserSkillStripeEntry
import com.galmenia.cloudacademyapp.networking.response.v4.MinifiedUserSkills
import com.galmenia.cloudacademyapp.networking.response.v4.UserSkills
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.galmenia.cloudacademyapp.question.model.SelectedAnswerResponse
import com.galmenia.cloudacademyapp.question.model.SingleQuestion
import com.galmenia.cloudacademyapp.synchronizer.base.SynchPayload
import cache.CacheType
import app.download.DownloadManager
import graphql.QueryResponse
import helpers.DiskCache
import helpers.JsonFileStore
import helpers.TokenAuthenticator
import helpers.TokenRefresher
import quiz.QuizType
import helpers.applyDefaults
import interceptors.ClientInterceptor
import logging.Logger
import app.network.NetworkMonitor
import app.network.QueryType
import repository.DataRepository
import units.FileSize
import sync.ConstraintsProvider
import com.fasterxml.jackson.databind.ObjectMapper
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.util.ArrayDeque
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.jackson.JacksonConverterFactory

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
class NetworkService {

    /**
     * Built on first use. initCloudaApi swaps in a fresh Lazy whenever the token or base address
     * changes, so the next call builds Retrofit again with the new values.
     */
    private lateinit var cloudaApi: Lazy<GalmeNiaClient>
    /**
     * Replaced by initCloudaApi. The Lazy reads this field only when it runs, so it picks up the
     * newest client.
     */
    private lateinit var client: OkHttpClient
    /**
     * Both disk caches are lateinit and are opened by the file setters below. Touching either
     * before init(context) sets those files throws UninitializedPropertyAccessException.
     */
    private lateinit var diskCache: DiskCache
    private lateinit var downloadsCache: DiskCache
    /**
     * Android's LruCache counts each entry as 1 by default, so it keeps the 20 most recently used
     * entries. It serves both disk caches; the downloads list also sits here, under
     * DownloadManager.downloadsCacheKey.
     */
    private val memoryCache: LruCache<String, Any> = LruCache(20)
    /**
     * Key and object pairs waiting to be serialised into the default disk cache. It is guarded by
     * lock, filled by enqueueDiskWrite and emptied by drainWriteQueue.
     */
    private val diskWriteQueue: ArrayDeque<Pair<String, Any>> = ArrayDeque()
    /**
     * The same queue for the downloads disk cache, with the same lock.
     */
    private val downloadsWriteQueue: ArrayDeque<Pair<String, Any>> = ArrayDeque()
    var listener: ServiceListener? = null
    /**
     * Working copy of the downloads list, synchronised on the list itself wherever it is read or
     * written. Empty counts as not loaded, so getBaseDownloadCache reads memory or disk again.
     */
    private val temporaryDownloadableCache: MutableList<GroupEntityDownloadable> = ArrayList()
    /**
     * Set only when the Lazy in initCloudaApi first runs. Reading it before the first getCloudaAPI
     * subscription throws.
     */
    lateinit var retrofit: Retrofit
    /**
     * One hour, or 3,600,000 ms. switchToNetworkOrCache compares a disk copy's age against it
     * while online.
     */
    private val cacheTimeout = TimeUnit.HOURS.toMillis(1L)

    /**
     * Read from PreferencesHelper on every access, so addHeaders always sends the stored value.
     */
    var token: String?
        get() = PreferencesHelper.token
        /**
         * Java callers see this setter as setAuthorization.
         */
        @JvmName("setAuthorization")
        set(value) {
            PreferencesHelper.token = value
            // Every assignment, null included, makes a new client and a new Lazy for the API
            // interface.
            initCloudaApi()
        }

    /**
     * The REST, GraphQL and token-refresh calls go to this address. The system property
     * "api.base.url" (or an assignment) points it elsewhere, such as a server on this machine.
     */
    var baseUrl: String = System.getProperty("api.base.url") ?: DEFAULT_BASE_URL
        set(value) {
            // Calls subscribed after this use the new address, because getCloudaAPI reads the Lazy
            // at subscription.
            field = value
            initCloudaApi()
        }

    /**
     * Opens the disk caches and takes the stored token; the application runs it at start.
     */
    fun init(context: Context) {
        // Must come first, since the token read at the end of this method comes from
        // PreferencesHelper.
        PreferencesHelper.init(context)
        // Each assignment opens a disk cache through its setter: the default cache sits in the
        // app's cache directory, and downloads sit in the files directory.
        diskCacheFile = File(context.cacheDir, "network")
        downloadsCacheFile = File(context.filesDir, "downloads")
        // Writing the stored token back to itself runs the setter, which rebuilds the HTTP client
        // and the API.
        token = PreferencesHelper.token
    }

    var diskCacheFile: File? = null
        set(value) {
            field = value
            // Each assignment replaces diskCache with a cache opened over the new directory.
            diskCache = DiskCache.open(value, 4903, 20 * FileSize.MEGABYTE.sizeInBytes.toLong())
        }

    var downloadsCacheFile: File? = null
        set(value) {
            field = value
            // Each assignment replaces downloadsCache with a cache opened over the new directory.
            downloadsCache = DiskCache.open(value, 1, 50 * FileSize.MEGABYTE.sizeInBytes.toLong())
        }

    /**
     * A marker interface with no members; the listener property holds one.
     */
    interface ServiceListener

    /** The Java callers' holder of the one service. */
    object ApiHolder {
        @JvmStatic
        fun getInstance(): NetworkService = instance
    }

    /**
     * The JVM creates the service the first time this holder is touched, which happens when the
     * companion reads it.
     */
    private object SingletonHolder {
        val service = NetworkService()
    }

    /**
     * Property initialisers and init blocks run in declaration order, so baseUrl is already set
     * here, while lock and the fields below it are set only afterward.
     */
    init {
        initCloudaApi()
    }

    /**
     * Guards both write queues. enqueueDiskWrite takes it while adding, and drainWriteQueue holds
     * it for a whole drain.
     */
    private val lock = ReentrantLock()

    /**
     * Reads the entry synchronously when called, which is why fromDisk wraps it in defer. A hit is
     * parsed into CachedFile<clazz> and put in memory, so the next lookup for the key is a memory
     * hit. A miss completes empty, so a concat goes on to its next source.
     */
    private fun <T> diskObservable(cacheType: CacheType, key: String, clazz: Class<T>): Observable<CachedFile<T>> {
        val value = when (cacheType) {
            CacheType.DEFAULT -> diskCache[key]
            CacheType.DOWNLOADS -> downloadsCache[key]
        }
        if (value == null) {
            Logger.log("disk miss %s", key)
            return Observable.empty()
        }
        val time = Date().time
        Logger.log("disk hit %s", key)
        val javaType =
            objectMapper.typeFactory.constructParametricType(CachedFile::class.java, clazz)
        val file: CachedFile<T> = objectMapper.readValue(value.string(), javaType)
        memoryCache.put(key, file)
        Logger.log("disk hit %s in %d ms", key, Date().time - time)
        return Observable.just(file)

    }

    /**
     * Wraps mapResponse so it can be used with compose. In this class only executeSynch applies
     * it.
     */
    private fun <T> applyRetryOnNotAuthorized(): ObservableTransformer<Response<T>, Response<T>> {
        return ObservableTransformer { observable -> mapResponse(observable) }
    }

    // A 401 refreshes the token and sends the request once more; the new client carries the token.
    private fun <T> mapResponse(observable: Observable<Response<T>>): ObservableSource<Response<T>> {
        // A 401 arrives as a value, not an error, because these calls return Retrofit Response
        // objects. After the refresh the original upstream is subscribed again and its responses
        // pass through unchecked, so a second 401 reaches the caller and there is only one retry.
        return observable.flatMap { response ->
            if (response.code() == 401) refreshToken().flatMap { observable } else Observable.just(response)
        }
    }

    /**
     * Builds the cache chain for single objects. forceNetwork skips the memory and disk reads but
     * still writes the result, and fromWorker leaves threading to the caller.
     */
    private fun <T> cacheTransformer(
        key: String,
        clazz: Class<T>,
        forceNetwork: Boolean = false,
        fromWorker: Boolean = false
    ): ObservableTransformer<T, T> {
        return ObservableTransformer { observable ->
            cacheObservable(
                forceNetwork,
                fromWorker,
                key,
                clazz,
                observable
            )
        }
    }

    // Memory first, then disk, then network; on an IO error the disk copy is used again.
    private fun <T> cacheObservable(
        forceNetwork: Boolean,
        fromWorker: Boolean,
        key: String,
        clazz: Class<T>,
        networkObservable: Observable<T>
    ): ObservableSource<T> {
        // Forced reads go straight to the network. The result still replaces the memory entry and
        // is queued for the disk under key.
        return if (forceNetwork) {
            if (fromWorker) {
                // No scheduler is applied, so the work runs on the calling worker thread, where
                // blocking is allowed, and the result arrives there.
                networkObservable.map { response ->
                    CachedFile(response)
                }.compose(diskCacheTransformer(key))
                    .map {
                    it.response!!
                }
            } else {
                networkObservable.map { response ->
                    CachedFile(response)
                }
                    .compose(applySchedulersOnBackgroundThread())
                    .compose(diskCacheTransformer(key))
                    .map {
                    it.response!!
                }
            }
        } else {
            // concat subscribes to each source only after the one before completes empty, and
            // firstOrError takes the first item. So a memory hit means no disk read, and a fresh
            // disk copy means no network call. Memory entries get no age check. If all three
            // sources end empty, firstOrError fails with NoSuchElementException.
            val network = memoryObservable<T>(key).concatWith(
                fromDisk(
                    key,
                    clazz,
                    CacheType.DEFAULT
                ).compose(applyCacheTransform<T>(key))
            ).concatWith(
                networkObservable.map { response ->
                    CachedFile<T>(response)
                }
                    .compose(schedulersFor(fromWorker))
                    .compose(diskCacheTransformer(key))
            ).compose(schedulersFor(fromWorker))
                .onErrorResumeNext(Function<Throwable, ObservableSource<CachedFile<T>>> { n ->
                        fallbackOnIoError(key, clazz, n)
                    })
                .firstOrError()
            // The value arrives from memory, disk or network. After an IOException it comes from
            // the disk copy, read then with no age check; any other error passes through to the
            // caller.
            network.map { it.response!! }.toObservable()
        }
    }

    private fun <T> cacheListTransformer(
        key: String,
        clazz: Class<T>,
        forceNetwork: Boolean = false,
        fromWorker: Boolean = false
    ): ObservableTransformer<List<T>, List<T>> {
        return ObservableTransformer { observable ->
            cacheListObservable(
                forceNetwork,
                fromWorker,
                key,
                clazz,
                observable
            )
        }
    }

    /**
     * The list twin of cacheObservable, with the same order and rules. Disk entries are read as
     * CachedFile<List<clazz>>.
     */
    private fun <T> cacheListObservable(
        forceNetwork: Boolean,
        fromWorker: Boolean,
        key: String,
        clazz: Class<T>,
        networkObservable: Observable<List<T>>
    ): Observable<List<T>> {


        return if (forceNetwork) {
            if (fromWorker) {
                networkObservable.map { response ->
                    CachedFile(response)
                }
                    .compose(diskCacheTransformer(key)).map {
                    it.response!!
                }
            } else {
                networkObservable.map { response ->
                    CachedFile(response)
                }
                    .compose(applySchedulersOnBackgroundThread())
                    .compose(diskCacheTransformer(key))
                    .map { it.response!! }
            }
        } else {
            // As in cacheObservable, applyCacheTransform reads its isConnected default when this
            // chain is built, not when it is subscribed.
            val network = memoryListObservable<T>(key).concatWith(
                listFromDisk(
                    key,
                    clazz,
                    CacheType.DEFAULT
                ).compose(applyCacheTransform<List<T>>(key))
            ).concatWith(
                networkObservable
                    .map { response -> CachedFile(response) }
                    .compose(schedulersFor(fromWorker))
                    .compose(diskCacheTransformer(key))
            ).compose(schedulersFor(fromWorker))
                .onErrorResumeNext(Function<Throwable, ObservableSource<CachedFile<List<T>>>> { n ->
                    fallbackOnIoErrorList(key, clazz, n)
                })
                .firstOrError()

            network.map {
                it.response!!
            }.toObservable()
        }
    }

    /**
     * A non-empty temporary list is returned as a copy, so later saves and deletes do not change
     * a list a caller holds.
     */
    private fun getBaseDownloadCache(): Observable<List<GroupEntityDownloadable>> {
        synchronized(temporaryDownloadableCache) {
            if (temporaryDownloadableCache.isNotEmpty()) {
                return Observable.just(temporaryDownloadableCache.toList())
            }
            // The lock covers only the check and the building of the chain. The map below runs
            // later, at subscription, and takes the lock again to refill the copy.
            return Observable.concat(
                memoryListObservable<GroupEntityDownloadable>(DownloadManager.downloadsCacheKey),
                listFromDisk(
                    DownloadManager.downloadsCacheKey,
                    GroupEntityDownloadable::class.java,
                    CacheType.DOWNLOADS
                )
            )
                .compose(applySchedulersOnBackgroundThread())
                .firstOrError()
                .onErrorResumeNext {
                    // Read errors, and a miss in both memory and disk (firstOrError's
                    // NoSuchElementException), both give an empty list.
                    Single.just(CachedFile<List<GroupEntityDownloadable>>(emptyList()))
                }
                .map {
                    // Each stored entry is rebuilt through
                    // GroupEntityDownloadable.parseDownloadable before the working copy is
                    // refilled.
                    val gedList: MutableList<GroupEntityDownloadable> = ArrayList()
                    it.response!!.forEach { base ->
                        gedList.add(GroupEntityDownloadable.parseDownloadable(base))
                    }
                    // If the loaded list is empty, the working copy stays empty, so the next call
                    // reads memory or disk again.
                    synchronized(temporaryDownloadableCache) {
                        temporaryDownloadableCache.clear()
                        temporaryDownloadableCache.addAll(gedList)
                    }
                    gedList as List<GroupEntityDownloadable>
                }
                .toObservable()
        }
    }

    /**
     * defer delays the lookup until subscription, so a value written after the chain was built is
     * still found.
     */
    private fun <T> memoryListObservable(key: String): Observable<CachedFile<List<T>>> {
        return Observable.defer { memoryListLookup<T>(key) }
    }

    private fun <T> memoryListLookup(key: String): ObservableSource<CachedFile<List<T>>> {
        // LruCache's get marks the entry as recently used, so entries that keep being read are
        // kept from eviction.
        return if (memoryCache[key] != null) {
            Logger.log("memory hit %s", key)
            Observable.just(memoryCache[key] as CachedFile<List<T>>)
        } else {
            Logger.log("memory miss %s", key)
            Observable.empty()
        }
    }

    private fun <T> diskListObservable(
        cacheType: CacheType,
        key: String,
        clazz: Class<T>
    )
            : Observable<CachedFile<List<T>>> {
        val value = when (cacheType) {
            CacheType.DEFAULT -> diskCache[key]
            CacheType.DOWNLOADS -> downloadsCache[key]
        }
        if (value == null) {
            Logger.log("disk miss %s", key)
            return Observable.empty()
        }
        val time = Date().time
        // The element type is List<clazz> nested in CachedFile, so Jackson builds clazz elements
        // rather than maps.
        val type = objectMapper.typeFactory.constructCollectionType(
            MutableList::class.java,
            Class.forName(clazz.name)
        )
        val javaType = objectMapper.typeFactory.constructParametricType(
            CachedFile::class.java,
            type
        )
        val file: CachedFile<List<T>> = objectMapper.readValue(
            value.string(), javaType
        )
        // As in diskObservable, a disk hit is promoted to memory.
        memoryCache.put(key, file)
        Logger.log("disk hit %s in %d ms", key, Date().time - time)
        return Observable.just(file)

    }

    /**
     * Deferred, like memoryListObservable, so the lookup sees the cache as it is at subscription.
     */
    private fun <T> memoryObservable(key: String): Observable<CachedFile<T>> {
        return Observable.defer { memoryLookup<T>(key) }

    }

    private fun <T> memoryLookup(key: String): ObservableSource<CachedFile<T>> {
        val time = Date().time

        return if (memoryCache[key] != null) {
            Logger.log("memory hit %s in %d ms", key, Date().time - time)
            Observable.just(memoryCache[key] as CachedFile<T>)
        } else {
            Logger.log("memory miss %s", key)
            Observable.empty()
        }
    }

    /**
     * Deferred so the synchronous disk read and parse run on the subscribing thread, which a later
     * subscribeOn can move off the main thread.
     */
    private fun <T> listFromDisk(
        key: String,
        clazz: Class<T>,
        cacheType: CacheType = CacheType.DEFAULT
    ): Observable<CachedFile<List<T>>> {
        return Observable.defer {
            diskListObservable(
                cacheType,
                key,
                clazz
            )
        }
    }

    /**
     * Deferred for the same reason as listFromDisk.
     */
    private fun <T> fromDisk(
        key: String,
        clazz: Class<T>,
        cacheType: CacheType = CacheType.DEFAULT
    ): Observable<CachedFile<T>> {
        return Observable.defer {
            diskObservable(
                cacheType,
                key,
                clazz
            )
        }
    }

    // Runs the worker and polls its state until it has finished or the retries run out.
    private fun enqueueWorker(
        workerClass: Class<out ListenableWorker>,
        tag: String,
        inputData: Data?
    ): List<WorkInfo>? {
        // The tag is added in plain and Base64 forms; the lookups and cancellation below use only
        // the plain form. The worker runs only while connectedConstraints hold.
        val request = OneTimeWorkRequest.Builder(workerClass)
            .addTag(tag)
            .addTag(Base64.encodeToString(tag.toByteArray(), Base64.DEFAULT))
            .setConstraints(ConstraintsProvider.instance.connectedConstraints)
            .setInputData(inputData ?: Data.EMPTY)
            .build()

        Logger.log("Enqueueing worker with tag $tag")
        WorkManager.getInstance().enqueue(request)
        return try {
            // Each attempt waits 500 ms and throws if any work with the tag is unfinished.
            // retry(15) subscribes to the timer again, so there are up to 16 checks, about 8
            // seconds, and after the last failure onErrorReturn gives an empty list. blockingFirst
            // and the future's get block the calling thread the whole time.
            Observable.timer(500L, TimeUnit.MILLISECONDS)
                .map {
                    val workInfos = WorkManager.getInstance().getWorkInfosByTag(tag).get()
                    // An empty list passes this check, so a tag with no work returns at once with
                    // no infos.
                    if (workInfos.any { info -> !info.state.isFinished }) {
                        throw IllegalStateException(tag)
                    }
                    workInfos
                }.retry(15L)
                .onErrorReturn { mutableListOf() }
                .blockingFirst()
        } catch (e: Exception) {
            Logger.log(e)
            null
        } finally {
            // Whether the work finished or polling gave up, work with the tag is cancelled and
            // finished work is pruned, so a later poll for the same tag does not see old entries.
            WorkManager.getInstance().cancelAllWorkByTag(tag)
            WorkManager.getInstance().pruneWork()
        }
    }

    /**
     * IO failures fall back to the disk copy whatever its age; every other error is emitted again.
     */
    private fun <T> fallbackOnIoError(key: String, clazz: Class<T>, error: Throwable): Observable<CachedFile<T>> {
        return if (error is IOException) {
            fromDisk(key, clazz, CacheType.DEFAULT)
        } else Observable.error(error)
    }

    /**
     * The list twin of fallbackOnIoError.
     */
    private fun <T> fallbackOnIoErrorList(key: String, clazz: Class<T>, error: Throwable): Observable<CachedFile<List<T>>> {
        return if (error is IOException) {
            listFromDisk(key, clazz, CacheType.DEFAULT)
        } else Observable.error(error)
    }

    /**
     * In this class only me() uses it, with the same rule as fallbackOnIoError.
     */
    private fun <T> fallbackOnIoErrorMe(key: String, clazz: Class<T>, error: Throwable): Observable<CachedFile<T>> {
        return if (error is IOException) {
            fromDisk(key, clazz, CacheType.DEFAULT)
        } else Observable.error(error)
    }

    /**
     * Runs on MainScope's main dispatcher. Only the entries present when it starts are written.
     * Entries are added at the tail and popped from the head, so they are written oldest first and
     * the newest entry for a key is the one left on disk. Each enqueue launches its own drain, and
     * the lock keeps drains from interleaving and entries from being added while one runs.
     */
    private fun drainWriteQueue(queue: ArrayDeque<Pair<String, Any>>, cache: DiskCache) {
        MainScope().launch {
            lock.lock()
            // The size is read only once the lock is held. Example: enqueues for A and B before
            // either drain runs launch two drains; the first writes A then B, and the second finds
            // size 0 and writes nothing.
            val sizeToIterate = queue.size
            for (i in 0 until sizeToIterate) {
                val cached = queue.pop()
                Logger.log("Converting ${JsonFileStore.toJson(cached.second)}" )
                // Each entry is serialised with JsonFileStore.toJson and stored under its key.
                cache.put(cached.first, JsonFileStore.toJson(cached.second))
            }
            lock.unlock()
        }
    }

    // Worker callers stay on their own thread; others read in the background and get results on main.
    private fun <T> schedulersFor(fromWorker: Boolean): ObservableTransformer<T, T> =
        if (fromWorker) ObservableTransformer { it } else applySchedulersOnBackgroundThread()

    /**
     * Java callers see this as getSchedulers. subscribeOn puts subscription and upstream work on
     * the io pool, and observeOn delivers items, errors and completion on the main thread.
     */
    @JvmName("getSchedulers")
    fun <T> applySchedulersOnBackgroundThread(): ObservableTransformer<T, T> {
        return ObservableTransformer {
            it.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    /**
     * diskCacheConsumer has already put the value in memory, so readers see it before the disk
     * write lands.
     */
    private fun enqueueDiskWrite(key: String, obj: Any,
                                 diskCache: DiskCache,
                                 queue: ArrayDeque<Pair<String, Any>>) {

        Logger.log("Pushing to QUEUE")

        lock.withLock { queue.addLast(Pair(key, obj)) }
        // Every call launches a drain, even if one is pending; a drain that finds the queue empty
        // does nothing.
        drainWriteQueue(queue, diskCache)
    }

    /**
     * isConnected is evaluated on each call, which is when a chain is built.
     */
    fun <T> applyCacheTransform(key: String, isConnected: Boolean = NetworkMonitor.isConnected()): ObservableTransformer<CachedFile<T>, CachedFile<T>> {
        return ObservableTransformer {
            observable -> switchToNetworkOrCache(isConnected, key, observable)
        }
    }

    // A cached copy older than the timeout is dropped while online, so the network is asked next.
    private fun <T> switchToNetworkOrCache(isConnected: Boolean, key: String, observable: Observable<CachedFile<T>>): ObservableSource<CachedFile<T>> {
        // Age is Date().time minus the stored timestamp. Example: a copy 5,400,000 ms old is over
        // 3,600,000, so online it is dropped and the concat moves on to the network, while offline
        // the same copy is returned.
        return observable.switchMap { cachedFile ->
            if (isConnected && Date().time - cachedFile.timestamp > cacheTimeout) {
                Observable.empty<CachedFile<T>>()
            } else {
                Observable.just(cachedFile)
            }
        }
    }

    /**
     * Passes items on unchanged while writing each to memory and queueing it for the chosen disk
     * cache. Items are stored as they arrive, so the cache chains pass CachedFile wrappers, which
     * is the form their reads expect.
     */
    fun <T> diskCacheTransformer(key: String, diskCacheDestination: CacheType = CacheType.DEFAULT): ObservableTransformer<T, T> {
        return ObservableTransformer { c ->
            writeToDiskCache(key, diskCacheDestination, c)
        }
    }

    private fun <T> writeToDiskCache(key: String, destination: CacheType, observable: Observable<T>): ObservableSource<T> {
        return observable.doOnNext(diskCacheConsumer(key, destination))
    }

    private fun <T> diskCacheConsumer(key: String, destination: CacheType): Consumer<T> {
        // The memory entry is the same object that is emitted downstream, so changing it later
        // also changes the cached copy.
        return Consumer<T> { response ->
            memoryCache.put(key, response as Any)
            // DOWNLOADS uses its own queue and cache, but the same memoryCache and lock as
            // DEFAULT.
            when (destination) {
                CacheType.DEFAULT -> enqueueDiskWrite(
                    key,
                    response,
                    diskCache,
                    diskWriteQueue
                )
                CacheType.DOWNLOADS -> enqueueDiskWrite(
                    key,
                    response,
                    downloadsCache,
                    downloadsWriteQueue
                )
            }
        }
    }

    private fun initCloudaApi() {
        // Only STANDARD clients are built here, so REST calls get TokenAuthenticator and no
        // GraphQlInterceptor.
        this.client = createClient(QueryType.STANDARD)
        // The Lazy reads baseUrl and client when it is first used, not when it is made.
        cloudaApi = lazy {
            retrofit = Retrofit.Builder().baseUrl(baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .client(client)
                .build()
            retrofit.create(GalmeNiaClient::class.java)
        }
    }

    fun <T> startWorkerForResult(
        key: String,
        resultClass: Class<T>,
        workerClass: Class<out ListenableWorker>,
        workerParams: Data?
    ): Single<CachedFile<T>> {
        // Blocks inside enqueueWorker until the work finishes or polling stops, so callers must
        // run it off the main thread, as fromCacheOrStartWorker does on io.
        val workInfos = enqueueWorker(workerClass, key, workerParams)
        // An empty list means the poll gave up or another poll pruned this finished work; as for
        // lists, memory and disk are read then too (no age check), and hold nothing if it failed.
        return if (workInfos != null) {
            // The result is read from memory, then disk, under the key the worker was tagged with.
            // firstOrError fails with NoSuchElementException when neither holds it.
            Observable.concat(memoryObservable<T>(key), fromDisk(key, resultClass)).firstOrError()
        } else {
            Single.error(
                WorkerFetchException(
                    "Error for result class " + resultClass.simpleName + " on worker " +
                        workerClass.simpleName + " with tag " + key
                )
            )
        }
    }

    /**
     * The key joins type and id, for example "InteractionResponse-course-42" for course 42.
     * updateInteraction builds the same key from an InteractionResponse, so its writes replace
     * what this method reads.
     */
    fun fetchInteraction(entityType: String, entityId: String, forceNetwork: Boolean): Observable<InteractionResponse> {
        return getCloudaAPI { it.getInteraction(entityType, entityId) }
            .compose(
                cacheTransformer(
                    "InteractionResponse-$entityType-$entityId",
                    InteractionResponse::class.java,
                    forceNetwork
                )
            )
    }

    /**
     * Not cached: each subscription creates a session on the server.
     */
    fun openLearningPathSession(lpID: String, lpStepID: String): Observable<Session> {
        return getCloudaAPI { it.createLearningPathSession(lpID, lpStepID) }
            .compose(applySchedulersOnBackgroundThread())
    }

    /**
     * A memory hit is used as it is, and a disk hit only when fresh or offline. Any failure of
     * that read, finding nothing included, starts the worker instead.
     */
    fun <T> fromCacheOrStartWorker(
        key: String,
        resultClass: Class<T>,
        workerClass: Class<out ListenableWorker>,
        workerParams: Data? = null,
        forceNetwork: Boolean = false
    ): Observable<T> {
        if (forceNetwork) {
            // With the entry removed, memory and disk hold nothing for the key, so the worker
            // always runs.
            removeFromCache(key)
        }
        // observeOn(io) before onErrorResumeNext delivers the error that starts the worker on the
        // io pool, which keeps enqueueWorker's blocking wait off the main thread. The final value
        // is then emitted on io, even on a cache hit.
        return Observable.concat(
            memoryObservable<T>(key),
            fromDisk(key, resultClass).compose(applyCacheTransform<T>(key))
        )
            .observeOn(AndroidSchedulers.mainThread())
            .compose(applySchedulersOnBackgroundThread())
            .firstOrError()
            .observeOn(Schedulers.io())
            .onErrorResumeNext { startWorkerForResult(key, resultClass, workerClass, workerParams) }
            .map { it.response!! }
            .toObservable()
    }

    /**
     * The refreshed token goes through the setter, which rebuilds the client, and memory plus the
     * default disk cache are cleared; the downloads cache is kept. No schedulers are applied, so
     * this runs wherever it is subscribed, inside mapResponse's chain for a 401 retry.
     */
    fun refreshToken(): Observable<NewLoginResponse> {
        return TokenRefresher.refreshToken()
            .map {
                token = it.token
                PreferencesHelper.token = token
                cancelAllCache()
                return@map it
            }
    }

    /**
     * Not cached; runs on io and delivers on main.
     */
    fun removeEntityFromStripe(toBeRemoved: Entity, stripeId: String): Observable<ResponseBody> {
        return getCloudaAPI { it.removeFromStripe(toBeRemoved, stripeId) }
            .compose(applySchedulersOnBackgroundThread())
    }

    /**
     * With fromWorker, threading is left to the caller; otherwise the call runs on io and delivers
     * on main.
     */
    fun resourcePermission(resourceHandle: String, fromWorker: Boolean = false): Observable<ResourcePermission> {
        var tempObservable = getCloudaAPI { it.getResourcePermission(resourceHandle) }
        if (!fromWorker) {
            tempObservable = tempObservable
                .compose(applySchedulersOnBackgroundThread())
        }
        return tempObservable
    }

    /**
     * The list twin of fromCacheOrStartWorker. Here there is no main-thread hop: both the cache
     * read and the worker path emit on io.
     */
    fun <T> fromCacheOrStartListWorker(
        key: String,
        resultClass: Class<T>,
        workerClass: Class<out ListenableWorker>,
        workerParams: Data? = null,
        forceNetwork: Boolean = false
    ): Observable<List<T>> {
        if (forceNetwork) {
            removeFromCache(key)
        }
        return Observable.concat(
            memoryListObservable<T>(key),
            listFromDisk(key, resultClass).compose(applyCacheTransform<List<T>>(key))
        )
            .observeOn(Schedulers.io())
            .firstOrError()
            .observeOn(Schedulers.io())
            .onErrorResumeNext { startWorkerForListResult(key, resultClass, workerClass, workerParams) }
            .map { it.response!! }
            .toObservable()
    }

    /**
     * Java callers see this as fetchDownloadable. A top-level tag match wins, and with
     * searchInChildren a child match returns its parent group. Example: with group g1 holding
     * child c1, tag "c1" gives g1 when searchInChildren is set and nothing when it is not.
     */
    @JvmName("fetchDownloadable")
    fun searchDownloadable(
        tag: String,
        searchInChildren: Boolean = false,
        returnEmptyValue: Boolean = true
    ): Observable<GroupEntityDownloadable> {
        return getBaseDownloadCache()
            .flatMap { downloads ->
                val downloadable = downloads.firstOrNull { it.tag == tag }
                    ?: if (searchInChildren) {
                        downloads.firstOrNull { group -> group.childDownloads.any { it.tag == tag } }
                    } else null
                // A miss completes empty by default. With returnEmptyValue false it fails with
                // NoSuchElementException carrying the tag.
                if (downloadable != null) {
                    Observable.just(downloadable)
                } else if (!returnEmptyValue) {
                    Observable.error<GroupEntityDownloadable>(NoSuchElementException(tag))
                } else {
                    Observable.empty<GroupEntityDownloadable>()
                }
            }
    }

    fun getDownloadables(): Observable<List<GroupEntityDownloadable>> {
        return getBaseDownloadCache()
            .compose(applySchedulersOnBackgroundThread())
    }

    @Synchronized
    fun saveDownloadable(download: GroupEntityDownloadable): Observable<List<GroupEntityDownloadable>> {
        return getBaseDownloadCache()
            .observeOn(Schedulers.single())
            .map { downloads ->
                synchronized(temporaryDownloadableCache) {
                    // Copying leaves the snapshot from getBaseDownloadCache unchanged.
                    val updated = mutableListOf(*downloads.toTypedArray())
                    // The stored entry with the same tag is replaced, even when it is another
                    // object (one read back from disk).
                    val existing = updated.firstOrNull { it.tag == download.tag }
                    if (existing != null) {
                        updated.remove(existing)
                        if (existing.childDownloads != download.childDownloads) {
                            // Children are merged with the new ones first, one per tag: existing
                            // [a] and new [b] give [b, a]; existing [a] and new [a, b] give [a, b].
                            download.childDownloads = mutableListOf(*download.childDownloads.toTypedArray()) +
                                existing.childDownloads.filter { child -> download.childDownloads.none { it.tag == child.tag } }
                        }
                    }
                    temporaryDownloadableCache.clear()
                    // The saved group goes last: saving b into [a, b, c] gives [a, c, b], and a
                    // new tag is appended at the end.
                    temporaryDownloadableCache.addAll(updated + download)
                    // The wrapped list is written to memory and to the downloads disk cache under
                    // downloadsCacheKey, then unwrapped and emitted on the main thread.
                    CachedFile(updated + download)
                }
            }
            .compose(diskCacheTransformer(DownloadManager.downloadsCacheKey, CacheType.DOWNLOADS))
            .map { it.response!! }
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * fromCallable delays touching DataRepository until subscription, and the callback's
     * Observable is then flattened in. No schedulers are applied here.
     */
    fun <T> getApolloAPI(callback: (DataRepository) -> Observable<QueryResponse<T>>): Observable<QueryResponse<T>> {
        return Observable.fromCallable { DataRepository }.flatMap { callback(it) }
    }

    fun saveExplanation(explanationId: Int): Observable<ResponseBody> {
        return getCloudaAPI { it.saveExplanation(explanationId) }
            .compose(applySchedulersOnBackgroundThread())
    }

    /**
     * No cache and no schedulers: the call runs on the subscribing thread.
     */
    fun sendAnswers(questionId: Int, correctAnswers: List<Int>): Observable<SelectedAnswerResponse> {
        return getCloudaAPI { it.sendAnswers(questionId, correctAnswers) }
    }

    /**
     * The named parent's children are searched first. With searchInChildren, the first child with
     * childTag in any group is used instead. A miss completes empty, never with an error.
     */
    fun getChildDownloadable(tag: String, childTag: String, searchInChildren: Boolean): Observable<BaseDownloadable> {
        return getBaseDownloadCache()
            .observeOn(Schedulers.io())
            .flatMap { downloads ->
                val parent = downloads.firstOrNull { it.tag == tag }
                val child = parent?.childDownloads?.firstOrNull { it.tag == childTag }
                    ?: if (searchInChildren) {
                        downloads.flatMap { it.childDownloads }.firstOrNull { it.tag == childTag }
                    } else null
                if (child != null) {
                    Observable.just(child)
                } else {
                    Observable.empty<BaseDownloadable>()
                }
            }
    }

    /**
     * The Lazy is read at subscription, so each call uses the client current at that moment, and
     * the first call builds Retrofit on the subscribing thread.
     */
    fun <T> getCloudaAPI(callback: (GalmeNiaClient) -> Observable<T>): Observable<T> {
        return Observable.fromCallable { cloudaApi.value }.flatMap { callback(it) }
    }

    fun startLearningPath(lpID: String): Observable<ResponseBody> {
        return getCloudaAPI { it.startLearningPath(lpID) }
            .compose(applySchedulersOnBackgroundThread())
    }

    /**
     * Cached with the defaults: never forced to the network, read on io and delivered on main.
     */
    fun getContextualObject(entityId: String): Observable<ContextualObjectResponse> {
        return getCloudaAPI { it.getContextualObject(entityId) }
            .compose(
                cacheTransformer(
                    "contextual-object-$entityId",
                    ContextualObjectResponse::class.java
                )
            )
    }

    fun getContextualQuizSessions(cqEntityId: Int): Observable<CQSessionsResponse> {
        return applyDefaults(getCloudaAPI { it.getContextualQuizSessions(cqEntityId) })
    }

    /**
     * A null id gives the key "examInfo-null", which all null-id calls share.
     */
    fun getExamInfo(quizConfigId: Int?): Observable<QuizResultModel> {
        return getCloudaAPI { it.getExamInfo(quizConfigId) }
            .compose(
                cacheTransformer(
                    "examInfo-$quizConfigId",
                    QuizResultModel::class.java
                )
            )
    }

    fun getProducts(
        limit: Int?,
        offset: Int?,
        generalType: String?,
        node: String?,
        fromWorker: Boolean = false
    ): Observable<ProductResponse> {
        // Mapped from GraphQL data into a ProductResponse. The result is not cached and no
        // schedulers are applied.
        Logger.log("Calling get product for limit $limit, offset $offset, generalType $generalType, node $node")
        return getApolloAPI { it.getProducts(generalType, node, limit, offset) }
            .flatMap { Observable.fromCallable { ProductResponse.fromApolloResponse(it.data) } }
    }

    fun updateEntityInCache(entity: Entity, entityType: String) {
        // Example: type "course" and entityId 7 give "userEntityDetail-course-7", the key
        // userEntityDetail reads. The write happens only when the disk already holds an entry; on
        // a miss fromDisk completes empty and map never runs. The chain is subscribed here, and
        // failures are only logged.
        val key = "userEntityDetail-$entityType-${entity.compoundId?.entityId}"
        fromDisk(key, Entity::class.java)
            .map { CachedFile(entity) }
            .compose(applySchedulersOnBackgroundThread())
            .compose(diskCacheTransformer(key))
            .subscribe({ }, { Logger.log(it) })
    }

    fun saveEntity(entity: Entity, entityType: String) = updateEntityInCache(entity, entityType)

    fun getLecture(lectureID: String, needsBackgroundThread: Boolean = true): Observable<Entity> {
        return lectureDetail(lectureID, needsBackgroundThread)
            .compose(
                cacheTransformer(
                    "lecture-$lectureID",
                    Entity::class.java,
                    fromWorker = !needsBackgroundThread
                )
            )
    }

    /**
     * Clears memory and the default disk cache only; the downloads cache and the working list
     * stay. With cancelToken, the token setter also rebuilds the client.
     */
    fun cancelAllCache(cancelToken: Boolean = false) {
        memoryCache.evictAll()
        diskCache.clear()
        if (cancelToken) {
            token = null
        }
    }

    fun getRelatedEntities(questionId: Int): Observable<List<Entity>> {
        return getCloudaAPI { it.getRelatedEntities(questionId) }
    }

    /**
     * The GraphQL tree is mapped to a list first and then cached under "categoryTree" like any
     * other list.
     */
    fun categoryTree(forceNetwork: Boolean = false): Observable<List<CategoryTreeResponse>> {
        return getApolloAPI { it.getCategoryTree() }
            .map { CategoryTreeResponse.fromApolloResponse(it.data) }
            .compose(cacheListTransformer("categoryTree", CategoryTreeResponse::class.java, forceNetwork))
    }

    /**
     * Uses the same key as fetchInteraction. Only an interaction already on disk is replaced, and
     * nothing happens until the returned Observable is subscribed.
     */
    fun updateInteraction(interaction: InteractionResponse): Observable<CachedFile<InteractionResponse>> {
        val key = "InteractionResponse-${interaction.compoundId?.entityType}-${interaction.compoundId?.entityId}"
        return fromDisk(key, InteractionResponse::class.java)
            .map { CachedFile(interaction) }
            .compose(applySchedulersOnBackgroundThread())
            .compose(diskCacheTransformer(key))
            .doOnNext { Logger.log("Interaction updated local storage") }
    }

    fun getSavedExplanations(forceNetwork: Boolean = false): Observable<List<SingleQuestion>> {
        return getCloudaAPI { it.getSavedExplanations() }
            .compose(
                cacheListTransformer(
                    "saved-explanations",
                    SingleQuestion::class.java,
                    forceNetwork
                )
            )
    }

    fun getSearchConfig(): Observable<SearchConfig> {
        return getApolloAPI { it.launchSearchConfig() }
            .flatMap { Observable.fromCallable { SearchConfig.fromApolloResponse(it.data) } }
            .compose(applySchedulersOnBackgroundThread())
    }

    /** The content matching [query], narrowed to [types] and [difficulties] when they name any. */
    fun search(query: String, types: List<String>, difficulties: List<String>): Observable<List<SearchItem>> {
        return getCloudaAPI {
            // Example: types ["course", "lab"] become "course,lab", and an empty list becomes
            // null.
            it.search(query, types.joinToString(",").ifEmpty { null }, difficulties.joinToString(",").ifEmpty { null })
        }.compose(applySchedulersOnBackgroundThread())
    }

    fun searchSuggestions(query: String): Observable<List<SearchSuggestion>> {
        return getCloudaAPI { it.searchSuggestions(query) }
            .compose(applySchedulersOnBackgroundThread())
    }

    fun mostPopular(limit: Int): Observable<List<SearchItem>> {
        return getCloudaAPI { it.mostPopular(limit) }
            .compose(applySchedulersOnBackgroundThread())
    }

    /**
     * After clearing, the next getBaseDownloadCache reloads from memory or disk.
     */
    fun clearTemporaryDownloadCache() {
        synchronized(temporaryDownloadableCache) { temporaryDownloadableCache.clear() }
    }

    fun uploadSession(sessionUploadRequest: SessionUploadRequest): Observable<SessionUploadResponse> {
        return getCloudaAPI { it.uploadSession(sessionUploadRequest) }
    }

    /**
     * Every result, cached or fresh, is stored in ConfigRepository.current as it passes.
     */
    fun configuration(): Observable<ConfigurationResponse> {
        return getCloudaAPI { it.appConfiguration() }
            .compose(cacheTransformer("configuration", ConfigurationResponse::class.java))
            .doOnNext { ConfigRepository.current = it }
    }

    /**
     * Keys follow "userEntityDetail-<type>-<id>", the form updateEntityInCache writes.
     */
    fun userEntityDetail(
        entityType: String,
        entityId: String,
        forceNetwork: Boolean,
        fromWorker: Boolean = false
    ): Observable<Entity> {
        return getCloudaAPI { it.userEntityDetail(entityType, entityId) }
            .compose(
                cacheTransformer(
                    "userEntityDetail-$entityType-$entityId",
                    Entity::class.java,
                    forceNetwork,
                    fromWorker
                )
            )
    }

    fun getEntity(entityType: String, entityId: String, forceNetwork: Boolean, fromWorker: Boolean = false) =
        userEntityDetail(entityType, entityId, forceNetwork, fromWorker)

    /** Links (signed media addresses) are read from the network, never from a cached copy. */
    fun getEntityByType(entityType: String, entityId: String, forceNetwork: Boolean, loadLinks: Boolean): Observable<Entity> =
        userEntityDetail(entityType, entityId, forceNetwork || loadLinks, fromWorker = true)

    /**
     * With loadLinks, lectureDetail asks the network and skips the cache; otherwise getLecture
     * reads "lecture-<id>". Neither path applies schedulers.
     */
    fun getEntityById(entityId: String, loadLinks: Boolean): Observable<Entity> =
        if (loadLinks) lectureDetail(entityId, false) else getLecture(entityId, false)

    /**
     * Not cached; runs on io and delivers on main.
     */
    fun createSession(quizMode: String, sessionCreationRequest: SessionCreationRequest): Observable<Session> {
        return getCloudaAPI { it.createSession(quizMode, sessionCreationRequest) }
            .compose(applySchedulersOnBackgroundThread())
    }

    /**
     * Keeps with quiz download [tag] a study session on quiz [quizId]: its questions with their
     * answers and explanations, from which the quiz is studied offline.
     */
    fun keepQuizSession(tag: String, quizId: String): Observable<Session> =
        getCloudaAPI { it.createSession(QuizType.STUDY.mode, SessionCreationRequest(quizId.toIntOrNull())) }
            .doOnNext { downloadsCache.put("$tag-session", JsonFileStore.toJson(it)) }

    /** The study session kept with quiz download [tag], if it was downloaded. */
    fun keptQuizSession(tag: String): Session? =
        downloadsCache["$tag-session"]?.let { objectMapper.readValue(it.string(), Session::class.java) }

    /**
     * Application interceptors run in the order added: logging, headers, ClientInterceptor, then
     * GraphQlInterceptor for GRAPHQL. Other clients get TokenAuthenticator instead, which OkHttp
     * asks for a new request after a 401 response.
     */
    fun createClient(type: QueryType): OkHttpClient {
        val builder = OkHttpClient.Builder()
        val interceptor = HttpLoggingInterceptor { message -> Logger.log(message) }
        // Level NONE makes the logging interceptor pass requests through without logging them.
        interceptor.level = HttpLoggingInterceptor.Level.NONE
        builder.interceptors().add(interceptor)
        builder.addInterceptor(Interceptor { chain -> chain.proceed(addHeaders(chain.request())) })
        builder.addInterceptor(ClientInterceptor())
        if (type == QueryType.GRAPHQL) {
            builder.addInterceptor(GraphQlInterceptor())
        } else {
            builder.authenticator(TokenAuthenticator())
        }
        // Connect and read each time out after 120 seconds.
        builder.connectTimeout(120L, TimeUnit.SECONDS).readTimeout(120L, TimeUnit.SECONDS)
        return builder.build()
    }

    /**
     * With fromRx set, threading is left to the caller.
     */
    fun createSession(
        quizMode: String,
        sessionCreationRequest: SessionCreationRequest,
        fromRx: Boolean
    ): Observable<Session> {
        var obs = getCloudaAPI { it.createSession(quizMode, sessionCreationRequest) }
        if (!fromRx) {
            obs = obs.compose(applySchedulersOnBackgroundThread())
        }
        return obs
    }

    /**
     * Null filters give the key "library-null-null". activityStripes makes the same unfiltered
     * call but caches it under the caller's key.
     */
    fun curation(
        category: String? = null,
        product: String? = null,
        forceNetwork: Boolean = false,
        fromWorker: Boolean = false
    ): Observable<NewCurationResponse> {
        return getCloudaAPI { it.getCuration(category, product) }
            .compose(
                cacheTransformer(
                    "library-$category-$product",
                    NewCurationResponse::class.java,
                    forceNetwork,
                    fromWorker
                )
            )
    }

    /**
     * Touches only the default disk cache; downloads entries are kept.
     */
    fun removeFromCache(key: String) {
        memoryCache.remove(key)
        diskCache.remove(key)
    }

    /**
     * The calls return a raw Response so that a 401 reaches mapResponse as a value. A null body
     * sends EMPTY_BODY for POST and PUT.
     */
    fun executeSynch(payload: SynchPayload, requestBody: RequestBody?): Observable<Response<ResponseBody>> {
        return when (payload.method) {
            SynchPayload.Method.GET -> getCloudaAPI { it.synchGet(payload.url) }
                .compose(applySchedulersOnBackgroundThread())
                .compose(applyRetryOnNotAuthorized())
            SynchPayload.Method.POST -> getCloudaAPI { it.synchPost(payload.url, requestBody ?: EMPTY_BODY) }
                .compose(applySchedulersOnBackgroundThread())
                .compose(applyRetryOnNotAuthorized())
            SynchPayload.Method.PUT -> getCloudaAPI { it.synchPut(payload.url, requestBody ?: EMPTY_BODY) }
                .compose(applySchedulersOnBackgroundThread())
                .compose(applyRetryOnNotAuthorized())
            SynchPayload.Method.DELETE -> getCloudaAPI { it.synchDelete(payload.url) }
                .compose(applySchedulersOnBackgroundThread())
                .compose(applyRetryOnNotAuthorized())
        }
    }

    /** The user's activity stripes (the curation with no category), cached under [key]. */
    fun activityStripes(key: String, forceNetwork: Boolean): Observable<NewCurationResponse> {
        return getCloudaAPI { it.getCuration(null, null) }
            .compose(cacheTransformer(key, NewCurationResponse::class.java, forceNetwork))
    }

    /**
     * Cached under "mobile-result-quiz" with no forced path.
     */
    fun curationMobileResultQuiz(): Observable<NewCurationResponse> {
        return getCloudaAPI { it.curationMobileResultQuiz() }
            .compose(
                cacheTransformer(
                    "mobile-result-quiz",
                    NewCurationResponse::class.java
                )
            )
    }

    /**
     * Not cached; getLecture adds the cache on top of it.
     */
    fun lectureDetail(lectureID: String, needsBackgroundThread: Boolean = true): Observable<Entity> {
        var obs = getCloudaAPI { it.lectureDetail(lectureID) }
        if (needsBackgroundThread) {
            obs = obs.compose(applySchedulersOnBackgroundThread())
        }
        return obs
    }

    /**
     * Clearing the disk cache does not touch memoryCache, so the memory entry is removed too.
     * Emptying the working list makes the next read find nothing.
     */
    fun clearDownloadsCache() {
        memoryCache.remove(DownloadManager.downloadsCacheKey)
        downloadsCache.remove(DownloadManager.downloadsCacheKey)
        clearTemporaryDownloadCache()
        // and what the downloads kept with them (quiz sessions)
        downloadsCache.clear()
    }

    /**
     * Example: group g holds [c1, c2]. Deleting c1 leaves g with [c2] at the end of the list, and
     * deleting c2 afterwards drops g altogether. deletedChild is set inside map and read after the
     * write, and a missing child ends in NoSuchElementException.
     */
    fun deleteChildDownloadable(tag: String, childTag: String): Observable<BaseDownloadable> {
        var deletedChild: BaseDownloadable? = null
        return getBaseDownloadCache()
            .observeOn(Schedulers.single())
            .map { downloads ->
                synchronized(temporaryDownloadableCache) {
                    // The parent is taken out first and added back only if children remain.
                    val updated = mutableListOf(*downloads.filter { it.tag != tag }.toTypedArray())
                    val parent = downloads.firstOrNull { it.tag == tag }
                    if (parent != null) {
                        deletedChild = parent.childDownloads.firstOrNull { it.tag == childTag }
                        // The parent object's childDownloads is replaced in place.
                        parent.childDownloads = parent.childDownloads.filter { it.tag != childTag }
                        if (parent.childDownloads.isNotEmpty()) {
                            updated.add(parent)
                        }
                    }
                    temporaryDownloadableCache.clear()
                    temporaryDownloadableCache.addAll(listOf(*updated.toTypedArray()))
                    CachedFile<List<GroupEntityDownloadable>>(updated)
                }
            }
            .compose(diskCacheTransformer(DownloadManager.downloadsCacheKey, CacheType.DOWNLOADS))
            .map { deletedChild ?: throw NoSuchElementException("No download $childTag in $tag") }
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Goes through signIn, so the tokens are stored and the caches cleared on success.
     */
    fun loginMagicToken(magicToken: String): Observable<NewLoginResponse> {
        return signIn { it.loginMagicToken(magicToken) }
    }

    /** Sign-in by email and password; a refused sign-in ends in an HttpException (401). */
    fun login(email: String, password: String): Observable<NewLoginResponse> {
        return signIn { it.login(mapOf("email" to email, "password" to password)) }
    }

    fun getSSOProvider(email: String): Observable<SSOProviderResponse> {
        return getCloudaAPI { it.getSSOProvider(email) }
            .compose(applySchedulersOnBackgroundThread())
    }

    /** Sign-in with the login answer of a company's sign-in page (WebViewSSOActivity). */
    fun loginSSO(response: NewLoginResponse): Observable<NewLoginResponse> {
        // The response is already known, so the client is not called, but signIn's side effects
        // still run.
        return signIn { Observable.just(response) }
    }

    // Keeps the new tokens (the refresh token too) and drops what was cached for the last user.
    private fun signIn(call: (GalmeNiaClient) -> Observable<NewLoginResponse>): Observable<NewLoginResponse> {
        // doOnNext runs only on a response, so a failed sign-in stores and clears nothing.
        return getCloudaAPI(call)
            .compose(applySchedulersOnBackgroundThread())
            .doOnNext { response ->
                token = response.token
                PreferencesHelper.token = token
                PreferencesHelper.refreshToken = response.refreshToken
                cancelAllCache()
            }
    }

    /**
     * Not cached; runs on io and delivers on main.
     */
    fun getAssignments(completed: Boolean): Observable<AssignmentsResponse> {
        return getCloudaAPI { it.getAssignments(completed) }
            .compose(applySchedulersOnBackgroundThread())
    }

    /** For the profile: the user's completion counts, always from the network. */
    fun getCompleteAggregate(userId: Int): Observable<CompleteAggregateResponse> {
        // Runs on io and delivers on main.
        return getCloudaAPI { it.getCompleteAggregate(userId) }
            .compose(applySchedulersOnBackgroundThread())
    }

    /**
     * For UserSkillWorker: the skill's score and detail, combined, stored under
     * "userSkills-<slug>-<userId>" for fromCacheOrStartWorker to read.
     */
    fun <R> getUserSkills(
        start: String,
        end: String,
        slug: String,
        userId: Int,
        useActivityData: Boolean,
        useExamTags: Boolean,
        combiner: BiFunction<MinifiedUserSkills, UserSkills, R>
    ): Observable<R> {
        // zip pairs the first score with the first detail. An error from either call fails the
        // whole result and nothing is cached. No schedulers are applied, so this runs on the
        // worker's thread.
        return Observable.zip(
            getCloudaAPI { it.getUserSkillScore(userId, slug, start, end) },
            getCloudaAPI { it.getUserSkillDetail(userId, slug, start, end, useActivityData, useExamTags) },
            combiner
        )
            .map { CachedFile(it) }
            .compose(diskCacheTransformer("userSkills-$slug-$userId"))
            .map { it.response!! }
    }

    /** For SkillNavigationWorker: stored under "userSubskills-<slug>-<userId>". */
    fun getUserSubskillsDetail(
        start: String,
        end: String,
        slug: String,
        nodeTypes: String,
        useActivityData: Boolean,
        useExamTags: Boolean,
        userId: Int
    ): Observable<List<UserSkillStripeEntry>> {
        // forceNetwork and fromWorker mean this always fetches and writes and never reads the
        // cache, on the caller's thread.
        return getCloudaAPI { it.getUserSubskillsDetail(userId, slug, start, end, nodeTypes, useActivityData, useExamTags) }
            .compose(
                cacheListTransformer(
                    "userSubskills-$slug-$userId",
                    UserSkillStripeEntry::class.java,
                    forceNetwork = true,
                    fromWorker = true
                )
            )
    }

    /**
     * Unlike the child delete, map runs on io rather than Schedulers.single. The kept quiz session
     * is removed synchronously. A missing tag still writes the unchanged list, then ends in
     * NoSuchElementException.
     */
    fun deleteDownloadable(tag: String): Observable<GroupEntityDownloadable> {
        var deleted: GroupEntityDownloadable? = null
        return getBaseDownloadCache()
            .observeOn(Schedulers.io())
            .map { downloads ->
                synchronized(temporaryDownloadableCache) {
                    val updated = mutableListOf(*downloads.toTypedArray())
                    deleted = updated.firstOrNull { it.tag == tag }
                    downloadsCache.remove("$tag-session")
                    temporaryDownloadableCache.clear()
                    temporaryDownloadableCache.addAll(updated.filter { it.tag != tag })
                    CachedFile(updated.filter { it.tag != tag })
                }
            }
            .compose(diskCacheTransformer(DownloadManager.downloadsCacheKey, CacheType.DOWNLOADS))
            .map { deleted ?: throw NoSuchElementException("No download $tag") }
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Always goes to the network; memory is written but never read here. On an IOException the
     * last disk copy under "me" is returned whatever its age, and other errors reach the caller.
     * The user is kept as PreferencesHelper's user data.
     */
    fun me(): Observable<NewUserResponse> {
        // A fallback copy read from disk also goes through setUserData.
        return getCloudaAPI { it.me() }
            .map { CachedFile(it) }
            .compose(applySchedulersOnBackgroundThread())
            .compose(diskCacheTransformer("me"))
            .onErrorResumeNext(Function<Throwable, ObservableSource<CachedFile<NewUserResponse>>> { n ->
                fallbackOnIoErrorMe("me", NewUserResponse::class.java, n)
            })
            .map { it.response!! }
            .doOnNext { PreferencesHelper.setUserData(it) }
            .compose(applySchedulersOnBackgroundThread())
    }

    fun deleteExplanation(explanationId: Int): Observable<ResponseBody> {
        return getCloudaAPI { it.deleteExplanation(explanationId) }
            .compose(applySchedulersOnBackgroundThread())
    }

    /**
     * header() replaces any value of the same name the request already carried. The method and
     * body are carried over unchanged.
     */
    fun addHeaders(original: Request): Request {
        val builder = original.newBuilder()
        builder.header("X-GalmeNia-Meta", JWT.encodeNetworkHeader())
        builder.header("Accept", "application/json")
        builder.header("GalmeNia-Api-Version", "2.0")
        builder.header("User-Agent", System.getProperty("http.agent") ?: "GalmeNia-Android")
        // Authorization is sent only for a non-empty token, so calls made while signed out go
        // without it.
        if (!token.isNullOrEmpty()) {
            builder.header("Authorization", "Bearer $token")
        }
        builder.method(original.method, original.body)
        return builder.build()
    }

    /**
     * The list twin of startWorkerForResult; it blocks the same way and reads memory, then disk,
     * on io.
     */
    fun <T> startWorkerForListResult(
        key: String,
        resultClass: Class<T>,
        workerClass: Class<out ListenableWorker>,
        workerParams: Data?
    ): Single<CachedFile<List<T>>> {
        return if (enqueueWorker(workerClass, key, workerParams) != null) {
            Observable.concat(memoryListObservable<T>(key), listFromDisk(key, resultClass))
                .observeOn(Schedulers.io())
                .firstOrError()
        } else {
            Single.error(
                WorkerFetchException(
                    "Error for result class $resultClass on worker $workerClass with tag $key"
                )
            )
        }
    }

    companion object {

        /**
         * Reading the holder here creates the service when the companion is first initialised.
         */
        val instance: NetworkService = SingletonHolder.service

        /** The Kotlin callers' form of instance. */
        @JvmName("getService")
        fun getInstance(): NetworkService = instance

        /**
         * Shared by the disk reads in this class and by Retrofit's Jackson converter.
         */
        val objectMapper: ObjectMapper = JsonFileStore.objectMapper()

        const val DEFAULT_BASE_URL = "https://api.learning.example/"

        /**
         * A zero-length body, reused for POST and PUT calls that have no body.
         */
        private val EMPTY_BODY = ByteArray(0).toRequestBody()
    }

    /**
     * Exception() gets no message of its own, so message is overridden to return detail.
     */
    class WorkerFetchException(private val detail: String): Exception() {
        override val message: String?
            get() = detail
    }
}
