// Stand-in for the CyneLor measuring device, which can't be had here: a small HTTP server on 127.0.0.1 that answers
// what the app sends to the device. GET / serves its page; GET /api/config returns the settings it holds; POST
// /api/config keeps the posted JSON; GET /api/data computes measurements from its own state (its settings, its
// uptime, its counters). answerStatus, when set, answers every request with that status and a plain-text body;
// stallMillis holds each answer back that long.
package si.cynelor.setup.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

class DeviceStandIn(settings: JSONObject = JSONObject()) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val startedAtMs = System.currentTimeMillis()
    private var lastReadAtMs = 0L
    private var minPeriodMs = 0L
    private var maxPeriodMs = 0L

    @Volatile var answerStatus: Int? = null
    @Volatile var stallMillis = 0L
    @Volatile var settings: JSONObject = settings
    var configPosts = 0
        private set
    var dataReads = 0
        private set

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        Thread.sleep(stallMillis)
        answerStatus?.let { return exchange.answer(it, "device answer $it") }
        when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "GET /" -> exchange.answer(200, "<html><body>CyneLor device</body></html>")
            "GET /api/config" -> exchange.answer(200, settings.toString())
            "POST /api/config" -> {
                val posted = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                settings = JSONObject(settings.toString()).also { kept ->
                    posted.keys().forEach { key -> kept.put(key, posted.get(key)) }
                }
                configPosts += 1
                exchange.answer(200, JSONObject().put("ok", true).toString())
            }
            "GET /api/data" -> exchange.answer(200, measurements().toString())
            else -> exchange.answer(404, "not found")
        }
    }

    // Every read of /api/data counts as one wheel pulse; the periods are the gaps between reads.
    private fun measurements(): JSONObject {
        val now = System.currentTimeMillis()
        if (lastReadAtMs > 0L) {
            val period = now - lastReadAtMs
            minPeriodMs = if (minPeriodMs == 0L) period else minOf(minPeriodMs, period)
            maxPeriodMs = maxOf(maxPeriodMs, period)
        }
        lastReadAtMs = now
        dataReads += 1
        return JSONObject()
            .put("custom_name", settings.optString("custom_name"))
            .put("animal_id", settings.optString("animal_id"))
            .put("wheel_id", settings.optString("wheel_id"))
            .put("duration_ms", now - startedAtMs)
            .put("pulses", dataReads)
            .put("min_period_ms", minPeriodMs)
            .put("max_period_ms", maxPeriodMs)
            .put("free_heap", Runtime.getRuntime().freeMemory())
            .put("uptime", now - startedAtMs)
            .put("button_presses", configPosts)
            .put("battery_value", 100 - dataReads % 100)
            .put("sleep_timer", 0)
    }

    override fun close() = server.stop(0)
}

internal fun HttpExchange.answer(status: Int, body: String) {
    val bytes = body.toByteArray(Charsets.UTF_8)
    responseHeaders.add("Content-Type", if (body.startsWith("{")) "application/json" else "text/html")
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}
