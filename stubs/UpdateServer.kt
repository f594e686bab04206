// A stand-in for the app maker's update server, which can't be reached here: from its own folder it
// serves the newest version's details at /latest (from the folder's version.txt: the version
// number, its name, the APK's file name, then what's new, a line each, with the APK's size added
// after the name) and the APK it names.
package com.cynedex.adt

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class UpdateServer(private val folder: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Where it answers, such as http://127.0.0.1:40123. */
    val address get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val name = URLDecoder.decode(exchange.requestURI.rawPath.removePrefix("/"), "UTF-8")
            val version = File(folder, "version.txt")
            val body: ByteArray? = when {
                name == "latest" && version.exists() -> version.readLines().let { lines ->
                    (listOf(lines[0], lines[1], File(folder, lines[2]).length().toString()) + lines.drop(2)).joinToString("\n").toByteArray()
                }
                name.isNotEmpty() && !name.contains('/') && name != "version.txt" && File(folder, name).isFile -> File(folder, name).readBytes()
                else -> null
            }
            exchange.sendResponseHeaders(if (body == null) 404 else 200, (body?.size ?: -1).toLong())
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
