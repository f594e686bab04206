// A stand-in for the computer the phone syncs with (the app's desktop version), which can't be had
// here: it answers the phone's broadcast with its name and port, and takes a sync (the phone's id,
// its name and its data), keeping its own copy of the data in its folder: it adds what the phone
// sent that it hasn't got and answers with its data. A phone it hasn't allowed yet gets ASKING
// until allow (or allowAll) lets it in; one it refused gets NO; with syncing off, OFF; while it
// syncs with another phone, BUSY.
package com.cynedex.adt

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread

class SyncComputer(private val folder: File, val name: String, private val allowAll: Boolean = false) {
    val key = "desktop-" + name.filter { it.isLetterOrDigit() }.lowercase()
    private val udp = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val allowed = mutableSetOf<String>()
    private val refused = mutableSetOf<String>()
    private val busy = ReentrantLock()
    /** The phones that asked to sync and haven't been allowed yet. */
    val asking = mutableSetOf<String>()
    var syncingOn = true

    /** Where the phone's broadcast should go: its settings line "sync address". */
    val findAddress get() = "127.0.0.1:${udp.localPort}"

    init {
        folder.mkdirs()
        thread(isDaemon = true) {
            val buffer = ByteArray(1024)
            while (!udp.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try { udp.receive(packet) } catch (closed: Exception) { break }
                if (!String(packet.data, 0, packet.length).startsWith("ADT SYNC FIND ")) continue
                val answer = "ADT SYNC HERE ${http.address.port}\t$key\t$name".toByteArray()
                udp.send(DatagramPacket(answer, answer.size, packet.socketAddress))
            }
        }
        http.createContext("/sync") { exchange ->
            val body = exchange.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
            val phone = body.substringBefore("\n")
            val answer = when {
                !syncingOn -> "OFF"
                phone in refused -> "NO"
                !allowAll && phone !in allowed -> { asking += phone; "ASKING" }
                !busy.tryLock() -> "BUSY"
                else -> try { "DATA\n" + take(body.substringAfter("\n").substringAfter("\n")) } finally { busy.unlock() }
            }.toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        http.start()
    }

    fun allow(phone: String) { allowed += phone; asking -= phone }
    fun refuse(phone: String) { refused += phone; asking -= phone }
    fun stop() { udp.close(); http.stop(0) }

    /** Adds the lines the phone sent that this copy hasn't got, then answers with the whole copy. */
    private fun take(bundle: String): String {
        var at = 0
        while (bundle.startsWith("FILE ", at)) {
            val nameEnd = bundle.indexOf('\n', at)
            val sizeEnd = bundle.indexOf('\n', nameEnd + 1)
            val file = File(folder, bundle.substring(at + 5, nameEnd))
            val bytes = bundle.substring(sizeEnd + 1).toByteArray().copyOf(bundle.substring(nameEnd + 1, sizeEnd).toInt())
            val theirs = bytes.toString(Charsets.UTF_8).lines().filter { it.isNotEmpty() }
            val mine = if (file.exists()) file.readLines().filter { it.isNotEmpty() } else emptyList()
            var all = mine + theirs.filter { it !in mine }
            // Lists whose lines begin with a time stay in time order.
            if (all.all { it.substringBefore("\t").toLongOrNull() != null }) all = all.sortedBy { it.substringBefore("\t").toLong() }
            file.writeText(all.joinToString("") { it + "\n" })
            at = sizeEnd + 1 + bytes.toString(Charsets.UTF_8).length
        }
        return folder.listFiles()!!.sortedBy { it.name }.joinToString("") { f ->
            val bytes = f.readBytes()
            "FILE ${f.name}\n${bytes.size}\n" + bytes.toString(Charsets.UTF_8)
        }
    }
}
