/*
 * Callback receiving bytes read so far, total length and a done flag.
 */
package com.pelvelin.bird.data.download

interface ProgressListener {

    fun update(bytesRead: Long, contentLength: Long, done: Boolean)
}
