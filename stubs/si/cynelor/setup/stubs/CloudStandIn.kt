// Stand-in for the cloud setup-confirmation API, which can't be had here. It listens on 127.0.0.1 over plain HTTP
// and over HTTPS with a self-signed certificate made at start with the JDK's keytool, which the phone does not
// trust, so the app's HTTPS attempt fails at the handshake and its HTTP fallback runs. A POST of the confirmation
// JSON is checked for the fields the cloud needs; an accepted one is kept and answered with ok, a message made from
// it and email_sent (a mail goes out once per e-mail and device); a refused one gets an HTTP error with "error".
package si.cynelor.setup.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class CloudStandIn : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val accepted = mutableListOf<JSONObject>()

    val httpUrl: String get() = "http://127.0.0.1:${http.address.port}$PATH"
    val httpsUrl: String get() = "https://127.0.0.1:${https.address.port}$PATH"

    init {
        https.httpsConfigurator = HttpsConfigurator(selfSignedContext())
        listOf(http, https).forEach { server ->
            server.createContext(PATH) { exchange -> exchange.use { handle(it) } }
            server.start()
        }
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return exchange.answer(405, refusal("method_not_allowed", "Use POST."))
        val json = runCatching { JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) }
            .getOrElse { return exchange.answer(400, refusal("invalid_json", "The body is not JSON.")) }
        val missing = REQUIRED.filter { json.optString(it).isBlank() }
        if (missing.isNotEmpty()) {
            return exchange.answer(422, refusal("missing_fields", "Missing: ${missing.joinToString()}."))
        }
        if (!json.getString("user_email").matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) {
            return exchange.answer(422, refusal("invalid_email", "The user e-mail is not valid."))
        }
        val emailSent = accepted.none {
            it.getString("user_email") == json.getString("user_email") &&
                it.getString("wheel_id") == json.getString("wheel_id")
        }
        accepted += json
        val message = "Wheel ${json.getString("wheel_id")} of animal ${json.getString("animal_id")} is set up on " +
            "Wi-Fi ${json.getString("wifi_ssid")}, uploading every ${json.optInt("upload_interval_min")} min."
        exchange.answer(200, JSONObject().put("ok", true).put("message", message).put("email_sent", emailSent).toString())
    }

    private fun refusal(error: String, message: String) =
        JSONObject().put("ok", false).put("error", error).put("message", message).toString()

    private fun selfSignedContext(): SSLContext {
        val store = File.createTempFile("cloud-stand-in", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", store.path,
            "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).redirectErrorStream(true).start()
        check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, PASSWORD.toCharArray()) }
        return SSLContext.getInstance("TLS", "SunJSSE").apply { init(managers.keyManagers, null, null) }
    }

    override fun close() {
        http.stop(0)
        https.stop(0)
    }

    private companion object {
        const val PATH = "/cynelor/api/setup-confirmation"
        const val PASSWORD = "stand-in"
        val REQUIRED = listOf("user_email", "wifi_ssid", "animal_id", "wheel_id", "app_package", "confirmation_reason")
    }
}
