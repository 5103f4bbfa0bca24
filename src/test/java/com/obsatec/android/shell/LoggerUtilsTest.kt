/*
 * Checks that log() leaves the log directory empty, that releaseLog() writes one file named by a
 * 13-digit number, an underscore and the tag, holding the message, and that the directory is cut
 * to 500 files by dropping the lowest names.
 */
package com.obsatec.android.shell

import com.obsatec.android.utils.LoggerUtils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoggerUtilsTest {
    @Test
    fun writesAndTrimsLogs() {
        val c = RuntimeEnvironment.getApplication()
        val dir = LoggerUtils.getDirectory(c)
        LoggerUtils.log(c, "x", "y")
        LoggerUtils.log(c, "a", "req", 500, "err")
        assertTrue(dir.list().isNullOrEmpty())
        LoggerUtils.releaseLog(c, "first", "hello")
        val first = dir.listFiles()!!.single()
        assertTrue(first.name.matches(Regex("\\d{13}_first")))
        assertEquals("hello", first.readText())
        repeat(510) { File(dir, "1500000000%03d_old".format(it)).writeText("") }
        repeat(8) { LoggerUtils.releaseLog(c, "n$it", "") }
        assertEquals(519, dir.list()!!.size)
        // The 510 seeded files, the first log and eight new ones make 519 with no trimming. This
        // ninth call makes 520, and the 20 lowest names, 1500000000000_old to 1500000000019_old,
        // are removed, while the newer first log stays.
        LoggerUtils.releaseLog(c, "n8", "")
        val names = dir.list()!!.toSet()
        assertEquals(500, names.size)
        assertTrue(first.name in names && "1500000000020_old" in names && "1500000000019_old" !in names)
    }
}
