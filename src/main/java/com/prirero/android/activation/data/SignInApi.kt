package com.prirero.android.activation.data

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.NullNode
import com.prirero.android.api.DirectoryService
import com.prirero.android.models.MeDoc

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.IOException

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Client of the sign-in services: activation info, policies, accounts, e-mail activation and
 * invitations. They live beside the directory service, so its URL (and the override of the
 * diagnostics screen) points at them too. Replies are JSON; a non-2xx reply fails the Single with
 * a SignInException that carries the status and the reply body.
 */
object SignInApi {

    class SignInException(val code: Int, val body: JsonNode) : IOException("Sign-in service replied $code")

    private const val API = "/api/v1/"
    private val JSON_TYPE = MediaType.get("application/json; charset=utf-8")
    private val client = OkHttpClient()
    val mapper = ObjectMapper()

    fun get(path: String, token: String? = null, tag: Any? = null): Single<JsonNode> =
            call(path, null, token, tag)

    fun post(path: String, body: Map<String, Any?>, token: String? = null, tag: Any? = null): Single<JsonNode> =
            call(path, body, token, tag)

    /**
     * POSTs a sign-in (password or PIN) and keeps the reply's token as the e-mail account; gives
     * the e-mail on the main thread.
     */
    fun signIn(path: String, body: Map<String, Any?>, email: String): Single<String> =
            post(path, body)
                    .flatMap { reply -> MeDoc.get().flatMapCompletable { it.storeEmailAccount(email, reply.path("token").asText()) }.toSingleDefault(email) }
                    .observeOn(AndroidSchedulers.mainThread())

    /** The message of a sign-in error reply, or null. */
    fun messageOf(error: Throwable): String? =
            (error as? SignInException)?.body?.path("message")?.asText()?.takeIf { it.isNotEmpty() }

    fun cancel(tag: Any) {
        client.dispatcher().queuedCalls().filter { it.request().tag() == tag }.forEach { it.cancel() }
        client.dispatcher().runningCalls().filter { it.request().tag() == tag }.forEach { it.cancel() }
    }

    /**
     * Runs the request on the io scheduler and hands the reply to the main thread.
     */
    private fun call(path: String, body: Map<String, Any?>?, token: String?, tag: Any?): Single<JsonNode> =
            Single.fromCallable { execute(path, body, token, tag) }
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /**
     * Runs the request on the calling thread: a POST with a body, else a GET.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun execute(path: String, body: Map<String, Any?>?, token: String?, tag: Any?): JsonNode {
        val builder = Request.Builder().url(DirectoryService.getDsUrl().trimEnd('/') + API + path)
        if (token != null) {
            builder.header("Authorization", "Bearer $token")
        }
        if (tag != null) {
            builder.tag(tag)
        }
        if (body != null) {
            builder.post(RequestBody.create(JSON_TYPE, mapper.writeValueAsString(body)))
        }
        return client.newCall(builder.build()).execute().use { response ->
            val text = response.body()?.string().orEmpty()
            val json = if (text.isBlank()) NullNode.instance else mapper.readTree(text)
            if (!response.isSuccessful) {
                throw SignInException(response.code(), json)
            }
            json
        }
    }
}
