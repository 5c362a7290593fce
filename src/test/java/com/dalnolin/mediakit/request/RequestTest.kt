/*
 * Starts a JDK HttpServer on a free loopback port whose handler echoes the request method, the
 * query string and the body. It then checks that GetRequest and PostRequest carry those parts
 * through to it. The server is stopped in finally, so a failed assertion does not leave the port
 * bound.
 */
package com.dalnolin.mediakit.request

import com.sun.net.httpserver.HttpServer
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.InetSocketAddress

class RequestTest {

    @Test
    fun getAndPostRunAgainstLocalServer() {
        // Port 0 lets the system pick a free port, which is read back through server.address.port
        // when the URL is built.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val reply = "${ex.requestMethod} ${ex.requestURI.query} ${ex.requestBody.readBytes().decodeToString()}".toByteArray()
            ex.sendResponseHeaders(200, reply.size.toLong())
            ex.responseBody.use { it.write(reply) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/echo?a=1"
            // A GET sends no body, so its echo ends in a trailing space: "GET a=1 ".
            GetRequest<String>(url).execute().use { assertEquals("GET a=1 ", it.body!!.string()) }
            PostRequest<String>(url).upRequestBody("hi".toRequestBody()).execute().use {
                assertEquals("POST a=1 hi", it.body!!.string())
            }
        } finally {
            server.stop(0)
        }
    }
}
