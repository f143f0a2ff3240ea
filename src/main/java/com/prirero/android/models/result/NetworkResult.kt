package com.prirero.android.models.result

/**
 * The outcome of a call to the node: its body, or the exception with the HTTP code if there was
 * one.
 */
sealed class NetworkResult<out T> {
    data class Success<out T>(val data: T?) : NetworkResult<T>()
    data class Error(val exception: Exception, val code: Int? = null) : NetworkResult<Nothing>()
}
