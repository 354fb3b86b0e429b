// Stand-in for the cloud setup-confirmation API, which can't be had here. It listens on 127.0.0.1 over plain HTTP,
// and over TLS with a self-signed certificate made at start with the JDK's keytool: the phone does not trust it, so
// the app's HTTPS attempt fails at the handshake and its HTTP fallback runs (the TLS listener only handshakes). A POST of the confirmation
// JSON is checked for the fields the cloud needs; an accepted one is kept and answered with ok, a message made from
// it and email_sent (a mail goes out once per e-mail and device); a refused one gets an HTTP error with "error".
package si.cynelor.setup.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import org.json.JSONObject

class CloudStandIn : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val tls = selfSignedContext().serverSocketFactory
        .createServerSocket(0, 50, InetAddress.getByName("127.0.0.1")) as SSLServerSocket
    val accepted = mutableListOf<JSONObject>()

    val httpUrl: String get() = "http://127.0.0.1:${http.address.port}$PATH"
    val httpsUrl: String get() = "https://127.0.0.1:${tls.localPort}$PATH"

    init {
        http.createContext(PATH) { exchange -> exchange.use { handle(it) } }
        http.start()
        thread(isDaemon = true, name = "cloud-stand-in-tls") {
            while (!tls.isClosed) runCatching { tls.accept().use { (it as SSLSocket).startHandshake() } }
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
        tls.close()
    }

    private companion object {
        const val PATH = "/cynelor/api/setup-confirmation"
        const val PASSWORD = "stand-in"
        val REQUIRED = listOf("user_email", "wifi_ssid", "animal_id", "wheel_id", "app_package", "confirmation_reason")
    }
}
