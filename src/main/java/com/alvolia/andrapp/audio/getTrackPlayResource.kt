/*
 * Chooses the ExoPlayer media source for a track from a Bundle with the keys
 * getTrackMediaDataBundle writes. A local file, named by the SHA-1 of book id, track id and track
 * number, is played when it is over 5000 bytes and the book is marked downloaded, through a
 * decrypting data source when an enc marker sits beside it. Otherwise a streaming URL is fetched
 * from the books API and played over OkHttp, through the shared SimpleCache when
 * online_play_caching is on, its default. Null means neither a usable file nor a URL.
 */
package com.alvolia.andrapp.audio

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.alvolia.andrapp.R
import com.alvolia.andrapp.api.BooksApi
import com.alvolia.andrapp.objects.books.TrackStore
import com.alvolia.andrapp.utils.HashUtils
import com.alvolia.andrapp.utils.NetworkConn
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.FileDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import java.io.File
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.OkHttpClient

class getTrackPlayResource(
    private val context: Context,
    private val simpleCacheInstance: SimpleCache,
    private val plainFallback: Boolean = false
) {

    fun getResource(extras: Bundle): ProgressiveMediaSource? {
        val externalStorage = context.getExternalFilesDir("").toString()
        val preferences = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        val dir = preferences.getString("books_storage_dir", "$externalStorage/books")!!
        val downloadedBooks = context.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE)
        // The downloaded flag is a Boolean stored under the book id as a string key.
        val isBookDownloaded = downloadedBooks.getBoolean(extras.getLong("book_id").toString(), false)

        //Если скачаны то играть из файла
        val file_name =
            HashUtils.sha1("${extras.getLong("book_id")}${extras.getLong("track_id")}${extras.getString("track_number")}")
        // The same path is rebuilt as a Uri string below, so this File and that Uri must name the
        // same location.
        val file = File("$dir${File.separator}${extras.getLong("book_id")}", file_name)
        val dec = File("$dir${File.separator}${extras.getLong("book_id")}", "enc")
        return if (file.exists() && file.isFile and (file.length() > 5000) && isBookDownloaded) {
            // The encrypted path is used when the marker exists, unless plainFallback is set and the
            // marker is a regular file; then the file is read as plain.
            if ((dec.exists() || dec.isFile) and (plainFallback && dec.exists() && dec.isFile).not()) {
                //add encripted data source factory
                val cipher = Cipher.getInstance("AES/CTR/NoPadding", "BC")
                // Key and IV are the UTF-8 bytes of string resources; AES needs a 16, 24 or 32
                // byte key and a 16 byte IV, or init throws.
                val skeySpec =
                    SecretKeySpec(context.resources.getString(R.string.encsec).toByteArray(), "AES")
                val ivSpec = IvParameterSpec(context.resources.getString(R.string.enciv).toByteArray())
                // One cipher, initialised here with the BC provider, is passed to every
                // EncryptedDataSource the factory creates.
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec)
                val encDatasourceFactory = object : DataSource.Factory {
                    override fun createDataSource(): DataSource {
                        return EncryptedDataSource(cipher, null)
                    }
                }
                val factory = ProgressiveMediaSource.Factory(encDatasourceFactory)
                factory.createMediaSource(Uri.parse("$dir${File.separator}${extras.getLong("book_id")}${File.separator}$file_name"))

            }else {
                //without encription
                val factory = ProgressiveMediaSource.Factory(FileDataSourceFactory())
                factory.createMediaSource(Uri.parse("$dir${File.separator}${extras.getLong("book_id")}${File.separator}$file_name"))
            }
        } else {
            //Скачать и играть если не скачано
            val trackS = getTrackStore(extras.getLong("track_id"))


            // Plain OkHttp factory, used when caching is turned off.
            val factory = ProgressiveMediaSource.Factory(
                OkHttpDataSourceFactory(
                    OkHttpClient.Builder().retryOnConnectionFailure(true).build(),
                    Util.getUserAgent(context, "AlvoliaPlayer"),
                    DefaultBandwidthMeter(),
                    null
                )
            )
            //cacheimpl
            if (preferences.getBoolean("online_play_caching", true)) {
                val upstreamFactory = OkHttpDataSourceFactory(
                    OkHttpClient.Builder().retryOnConnectionFailure(true).build(),
                    Util.getUserAgent(context, "AlvoliaPlayer"),
                    DefaultBandwidthMeter(),
                    null
                )
                // Reads go to the shared SimpleCache first and fall back to the OkHttp upstream
                // for data not cached.
                val cacheFactory = CacheDataSourceFactory(simpleCacheInstance, upstreamFactory)
                val cachedFactory = ProgressiveMediaSource.Factory(cacheFactory)

                if (trackS != null) {
                    return cachedFactory.createMediaSource(Uri.parse(trackS.download_url))
                }
            }


            if (trackS != null) {
                return factory.createMediaSource(Uri.parse(trackS.download_url))
            }


            // Reached when the API gives no track store for this id.
            return null
        }
    }

    /**
     * Blocks the caller until a worker thread's API call ends and returns its result; the quality
     * setting read depends on whether the connection is Wi-Fi, with medium as default.
     */
    private fun getTrackStore(track_id: Long): TrackStore? {
        val api = BooksApi(context)
        var ok: TrackStore? = null

        Thread(Runnable {
            if (NetworkConn.isWifi(context)) {
                val preferences =
                    context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                val quality = preferences.getString("online_wifi_quality", "medium")
                ok = api.playTrack(track_id, quality!!)
            } else {
                //Get qual
                val preferences =
                    context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                val quality = preferences.getString("online_mobile_quality", "medium")
                ok = api.playTrack(track_id, quality!!)
            }
        }).apply {
            start()
            // join also makes the worker's write to ok visible to this thread before it is
            // returned.
            join()
        }
        return ok
    }
}
