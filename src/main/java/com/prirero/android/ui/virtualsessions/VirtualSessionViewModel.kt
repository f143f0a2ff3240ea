/*
 * Holds the state of one live stream's virtual session screen: session details, questions and the
 * highlighted one, interactions and participants, the current poll and its vote counts. Session,
 * questions and the initial poll state are fetched from the repository at construction, then kept
 * current by websocket listeners whose signals either trigger a refetch or are converted straight
 * into models with the shared object mapper. Poll state passes through updateCurrentPoll, which
 * records the execution id that voting and the per-execution vote-count listener depend on;
 * closing a poll resets that id to empty. All listeners are unregistered in onCleared.
 */
package com.prirero.android.ui.virtualsessions

import android.view.View
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fasterxml.jackson.core.type.TypeReference
import com.prirero.android.appscripts.core.AppScriptRunner
import com.prirero.android.domain.PrireRoRepository
import com.prirero.android.eventlist.SingleLiveEvent
import com.prirero.android.helpers.TrHelper
import com.prirero.android.models.AppScriptInfo
import com.prirero.android.models.result.NetworkResult
import com.prirero.android.ui.virtualsessions.model.Interaction
import com.prirero.android.ui.virtualsessions.model.Participant
import com.prirero.android.ui.virtualsessions.model.Poll
import com.prirero.android.ui.virtualsessions.model.PollExecution
import com.prirero.android.ui.virtualsessions.model.PollResults
import com.prirero.android.ui.virtualsessions.model.Question
import com.prirero.android.ui.virtualsessions.model.VirtualSession
import com.prirero.android.utils.ObjectMapperFactory
import com.prirero.android.utils.websockets.WebSocketManager
import com.prirero.android.utils.websockets.WebSocketManager.AppWebSocketListener
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class VirtualSessionViewModel(private val liveStreamId: String, isUnitTest: Boolean = false) : ViewModel() {

    companion object {
        /**
         * Each SIGNAL_ template is formatted with liveStreamId to give the channel a listener
         * follows, and the matching ID_ template gives that listener's id.
         */
        const val SIGNAL_VIRTUAL_SESSION = "document/live_stream/%s/update"
        const val ID_SIGNAL_VIRTUAL_SESSION = "liveStream_%s"

        const val SIGNAL_QUESTIONS = "liveStream/%s/questions"
        const val ID_SIGNAL_QUESTIONS = "questions_%s"

        const val SIGNAL_INTERACTIONS = "liveStream/%s/interactions"
        const val ID_SIGNAL_INTERACTIONS = "vm_interactions_%s"

        const val SIGNAL_POLL = "%s/poll/executed"
        const val ID_SIGNAL_POLL = "poll_%s"

        const val SIGNAL_CLOSED_POLL = "%s/poll/closed"
        const val ID_SIGNAL_CLOSED_POLL = "poll_closed_%s"

        /**
         * Takes two arguments, liveStreamId then execution id: for "abc" and "e1" it becomes
         * "abc/poll/results/e1".
         */
        const val SIGNAL_VOTING_POLL = "%s/poll/results/%s"
        const val ID_SIGNAL_VOTING_POLL = "voting_poll_%s"

        /**
         * Upper bound in milliseconds for the random wait before a reconnect refetch; the fetches
         * draw from 0..5000 inclusive.
         */
        const val RECONNECTED_MAX_DELAY = 5000L
    }

    private val _liveStreamLiveData = MutableLiveData<VirtualSession>()
    private val _questionsLiveData = MutableLiveData<List<Question>>()
    private val _participantsLiveData = MutableLiveData<List<Participant>>()
    /**
     * Null when no question in the last fetched list has the highlighted status.
     */
    private val _highlightedQuestion = MutableLiveData<Question?>()
    private val _interactionsLiveData = MutableLiveData<Interaction>()
    /**
     * Null means no poll is open.
     */
    private val _pollLiveData = MutableLiveData<Poll?>()
    /**
     * Vote count per answer key for the current execution; null once a poll closes.
     */
    private val _pollVotingLiveData = MutableLiveData<Map<String, Int>?>()

    /**
     * Carries the translated success or error text after each sendQuestion.
     */
    val questionPostedEvent = SingleLiveEvent<String>()
    val pollClosedEvent = SingleLiveEvent<Boolean>()

    /**
     * Null until the first vote subscription; replaced for each new subscription.
     */
    private var pollVotingSocketListener: AppWebSocketListener? = null
    /**
     * Empty means no open poll; initialisePollVotingSocketListener refuses to subscribe while it
     * is empty, and sendPollingVote posts with whatever it holds.
     */
    var currentPollExecutionId: String = ""

    /**
     * Lazy, so when isUnitTest skips registration these listeners are only built once a test or
     * onCleared first touches them.
     */
    private val liveStreamSocketListener by lazy {
        LiveStreamSocketListener(this, ID_SIGNAL_VIRTUAL_SESSION.format(liveStreamId), SIGNAL_VIRTUAL_SESSION.format(liveStreamId))
    }

    private val questionSocketListener by lazy {
        QuestionSocketListener(this, ID_SIGNAL_QUESTIONS.format(liveStreamId), SIGNAL_QUESTIONS.format(liveStreamId))
    }

    private val interactionsSocketListener by lazy {
        InteractionsSocketListener(this, ID_SIGNAL_INTERACTIONS.format(liveStreamId), SIGNAL_INTERACTIONS.format(liveStreamId))
    }

    /**
     * The payload is converted into a Poll; after a reconnect the initial state is refetched
     * instead, which restores or closes the current poll.
     */
    private val pollSocketListener by lazy {
        object : AppWebSocketListener(ID_SIGNAL_POLL.format(liveStreamId), SIGNAL_POLL.format(liveStreamId)) {

            override fun onSignalReceived(signal: Map<Any, Any>?) {
                super.onSignalReceived(signal)
                handlePollSignal(signal)
            }

            override fun onSignalReconnected() {
                super.onSignalReconnected()
                fetchInitialState(RECONNECTED_MAX_DELAY)
            }
        }
    }

    /**
     * Any closed-poll signal closes the poll, whatever its payload; a reconnect triggers no
     * refetch.
     */
    private val pollClosedSocketListener by lazy {
        object : AppWebSocketListener(ID_SIGNAL_CLOSED_POLL.format(liveStreamId), SIGNAL_CLOSED_POLL.format(liveStreamId)) {

            override fun onSignalReceived(signal: Map<Any, Any>?) {
                super.onSignalReceived(signal)
                handlePollClosedSignal()
            }

            override fun onSignalReconnected() {
                super.onSignalReconnected()
            }
        }
    }

    init {
        // Unit tests skip the initial fetches and the listener registration
        if (!isUnitTest) {
            fetchDataAndAddWebSocketListeners()
        }
    }

    @VisibleForTesting
    fun fetchDataAndAddWebSocketListeners() {
        fetchVirtualSession()
        fetchQuestions()
        fetchInitialState()
        addWebSocketListeners()
    }

    @VisibleForTesting
    fun fetchVirtualSession(fetchDelay: Long = 0) {
        viewModelScope.launch {
            // random() over an inclusive range: with the default 0 the wait is always 0, with the
            // reconnect bound anything from 0 to 5000 ms.
            delay((0..fetchDelay).random())
            val result = getPrireRoRepository().getVirtualSession(liveStreamId)
            if (result is NetworkResult.Success && result.data != null) {
                _liveStreamLiveData.value = result.data
            }
        }
    }

    @VisibleForTesting
    fun fetchQuestions(fetchDelay: Long = 0) {
        viewModelScope.launch {
            delay((0..fetchDelay).random())
            val result = getPrireRoRepository().getQuestions(liveStreamId)
            if (result is NetworkResult.Success && result.data != null) {
                // Published before the list; find returns the first highlighted question or null,
                // so a fetch with none highlighted clears an earlier highlight.
                _highlightedQuestion.value = result.data.find {
                    it.status == Question.Status.highlighted
                }
                _questionsLiveData.value = result.data
            }
        }
    }

    @VisibleForTesting
    fun fetchInitialState(fetchDelay: Long = 0) {
        Timber.d("fetchInitialState")
        viewModelScope.launch {
            delay((0..fetchDelay).random())
            val result = getPrireRoRepository().getInitialState(liveStreamId)
            if (result is NetworkResult.Success && result.data != null) {
                updateCurrentPoll(result.data.poll)
            }
        }
    }

    /**
     * Called on interactions reconnect; unlike handleInteractionsSignal it does not update the
     * participants list.
     */
    fun fetchStartWatching(fetchDelay: Long = 0) {
        viewModelScope.launch {
            delay((0..fetchDelay).random())
            val result = getPrireRoRepository().getStartWatching(liveStreamId)
            if (result is NetworkResult.Success && result.data != null) {
                _interactionsLiveData.value = result.data
            }
        }
    }

    @VisibleForTesting
    fun addWebSocketListeners() {
        WebSocketManager.getInstance().addAppWebSocketListener(liveStreamSocketListener)
        WebSocketManager.getInstance().addAppWebSocketListener(questionSocketListener)
        WebSocketManager.getInstance().addAppWebSocketListener(interactionsSocketListener)
        WebSocketManager.getInstance().addAppWebSocketListener(pollSocketListener)
        WebSocketManager.getInstance().addAppWebSocketListener(pollClosedSocketListener)
    }

    /**
     * The vote-count listener exists only if a subscription was made, hence the null check.
     */
    private fun removeWebSocketListeners() {
        WebSocketManager.getInstance().removeAppWebSocketListener(liveStreamSocketListener)
        WebSocketManager.getInstance().removeAppWebSocketListener(interactionsSocketListener)
        WebSocketManager.getInstance().removeAppWebSocketListener(questionSocketListener)
        WebSocketManager.getInstance().removeAppWebSocketListener(pollSocketListener)
        WebSocketManager.getInstance().removeAppWebSocketListener(pollClosedSocketListener)
        pollVotingSocketListener?.let {
            WebSocketManager.getInstance().removeAppWebSocketListener(it)
        }
    }

    @VisibleForTesting
    fun handleInteractionsSignal(signal: Map<Any, Any>?) {
        signal?.let {
            try {
                val interaction = convertToInteraction(it)
                _interactionsLiveData.postValue(interaction)
                _participantsLiveData.postValue(interaction.viewers?.participants ?: emptyList())
            } catch (e: Exception) {
                logError(e)
            }
        }
    }

    // region Poll
    @VisibleForTesting
    fun handlePollSignal(signal: Map<Any, Any>?) {
        signal?.let {
            try {
                val poll = convertToPoll(signal)
                updateCurrentPoll(poll)
            } catch (e: Exception) {
                logError(e)
            }
        }
    }

    @VisibleForTesting
    fun updateCurrentPoll(poll: Poll?) {
        if (poll == null || poll.pollExecution == null) {
            handlePollClosedSignal()
            return
        }
        currentPollExecutionId = poll.pollExecution.id
        _pollLiveData.postValue(poll)
        poll.userAnswer?.let {
            initialisePollVotingSocketListener()
        }
    }

    /**
     * Subscribes to vote counts before posting, with the execution id current at call time. On
     * success the poll is replaced by one built from the returned execution;
     * currentPollExecutionId itself stays unchanged.
     */
    fun sendPollingVote(userAnswer: String) {
        viewModelScope.launch {
            // We start listening for the poll voting signal, this gets the number of votes for each answer
            initialisePollVotingSocketListener()

            val result = getPrireRoRepository().postPollingVote(liveStreamId, currentPollExecutionId, userAnswer)
            if (result is NetworkResult.Success) {
                _pollLiveData.value = createPoll(result.data)
            } else {
                logWarning("poll voted posted error")
            }
        }
    }
    // endregion

    @VisibleForTesting
    fun handlePollClosedSignal() {
        Timber.d("handlePollClosedSignal")
        pollClosedEvent.postValue(true)
        resetCurrentPollExecution() // This closes the poll, we shouldn't be able to vote anymore
    }

    @VisibleForTesting
    fun resetCurrentPollExecution() {
        _pollLiveData.postValue(null)
        _pollVotingLiveData.postValue(null)
        currentPollExecutionId = ""
    }

    @VisibleForTesting
    fun initialisePollVotingSocketListener() {
        if (currentPollExecutionId.isNotEmpty()) {
            // The listener id uses only liveStreamId, while the signal also contains the current
            // execution id: the previous poll's listener goes first, so the new one registers.
            pollVotingSocketListener?.let { WebSocketManager.getInstance().removeAppWebSocketListener(it) }
            // For liveStreamId "abc" and execution "e1": id "voting_poll_abc", channel
            // "abc/poll/results/e1".
            pollVotingSocketListener = object : AppWebSocketListener(ID_SIGNAL_VOTING_POLL.format(liveStreamId), SIGNAL_VOTING_POLL.format(liveStreamId, currentPollExecutionId)) {

                override fun onSignalReceived(signal: Map<Any, Any>?) {
                    super.onSignalReceived(signal)
                    handlePollVotingSignal(signal)
                }

                override fun onSignalReconnected() {
                    super.onSignalReconnected()
                }
            }.also {
                WebSocketManager.getInstance().addAppWebSocketListener(it)
            }
        } else {
            logWarning("Trying to initialise the poll voting socket listener but the current poll execution id is empty!")
        }
    }

    @VisibleForTesting
    fun handlePollVotingSignal(signal: Map<Any, Any>?) {
        signal?.let {
            try {
                val pollResults = convertToPollResults(signal)
                _pollVotingLiveData.postValue(pollResults.results)
            } catch (e: Exception) {
                logError(e)
            }
        }
    }

    @VisibleForTesting
    fun findBundledTranslation(key: String): String = TrHelper.instance.findBundled(key)

    /**
     * Unregisters every listener so the socket manager keeps no reference to this view model once
     * it is cleared.
     */
    override fun onCleared() {
        super.onCleared()

        removeWebSocketListeners()
    }

    /**
     * Any non-success result yields the error text; the question list is not changed here and is
     * updated only through fetchQuestions.
     */
    fun sendQuestion(question: String, anonymous: Boolean) {
        viewModelScope.launch {
            val result = getPrireRoRepository().postQuestion(liveStreamId, question, anonymous)
            val postedMessage = if (result is NetworkResult.Success) {
                findBundledTranslation("qna.input.posted")
            } else {
                findBundledTranslation("qna.input.error")
            }
            questionPostedEvent.value = postedMessage
        }
    }

    /**
     * Opens the participant's document by running the app script "actions/open-document" with the
     * participant's pid as its id parameter.
     */
    fun openPaxDetail(view: View, participant: Participant) {
        val info = AppScriptInfo().apply {
            jsPath = "actions/open-document"
            params = mapOf("id" to participant.pid)
        }
        AppScriptRunner.getInstance().runScript(info)
    }

    /**
     * Read-only views of the mutable holders above, so only this class can publish values.
     */
    val sessionLiveData: LiveData<VirtualSession>
        get() = _liveStreamLiveData

    val questionsLiveData: LiveData<List<Question>>
        get() = _questionsLiveData

    val highlightedQuestion: LiveData<Question?>
        get() = _highlightedQuestion

    val participantsLiveData: LiveData<List<Participant>>
        get() = _participantsLiveData

    val interactionsLiveData: LiveData<Interaction>
        get() = _interactionsLiveData

    val pollLiveData: LiveData<Poll?>
        get() = _pollLiveData

    val pollVotingLiveData: LiveData<Map<String, Int>?>
        get() = _pollVotingLiveData

    /**
     * Every network call goes through this accessor.
     */
    @VisibleForTesting
    fun getPrireRoRepository() = PrireRoRepository.getInstance()

    @VisibleForTesting
    fun logError(throwable: Throwable) = Timber.e(throwable)

    @VisibleForTesting
    fun logError(message: String) = Timber.e(message)

    @VisibleForTesting
    fun logWarning(message: String) = Timber.w(message)

    /**
     * Jackson's convertValue maps the signal map onto the model and throws
     * IllegalArgumentException when it does not fit, which the signal handlers catch and log.
     */
    @VisibleForTesting
    fun convertToInteraction(signal: Map<Any, Any>): Interaction =
            ObjectMapperFactory.getObjectMapper().convertValue(signal, object : TypeReference<Interaction>() {})

    @VisibleForTesting
    fun convertToPoll(signal: Map<Any, Any>): Poll =
            ObjectMapperFactory.getObjectMapper().convertValue(signal, object : TypeReference<Poll>() {})

    @VisibleForTesting
    fun convertToPollResults(signal: Map<Any, Any>): PollResults =
            ObjectMapperFactory.getObjectMapper().convertValue(signal, object : TypeReference<PollResults>() {})

    @VisibleForTesting
    fun createPoll(pollExecution: PollExecution?): Poll {
        return Poll(pollExecution)
    }

    /**
     * Builds with isUnitTest false, so every instance from this factory fetches its data and
     * registers its listeners on construction; modelClass is not checked before the cast.
     */
    class Factory(val liveStreamId: String) : ViewModelProvider.Factory {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return VirtualSessionViewModel(liveStreamId) as T
        }
    }
}
