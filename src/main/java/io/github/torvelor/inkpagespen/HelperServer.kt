/*
 * Runs a loopback-only HTTP/1.1 server on plain sockets that hands a request's method, path and
 * body to the handle callback and sends back its string as a JSON 200 response. start runs a
 * daemon accept loop that rebinds after an error with a one-second pause, and serves each accepted
 * connection on its own daemon thread. stop clears running and closes the shared socket, which
 * ends the blocking accept. Requests whose Origin header differs from ORIGIN get 403, and OPTIONS
 * gets a 204 preflight carrying the CORS headers.
 */
package io.github.torvelor.inkpagespen

import android.util.Log
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import kotlin.concurrent.thread

/** Loopback JSON endpoint (HTTP/1.1 + CORS) on plain sockets. */
class HelperServer(
    private val port: Int,
    private val handle: (method: String, path: String, body: String) -> String,
) {
    @Volatile private var running = false
    @Volatile private var socket: ServerSocket? = null

    fun start() {
        running = true
        thread(isDaemon = true, name = "inkpages-pen-http") {
            while (running) {
                try {
                    ServerSocket(port, 16, InetAddress.getByName("127.0.0.1")).also { socket = it }.use { s ->
                        while (running) {
                            val c = s.accept()
                            thread(isDaemon = true) { serve(c) }
                        }
                    }
                } catch (e: Exception) {
                    // After stop closes the socket, accept throws here. Because running is then
                    // false, the loop breaks instead of retrying.
                    if (running) { Log.w(TAG, "server error, retrying", e); Thread.sleep(1000) } else break
                }
            }
        }
    }

    fun stop() {
        running = false
        try { socket?.close() } catch (e: Exception) {}
    }

    private fun serve(c: Socket) {
        c.use {
            try {
                // A client that sends nothing for 3 s gets a timeout exception. That exception is
                // not a SocketException, so it reaches the general catch and is logged.
                it.soTimeout = 3000
                val input = BufferedInputStream(it.getInputStream())
                // A missing or oversized request line closes the connection without any reply.
                val requestLine = readLine(input) ?: return@use
                val parts = requestLine.split(" ")
                if (parts.size < 2) return@use
                val method = parts[0]
                val path = parts[1]
                var contentLength = 0
                var origin: String? = null
                while (true) {
                    val line = readLine(input) ?: break
                    if (line.isEmpty()) break
                    val i = line.indexOf(':')
                    // Header names are matched case-insensitively. A Content-Length that does not
                    // parse counts as 0, so no body is read.
                    if (i > 0 && line.substring(0, i).trim().equals("content-length", true))
                        contentLength = line.substring(i + 1).trim().toIntOrNull() ?: 0
                    if (i > 0 && line.substring(0, i).trim().equals("origin", true)) origin = line.substring(i + 1).trim()
                }
                // A body over 256 KiB (262144 bytes) is dropped with no response.
                if (contentLength > 256 * 1024) return@use
                val body = ByteArray(contentLength)
                var read = 0
                while (read < contentLength) {
                    val n = input.read(body, read, contentLength - read)
                    // If the peer closes early, the body stays short. read counts only the bytes
                    // actually received, and only that many are decoded below.
                    if (n < 0) break
                    read += n
                }
                val out = it.getOutputStream()
                // A request without an Origin header passes this check.
                if (origin != null && origin != ORIGIN) {
                    out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                    return@use
                }
                if (method == "OPTIONS") {   // CORS preflight
                    out.write(("HTTP/1.1 204 No Content\r\n$CORS" +
                        "Content-Length: 0\r\nConnection: close\r\n\r\n").toByteArray())
                    out.flush()
                    return@use
                }
                val json = handle(method, path, String(body, 0, read)).toByteArray()
                out.write((
                    "HTTP/1.1 200 OK\r\n" +
                    "Content-Type: application/json\r\n" + CORS +
                    "Content-Length: ${json.size}\r\n" +
                    "Connection: close\r\n\r\n"
                ).toByteArray())
                out.write(json)
                out.flush()
            } catch (err: SocketException) {
                // socket errors are ignored
            } catch (err: Exception) {
                Log.w(TAG, "request failed", err)
            }
        }
    }

    /**
     * Reads bytes up to LF, drops every CR, and decodes the line as UTF-8. It returns null at end
     * of stream when nothing was read, or once a line passes 8192 bytes.
     */
    private fun readLine(input: InputStream): String? {
        val sb = ByteArrayOutputStream()
        while (true) {
            val ch = input.read()
            if (ch < 0) return if (sb.size() == 0) null else sb.toString("UTF-8")
            if (ch == '\n'.code) return sb.toString("UTF-8")
            if (ch != '\r'.code) sb.write(ch)
            if (sb.size() > 8192) return null   // oversized line
        }
    }

    companion object {
        const val TAG = "InkPagesPen"
        const val ORIGIN = "https://torvelor.github.io"
        private const val CORS =
            "Access-Control-Allow-Origin: $ORIGIN\r\nAccess-Control-Allow-Methods: GET, POST, OPTIONS\r\n" +
            "Access-Control-Allow-Headers: Content-Type\r\n" +
            "Access-Control-Allow-Private-Network: true\r\n"
    }
}
