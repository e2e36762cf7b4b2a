package com.alvolia.andrapp.audio

import android.net.Uri
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.TransferListener
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import javax.crypto.Cipher
import javax.crypto.CipherInputStream

/**
 * Reads a downloaded track file, encrypted from its first byte with AES/CTR/NoPadding, and
 * decrypts it with mCipher. mBytesRemaining is -1 when the length is unknown and 0 once a bounded
 * read is finished.
 *
 * CTR lets a read start anywhere: the file is opened at the 16-byte block that holds the position,
 * the cipher's counter is brought to that block and the bytes of the block before the position
 * are dropped. The Cipher does not give out its key, so it cannot be initialised again with a
 * computed counter; doFinal resets it to its initial counter instead, and the counter is advanced
 * by running the keystream of the earlier blocks over zeros. The file bytes before the block are
 * never read.
 */
class EncryptedDataSource(private val mCipher: Cipher, private val mTransferListener: TransferListener?) : DataSource {

    private var mBytesRemaining: Long = 0
    private var mInputStream: CipherInputStream? = null
    private var mUri: Uri? = null

    private var mOpened: Boolean = false
    private var mDataSpec: DataSpec? = null


    override fun addTransferListener(transferListener: TransferListener) {
        //unused
    }

    @Throws(EncryptedFileDataSourceException::class, IOException::class)
    override fun open(dataSpec: DataSpec): Long {
        // A second open before close returns the current count and keeps the existing stream and
        // position.
        if (mOpened) {
            return mBytesRemaining
        }
        mUri = dataSpec.uri
        mDataSpec = dataSpec
        val file = File(dataSpec.uri.path!!)
        try {
            setupInputStream(file, dataSpec.position)
            computeBytesRemaining(file, dataSpec)
        } catch (e: IOException) {
            throw EncryptedFileDataSourceException(e)
        }
        mOpened = true
        if (mTransferListener != null) {
            mTransferListener.onTransferStart(this, dataSpec, false)
        }
        return mBytesRemaining
    }

    class EncryptedFileDataSourceException(cause: IOException) : IOException(cause)

    @Throws(FileNotFoundException::class, IOException::class)
    private fun setupInputStream(file: File, position: Long) {
        // For example, position 100 opens the file at byte 96 (block 6) and drops 4 bytes.
        val blockStart = position - position % AES_BLOCK_SIZE
        val fileStream = FileInputStream(file)
        fileStream.channel.position(blockStart)
        moveCounterTo(blockStart)
        mInputStream = CipherInputStream(fileStream, mCipher)
        skipFully(position - blockStart)
    }

    /**
     * Resets mCipher to the counter it was initialised with, then steps it over blockStart bytes,
     * a multiple of the block size, so it decrypts the block at blockStart next.
     */
    private fun moveCounterTo(blockStart: Long) {
        mCipher.doFinal()
        val zeros = ByteArray(SKIP_BUFFER_SIZE)
        val dropped = ByteArray(SKIP_BUFFER_SIZE + AES_BLOCK_SIZE)
        var left = blockStart
        while (left > 0) {
            val step = Math.min(left, SKIP_BUFFER_SIZE.toLong()).toInt()
            mCipher.update(zeros, 0, step, dropped)
            left -= step
        }
    }

    @Throws(IOException::class)
    private fun skipFully(bytesToSkip: Long) {
        val dropped = ByteArray(AES_BLOCK_SIZE)
        var skipped: Long = 0
        while (skipped < bytesToSkip) {
            val bytesRead = mInputStream!!.read(dropped, 0, (bytesToSkip - skipped).toInt())
            // Reaching the end before the position throws EOFException.
            if (bytesRead == -1) {
                throw EOFException()
            }
            skipped += bytesRead
        }
    }

    @Throws(IOException::class)
    private fun computeBytesRemaining(file: File, dataSpec: DataSpec) {
        // A length of -1 means unbounded, so the rest of the file from the position is used.
        if (dataSpec.length != -1L) {
            mBytesRemaining = dataSpec.length
            return
        }
        mBytesRemaining = file.length() - dataSpec.position
        // A position past the end of the file
        if (mBytesRemaining < 0) {
            throw EOFException()
        }
    }

    @Throws(EncryptedFileDataSourceException::class, IOException::class)
    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        if (readLength == 0) {
            return 0
        }
        if (mBytesRemaining == 0L) {
            return -1
        }
        val bytesToRead = getBytesToRead(readLength)
        val bytesRead: Int = try {
            mInputStream!!.read(buffer, offset, bytesToRead)
        } catch (e: IOException) {
            throw EncryptedFileDataSourceException(e)
        }
        if (bytesRead == -1) {
            return -1
        }
        // An unknown length (-1) is never counted down, so only end of stream ends the read.
        if (mBytesRemaining != -1L) {
            mBytesRemaining -= bytesRead.toLong()
        }
        if (mTransferListener != null) {
            mTransferListener.onBytesTransferred(this, mDataSpec!!, false, bytesRead)
        }
        return bytesRead
    }

    private fun getBytesToRead(bytesToRead: Int): Int {
        // For example, 100 bytes remaining with readLength 4096 reads 100.
        return if (mBytesRemaining == -1L) bytesToRead else Math.min(mBytesRemaining, bytesToRead.toLong()).toInt()
    }

    override fun getUri(): Uri? {
        return mUri
    }

    @Throws(EncryptedFileDataSourceException::class)
    override fun close() {
        mUri = null
        try {
            // Closing the CipherInputStream also closes the file and calls doFinal on mCipher.
            if (mInputStream != null) {
                mInputStream!!.close()
            }
        } catch (e: IOException) {
            throw EncryptedFileDataSourceException(e)
        } finally {
            mInputStream = null
            if (mOpened) {
                mOpened = false
                if (mTransferListener != null) {
                    mTransferListener.onTransferEnd(this, mDataSpec!!, false)
                }
            }
        }
    }

    companion object {
        private const val AES_BLOCK_SIZE = 16
        private const val SKIP_BUFFER_SIZE = 64 * 1024
    }
}
