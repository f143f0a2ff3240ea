/*
 * Builds live-stream request URLs for the application's active event and sends them through two
 * Retrofit service proxies. Each result is wrapped in NetworkResult: a 2xx response with a body
 * becomes Success, and anything else becomes Error. getInstance lazily builds one shared
 * repository over the application's HTTP client, adding a header interceptor and a Jackson
 * converter. Every suspend method reads the active event, fills an endpoint template and prefixes
 * it with the event's nodeApiUrl, then runs the call on the swappable dispatcher. stopWatching
 * instead fires its request from a long-lived scope and returns at once.
 */
package com.prirero.android.domain

import androidx.annotation.VisibleForTesting
import com.prirero.android.PrireRoApplication
import com.prirero.android.domain.interceptors.HeadersInterceptor
import com.prirero.android.domain.services.BaseService
import com.prirero.android.domain.services.VirtualSessionService
import com.prirero.android.models.PrireRoEvent
import com.prirero.android.models.result.NetworkResult
import com.prirero.android.ui.virtualsessions.model.InitialState
import com.prirero.android.ui.virtualsessions.model.Interaction
import com.prirero.android.ui.virtualsessions.model.PollExecution
import com.prirero.android.ui.virtualsessions.model.Question
import com.prirero.android.ui.virtualsessions.model.Reactions
import com.prirero.android.ui.virtualsessions.model.VirtualSession
import com.prirero.android.utils.ObjectMapperFactory
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory
import timber.log.Timber

/**
 * Takes a configured Retrofit whose converter and client are used by both service proxies;
 * production code obtains it through getInstance rather than constructing it directly.
 */
class PrireRoRepository(
    retrofit: Retrofit
) {

    @JvmField
    internal var dispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * retrofit.create runs on first access of baseService, not at construction; the Lazy is kept
     * separately from the delegated property.
     */
    private val baseServiceLazy = lazy { retrofit.create(BaseService::class.java) }
    internal val baseService by baseServiceLazy

    /**
     * Same deferred creation as baseService, for the virtual-session endpoints.
     */
    private val virtualSessionServiceLazy = lazy { retrofit.create(VirtualSessionService::class.java) }
    internal val virtualSessionService by virtualSessionServiceLazy

    companion object {
        /**
         * Templates are filled in order with eventId, liveStreamId and, for polls,
         * pollExecutionId; eventId "e1" and liveStreamId "s9" give "eid/e1/live-stream/s9". There
         * is no leading slash, so nodeApiUrl must supply the separator.
         */
        private const val LIVE_STREAM_ENDPOINT = "eid/%s/live-stream/%s"
        private const val LIVE_STREAM_INITIAL_STATE_ENDPOINT = "eid/%s/live-stream/%s/initial-state"
        private const val QUESTIONS_ENDPOINT = "eid/%s/live-stream/%s/questions"
        /**
         * The only path with a "log/" segment; getReactions reads it and sendReactions posts to
         * it.
         */
        private const val REACTIONS_ENDPOINT = "eid/%s/log/live-stream/%s/reactions"
        private const val START_WATCHING_ENDPOINT = "eid/%s/live-stream/%s/start-watching"
        private const val STOP_WATCHING_ENDPOINT = "eid/%s/live-stream/%s/stop-watching"
        private const val POLL_VOTING_ENDPOINT = "eid/%s/live-stream/%s/poll/%s"

        @Volatile
        private var instance: PrireRoRepository? = null

        /**
         * Double-checked locking: the fast path returns without synchronizing, and only the first
         * callers contend for the companion's monitor.
         */
        fun getInstance(): PrireRoRepository {
            return instance ?: run {
                synchronized(this) {
                    // Another thread may have published it while this one waited for the lock.
                    instance?.let { return it }
                    // newBuilder derives a client from the application's one, so the header
                    // interceptor is added only to requests made by this repository.
                    val client = PrireRoApplication.getInstance()
                        .getHttpClient()
                        .newBuilder()
                        .addInterceptor(HeadersInterceptor())
                        .build()

                    // The instance is assigned inside apply before being returned, so the next
                    // caller takes the fast path.
                    Retrofit.Builder()
                        .baseUrl("https://www.eventapp.example/")
                        .client(client)
                        .addConverterFactory(JacksonConverterFactory.create(ObjectMapperFactory.getObjectMapper()))
                        .build()
                        .let { retrofit ->
                            PrireRoRepository(retrofit).apply { instance = this }
                        }
                }
            }
        }
    }

    /**
     * Inline helper with the same success/error mapping that the public methods write out
     * individually; crossinline lets the suspend lambda be called inside withContext.
     */
    private suspend inline fun <T> safeApiCall(
        crossinline call: suspend () -> Response<T>
    ): NetworkResult<T> {
        return try {
            withContext(dispatcher) {
                val result = call()
                // A successful status with a null body, such as an empty 204, is treated as an
                // Error carrying that status code.
                if (result.isSuccessful && result.body() != null) {
                    NetworkResult.Success(result.body())
                } else {
                    // The error body is read as text for the exception message; when the error
                    // body is absent, the message is null.
                    NetworkResult.Error(Exception(result.errorBody()?.string()), result.raw().code())
                }
            }
        } catch (error: Exception) {
            // Thrown failures, such as I/O or conversion exceptions, yield an Error built without
            // a status code.
            NetworkResult.Error(error)
        }
    }

    /**
     * Returns null when the application has no active event; tests can override this seam.
     */
    @VisibleForTesting
    fun getEvent(): PrireRoEvent? = PrireRoApplication.getInstance().getActiveEvent()

    /**
     * GET of the session's initial state; the whole request runs inside withContext, so the
     * caller's thread is never blocked.
     */
    suspend fun getInitialState(liveStreamId: String): NetworkResult<InitialState> = try {
        withContext(dispatcher) {
            val event = getEvent()
            val endpoint = event?.nodeApiUrl + String.format(
                LIVE_STREAM_INITIAL_STATE_ENDPOINT,
                event?.eventId,
                liveStreamId
            )

            // Any exception thrown here escapes withContext and is caught by the outer try,
            // becoming Error(error).
            val result = virtualSessionService.getInitialState(endpoint)

            if (result.isSuccessful && result.body() != null) {
                NetworkResult.Success(result.body())
            } else {
                NetworkResult.Error(
                    Exception(result.errorBody()?.string()),
                    result.raw().code()
                )
            }
        }
    } catch (error: Exception) {
        NetworkResult.Error(error)
    }

    /**
     * Shares QUESTIONS_ENDPOINT with postQuestion; this method reads the list while postQuestion
     * submits to it.
     */
    suspend fun getQuestions(liveStreamId: String): NetworkResult<List<Question>> = try {
        withContext(dispatcher) {
            val event = getEvent()
            val endpoint = event?.nodeApiUrl + String.format(
                QUESTIONS_ENDPOINT,
                event?.eventId,
                liveStreamId
            )

            val result = virtualSessionService.getQuestions(endpoint)

            if (result.isSuccessful && result.body() != null) {
                NetworkResult.Success(result.body())
            } else {
                NetworkResult.Error(
                    Exception(result.errorBody()?.string()),
                    result.raw().code()
                )
            }
        }
    } catch (error: Exception) {
        NetworkResult.Error(error)
    }

    /**
     * Reads reaction counts from the logging path that sendReactions writes to.
     */
    suspend fun getReactions(liveStreamId: String): NetworkResult<Reactions> = try {
        withContext(dispatcher) {
            val event = getEvent()
            val endpoint = event?.nodeApiUrl + String.format(
                REACTIONS_ENDPOINT,
                event?.eventId,
                liveStreamId
            )
            val result = virtualSessionService.getReactions(endpoint)
            if (result.isSuccessful && result.body() != null) {
                NetworkResult.Success(result.body())
            } else {
                NetworkResult.Error(Exception(result.errorBody()?.string()), result.raw().code())
            }
        }
    } catch (error: Exception) {
        NetworkResult.Error(error)
    }

    /**
     * Despite its prefix, this sends postStartWatching and returns the resulting Interaction.
     */
    suspend fun getStartWatching(liveStreamId: String): NetworkResult<Interaction> = try {
        withContext(dispatcher) {
            val event = getEvent()
            val endpoint = event?.nodeApiUrl + String.format(
                START_WATCHING_ENDPOINT,
                event?.eventId,
                liveStreamId
            )
            val result = virtualSessionService.postStartWatching(endpoint)
            if (result.isSuccessful && result.body() != null) {
                NetworkResult.Success(result.body())
            } else {
                NetworkResult.Error(Exception(result.errorBody()?.string()), result.raw().code())
            }
        }
    } catch (error: Exception) {
        NetworkResult.Error(error)
    }

    /**
     * Fetches the session itself from the base live-stream path, the shortest of the templates.
     */
    suspend fun getVirtualSession(liveStreamId: String): NetworkResult<VirtualSession> = try {
        withContext(dispatcher) {
            val event = getEvent()
            val endpoint = event?.nodeApiUrl + String.format(
                LIVE_STREAM_ENDPOINT,
                event?.eventId,
                liveStreamId
            )
            val result = virtualSessionService.get(endpoint)
            if (result.isSuccessful && result.body() != null) {
                NetworkResult.Success(result.body())
            } else {
                NetworkResult.Error(Exception(result.errorBody()?.string()), result.raw().code())
            }
        }
    } catch (error: Exception) {
        NetworkResult.Error(error)
    }

    /**
     * Submits the user's answer for one poll execution; the result holds the poll state that the
     * service returns.
     */
    suspend fun postPollingVote(
        liveStreamId: String,
        pollExecutionId: String,
        userAnswer: String
    ): NetworkResult<PollExecution> = try {
        withContext(dispatcher) {
            val event = getEvent()
            // Three placeholders: eventId "e1", liveStreamId "s9" and pollExecutionId "p3" give
            // "eid/e1/live-stream/s9/poll/p3".
            val endpoint = event?.nodeApiUrl + String.format(
                POLL_VOTING_ENDPOINT,
                event?.eventId,
                liveStreamId,
                pollExecutionId
            )
            // The body is sent as a single key, answerId, carrying the userAnswer string.
            val body = mutableMapOf<String, Any?>("answerId" to userAnswer)
            val result = virtualSessionService.postPollingVote(endpoint, body)
            if (result.isSuccessful && result.body() != null) {
                NetworkResult.Success(result.body())
            } else {
                NetworkResult.Error(Exception(result.errorBody()?.string()), result.raw().code())
            }
        }
    } catch (error: Exception) {
        NetworkResult.Error(error)
    }

    /**
     * anonymous defaults to false, and both keys are always sent in the body.
     */
    suspend fun postQuestion(liveStreamId: String, question: String, anonymous: Boolean = false): NetworkResult<Any> = try {
        withContext(dispatcher) {
            val event = getEvent()
            val endpoint = event?.nodeApiUrl + String.format(
                QUESTIONS_ENDPOINT,
                event?.eventId,
                liveStreamId
            )
            val body = mutableMapOf<String, Any?>("question" to question)
            body["anonymous"] = anonymous
            val result = virtualSessionService.postQuestion(endpoint, body)
            if (result.isSuccessful && result.body() != null) {
                NetworkResult.Success(result.body())
            } else {
                NetworkResult.Error(Exception(result.errorBody()?.string()), result.raw().code())
            }
        }
    } catch (error: Exception) {
        NetworkResult.Error(error)
    }

    /**
     * The claps count is posted through the generic baseService rather than the virtual-session
     * service.
     */
    suspend fun sendReactions(liveStreamId: String, claps: Int): NetworkResult<Any> = try {
        withContext(dispatcher) {
            val event = getEvent()
            val body = mutableMapOf<String, Any?>("claps" to claps)
            val endpoint = event?.nodeApiUrl + String.format(
                REACTIONS_ENDPOINT,
                event?.eventId,
                liveStreamId
            )

            val result = baseService.post(endpoint, body)
            if (result.isSuccessful && result.body() != null) {
                NetworkResult.Success(result.body())
            } else {
                NetworkResult.Error(Exception(result.errorBody()?.string()), result.raw().code())
            }
        }
    } catch (error: Exception) {
        NetworkResult.Error(error)
    }

    /**
     * SupervisorJob keeps one failed stopWatching launch from cancelling the scope; nothing shown
     * ever cancels this scope.
     */
    private val job = SupervisorJob()
    /**
     * Main.immediate starts each launch synchronously when the caller is already on the main
     * thread, before the switch to dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + job)

    /**
     * Fire-and-forget, so callers get no result. It is skipped when there is no active event, the
     * response is ignored, and exceptions are only logged.
     */
    fun stopWatching(liveStreamId: String) {
        scope.launch {
            withContext(dispatcher) {
                try {
                    val event = getEvent() ?: return@withContext

                    val endpoint = event.nodeApiUrl + String.format(
                        STOP_WATCHING_ENDPOINT,
                        event.eventId,
                        liveStreamId
                    )
                    virtualSessionService.postStopWatching(endpoint)
                } catch (error: Exception) {
                    Timber.e(error)
                }
            }
        }
    }

    /**
     * Lets tests substitute a controlled dispatcher; the substitute also applies inside
     * stopWatching, though its scope still launches on Main.
     */
    @VisibleForTesting
    fun updateDispatcher(dispatcher: CoroutineDispatcher) {
        this.dispatcher = dispatcher
    }
}
