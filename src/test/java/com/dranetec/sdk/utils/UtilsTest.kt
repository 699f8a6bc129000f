/*
 * Checks two utilities under Robolectric. A background task that throws does not stop later ones.
 * Time round-trips millisecond timestamps through ISO-8601 text while four threads convert at
 * once.
 */
package com.dranetec.sdk.utils

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    @Test
    fun backgroundWorkGoesOnAfterOneTaskFails() = runBlocking {
        // join waits for the failing job to end before the next launch.
        Util.launchInBackground { throw IllegalStateException("one failed task") }.join()
        val next = Util.launchInBackground {}
        next.join()
        assertFalse(next.isCancelled)
    }

    @Test
    fun timesAreWrittenAndReadRightOnManyThreadsAtOnce() {
        val wrong = AtomicInteger()
        (1..4).map { t ->
            thread {
                // Thread t starts t days apart and steps 1001 ms, so the millisecond part varies.
                // For example, t=1, i=2 gives 1_700_086_402_002.
                repeat(2000) { i ->
                    val ms = 1_700_000_000_000L + t * 86_400_000L + i * 1_001L
                    if (Time.fromString(Time.fromTimestamp(ms).iso8601)?.timestamp != ms) wrong.incrementAndGet()
                }
            }
        }.forEach { it.join() }
        assertEquals(0, wrong.get())
    }
}
