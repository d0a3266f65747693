package com.pelvelin.bird

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import server.StubServer

/** The stand-in server, started once on a free port; the "bird.server" setting points both Configs at it. */
val stubServer: StubServer by lazy { StubServer(0).also { System.setProperty("bird.server", it.url()) } }

/** Lets the main looper run until the condition holds, waiting for the server's answers; at most 10 s. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}
