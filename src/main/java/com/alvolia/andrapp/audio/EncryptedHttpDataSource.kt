/*
 * Streams an HTTP resource through OkHttp and decrypts it on the fly with the given Cipher,
 * serving plain bytes to ExoPlayer as a DataSource. open builds the client, issues the request,
 * wraps the body in StreamingCipherInputStream, discards bytes up to the requested position and
 * works out how many bytes remain. read hands out at most that many bytes, and close tears down
 * the stream and the client. mOpened turns a repeated open into a no-op and gates the transfer-end
 * event.
 */
package com.alvolia.andrapp.audio

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.TransferListener
import java.io.EOFException
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import okhttp3.Cache
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request

class EncryptedHttpDataSource(private val mCipher: Cipher, private val mTransferListener: TransferListener?, private val context: Context) : DataSource {

    /**
     * Bytes still to serve, or -1 when the length is unbounded; read reports end of input once
     * this reaches 0.
     */
    private var mBytesRemaining: Long = 0
    private var mInputStream: StreamingCipherInputStream? = null
    private var mUri: Uri? = null

    private var mOpened: Boolean = false
    private var mDataSpec: DataSpec? = null
    private var okhttpClient: OkHttpClient? = null


    override fun addTransferListener(transferListener: TransferListener) {
        //unused
    }

    @Throws(EncryptedFileDataSourceException::class, IOException::class)
    override fun open(dataSpec: DataSpec): Long {
        // A second open without a close keeps the current stream and only reports what is left.
        if (mOpened) {
            return mBytesRemaining
        }
        mUri = dataSpec.uri
        mDataSpec = dataSpec
        createClient()
        try {
            setupInputStream()
            skipToPosition(dataSpec)
            createClient()
            computeBytesRemaining(dataSpec)
        } catch (e2: IOException) {
            setupInputStream()
            skipToPosition(dataSpec)
            computeBytesRemaining(dataSpec)
        }
        mOpened = true
        if (mTransferListener != null) {
            mTransferListener.onTransferStart(this, mDataSpec!!, false)
        }
        return mBytesRemaining
    }

    class EncryptedFileDataSourceException(cause: IOException) : IOException(cause)

    @Throws(FileNotFoundException::class, IOException::class)
    private fun setupInputStream() {
        /**
         * The request has no Range header, so every stream starts at byte 0 of the resource, and
         * reaching a position means decrypting and dropping every byte before it.
         */
        val request = Request.Builder().url(URL(mUri!!.toString())).addHeader("Connection", "keep-alive").build()
        val stream: InputStream = okhttpClient!!.newCall(request).execute().body()?.byteStream()!!
        mInputStream = StreamingCipherInputStream(stream, mCipher)
    }

    /**
     * Builds the client once per open. It uses a 150 MiB response cache under cacheDir/audio and
     * keeps up to 30 idle connections for 120 s; close() releases it.
     */
    private fun createClient() {
        if (okhttpClient != null) return
        okhttpClient = OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(15, TimeUnit.SECONDS)
                .connectionPool(ConnectionPool(30, (1000 * 120).toLong(), TimeUnit.MILLISECONDS))
                .cache(Cache(File(context.cacheDir.toString() + File.separator + "audio"), 150 * 1024 * 1024))
                .build()
    }

    @Throws(IOException::class)
    private fun skipToPosition(dataSpec: DataSpec) {
        mInputStream!!.forceSkip(dataSpec.position)
    }

    @Throws(IOException::class)
    private fun computeBytesRemaining(dataSpec: DataSpec) {
        // A length set in the DataSpec wins: a length of 4096 gives 4096. Otherwise available()
        // answers Integer.MAX_VALUE, which becomes -1, the unbounded length.
        if (dataSpec.length != -1L) {
            mBytesRemaining = dataSpec.length
            return
        }
        mBytesRemaining = mInputStream!!.available().toLong()
        if (mBytesRemaining == Integer.MAX_VALUE.toLong()) {
            mBytesRemaining = -1
        }
    }

    @Throws(EncryptedFileDataSourceException::class, IOException::class)
    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        // A zero-length request returns 0 before the remaining count is checked, so even an
        // exhausted source answers 0 rather than -1.
        if (readLength == 0) {
            return 0
        }
        if (mBytesRemaining == 0L) {
            return -1
        }
        var bytesRead: Int
        val bytesToRead = getBytesToRead(readLength)
        try {
            bytesRead = mInputStream!!.read(buffer, offset, bytesToRead)
        } catch (e: IOException) {
            bytesRead = mInputStream!!.read(buffer, offset, bytesToRead)
        }
        if (bytesRead == -1) {
            return -1
        }
        // The count shrinks only when it is bounded: 4096 remaining and a 1000-byte read leave
        // 3096.
        if (mBytesRemaining != -1L) {
            mBytesRemaining -= bytesRead.toLong()
        }
        if (mTransferListener != null) {
            mTransferListener.onBytesTransferred(this, mDataSpec!!, false, bytesRead)
        }
        return bytesRead
    }

    /**
     * Caps a request at what remains: with 3096 left, an 8192-byte request becomes 3096; with -1
     * left, the request passes through unchanged.
     */
    private fun getBytesToRead(bytesToRead: Int): Int {
        return if (mBytesRemaining == -1L) bytesToRead else Math.min(mBytesRemaining, bytesToRead.toLong()).toInt()
    }

    override fun getUri(): Uri? {
        return mUri
    }

    @Throws(EncryptedFileDataSourceException::class)
    override fun close() {
        mUri = null
        try {
            if (mInputStream != null) {
                mInputStream!!.close()
            }
        } catch (e: IOException) {
            // A failure while closing the stream is wrapped in EncryptedFileDataSourceException,
            // and the finally block still runs.
            throw EncryptedFileDataSourceException(e)
        } finally {
            mInputStream = null
            okhttpClient?.cache()?.close()
            okhttpClient = null
            // The end event fires only after a successful open, and mOpened is cleared first, so a
            // second close sends nothing.
            if (mOpened) {
                mOpened = false
                if (mTransferListener != null) {
                    mTransferListener.onTransferEnd(this, mDataSpec!!, false)
                }
            }
        }
    }

    class StreamingCipherInputStream(inp: InputStream, c: Cipher) : CipherInputStream(inp, c) {

        /**
         * A network stream's size is not known here, so this is Integer.MAX_VALUE, the unknown size.
         */
        private var mBytesAvailable: Int = Integer.MAX_VALUE

        @Throws(IOException::class)
        fun forceSkip(bytesToSkip: Long): Long {
            var skipped: Long = 0
            while (skipped < bytesToSkip) {
                var toSkip = skip(bytesToSkip - skipped)
                // skip can make no progress before the stream ends, so one byte is read to move
                // on; -1 from that read means the stream ended short of the target and raises
                // EOFException.
                if (toSkip == 0L) {
                    val bytesRead = read()
                    if (bytesRead == -1) {
                        throw EOFException()
                    }
                    skipped++
                } else {
                    skipped += toSkip
                }
            }
            return skipped
        }

        @Throws(IOException::class)
        override fun available(): Int {
            return mBytesAvailable
        }
    }
}
