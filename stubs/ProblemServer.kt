// A stand-in for the app maker's problem-report server, which can't be reached here: it takes a
// report posted to /problem-report, keeps each as a file in its folder and answers that it took
// it; an empty report is refused.
package com.cynedex.adt

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class ProblemServer(private val folder: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Where it answers, such as http://127.0.0.1:40123. */
    val address get() = "http://127.0.0.1:${server.address.port}"

    init {
        folder.mkdirs()
        server.createContext("/problem-report") { exchange ->
            val report = exchange.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
            val taken = exchange.requestMethod == "POST" && report.isNotBlank()
            if (taken) File(folder, "report ${folder.list()!!.size + 1}.txt").writeText(report)
            val answer = (if (taken) "Thank you, the report was received." else "An empty report was refused.").toByteArray()
            exchange.sendResponseHeaders(if (taken) 200 else 400, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    /** The reports taken so far, oldest first. */
    fun reports(): List<String> = (1..folder.list()!!.size).map { File(folder, "report $it.txt").readText() }

    fun stop() = server.stop(0)
}
