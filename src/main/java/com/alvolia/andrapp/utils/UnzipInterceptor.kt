/*
 * Decompresses gzip response bodies in an OkHttp interceptor chain: each response from proceed
 * passes through unchanged when it has no body or no Content-Encoding header, and is otherwise
 * rebuilt with a gunzipping body.
 */
package com.alvolia.andrapp.utils

import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.http.RealResponseBody

import okio.GzipSource
import okio.Okio

class UnzipInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        return unzip(response)
    }

    private fun unzip(response: Response): Response {
        if (response.body()==null) {
            return response;
        }
        // The "*" default marks an absent header; any present encoding value is read as gzip.
        if (response.header("Content-Encoding", "*") == "*") {
            return response;
        }
        response.body()!!.contentLength()
        // Decompression is lazy, happening as the new body is read.
        val source = GzipSource(response.body()!!.source())

        // Content-Encoding and Content-Length describe the compressed body, so they are dropped and
        // the decompressed length is unknown (-1).
        val headers: Headers = response.headers().newBuilder().removeAll("Content-Encoding").removeAll("Content-Length").build()
        return response.newBuilder().headers(headers)
            .body(RealResponseBody(response.header("Content-Type"), -1L, Okio.buffer(source)))
            .build();
    }
}
