/*
 * Drives activating an event on the device and loading its data, then reports each stage to the UI
 * as SyncEvent values on one LiveData. Startup either re-activates a pending event whose kickbacks
 * are already loaded or, given an activation code, runs a task chain: find node, activate by code,
 * activate event, load kickbacks. Both paths meet in eventLoading, which starts replication and
 * then either waits for the replicators to finish and index all views, or goes straight to reading
 * the global event documents. The nullable activeEvent on the application object is the shared
 * state every step reads, and onEventLoadingError clears it on failure.
 */
package com.prirero.android.fragments.sync

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.prirero.android.PrireRoApplication
import com.prirero.android.api.PrireRoApi
import com.prirero.android.appreload.intents.InAppNotificationIntent
import com.prirero.android.appscripts.core.context.AsActPax
import com.prirero.android.appscripts.core.context.AsEvent
import com.prirero.android.dto.BlockersInfo
import com.prirero.android.dto.NodeInfo
import com.prirero.android.fragments.sync.data.ActivationStatsSync
import com.prirero.android.fragments.sync.data.DownloadingProgressSync
import com.prirero.android.fragments.sync.data.ErrorSync
import com.prirero.android.fragments.sync.data.EventLoadingSync
import com.prirero.android.fragments.sync.data.LoadingCompleteSync
import com.prirero.android.fragments.sync.data.ProcessingProgressSync
import com.prirero.android.fragments.sync.data.SyncEvent
import com.prirero.android.fragments.sync.data.BlockersSync
import com.prirero.android.fragments.sync.data.StartActivationSync
import com.prirero.android.fragments.sync.task.ActivateByCodeTask
import com.prirero.android.fragments.sync.task.ActivateEventTask
import com.prirero.android.fragments.sync.task.FindNodeTask
import com.prirero.android.fragments.sync.task.IndexAllViewsTask
import com.prirero.android.fragments.sync.task.LoadKickbackTask
import com.prirero.android.functions.RxCache
import com.prirero.android.helpers.ActivatedPersonExtensionsHelper
import com.prirero.android.helpers.CouchTyper
import com.prirero.android.listeners.ReplicatorsStatusListener
import com.prirero.android.models.ActivatedPerson
import com.prirero.android.models.ActivatedPersonExtensions
import com.prirero.android.models.ActivationInfo
import com.prirero.android.models.ActivationPlus
import com.prirero.android.models.ActivationStats
import com.prirero.android.models.AppScripts
import com.prirero.android.models.ConfigDocument
import com.prirero.android.models.DeviceStatus
import com.prirero.android.models.EventDocument
import com.prirero.android.models.MeDoc
import com.prirero.android.models.ReplStreamType
import com.prirero.android.models.SettingsDocument
import com.prirero.android.models.SpotManNavDoc
import com.prirero.android.models.PrireRoEvent
import com.prirero.android.models.navdoc.BottomNavDoc
import com.prirero.android.reporting.ReportingUtils
import com.prirero.android.services.ReplicationManager
import com.prirero.android.services.ServiceManager
import com.prirero.android.tasks.BackEndTask
import com.prirero.android.tasks.FetchAllNavsTask
import com.prirero.android.utils.RenderValues
import com.prirero.android.utils.analytics.AnalyticManager
import com.prirero.android.utils.analytics.events.LoginEvent
import com.prirero.android.utils.analytics.events.ProcessActivationCanceledEvent
import com.prirero.android.utils.analytics.events.ProcessActivationEvent
import com.prirero.android.utils.analytics.events.UsageEvent
import com.prirero.android.utils.analytics.properties.LoginProperty
import com.prirero.android.utils.websockets.WebSocketManager
import io.reactivex.Completable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Holds the activation flow's progress flags and timing figures for one screen. The constructor
 * runs checkActiveEvent at once unless isTesting is true, so tests can build the model without
 * starting tasks.
 */
class SyncViewModel(
    val prireRoApplication: PrireRoApplication,
    private val serviceManager: ServiceManager,
    activationCode: String,
    val paxFieldLabel: String,
    val paxFieldValue: String,
    pendingEvent: PrireRoEvent?,
    private val isFromLoginScreen: Boolean,
    isTesting: Boolean = false
) : ViewModel() {

    /**
     * Mutable because activateWithCode overwrites it; blockersAgreed later re-runs activation with
     * whatever code was stored last.
     */
    var activationCode: String = activationCode

    /**
     * Written with setValue from callbacks that run on the main thread and with postValue from
     * replication and Rx callbacks. If several values are posted before the main thread runs,
     * LiveData delivers only the latest.
     */
    private val _syncActions = MutableLiveData<SyncEvent>()
    val syncActions: LiveData<SyncEvent>
        get() = _syncActions

    /**
     * Copied into the NodeInfo on the next FindNodeTask success, so a second activation after the
     * user accepts blockers carries the agreement.
     */
    private var agreedBlockers = false
    private var activationFinished = false
    /**
     * Set only when the event still needs its initial replication. Together with
     * activationFinished it decides whether clearing the model counts as a cancelled activation.
     */
    private var activationStarted = false
    /**
     * Filled in only after views are indexed successfully, so the ProcessActivationEvent is
     * skipped when indexing failed or was never needed.
     */
    private var activationStats: ActivationStats? = null

    /**
     * replStart is set when kickbacks finish loading and replEnd when view indexing begins; their
     * difference becomes replicationDuration. The three durations are whole seconds and stay null
     * for stages that did not run.
     */
    private var replStart: Date? = null
    private var replEnd: Date? = null
    private var kickbackDuration: Int? = null
    private var replicationDuration: Int? = null
    private var viewCalculationDuration: Int? = null

    init {
        if (!isTesting) {
            checkActiveEvent(pendingEvent)
        }
    }

    /**
     * Runs when the owning screen is gone for good, so an activation that began downloading but
     * never reached the data-loaded step is reported as cancelled.
     */
    override fun onCleared() {
        super.onCleared()
        checkIfActivationDownloadComplete()
    }

    /**
     * Example: replication started (activationStarted true) but the global documents never
     * finished loading (activationFinished false), so one ProcessActivationCanceledEvent is added.
     */
    private fun checkIfActivationDownloadComplete() {
        if (activationStarted && !activationFinished) {
            AnalyticManager
                .getInstance()
                .add(ProcessActivationCanceledEvent())
        }
    }

    /**
     * Final stage of loading. Opens the web socket if enabled, fetches navigation when the initial
     * load is not yet done, then subscribes to the merged global document load. Success starts
     * background services, records analytics and emits LoadingCompleteSync. Failure clears the
     * active event and posts error 1601. Returns the same Completable, or null when there is no
     * active event, in which case nothing is subscribed.
     */
    @SuppressLint("CheckResult")
    private fun initializeDataTask(): Completable? {

        WebSocketManager.getInstance().openIfEnabled()

        // With no active event this block is skipped and initializeGlobalEventData returns null
        // below.
        prireRoApplication.activeEvent?.let {
            if (!it.isInitialLoadCompleted) {
                FetchAllNavsTask().execute()
            }
        }

        val completable = initializeGlobalEventData()
        completable?.subscribe(
            {
                // Checked again at completion: the changes feed starts only when the initial
                // replication has been completed, while the directory inquirer starts in every
                // case.
                val initialLoadCompleted = prireRoApplication.activeEvent?.isInitialLoadCompleted == true
                if (initialLoadCompleted) {
                    serviceManager.startChangesFeed()
                }

                serviceManager.startDirectoryServiceInquirer()

                activationFinished = true

                // Stats exist only when IndexAllViewsTask succeeded earlier in this model, so
                // re-activating an already loaded event records only the UsageEvent.
                if (activationStats != null) {
                    AnalyticManager.getInstance().add(ProcessActivationEvent(activationStats!!))
                }
                AnalyticManager.getInstance().add(UsageEvent())
                loadingComplete()
            },
            {
                // onEventLoadingError sets activeEvent to null, so anything that later reads it
                // sees no event.
                onEventLoadingError(it, "Impossible to load mandatory docs, 1601")
                postError(1601, "instantiation.activation_assistance_noretry")
            })
        return completable
    }

    // Loads the global documents of the active event; null when there is no active event
    @SuppressLint("CheckResult")
    private fun initializeGlobalEventData() : Completable? {
        // Each document read is subscribed once to store its value on the active event or in a
        // global, and also added as a Completable. The merged Completable fails if any required
        // read fails; optional reads wrap theirs with onErrorComplete.
        return prireRoApplication.activeEvent?.let { activeEvent ->
            val rxDatabase = activeEvent.rxDatabase

            val completables: MutableList<Completable> = ArrayList()

            // Required: an error here is logged and also fails the merged Completable.
            val spotManNavDocFlowable = rxDatabase.getR(SpotManNavDoc::class.java, "nav_spotman")
            spotManNavDocFlowable.subscribe(
                {
                    activeEvent.spotManDoc = it
                },
                {
                    logError(t = it)
                })
            // Added before the next read starts, so the merge covers every document requested in
            // this block.
            completables.add(spotManNavDocFlowable.toCompletable())

            val bottomNavDocFlowable = rxDatabase.getR(BottomNavDoc::class.java, "nav_navigation_bar")
            bottomNavDocFlowable.subscribe(
                {
                    activeEvent.bottomNavDoc = it
                },
                {
                    Timber.i("Bottom nav is not configured for this event")
                })
            // Optional: a missing bottom navigation document only logs at info level, and
            // onErrorComplete keeps it from failing the merge.
            completables.add(bottomNavDocFlowable.toCompletable().onErrorComplete())


            val translationsDocFlowable = rxDatabase.getR(MutableMap::class.java, "i18n")
            translationsDocFlowable.subscribe(
                {
                    activeEvent.translationDocument = it as MutableMap<String, Any>?

                },
                {
                    logError(t = it)
                })
            completables.add(translationsDocFlowable.toCompletable())

            val configDocFlowable = rxDatabase.getR(ConfigDocument::class.java, "config")
            // Besides storing the document, hands it to the service manager so its settings take
            // effect before loading is reported complete.
            configDocFlowable.subscribe({ configDocument ->

                activeEvent.configDoc = configDocument
                serviceManager.loadConfigDocument(configDocument)
            },
            {
                logError(t = it)
            })
            completables.add(configDocFlowable.toCompletable())

            // The document id is the event's personId. The raw map becomes an ActivatedPerson, and
            // its map form plus the event's server auth key are set as AsActPax properties.
            val activatedPersonFlowable = rxDatabase.getR(MutableMap::class.java, activeEvent.personId)
            activatedPersonFlowable.subscribe({map ->
                val activatedPerson = ActivatedPerson.newInstance(map)
                AsActPax.setProperties(activatedPerson.mapRepresentation())
                AsActPax.addProperty("auth_key", activeEvent.serverAuthKey)
                activeEvent.activatedPerson = activatedPerson
            },
            {
                logError(t = it)
            })
            completables.add(activatedPersonFlowable.toCompletable())

            // On success also copies parentEvent and categoryId from the event document onto the
            // active event and refreshes MeDoc.
            val eventDocFlowable = rxDatabase.getR(EventDocument::class.java, activeEvent.eventId)
            eventDocFlowable.subscribe(
                {
                    activeEvent.eventDoc = it
                    activeEvent.parentEvent = it.parentEvent
                    activeEvent.categoryId = it.categoryId
                    MeDoc.getAndSaveAsync()
                },
                {
                    logError("event document not found for event: " + activeEvent.eventId, it)
                })
            // Optional like the bottom nav: a missing event document is logged with the event id,
            // and onErrorComplete keeps it from failing activation.
            completables.add(eventDocFlowable.toCompletable().onErrorComplete())

            // Read only when the event manifest declares contextSettings; the settings map is also
            // registered as the "settings" render mapping.
            activeEvent.eventManifest.contextSettings?.let {
                val settingsDocFlowable = rxDatabase.getR(MutableMap::class.java, "settings")
                settingsDocFlowable.subscribe(
                    { map ->
                        val settingsDocument = SettingsDocument.newInstance(map)
                        activeEvent.settingsDocument = settingsDocument

                        RenderValues.addGlobalMapping("settings", settingsDocument.asMap())
                    },
                    {
                        logError("Unable to get the settings document", it)
                    })
                completables.add(settingsDocFlowable.toCompletable())
            }

            // Read only when app scripts are enabled, and then required.
            if (AppScripts.appScriptsEnabled()) {
                val appScriptsFlowable = rxDatabase.getR(MutableMap::class.java, "appscripts")
                appScriptsFlowable.subscribe(
                    {
                        AppScripts.sources = it as MutableMap<String, Any>
                    },
                    {
                        logError("Unable to read/initialize app-scripts doc", it)
                    })
                completables.add(appScriptsFlowable.toCompletable())
            }

            // Read only when the manifest declares activated-person extensions; the document's
            // dsValues go to the helper that updates extensions and registers listeners.
            activeEvent.eventManifest.contextActivatedPersonExtensions?.let {
                val activatedPersonExtensionsDocFlowable = rxDatabase.getR(ActivatedPersonExtensions::class.java, "activatedperson_extensions")
                activatedPersonExtensionsDocFlowable.subscribe(
                    { actPersonDoc ->
                        ActivatedPersonExtensionsHelper.updateActivatedPersonExtensionsAndRegisterListeners(actPersonDoc.dsValues)
                    },
                    {
                        logError(t = it)
                    })
                completables.add(activatedPersonExtensionsDocFlowable.toCompletable())
            }

            // Completes only when every added read completes, and errors as soon as one required
            // read errors.
            return Completable.merge(completables)
        }
    }

    /**
     * Clears the new-event-replicating flag that startServiceAndReplication set. A failure step
     * may already have cleared activeEvent; that case is reported as error 1601 instead of
     * completion.
     */
    internal fun loadingComplete() {
        serviceManager.setNewEventReplicating(false)
        if (prireRoApplication.activeEvent != null) {
            postSyncEvent(LoadingCompleteSync())
        } else {
            onEventLoadingError(
                IllegalStateException("No active event. Unable to finish activation."),
                "Unexpected situation occurred!"
            )
            postError(1601, "instantiation.activation_assistance_noretry")
        }
    }

    /**
     * Shared failure path: logs, reports a handled exception, then drops the active event so later
     * steps see no event.
     */
    internal fun onEventLoadingError(t: Throwable?, logMessage: String) {
        logError("Unable to load event data: $logMessage", t)

        logHandledException(t, logMessage)
        prireRoApplication.activeEvent = null
    }

    internal fun logHandledException(throwable: Throwable?, message: String) {
        ReportingUtils.logHandledException(throwable, message)
    }

    /**
     * When message is empty only the throwable is logged; otherwise the message goes with it.
     */
    internal fun logError(message: String = "", t: Throwable?) {
        if (message.isEmpty()) {
            Timber.e(t)
        } else {
            Timber.e(t, message)
        }
    }

    internal fun logMessage(msg: String) {
        Timber.v(msg)
    }

    internal fun logWarning(message: String) {
        Timber.w(message)
    }

    /**
     * Builds a login event only when this screen was opened from the login screen. The type is
     * StandardPlus when both pax fields are filled in, otherwise Standard.
     */
    private fun trackAnalyticLoginEventSuccess() {
        if (isFromLoginScreen) {
            LoginEvent(
                if (isStandardPlusAuth()) ActivationInfo.Type.StandardPlus else ActivationInfo.Type.Standard,
                prireRoApplication.appBranding,
                LoginProperty.State.Ok
            )
        }
    }

    /**
     * Same as the success variant but with the Ko state and the error code; the code may be null
     * when a backend exception has none.
     */
    internal fun trackAnalyticLoginEventFailed(errorCode: Int?) {
        if (isFromLoginScreen) {
            LoginEvent(
                if (isStandardPlusAuth()) ActivationInfo.Type.StandardPlus else ActivationInfo.Type.Standard,
                prireRoApplication.appBranding,
                LoginProperty.State.Ko,
                errorCode
            )
        }
    }

    /**
     * Runs after view indexing succeeds. Mappings are set first, then on-demand replication is
     * flushed and the changes feed starts, then the broadcast is sent and the activation cache is
     * evicted.
     */
    internal fun onReplicationAndViewCalculationFinished() {
        setGlobalMappings()
        flushOnDemandReplicationAndStartChangesFeed()
        sendEventDataReplicatedAndCalculatedBroadcast()
        evictInstantActivationCache()
        logMessage("Initial loading and views' calculation is completed - offline mode is ON")
    }

    internal fun setGlobalMappings() {
        RenderValues.addGlobalMappings()
    }

    /**
     * Flushes only the ON_DEMAND stream before starting the changes feed.
     */
    internal fun flushOnDemandReplicationAndStartChangesFeed() {
        ReplicationManager.flushReplication(ReplStreamType.ON_DEMAND)
        serviceManager.startChangesFeed()
    }

    /**
     * Sends a local broadcast that the event data has been correctly replicated and calculated.
     */
    internal fun sendEventDataReplicatedAndCalculatedBroadcast() {
        LocalBroadcastManager.getInstance(prireRoApplication)
            .sendBroadcast(InAppNotificationIntent("event_data_replicated_and_calculated"));
    }

    /**
     * Subscribes at once and ignores completion; an eviction error is only logged and does not
     * affect activation.
     */
    internal fun evictInstantActivationCache() {
        RxCache.Activation
            .evict()
            .subscribe(
                { },
                { t: Throwable? -> logError("Unable to clean RxCache", t) })
    }

    /**
     * Stores the code before validating it, so even a rejected code becomes the one blockersAgreed
     * would retry.
     */
    internal fun activateWithCode(code: String) {
        activationCode = code
        if (isActivationCodeValid(activationCode)) {
            setReportUsername(activationCode)
            startActivation(activationCode)
        }
    }

    /**
     * Called after the user accepts blockers shown through BlockersSync. It sets the agreement
     * flag and repeats the whole activation with the stored code.
     */
    fun blockersAgreed() {
        agreedBlockers = true
        activateWithCode(activationCode)
    }

    internal fun setReportUsername(activationCode: String) {
        val userName = ReportingUtils.UserName.fromActivationCode(activationCode)
        ReportingUtils.setUsername(userName)
    }

    /**
     * Builds the three-task chain inner to outer and starts only the outermost. FindNodeTask gives
     * a NodeInfo to ActivateByCodeTask. Its event goes to ActivateEventTask, whose success runs
     * loadKickbackTask, which ends in eventLoading. Any failure before kickbacks ends the chain
     * with an ErrorSync.
     */
    internal fun startActivation(activationCode: String) {

        // Also times the kickback load: the start is taken in onPreExecute and the end becomes
        // replStart.
        val loadKickbackTask = object : LoadKickbackTask() {
            var startKickbackTime: Date? = null

            // Does the loading work only when the active event exists and instant activation is
            // not allowed; otherwise the body does nothing.
            override fun doInBackground() {
                prireRoApplication.activeEvent?.let {
                    if (it.isInstantActivationAllowed() != true) {
                        super.doInBackground()
                    }
                }
            }

            override fun onPreExecute() {
                super.onPreExecute()
                startKickbackTime = Date()
            }

            // Marks kickbacks loaded on the event, which is what canLoadPendingEvent checks when
            // activating again later.
            override fun onSuccess() {
                prireRoApplication.activeEvent?.isKickbacksLoaded = true
                replStart = Date()
                // Whole seconds by Long division: a start at 10:00:00.000 and replStart at
                // 10:00:12.750 give 12750 / 1000 = 12.
                val kickbackDurationSeconds = (replStart!!.time - startKickbackTime!!.time) / 1000
                kickbackDuration = kickbackDurationSeconds.toInt()
                Timber.i("Kickbacks took $kickbackDuration seconds to load")
                eventLoading()
            }
        }

        //task to actually activate at node
        val activationTask = object : ActivateByCodeTask() {

            // Uptime of the last update that got through, used to let at most one progress update
            // per second through.
            private var lastUiUpdateTime = 0L

            override fun onPreExecute() {
                setSyncEvent(StartActivationSync())
            }

            // Example: an update at uptime 5400 ms after one at 4800 ms is 600 ms later, under
            // 1000, so it returns early.
            override fun onProgressUpdate(vararg values: Int?) {
                if (SystemClock.uptimeMillis() - lastUiUpdateTime < TimeUnit.SECONDS.toMillis(1)) {
                    return
                }
                lastUiUpdateTime = SystemClock.uptimeMillis()
                val progressPercentage = values[0]!!.toInt()
            }

            // Uses the backend's UI error code and i18n key when present; otherwise it falls back
            // to 1140 and the generic assistance key.
            override fun onServiceError(e: BackEndTask.BackEndException?) {
                super.onServiceError(e)
                disableLogging()
                onEventLoadingError(e, "Error at activation on node")
                trackAnalyticLoginEventFailed(e?.uiErrorCode)
                setError(e?.uiErrorCode ?: 1140, e?.i18nKey ?: "instantiation.activation_assistance")
            }

            override fun onWorkflowError(t: Throwable?) {
                super.onWorkflowError(t)
                onEventLoadingError(t, "Activation at node failed: 1140")
                trackAnalyticLoginEventFailed(1140)
                setError(1140, "instantiation.activation_assistance")
            }

            // A null event ends the chain silently here. Otherwise the event is activated locally
            // before kickbacks load.
            override fun onSuccess(event: PrireRoEvent?) {
                trackAnalyticLoginEventSuccess()
                event?.let {
                    object : ActivateEventTask() {
                        override fun onSuccess(result: Void?) {
                            super.onSuccess(result)
                            loadKickbackTask.execute()
                        }
                    }.execute(it)
                }
            }

            // Posted rather than set so the UI can show the blockers; activation resumes only when
            // blockersAgreed is called.
            override fun onBlockersReceived(blockersInfo: BlockersInfo) {
                val blockers = blockersInfo.blockers
                postSyncEvent(BlockersSync(blockers))
            }
        }

        // Receives the activation code uppercased and the Standard Plus flag as a string. Both of
        // its failure paths emit error 1105.
        val findNodeTask = object : FindNodeTask() {

            // Puts the blocker agreement and the pax label and value into the node info before
            // passing it on.
            override fun onSuccess(nodeInfo: NodeInfo?) {
                nodeInfo?.let {
                    it.blockersAgreed = agreedBlockers
                    it.activationPlus = ActivationPlus(paxFieldLabel, paxFieldValue)
                    activationTask.execute(it)
                }
            }

            // Only the service error path records a failed login, with the backend code that may
            // be null.
            override fun onServiceError(e: BackEndTask.BackEndException?) {
                super.onServiceError(e)
                setError(1105, "instantiation.activation_assistance")
                trackAnalyticLoginEventFailed(e?.uiErrorCode)
            }

            override fun onWorkflowError(t: Throwable?) {
                super.onWorkflowError(t)
                setError(1105, "instantiation.activation_assistance")
            }
        }

        //start activation
        val locale: Locale = Locale.ENGLISH
        // Locale.ENGLISH keeps uppercasing the same whatever the device locale.
        findNodeTask.execute(activationCode.uppercase(locale), isStandardPlusAuth().toString())
    }

    /**
     * Emits EventLoadingSync, then chooses a path. An event already loaded, or one allowed instant
     * activation, loads global data at once. An event without a completed initial load waits for
     * all replicators, then indexes views. An instant-activation event still loading takes both
     * paths, and indexing then skips the second data load.
     */
    internal fun loadEventData() {
        setSyncEvent(EventLoadingSync())
        val prireRoEvent = prireRoApplication.activeEvent

        //task when sync is done and the views are recomputed
        val indexAllViewsTask = object : IndexAllViewsTask() {

            private var endIndexingViews: Date? = null

            // Replication is timed from kickback completion until indexing starts. It stays null
            // when replStart was never set, as on the pending event path.
            override fun onPreExecute() {
                replEnd = Date()
                if (replStart != null) {
                    // CouchTyper.toInt converts the milliseconds before integer division by 1000
                    // gives whole seconds.
                    val replicationDurationMs = replEnd!!.time - replStart!!.time
                    replicationDuration = CouchTyper.toInt(replicationDurationMs) / 1000
                }
            }

            // Marks the initial load complete in the background right after indexing, so later
            // activations of this event skip replication and indexing.
            override fun doInBackground(vararg params: Void?): Void? {
                super.doInBackground(*params)

                prireRoApplication.activeEvent?.setInitialLoadCompleted(true)
                MeDoc.getAndSaveAsync()
                return null
            }

            // values holds the current step and the total. Progress is shown only without instant
            // activation, where the UI is waiting on this stage.
            override fun onProgressUpdate(vararg values: Int?) {
                Timber.i("Processing data ${values[0]}/${values[1]}")
                val processingProgressSync =
                    ProcessingProgressSync(values[0], values[1])
                prireRoApplication.activeEvent?.let {
                    if (it.isInstantActivationAllowed() != true) {
                        setSyncEvent(processingProgressSync)
                    }
                }
            }

            // Works out the view indexing seconds from replEnd, stores the three durations as
            // activation stats, and emits them. It then finishes replication handling and loads
            // global data unless instant activation already did.
            override fun onSuccess(result: Void?) {
                endIndexingViews = Date()
                // Example: replEnd at 10:02:00.000 and the end at 10:02:07.900 give 7900 / 1000 =
                // 7 seconds.
                val viewCalculationDurationSeconds = (endIndexingViews!!.time - replEnd!!.time) / 1000
                viewCalculationDuration = CouchTyper.toInt(viewCalculationDurationSeconds)
                activationStats = ActivationStats().apply { setDurations(kickbackDuration, replicationDuration, viewCalculationDuration) }

                setSyncEvent(ActivationStatsSync(kickbackDuration, replicationDuration, viewCalculationDuration))

                onReplicationAndViewCalculationFinished()
                // Under instant activation initializeDataTask already ran from loadEventData, so
                // it is not repeated here.
                prireRoApplication.activeEvent?.let {
                    if (it.isInstantActivationAllowed() != true) {
                        initializeDataTask()
                    }
                }
            }

            // Indexing failure does not stop activation: the durations gathered so far, some
            // perhaps null, are emitted, and global data still loads. activationStats stays null.
            override fun onError(t: Throwable?) {
                logError("Unable to index all views: ", t)
                setSyncEvent(
                    ActivationStatsSync(
                        kickbackDuration,
                        replicationDuration,
                        viewCalculationDuration
                    )
                )
                prireRoApplication.activeEvent?.let {
                    if (it.isInstantActivationAllowed() != true) {
                        initializeDataTask()
                    }
                }
            }
        }

        // Runs at once when views already exist or instant activation is on, without waiting for
        // replication.
        prireRoApplication.activeEvent?.let {
            val initialLoadCompleted = it.isInitialLoadCompleted == true
            if (initialLoadCompleted || it.isInstantActivationAllowed() == true) {
                //if already calculated (previous activation) or instant activation ON we don't need to call indexAllViewsTask
                initializeDataTask()
            }
        }
        // Checked on its own rather than as an else, so instant activation on a new event also
        // waits here for replication.
        prireRoApplication.activeEvent?.let {
            if (it.isInitialLoadCompleted != true) {
                activationStarted = true

                // A fixed key, so the listener can remove itself by the same key once replication
                // ends.
                val listenerKey = SyncViewModel::class.simpleName ?: "SyncViewModel"
                ReplicationManager.replicatorsStatus.addListener(
                    listenerKey, object : ReplicatorsStatusListener {
                        // Removes itself first so it fires once, then computes the event image
                        // path on the IO scheduler and starts indexing.
                        override fun onAllReplicationsFinished() {
                            ReplicationManager.replicatorsStatus.removeListener(listenerKey)

                            Completable.fromAction { it.calculateEventImageFilePath() }
                                .subscribeOn(Schedulers.io())
                                .subscribe(Action { MeDoc.getAndSaveAsync() }, Consumer { Timber.v(it) })

                            indexAllViewsTask.execute()
                        }

                        override fun onProgressChanged(progress: Int, total: Int) {
                            // A total of zero means there is nothing to report yet, so no progress
                            // event is posted.
                            if (total == 0) {
                                return
                            }

                            // Under instant activation the UI has already moved on, so download
                            // progress is not posted.
                            if (it.isInstantActivationAllowed() == true) {
                                return
                            }

                            val downloadingProgressSync = DownloadingProgressSync(progress, total)
                            postSyncEvent(downloadingProgressSync)
                        }

                        // Leaves a breadcrumb naming the event and stream, drops the active event,
                        // and posts error 1602.
                        override fun onPersistentReplicationError(error: Throwable?, replStreamType: ReplStreamType?) {
                            val msg = "Unable to perform initial replication of  " + it.eventId + " (" + replStreamType + "): " + error

                            ReportingUtils.leaveBreadcrumb(msg)

                            onEventLoadingError(error, msg)
                            postError(1602, "instantiation.activation_assistance")
                        }
                    }
                )
            }
        }
    }

    /**
     * Only length is checked. Five or more characters pass; "ABCD" fails with 1100, or with 1175
     * and the wrong-information key when Standard Plus fields are present.
     */
    internal fun isActivationCodeValid(activationCode: String): Boolean {
        return if (activationCode.length > 4) {
            true
        } else {
            var error = 1100
            var errorMessage = "instantiation.invalid_activation_code"
            if (isStandardPlusAuth()) {
                error = 1175
                errorMessage = "instantiation.activation_wrong_information"
            }
            setError(error, errorMessage)
            trackAnalyticLoginEventFailed(error)
            false
        }
    }

    /**
     * Standard Plus needs both the label and value non-empty; one empty field means Standard
     * activation.
     */
    internal fun isStandardPlusAuth(): Boolean {
        return paxFieldValue.isNotEmpty() && paxFieldLabel.isNotEmpty()
    }

    internal fun startServiceAndReplication() {
        serviceManager.setNewEventReplicating(true)
        serviceManager.wakeup()
        startReplication()
    }

    /**
     * A pending event's non-empty activation code wins over the code given to the constructor.
     */
    internal fun getActivationCode(pendingEvent: PrireRoEvent?): String {
        return if (pendingEvent != null && isNotEmpty(pendingEvent.actcode)) {
            pendingEvent.actcode
        } else {
            if (activationCode.isNotEmpty()) activationCode else ""
        }
    }

    /**
     * Checked in order: a pending event with kickbacks loaded goes straight to event activation,
     * then any non-empty code starts full activation, and with neither, error 1601 is set.
     */
    internal fun checkActiveEvent(pendingEvent: PrireRoEvent?) {
        val actcode = getActivationCode(pendingEvent)
        when {
            canLoadPendingEvent(pendingEvent) -> pendingEvent?.let {
                loadPendingEvent(it)
            }
            actcode.isNotEmpty() -> activateWithCode(actcode)
            else -> setError(
                1601,
                "general.operation_failed",
                "No event neither activation code provided. Nothing to activate!"
            )
        }
    }

    /**
     * True only when a previous activation loaded the kickbacks, so the node and code steps can be
     * skipped.
     */
    internal fun canLoadPendingEvent(pendingEvent: PrireRoEvent?): Boolean {
        return pendingEvent != null && pendingEvent.isKickbacksLoaded
    }

    internal fun isNotEmpty(value: String): Boolean {
        return !TextUtils.isEmpty(value)
    }

    /**
     * Activates the given event locally and then continues to eventLoading; both failure paths
     * emit error 1480.
     */
    internal fun loadPendingEvent(pendingEvent: PrireRoEvent) {
        object : ActivateEventTask() {
            override fun onServiceError(e: BackEndTask.BackEndException) {
                super.onServiceError(e)
                setError(1480, "general.operation_failed")
            }

            override fun onWorkflowError(t: Throwable) {
                Timber.w(t)
                super.onWorkflowError(t)
                setError(1480, "general.operation_failed")
            }

            override fun onSuccess(result: Void?) {
                super.onSuccess(result)
                eventLoading()
            }
        }.execute(pendingEvent)
    }

    /**
     * Common point after activation on both paths. Person and script context are set before
     * loadEventData, which may read global data at once.
     */
    internal fun eventLoading() {
        setGlobalMappings()
        setActivatedPaxInfo()
        startServiceAndReplication()
        updateDeviceStatusDocument()
        setAsEvent()
        loadEventData()
    }

    /**
     * Copies the active event's identifiers into the AsEvent context; with no active event the
     * previous values remain.
     */
    internal fun setAsEvent() {
        prireRoApplication.activeEvent?.let {
            AsEvent.eid = it.eventId
            AsEvent.appeid = PrireRoApi.getEventLocalDatabaseKey(it)
            AsEvent.uuid = it.activationUuid
            AsEvent.pid = it.personId
            AsEvent.actcode = it.actcode
            AsEvent.shortcode = it.shortCode
        }
    }

    /**
     * setValue, so callers must be on the main thread.
     */
    internal fun setSyncEvent(syncEvent: SyncEvent) {
        _syncActions.value = syncEvent
    }

    /**
     * postValue, so it is usable from background and Rx callbacks.
     */
    internal fun postSyncEvent(syncEvent: SyncEvent) {
        _syncActions.postValue(syncEvent)
    }

    /**
     * Logs with a null throwable and the optional message, which is empty by default.
     */
    internal fun setError(errorCode: Int, translationKey: String, logMessage: String = "") {
        setSyncEvent(ErrorSync(errorCode, translationKey))
        logError(logMessage, null)
    }

    internal fun postError(errorCode: Int, translationKey: String, logMessage: String = "") {
        postSyncEvent(ErrorSync(errorCode, translationKey))
        logError(logMessage, null)
    }

    /**
     * Copies the event's server auth key, private key and person id onto the activated person;
     * without an event or person it only logs a warning.
     */
    internal fun setActivatedPaxInfo() {
        val activeEvent = prireRoApplication.activeEvent
        if (activeEvent != null && activeEvent.activatedPerson != null) {
            val activatedPerson = activeEvent.activatedPerson
            activatedPerson.serverAuthKey = activeEvent.serverAuthKey
            activatedPerson.privateKey = activeEvent.privateKey
            activatedPerson.id = activeEvent.personId
            activeEvent.activatedPerson = activatedPerson
        } else {
            logWarning("Active event or ActivatedPerson data are NULL!")
        }
    }

    internal fun startReplication() {
        ReplicationManager.startReplication()
    }

    internal fun updateDeviceStatusDocument() {
        DeviceStatus.updateDeviceStatusDocument(prireRoApplication)
    }

    /**
     * Builds the model from the screen's arguments; the bundle must be non-null, since `!!` throws
     * otherwise.
     */
    class Factory(
        val prireRoApplication: PrireRoApplication,
        private val serviceManager: ServiceManager,
        val bundle: Bundle?
    ) : ViewModelProvider.Factory {

        /**
         * Missing string arguments default to empty strings, a missing pending event becomes null,
         * and the result is cast unchecked to the requested type.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            with(bundle!!) {
                SyncViewModel(
                    prireRoApplication,
                    serviceManager,
                    getString("activation_code_arg", ""),
                    getString("pax_field_label_arg", ""),
                    getString("pax_field_value_arg", ""),
                    if (getSerializable("pending_event_arg") != null) {
                        getSerializable("pending_event_arg") as PrireRoEvent
                    } else {
                        null
                    },
                    getBoolean("open_from_login_screen"))
            } as T
    }
}
