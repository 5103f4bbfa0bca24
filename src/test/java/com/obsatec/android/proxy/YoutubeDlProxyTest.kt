/*
 * Exercises the YoutubeDL singleton in two setups. In the first, with classes loaded normally,
 * getInfo and execute throw IllegalStateException before init. After init, an unsupported URL
 * scheme yields empty info, the test URL yields four formats, and execute reports progress through
 * the callback. The second test reloads the package's classes through a child-first ClassLoader
 * that refuses one outside package prefix, then drives the same API by reflection. It expects
 * empty info from getInfo, and from execute a ClassNotFoundException raised before any callback.
 */
package com.obsatec.android.proxy

import android.content.Context
import com.obsatec.android.proxy.youtubedl.DownloadProgressCallback
import com.obsatec.android.proxy.youtubedl.YoutubeDL
import com.obsatec.android.proxy.youtubedl.YoutubeDLRequest
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class YoutubeDlProxyTest {
    private val url = "https://example.com/v/clip.mp4?duration=8"

    @Test
    fun throughStandIn() {
        val dl = YoutubeDL.getInstance()
        val seen = mutableListOf<Pair<Float, Long>>()
        val lines = mutableListOf<String?>()
        val cb = object : DownloadProgressCallback {
            override fun onProgressUpdate(progress: Float, etaInSeconds: Long, line: String?) {
                seen += progress to etaInSeconds
                lines += line
            }
        }
        val req = YoutubeDLRequest(url).apply { addOption("-f", "720p") }
        assertThrows(IllegalStateException::class.java) { dl.getInfo(url) }
        assertThrows(IllegalStateException::class.java) { dl.execute(req, cb) }
        // The failed calls before init never reach the callback.
        assertEquals(0, seen.size)
        dl.init(RuntimeEnvironment.getApplication())
        val bad = dl.getInfo("ftp://example.com/a")
        // An ftp URL gives an empty title and no formats instead of throwing.
        assertEquals("" to 0, bad.title to bad.formats.size)
        val info = dl.getInfo(url)
        assertEquals("clip", info.title)
        assertEquals(listOf("360p", "720p", "1080p", "audio"), info.formats.map { it.formatId })
        // Index 1 is the "720p" format, the same one the request selects with -f.
        val f = info.formats[1]
        assertEquals(listOf<Any>(1036800L, 720, "720p", "mp4a", "avc1"),
            listOf(f.fileSize, f.height, f.formatNote, f.acodec, f.vcodec))
        dl.execute(req, cb)
        assertEquals(listOf(0f to 2L, 25f to 1L, 50f to 1L, 75f to 1L, 100f to 0L), seen)
        // Each progress line names the selected format's fileSize, which ties execute to the -f
        // option.
        assertTrue(lines.all { it!!.contains("of 1036800 bytes") })
    }

    @Test
    fun withoutStandIn() {
        val pkg = YoutubeDL::class.java.`package`.name + "."
        // Child-first loader: classes of the YoutubeDL package are defined here from the parent's
        // class bytes, so their own references come back to this loader and hit the refusal below.
        val loader = object : ClassLoader(javaClass.classLoader) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
                when {
                    name.startsWith("com.yausername.") -> throw ClassNotFoundException(name)
                    !name.startsWith(pkg) -> super.loadClass(name, resolve)
                    else -> findLoadedClass(name) ?: parent.getResourceAsStream(name.replace('.', '/') + ".class")!!
                        .use { it.readBytes() }.let { defineClass(name, it, 0, it.size) }
                }
            }
        }
        // These Class objects differ from the test's compiled types, so casting would fail with
        // ClassCastException and every call has to go through reflection.
        val dl = loader.loadClass(pkg + "YoutubeDL").getMethod("getInstance").invoke(null)
        val c = dl.javaClass
        c.getMethod("init", Context::class.java).invoke(dl, RuntimeEnvironment.getApplication())
        val info = c.getMethod("getInfo", String::class.java).invoke(dl, url)
        assertEquals("", info.javaClass.getMethod("getTitle").invoke(info))
        assertEquals(emptyList<Any>(), info.javaClass.getMethod("getFormats").invoke(info))
        val req = loader.loadClass(pkg + "YoutubeDLRequest").getConstructor(String::class.java).newInstance(url)
        req.javaClass.getMethod("addOption", String::class.java, String::class.java).invoke(req, "-f", "720p")
        val cbClass = loader.loadClass(pkg + "DownloadProgressCallback")
        var calls = 0
        // The proxy only counts calls, so any callback invocation would show up in calls.
        val cb = Proxy.newProxyInstance(loader, arrayOf(cbClass)) { _, _, _ -> calls++; null }
        val e = assertThrows(InvocationTargetException::class.java) { c.getMethod("execute", req.javaClass, cbClass).invoke(dl, req, cb) }
        // Method.invoke wraps what execute throws, so the cause is read from targetException.
        assertTrue(e.targetException is ClassNotFoundException)
        assertEquals(0, calls)
    }
}
