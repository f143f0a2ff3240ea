/*
 * An OkHttp interceptor that adds JSON Accept and Content-Type headers to every request. When the
 * application has an active event, it also adds the per-URL auth headers that NetworkHelper builds
 * for that event, then forwards the rebuilt request down the chain.
 */
package com.prirero.android.domain.interceptors

import com.prirero.android.PrireRoApplication
import com.prirero.android.helpers.NetworkHelper
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class HeadersInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // addHeader appends rather than replaces, so any values already set for these names remain
        // alongside.
        val headersBuilder = chain.request().newBuilder()
            .addHeader("Accept", "application/json")
            .addHeader("Content-Type", "application/json")

        val app = PrireRoApplication.getInstance()
        val activeEvent = app.activeEvent

        if (activeEvent != null) {
            val url = chain.request().url().toString()
            val map = NetworkHelper.getServerAuthHeaders(url, activeEvent)
            map.forEach {
                headersBuilder.addHeader(it.key, it.value)
            }
        }

        val request = headersBuilder.build()

        return chain.proceed(request)
    }
}
