/*
 * A Retrofit interface for virtual-session endpoints. Each call takes its whole address through
 * @Url, which is resolved against the base URL when relative. Most calls return Response, so
 * callers read the status and body themselves instead of catching errors for non-2xx replies.
 */
package com.prirero.android.domain.services

import com.prirero.android.ui.virtualsessions.model.InitialState
import com.prirero.android.ui.virtualsessions.model.Interaction
import com.prirero.android.ui.virtualsessions.model.PollExecution
import com.prirero.android.ui.virtualsessions.model.Question
import com.prirero.android.ui.virtualsessions.model.Reactions
import com.prirero.android.ui.virtualsessions.model.VirtualSession
import kotlin.jvm.JvmSuppressWildcards
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

interface VirtualSessionService {

    @GET
    suspend fun get(
        @Url url: String
    ): Response<VirtualSession>

    @GET
    suspend fun getInitialState(
        @Url url: String
    ): Response<InitialState>

    @POST
    suspend fun postStartWatching(
        @Url url: String
    ): Response<Interaction>

    @GET
    suspend fun getQuestions(
        @Url url: String
    ): Response<List<Question>>

    /**
     * With no declared return, the body is discarded and a non-2xx status surfaces as an
     * HttpException.
     */
    @POST
    suspend fun postStopWatching(
        @Url url: String
    )

    @POST
    @JvmSuppressWildcards
    suspend fun postQuestion(
        @Url url: String,
        @Body body: Map<String, Any?>,
    ): Response<Any>

    @GET
    suspend fun getReactions(
        @Url url: String,
    ): Response<Reactions>

    @POST
    @JvmSuppressWildcards
    suspend fun postPollingVote(
        @Url url: String,
        @Body body: Map<String, Any?>,
    ): Response<PollExecution>
}
