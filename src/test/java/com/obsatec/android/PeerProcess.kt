package com.obsatec.android

import org.junit.Assume
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.concurrent.thread

/**
 * Runs the local peer (stubs.peer.LocalPeer) in a JVM of its own, since libtorrent's native library
 * loads once per JVM and the engine under test holds it here. It connects to [appPort] on 127.0.0.1.
 * Only x86_64 has libtorrent4j's Linux native library: elsewhere the calling test is skipped.
 */
class PeerProcess(val appPort: Int) : AutoCloseable {
    class Item(val name: String, val infoHash: String, val magnet: String, val torrentFile: File)

    val items = ArrayList<Item>()
    private val process: Process

    init {
        Assume.assumeTrue(hasNativeLibrary())
        val dir = Files.createTempDirectory("peer").toFile()
        process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
            "-Dlibtorrent4j.jni.path=" + System.getProperty("libtorrent4j.jni.path"),
            "-cp", System.getProperty("java.class.path"), "stubs.peer.LocalPeer",
            File(dir, "work").path, File(dir, "torrents").path, appPort.toString())
            .redirectErrorStream(true).start()
        val reader = process.inputStream.bufferedReader()
        while (true) {
            val line = reader.readLine() ?: error("the local peer ended before READY")
            if (line == "READY") break
            val parts = line.split(" ")
            if (parts[0] == "ITEM") items += Item(parts[1], parts[2], parts[3], File(parts[4]))
        }
        thread(isDaemon = true) { reader.forEachLine { } }
    }

    fun item(name: String) = items.first { it.name == name }

    override fun close() = process.destroy()

    companion object {
        fun hasNativeLibrary() = System.getProperty("os.arch") in setOf("amd64", "x86_64")

        fun freePort() = ServerSocket(0).use { it.localPort }
    }
}
