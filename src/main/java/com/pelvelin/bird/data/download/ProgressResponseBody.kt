/*
 * Wraps a response body so every read through source() also reports cumulative progress to the
 * listener.
 */
package com.pelvelin.bird.data.download

import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio

/**
 * Passes the body through, telling the listener the bytes read so far, the total and whether it is done.
 */
class ProgressResponseBody(
    private val responseBody: ResponseBody?,
    private val progressListener: ProgressListener
) : ResponseBody() {

    /**
     * Built once on first use, so the running total lives in the one wrapped source that every
     * caller reads.
     */
    private val bufferedSource: BufferedSource by lazy {
        Okio.buffer(object : ForwardingSource(responseBody!!.source()) {
            var totalBytesRead = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                // The end-of-stream -1 is not added, so the total counts only bytes actually read.
                if (bytesRead != -1L) totalBytesRead += bytesRead
                // Called on every read, including the final one that returns -1 with done set;
                // contentLength is -1 when the length is unknown.
                progressListener.update(totalBytesRead, contentLength(), bytesRead == -1L)
                return bytesRead
            }
        })
    }

    override fun contentType() = responseBody!!.contentType()

    override fun contentLength() = responseBody!!.contentLength()

    override fun source() = bufferedSource
}
