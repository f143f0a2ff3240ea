/*
 * Runs Couchbase Lite replicators for the active event, keeping at most one per ReplStreamType in
 * replicatorsMap, and reports their combined progress and sync status to registered listeners. The
 * public entry points launch coroutines on scope, which starts on the main thread. The work then
 * moves to defaultIoDispatcher, loads replicationSettings, and runs each default stream once
 * before scheduling a repeat in replicationJobMap after a random delay. Each replicator that gets
 * registered receives auth headers and the shared change listener of ReplicatorsStatus. That
 * listener builds a ReplicationsSummary, tracks errors that repeat with the same stack trace, and
 * fires the listener callbacks. replicationSettings must be loaded before any stream is started,
 * flushed or scheduled, because reading the lateinit property earlier throws.
 */
package com.prirero.android.services

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock

import androidx.annotation.WorkerThread

import com.couchbase.lite.CouchbaseLiteException
import com.couchbase.lite.replicator.Puller
import com.couchbase.lite.replicator.Replication
import com.fasterxml.jackson.module.kotlin.convertValue
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.prirero.android.PrireRoApplication
import com.prirero.android.helpers.NetworkHelper
import com.prirero.android.listeners.ReplicatorsStatusListener
import com.prirero.android.models.ConfigDocument
import com.prirero.android.models.MeDoc
import com.prirero.android.models.ReplSettings
import com.prirero.android.models.ReplStreamType
import com.prirero.android.models.ReplicationData
import com.prirero.android.models.PrireRoEvent
import com.prirero.android.models.navdoc.NavDoc
import com.prirero.android.reporting.ReportingUtils

import io.reactivex.Completable

import java.io.IOException
import java.net.URL
import java.util.Arrays
import java.util.HashMap
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Manages the replication of the active event: starting, scheduling, flushing and stopping
 * the replicators, and reporting their status through [ReplicatorsStatus].
 */
object ReplicationManager {
    /**
     * Converts a ReplicationData into the parameter map that couchbaseManager.getReplicator
     * receives.
     */
    private val mapper = jacksonObjectMapper()
    /**
     * Keyed by listener id, so adding a second listener under an existing id replaces the first.
     * ConcurrentHashMap iterators do not throw while other threads add or remove entries during a
     * notification loop.
     */
    internal val listeners = ConcurrentHashMap<String, ReplicatorsStatusListener>()
    // Delay in seconds before a flushed stream is replicated
    private const val REPLICATE_ACTION_DELAY = 2L
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling its siblings. While it is
     * cancelled, flushReplications() and reloadReplicationSettings() do nothing, and only
     * startReplication() replaces it.
     */
    private var supervisorJob = SupervisorJob()
    /**
     * Coroutines start on Main.immediate, and every suspend function below switches to
     * defaultIoDispatcher for the blocking replicator work.
     */
    internal var scope = CoroutineScope(supervisorJob + Dispatchers.Main.immediate)
    /**
     * Holds at most one pending scheduled replication job per stream, keyed by ReplStreamType.id.
     */
    private var replicationJobMap = ConcurrentHashMap<String, Job>()
    /**
     * Tests swap this through setTestingDispatcher, so every withContext below uses it rather than
     * Dispatchers.IO directly.
     */
    private var defaultIoDispatcher = Dispatchers.IO

    /**
     * The change listener finds a replicator's stream by identity lookup in this map, so a
     * replicator that has been removed from it reports a null type.
     */
    internal var replicatorsMap = ConcurrentHashMap<ReplStreamType, Replication?>()
    val replicatorsStatus = ReplicatorsStatus()
    internal var nodeDbUuid: String? = null
    internal var remoteDatabase: String? = null
    internal var bulkGet: Boolean = false
    /**
     * Read by defaultStreamTypesToFlush, getNextReplicationDelay,
     * isSwitchFromContinuousToRepeatedRequired and every start path, and
     * replicationSettingsReady() tells whether it is set yet.
     */
    lateinit var replicationSettings: ReplSettings

    /**
     * Registers a built-in listener under a fixed id, so calling removeListener with that id stops
     * persistent errors from reaching ReportingUtils.
     */
    init {
        replicatorsStatus.addListener("replication-issues-reporter", object : ReplicatorsStatusListener {
            override fun onPersistentReplicationError(persistentError: Throwable, replType: ReplStreamType) {
                ReportingUtils.logHandledException(persistentError, "Persistent replication error in ${replType.id}")
            }
        })
    }

    /**
     * Resolved when the object is first initialised, so PrireRoApplication.getInstance() must
     * already return the application by then.
     */
    private val connectivityManager =
            PrireRoApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * A read-only type over the live map: callers see later additions and removals but cannot
     * change it through this property.
     */
    val replicators: Map<ReplStreamType, Replication?>
        get() = replicatorsMap

    /**
     * A snapshot of one replicator's last error, its boot-relative time and its pending document
     * count, compared against an earlier snapshot to decide whether an error persists.
     */
    class ErrorReplicationData private constructor(
            val error: Throwable?,
            private val errorTimeSinceBoot: Long,
            private val docsToReplicate: Int,
            val anyDocLoaded: Boolean) {

        val stackTrace: Array<StackTraceElement>?
            get() = error?.stackTrace

        fun hasError(): Boolean {
            return error != null
        }

        /**
         * True only if both snapshots have an error with equal stack traces, more than one minute
         * lies between them, and the pending count has not fallen and is non-zero. Example: an
         * earlier error at 10,000 ms with 5 pending and a new one at 75,000 ms with 5 pending
         * gives 75,000 > 70,000, so it is persistent. With 4 or 0 pending it is not.
         */
        fun isPersistentError(oldError: ErrorReplicationData?): Boolean {
            return hasError() && oldError != null && oldError.hasError()
                    && Arrays.equals(stackTrace, oldError.stackTrace)
                    && errorTimeSinceBoot > oldError.errorTimeSinceBoot + PERSISTENT_ERROR_INTERVAL_MILLIS
                    && (docsToReplicate >= oldError.docsToReplicate && docsToReplicate != 0)
        }

        /**
         * Because && binds tighter than ||, this is true when there is no earlier record, or when
         * fewer documents are pending and at least one has completed. Example: 8 pending before
         * and 3 now with completed docs gives true.
         */
        fun hasLessDocToReplicate(lastErrorReplData: ErrorReplicationData?): Boolean {
            return lastErrorReplData == null || docsToReplicate < lastErrorReplData.docsToReplicate && anyDocLoaded
        }

        companion object {
            private val PERSISTENT_ERROR_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(1)

            /**
             * Pending docs are changesCount minus completedChangesCount, for example 120 - 100 =
             * 20. elapsedRealtime keeps counting through deep sleep and ignores wall-clock
             * changes, so the one-minute comparison stays consistent.
             */
            fun from(replication: Replication): ErrorReplicationData {
                return ErrorReplicationData(
                        replication.getLastError(),
                        SystemClock.elapsedRealtime(),
                        replication.changesCount - replication.completedChangesCount,
                        replication.completedChangesCount != 0)
            }
        }
    }

    /**
     * Totals across all current replicators, plus the winning combined status and whether any of
     * them is continuous.
     */
    class ReplicationsSummary(
            val replicatedDocs: Int,
            val totalDocs: Int,
            val eventSyncStatus: EventSyncStatus,
            val isContinuous: Boolean) {

        fun anyDocLoaded() = replicatedDocs != 0
    }

    /**
     * Maps each Couchbase replication status onto a priority used to merge several replicators
     * into one event status.
     */
    enum class EventSyncStatus constructor(
            val replicationStatus: Replication.ReplicationStatus?,
            // When statuses of several replications are combined, the one with the higher priority wins.
            private val statusPriority: Int) {
        REPLICATION_IDLE(Replication.ReplicationStatus.REPLICATION_IDLE, 0),
        REPLICATION_STOPPED(Replication.ReplicationStatus.REPLICATION_STOPPED, 1),
        REPLICATION_ACTIVE(Replication.ReplicationStatus.REPLICATION_ACTIVE, 2),
        REPLICATION_OFFLINE(Replication.ReplicationStatus.REPLICATION_OFFLINE, 3),
        /**
         * UNDEFINED has priority -1, so any mapped status outranks it.
         */
        UNDEFINED(null, -1);

        fun hasHigherPriority(that: EventSyncStatus): Boolean {
            return statusPriority > that.statusPriority
        }

        companion object {
            /**
             * A linear scan over the constants; a status with no matching constant yields
             * UNDEFINED.
             */
            fun from(replicationStatus: Replication.ReplicationStatus): EventSyncStatus {
                for (syncStatus in values()) {
                    if (syncStatus.replicationStatus == replicationStatus) {
                        return syncStatus
                    }
                }
                return UNDEFINED
            }
        }
    }

    class ReplicatorsStatus {
        /**
         * Keyed per stream, then by stack trace as a List, because Lists compare element by
         * element while arrays used as HashMap keys compare by identity. A snapshot with no error
         * uses the null key.
         */
        private var lastReplicationErrors: MutableMap<ReplStreamType, MutableMap<List<StackTraceElement>?, ErrorReplicationData>> = HashMap()

        /**
         * One listener is shared by every replicator. The stream type is found by reference
         * identity, and when it is not found, error tracking is skipped but listeners are still
         * notified with a null type.
         */
        private val changeListener = Replication.ChangeListener { event ->
            val replication = event.source
            val type = replicatorsMap.entries.firstOrNull { it.value === replication }?.key
            if (type != null) {
                trackPersistentReplicationError(type, replication)
            }
            notifyReplicationRelatedListeners(
                    type,
                    replication,
                    PrireRoApplication.getInstance().activeEvent,
                    listeners,
                    getCurrentReplicationsSummary())
        }

        /**
         * Starts as ACTIVE, so the first summary with any other status fires
         * onEventSyncStatusChanged.
         */
        var currentEventSyncStatus = EventSyncStatus.REPLICATION_ACTIVE
            private set

        @Synchronized
        fun addListener(listenerId: String,
                        listener: ReplicatorsStatusListener) {
            listeners[listenerId] = listener
        }

        fun removeListener(listenerId: String) {
            listeners.remove(listenerId)
        }

        fun getReplicators(): Map<ReplStreamType, Replication?> {
            return replicatorsMap
        }

        internal fun setCurrentEventSyncStatusForTesting(currentEventSyncStatusTesting: EventSyncStatus) {
            currentEventSyncStatus = currentEventSyncStatusTesting
        }

        /**
         * The order is fixed: per-replicator callbacks, then the event status change only when the
         * status differs from the stored one, then the finish check, then progress. Progress is
         * sent only when something has loaded; for example, 30 of 50 calls onProgressChanged(30,
         * 50), while 0 of 50 sends nothing.
         */
        @WorkerThread
        internal fun notifyReplicationRelatedListeners(
                type: ReplStreamType?,
                replication: Replication?,
                activeEvent: PrireRoEvent?,
                listeners: ConcurrentHashMap<String, ReplicatorsStatusListener>,
                currentReplicationsSummary: ReplicationsSummary) {
            for (listener in listeners.values) {
                listener.onSingleReplicationStatusChanged(type, replication)
            }

            val eventSyncStatusChanged = currentEventSyncStatus != currentReplicationsSummary.eventSyncStatus
            if (eventSyncStatusChanged) {
                currentEventSyncStatus = currentReplicationsSummary.eventSyncStatus
                for (listener in listeners.values) {
                    listener.onEventSyncStatusChanged(currentEventSyncStatus)
                }
            }
            // Both checks use the just-updated currentEventSyncStatus, which by now equals the
            // summary's status.
            val replicationFinished = isReplicationFinished(currentReplicationsSummary, currentEventSyncStatus)
            val continuousReplicationFinished = isContinuousReplicationsFinished(currentReplicationsSummary, currentEventSyncStatus)

            // This runs on every change event while the combined status counts as finished, not
            // only on the transition, so onAllReplicationsFinished can fire many times.
            if ((replicationFinished || continuousReplicationFinished) && activeEvent != null) {
                finishAllReplications(activeEvent, listeners)
            }
            if (currentReplicationsSummary.anyDocLoaded()) {
                for (listener in listeners.values) {
                    listener.onProgressChanged(
                            currentReplicationsSummary.replicatedDocs, currentReplicationsSummary.totalDocs)
                }
            }
        }

        /**
         * On the first completion, the mandatory documents are checked before the event is marked
         * as initially replicated. If they are missing, the flag stays false and no listener is
         * told, so the next change event tries again. Otherwise listeners hear only after
         * MeDoc.get() emits. Once the flag is set, each later call notifies the listeners
         * directly.
         */
        internal fun finishAllReplications(
                activeEvent: PrireRoEvent,
                listeners: ConcurrentHashMap<String, ReplicatorsStatusListener>) {
            if (!activeEvent.isInitialReplicationCompleted) {
                try {
                    validateMandatoryDocsExistence()
                    activeEvent.isInitialReplicationCompleted = true
                    // gets latest MeDoc version
                    MeDoc.get()
                            .flatMapCompletable { Completable.complete() }
                            .subscribe {
                                for (listener in listeners.values) {
                                    listener.onAllReplicationsFinished()
                                    // Clear all persistent errors during first replication
                                    lastReplicationErrors.clear()
                                }
                            }
                } catch (e: IOException) {
                    // If some of the mandatory docs are missing the replication is not marked as completed.
                    Timber.e(e, "Some mandatory docs are missing, replication falsely marked as completed. Ignoring... ")
                }

            } else {
                for (listener in listeners.values) {
                    listener.onAllReplicationsFinished()
                }
            }
        }

        /**
         * The fetched documents are discarded, so the method succeeds only if every get returns
         * without throwing. With no active event, it does nothing and succeeds.
         */
        @Throws(IOException::class)
        @WorkerThread
        fun validateMandatoryDocsExistence() {
            val activeEvent = PrireRoApplication.getInstance().activeEvent
            activeEvent?.let {
                val deviceDb = activeEvent.deviceDatabase
                deviceDb.get(ConfigDocument::class.java, "config")
                deviceDb.get(NavDoc::class.java, "nav_spotman")
                deviceDb.get(MutableMap::class.java, "i18n")
                val eventConfiguration = activeEvent.eventManifest
                if (eventConfiguration.homeBlocksConfig != null) {
                    deviceDb.get(NavDoc::class.java, "nav_home")
                } else {
                    // Uses the default nav_home1 when home blocks are not available
                    deviceDb.get(NavDoc::class.java, "nav_home1")
                }
            }
        }

        /**
         * Example: a continuous replicator that has completed 10 docs and then goes OFFLINE counts
         * as finished, so losing the network after the first documents ends the initial load.
         */
        internal fun isContinuousReplicationsFinished(
                currentReplicationsSummary: ReplicationsSummary,
                currentEventSyncStatus: EventSyncStatus): Boolean {
            return currentReplicationsSummary.isContinuous &&
                    currentReplicationsSummary.anyDocLoaded() &&
                    currentEventSyncStatus == EventSyncStatus.REPLICATION_OFFLINE
        }

        /**
         * With priorities IDLE 0, STOPPED 1, ACTIVE 2, OFFLINE 3 and UNDEFINED -1, this is true
         * for IDLE, STOPPED and UNDEFINED, and false for ACTIVE and OFFLINE.
         */
        internal fun isReplicationFinished(
                currentReplicationsSummary: ReplicationsSummary,
                currentEventSyncStatus: EventSyncStatus): Boolean {
            // Finished when no status has a higher priority than stopped, also when nothing new was
            // replicated (finishAllReplications still checks the mandatory docs of a first load).
            return !currentEventSyncStatus.hasHigherPriority(EventSyncStatus.REPLICATION_STOPPED)
        }

        /**
         * Sums the counts, ORs the continuous flags and keeps the highest-priority status.
         * Example: one ACTIVE and one IDLE replicator give ACTIVE, and any OFFLINE outranks both.
         * An empty map gives 0 of 0 with IDLE.
         */
        fun getCurrentReplicationsSummary(): ReplicationsSummary {
            var totalDocs = 0
            var replicatedDocs = 0
            var eventSyncStatus = EventSyncStatus.REPLICATION_IDLE
            var isContinuous = false

            for (replication in getReplicators().values) {
                if (replication != null) {
                    replicatedDocs += replication.completedChangesCount
                    totalDocs += replication.changesCount
                    isContinuous = isContinuous || replication.isContinuous
                    val currentStatus = EventSyncStatus.from(replication.status)

                    if (currentStatus.hasHigherPriority(eventSyncStatus)) {
                        eventSyncStatus = currentStatus
                    }
                    // A replication error while the device is offline means the event is offline
                    if (replication.lastError != null && !NetworkHelper.isOnline()) {
                        eventSyncStatus = EventSyncStatus.REPLICATION_OFFLINE
                    }
                }
            }
            // This check sits after the loop, so a missing or disconnected network forces OFFLINE
            // even when no replicators exist.
            val network = connectivityManager.activeNetworkInfo
            if (network == null || !network.isConnectedOrConnecting) {
                eventSyncStatus = EventSyncStatus.REPLICATION_OFFLINE
            }

            return ReplicationsSummary(replicatedDocs, totalDocs, eventSyncStatus, isContinuous)
        }

        /**
         * A null replication is ignored.
         */
        fun setUpChangeListener(
                type: ReplStreamType?,
                replication: Replication?) {
            replication?.addChangeListener(changeListener)
        }

        /**
         * Errors are tracked only while the device is online. The first error for a stack trace is
         * stored, and a later one with the same trace counts as persistent once isPersistentError
         * holds. The persistent branch leaves the stored record unchanged, so each further change
         * event with that error reports again. An error-free snapshot with completed docs drops
         * every record for the stream.
         */
        internal fun trackPersistentReplicationError(type: ReplStreamType, replication: Replication) {
            var lastErrorReplicationData: MutableMap<List<StackTraceElement>?, ErrorReplicationData>? = lastReplicationErrors[type]
            if (lastErrorReplicationData == null) {
                lastErrorReplicationData = HashMap()
                lastReplicationErrors[type] = lastErrorReplicationData
            }
            val currentReplicationData = ErrorReplicationData.from(replication)
            // Converted to a List so that equal traces from different throwables map to the same
            // key.
            val stackTraceKey = currentReplicationData.stackTrace?.toList()
            val previousErrorReplicationData: ErrorReplicationData? = lastErrorReplicationData[stackTraceKey]

            if (currentReplicationData.hasError() && NetworkHelper.isOnline()) {
                if (currentReplicationData.isPersistentError(previousErrorReplicationData)) {
                    // notifying listeners only on persistent errors to avoid reporting all the occurred errors
                    listeners.values.forEach { it.onPersistentReplicationError(currentReplicationData.error!!, type) }
                } else if (currentReplicationData.hasLessDocToReplicate(previousErrorReplicationData)) {
                    // Same stack trace with less docs to replicate: overwrite the existing record with the new one
                    lastErrorReplicationData[stackTraceKey] = currentReplicationData
                }
            } else if (currentReplicationData.anyDocLoaded) {
                // if any doc loaded with success, clean up from any remaining errors
                lastReplicationErrors.remove(type)
            }
        }
    }

    /**
     * The headers are computed on each call, so a replicator gets the credentials of the event
     * that is active when it starts.
     */
    private fun getAuthHeaders(): Map<String, Any> {
        return NetworkHelper.getServerAuthHeaders(PrireRoApplication.getInstance().activeEvent)
    }

    /**
     * The entry is removed even when repl is null, so a null placeholder does not stay in the map.
     */
    internal fun stopAndRemoveReplicator(type: ReplStreamType, repl: Replication?) {
        if (repl != null) {
            repl.stop()
        }
        replicatorsMap.remove(type)
    }

    /**
     * The map entry is written before the listener is attached, so the listener's identity lookup
     * can resolve this stream.
     */
    internal fun addReplicator(replStream: ReplStreamType, replicator: Replication?) {
        replicatorsMap[replStream] = replicator
        replicatorsStatus.setUpChangeListener(replStream, replicator)
    }

    /**
     * Cancels only pending scheduled repeats; replicators that are already running are stopped
     * separately by stopReplicators.
     */
    internal fun cancelReplicationJobs() {
        for (job in replicationJobMap.values) {
            job.cancel()
        }
        replicationJobMap.clear()
    }

    internal fun createReplicationDataForDocIds(
            replicationSettings: ReplSettings, type: ReplStreamType?, docsToReplicate: Set<String>?, event: PrireRoEvent): ReplicationData {
        return ReplicationData.forDocIds(replicationSettings, type, docsToReplicate, event)
    }

    /**
     * The list order is also the order in which startReplicators runs the streams.
     */
    internal fun defaultStreamTypesToFlush(): List<ReplStreamType> {
        return if (replicationSettings.isRcouchSyncEnabled) {
            mutableListOf(ReplStreamType.SYNCSTREAM, ReplStreamType.UPSTREAM, ReplStreamType.ON_DEMAND)
        } else {
            mutableListOf(ReplStreamType.GLOBAL, ReplStreamType.PERSONAL, ReplStreamType.UPSTREAM, ReplStreamType.ON_DEMAND)
        }
    }

    /**
     * A null type means the default stream set from defaultStreamTypesToFlush.
     */
    fun flushReplication(replicationType: ReplStreamType?) {
        if (replicationType != null) {
            flushReplications(listOf(replicationType.id))
        } else {
            flushReplications(null)
        }
    }

    /**
     * The streams run one after another and each waits REPLICATE_ACTION_DELAY first, so flushing
     * three streams takes at least about 6 seconds.
     */
    internal suspend fun flushReplicationAction(replIds: List<String>?) {
        withContext(defaultIoDispatcher) {
            for (type in getStreamTypesToFlush(replIds)) {
                replicateAction(type, TimeUnit.SECONDS.toMillis(REPLICATE_ACTION_DELAY))
            }
        }
    }

    /**
     * Does nothing once the supervisor is cancelled, unlike the list overload, which always
     * launches.
     */
    fun flushReplications() {
        logDebug("flushReplications")
        if (!supervisorJob.isCancelled) {
            flushReplication(null)
        }
    }

    fun flushReplications(ids: List<String>?) {
        scope.launch {
            flushReplicationAction(ids)
        }
    }

    /**
     * Adds a random 0 to repeatInterval-1 seconds of jitter. Example: repeatInterval 60 gives a
     * delay between 60,000 and 119,000 ms. Random.nextInt requires a positive bound, so
     * repeatInterval must be above zero.
     */
    internal fun getNextReplicationDelay(): Long {
        val nextInt = Random().nextInt(replicationSettings.repeatInterval)
        return TimeUnit.SECONDS.toMillis(replicationSettings.repeatInterval.toLong() + nextInt)
    }

    /**
     * Ids that map to UNKNOWN are dropped. If every id is unknown, the result is empty and nothing
     * is flushed; only a null or empty list falls back to the defaults.
     */
    internal fun getStreamTypesToFlush(replIds: List<String>?): List<ReplStreamType> {
        return if (replIds != null && replIds.isNotEmpty()) {
            replIds.map { ReplStreamType.from(it) }.filter { ReplStreamType.UNKNOWN != it }
        } else {
            defaultStreamTypesToFlush()
        }
    }

    /**
     * A one-shot replicator that has gone IDLE counts as not running, while a continuous one that
     * is IDLE still counts as running.
     */
    internal fun isReplicationRunning(replication: Replication): Boolean {
        return replication.isRunning && (replication.status == Replication.ReplicationStatus.REPLICATION_ACTIVE
                || replication.isContinuous && replication.status == Replication.ReplicationStatus.REPLICATION_IDLE)
    }

    /**
     * A restart is needed when the replicator has stopped, or when it is continuous but the
     * settings now ask for a non-continuous type.
     */
    internal fun isRestartRequired(replication: Replication): Boolean {
        val running = isReplicationRunning(replication)
        val switchRequired = isSwitchFromContinuousToRepeatedRequired(replication)
        return !running || switchRequired
    }

    internal fun isSwitchFromContinuousToRepeatedRequired(replication: Replication): Boolean {
        return replication.isContinuous
                && !ReplicationData.ReplicationType.fromString(replicationSettings.type).isContinuous
    }

    internal suspend fun loadReplicationSettings() {
        withContext(defaultIoDispatcher) {
            loadReplicationSettingsBody()
        }
    }

    internal fun logDebug(message: String) {
        Timber.d(message)
    }

    internal fun logError(message: String, args: Any? = null) {
        Timber.e(message, args)
    }

    internal fun logWarning(message: String, args: Any?) {
        Timber.w(message, args)
    }

    /**
     * Jackson's reified convertValue turns the data's serialised properties into map entries.
     */
    internal fun mapReplicationData(replData: ReplicationData): Map<String, Any> {
        return mapper.convertValue(replData)
    }

    /**
     * An existing replicator that is running and matches the settings is left alone. Otherwise it
     * is replaced, using an on-demand start when document ids are given. If the new start returns
     * null because the data is invalid, the stream is left with no entry.
     */
    @Throws(Exception::class)
    internal suspend fun performReplication(replicationStreamType: ReplStreamType, docsToReplicate: Set<String>?) {
        withContext(defaultIoDispatcher) {
            val currentReplicator = replicatorsMap[replicationStreamType]
            if (currentReplicator == null || isRestartRequired(currentReplicator)) {
                stopAndRemoveReplicator(replicationStreamType, currentReplicator)
                val replicator = if (docsToReplicate.isNullOrEmpty()) {
                    startReplication(replicationStreamType)
                } else {
                    startOnDemandReplication(replicationStreamType, docsToReplicate)
                }
                if (replicator != null) {
                    addReplicator(replicationStreamType, replicator)
                }
            }
        }
    }

    internal suspend fun performSafeReplication(replStream: ReplStreamType?) {
        performSafeReplication(replStream, null)
    }

    /**
     * Any exception from the replication is logged and swallowed so that the scheduling chain
     * continues, and a null stream is a no-op.
     */
    internal suspend fun performSafeReplication(replStream: ReplStreamType?, docsToReplicate: Set<String>?) {
        withContext(defaultIoDispatcher) {
            if (replStream == null) {
                return@withContext
            }
            try {
                performReplication(replStream, docsToReplicate)
            } catch (e: Exception) {
                logError("Unable to replicate ${replStream.id}", e)
            }
        }
    }

    /**
     * Builds a new SupervisorJob and scope only when the old one was cancelled, so coroutines
     * already running on a live scope keep their parent.
     */
    internal fun recreateScopeIfSupervisorIsCancelled() {
        if (supervisorJob.isCancelled) {
            supervisorJob = SupervisorJob()
            scope = CoroutineScope(supervisorJob + Dispatchers.Main.immediate)
        }
    }

    /**
     * Settings are loaded before the old replicators are stopped and new ones started, so the
     * restarted streams use the new settings.
     */
    fun reloadReplicationSettings() {
        logDebug("reloadReplicationSettings")
        if (!supervisorJob.isCancelled) {
            scope.launch {
                loadReplicationSettings()
                stopReplicatorsAndCancelReplicationJobs()
                startReplicators()
            }
        }
    }

    /**
     * ON_DEMAND goes through performOnDemandReplication; every other stream goes through
     * performSafeReplication without document ids. A null delay runs the replication at once.
     */
    internal suspend fun replicateAction(docType: ReplStreamType, delay: Long? = null) {
        withContext(defaultIoDispatcher) {
            if (delay != null) {
                kotlinx.coroutines.delay(delay)
            }
            if (docType == ReplStreamType.ON_DEMAND) performOnDemandReplication(docType) else performSafeReplication(docType)
        }
    }

    internal fun replicationSettingsReady(): Boolean {
        return ::replicationSettings.isInitialized
    }

    /**
     * Any pending repeat is cancelled first so it cannot run alongside this immediate replication,
     * and a fresh repeat is scheduled afterwards.
     */
    internal suspend fun runReplication(replStream: ReplStreamType) {
        withContext(defaultIoDispatcher) {
            unscheduleNextReplication(replStream)
            replicateAction(replStream)
            scheduleNextReplication(replStream)
        }
    }

    /**
     * Each scheduled job waits, replicates, then calls this again, which forms an endless chain
     * per stream. When it is called from inside the job, the entry it cancels is that same job,
     * which has already finished its work, and the entry is then replaced by the next job.
     */
    internal fun scheduleNextReplication(replicationStreamType: ReplStreamType?) {
        replicationStreamType?.let { type ->
            unscheduleNextReplication(type)
            replicationJobMap[type.id] = scope.launch {
                replicateAction(type, getNextReplicationDelay())
                scheduleNextReplication(type)
            }
        }
    }

    /**
     * Called before start() so that the first request carries the auth headers.
     */
    internal fun setReplicationHeaders(replicator: Replication) {
        replicator.headers = getAuthHeaders()
    }

    internal fun setTestingDispatcher(testingDispatcher: CoroutineDispatcher) {
        defaultIoDispatcher = testingDispatcher
    }

    internal fun setTestingReplicationMapJobs(testingReplicationJobMap: ConcurrentHashMap<String, Job>) {
        replicationJobMap = testingReplicationJobMap
    }

    /**
     * Swaps the same map that the change listener and stopReplicators read.
     */
    internal fun setTestingReplicatorsMap(testingReplicatorsMap: ConcurrentHashMap<ReplStreamType, Replication?>) {
        replicatorsMap = testingReplicatorsMap
    }

    internal fun setTestingScope(testingScope: CoroutineScope) {
        scope = testingScope
    }

    /**
     * Has three outcomes. An online-only event gets an unstarted placeholder Puller, or null if
     * constructing it throws. Non-empty document ids start a doc-id replication. Every other case
     * returns null. The returned replicator is not put in replicatorsMap, so it gets no change
     * listener and stopReplicators does not stop it.
     */
    @Throws(CouchbaseLiteException::class)
    fun startDocsReplication(docsToReplicate: Set<String>?, type: ReplStreamType?): Replication? {
        val activeEvent = PrireRoApplication.getInstance().activeEvent
        if (activeEvent != null) {
            if (activeEvent.isOnlineOnly) {
                //return a dummy replication
                try {
                    return Puller(null,
                            URL("http://foo.bar"),
                            null,
                            null,
                            false,
                            false,
                            false,
                            0,
                            NetworkHelper.PrireRoHttpClientFactory(),
                            null)
                } catch (e: Exception) {
                }

            } else if (docsToReplicate != null && !docsToReplicate.isEmpty()) {
                val replicationData = createReplicationDataForDocIds(replicationSettings, type, docsToReplicate, activeEvent)
                return startReplication(replicationData)
            }
        }
        return null
    }

    /**
     * Builds the replication data from the stream type plus the given document ids, for the active
     * event.
     */
    @Throws(Exception::class)
    internal fun startOnDemandReplication(replicationStream: ReplStreamType?, docsToReplicate: Set<String>?): Replication? {
        val app = PrireRoApplication.getInstance()
        val replicationData = ReplicationData.forStreamTypeAndDocIds(
                replicationSettings, replicationStream, docsToReplicate, app.activeEvent)
        return startReplication(replicationData)
    }

    /**
     * The scope is recreated first so that the call works after a supervisor cancellation, and
     * settings load before any stream starts.
     */
    fun startReplication() {
        logDebug("startReplication")
        recreateScopeIfSupervisorIsCancelled()
        scope.launch {
            loadReplicationSettings()
            startReplicators()
        }
    }

    /**
     * Builds the replication data from the stream type and current settings for the active event,
     * with no document filter.
     */
    @Throws(Exception::class)
    internal fun startReplication(replStream: ReplStreamType?): Replication? {
        val app = PrireRoApplication.getInstance()
        val replicationData = ReplicationData.forStreamType(replicationSettings, replStream, app.activeEvent)
        return startReplication(replicationData)
    }

    /**
     * Invalid data returns null without creating a replicator. Otherwise the replicator is created
     * from the mapped parameters, given headers, started and returned.
     */
    @Throws(CouchbaseLiteException::class)
    internal fun startReplication(replicationData: ReplicationData): Replication? {
        if (!replicationData.isValid) {
            return null
        }
        val app = PrireRoApplication.getInstance()
        val replParams = mapReplicationData(replicationData)
        val replicator = app.couchbaseManager.getReplicator(replParams)
        setReplicationHeaders(replicator)
        replicator.start()
        return replicator
    }

    /**
     * The default streams run one after another, and each runs immediately and then schedules its
     * own repeat.
     */
    internal suspend fun startReplicators() {
        withContext(defaultIoDispatcher) {
            for (type in defaultStreamTypesToFlush()) {
                runReplication(type)
            }
        }
    }

    /**
     * Leaves the supervisor job alive, so later flushes and starts still work.
     */
    fun stopReplication() {
        logDebug("stopReplication")
        scope.launch {
            stopReplicatorsAndCancelReplicationJobs()
        }
    }

    /**
     * An IllegalStateException from stop() is logged and the loop continues. The map is cleared in
     * every case, so later change events from these replicators report a null type.
     */
    internal fun stopReplicators() {
        for (replication in replicatorsMap.values) {
            if (replication != null) {
                try {
                    replication.stop()
                } catch (e: IllegalStateException) {
                    logWarning("Unable to stop replicator. Was event switched or removed?", e)
                }
            }
        }
        replicatorsMap.clear()
        logDebug("Replication Service stopped: $this")
    }

    /**
     * Stops the live replicators and then cancels their pending scheduled repeats.
     */
    internal suspend fun stopReplicatorsAndCancelReplicationJobs() {
        withContext(defaultIoDispatcher) {
            stopReplicators()
            cancelReplicationJobs()
        }
    }

    /**
     * Cancels the pending job and removes its entry, so a later scheduleNextReplication starts
     * from an empty slot.
     */
    internal fun unscheduleNextReplication(replicationStreamType: ReplStreamType?) {
        replicationStreamType?.let { type ->
            replicationJobMap[type.id]?.cancel()
            replicationJobMap.remove(type.id)
        }
    }
}
