// Stand-in for ExoPlayer's okhttp extension (not served for ExoPlayer 2.14.2): a DataSource.Factory
// that makes ExoPlayer's own DefaultHttpDataSource with the given user agent, listener and the
// client's timeouts.
package com.google.android.exoplayer2.ext.okhttp

import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.TransferListener
import okhttp3.CacheControl
import okhttp3.OkHttpClient

class OkHttpDataSourceFactory(
    private val client: OkHttpClient,
    private val userAgent: String,
    private val listener: TransferListener?,
    private val cacheControl: CacheControl?
) : DataSource.Factory {

    override fun createDataSource(): DataSource {
        val factory = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setConnectTimeoutMs(client.connectTimeoutMillis())
            .setReadTimeoutMs(client.readTimeoutMillis())
            .setTransferListener(listener)
        if (cacheControl != null) {
            factory.setDefaultRequestProperties(mapOf("Cache-Control" to cacheControl.toString()))
        }
        return factory.createDataSource()
    }
}
