package si.cynelor.setup.wifi

import android.net.Network
import android.util.Log
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URL
import javax.net.ssl.SSLHandshakeException
import org.json.JSONObject

class CyneLorWifiController {
    private fun postCloudConfirmationToUrl(
        network: Network,
        form: CyneLorConfigForm,
        payload: ByteArray,
        url: String,
    ): CloudConfirmationResult =
        runCatching {
            val connection = network.openConnection(URL(url)) as HttpURLConnection
            try {
                Log.d(
                    "CyneLorSetup",
                    "stage=cloud-post-start url=$url ssid=${form.ssid} userEmail=${form.userEmail} payloadBytes=${payload.size}",
                )
                Log.d(
                    "CyneLorSetup",
                    "stage=cloud-post-payload url=$url json=${String(payload, Charsets.UTF_8)}",
                )
                connection.connectTimeout = 15_000
                connection.readTimeout = 20_000
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.useCaches = false
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                connection.setFixedLengthStreamingMode(payload.size)
                connection.outputStream.use { output -> output.write(payload) }

                val status = connection.responseCode
                // An unreadable response body is treated as empty.
                val responseBody =
                    runCatching {
                        val responseStream =
                            if (status in 200..299) {
                                connection.inputStream
                            } else {
                                connection.errorStream ?: connection.inputStream
                            }
                        responseStream.bufferedReader().use { it.readText() }
                    }.getOrDefault("")
                Log.d(
                    "CyneLorSetup",
                    "stage=cloud-post-response url=$url http=$status body=${responseBody.take(240)}",
                )

                if (status in 200..299) {
                    parseCloudSuccess(responseBody)
                } else {
                    CloudConfirmationResult.Failure(
                        message = "Cloud API returned HTTP $status ${responseBody.take(180)}".trim(),
                    )
                }
            } finally {
                connection.disconnect()
            }
        }.getOrElse { error ->
            Log.d(
                "CyneLorSetup",
                "stage=cloud-post-error url=$url error=${error::class.java.simpleName} message=${error.message}",
            )
            val description = when (error) {
                is SocketTimeoutException -> "Timeout while sending cloud confirmation."
                is SSLHandshakeException -> "HTTPS connection to the cloud API failed: ${error.message ?: error::class.java.simpleName}"
                else ->
                    "Could not send cloud confirmation: ${error.message ?: error::class.java.simpleName}"
            }
            CloudConfirmationResult.Failure(description, needsTrustedCertificate = error is SSLHandshakeException)
        }

    private fun parseCloudSuccess(responseBody: String): CloudConfirmationResult =
        if (responseBody.isBlank()) {
            CloudConfirmationResult.Failure(
                "Cloud API returned a successful HTTP status, but the JSON response was empty.",
            )
        } else {
            runCatching {
                val json = JSONObject(responseBody)
                val ok = json.optBoolean("ok", false)
                val message = json.optString("message").ifBlank {
                    if (ok) "Cloud confirmation accepted." else "Cloud API returned ok=false."
                }
                if (ok) {
                    val emailSuffix =
                        when (json.opt("email_sent")) {
                            true -> " Email was sent."
                            false -> " Email was not sent, but the confirmation was saved."
                            else -> ""
                        }
                    CloudConfirmationResult.Success("$message$emailSuffix")
                } else {
                    val error = json.optString("error").ifBlank { "cloud_ok_false" }
                    CloudConfirmationResult.Failure(
                        "Cloud API error: $error - $message",
                    )
                }
            }.getOrElse { error ->
                CloudConfirmationResult.Failure(
                    "Cloud API returned a successful HTTP status, but the response is not valid JSON: ${error.message ?: error::class.java.simpleName}",
                )
            }
        }

    private fun sendEspHttpRequest(
        network: Network,
        method: String,
        path: String,
        body: String? = null,
        contentType: String? = null,
    ): EspHttpResponse {
        val socket = network.socketFactory.createSocket()
        socket.soTimeout = 1_500
        socket.connect(InetSocketAddress("192.168.123.123", 80), 1_000)

        return socket.use {
            val payload = body?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
            val request = buildString {
                append("$method $path HTTP/1.1\r\n")
                append("Host: 192.168.123.123\r\n")
                append("Accept: application/json\r\n")
                append("Connection: close\r\n")
                if (payload.isNotEmpty()) {
                    append("Content-Type: ${contentType ?: "application/octet-stream"}\r\n")
                    append("Content-Length: ${payload.size}\r\n")
                }
                append("\r\n")
            }
            it.getOutputStream().write(request.toByteArray(Charsets.US_ASCII))
            if (payload.isNotEmpty()) {
                it.getOutputStream().write(payload)
            }
            it.getOutputStream().flush()

            readEspHttpResponse(it.getInputStream())
        }
    }

    private fun readEspHttpResponse(input: InputStream): EspHttpResponse {
        val headerBuilder = StringBuilder()
        var previous3 = -1
        var previous2 = -1
        var previous1 = -1

        // Headers end at the first empty line (CR LF CR LF).
        while (headerBuilder.length < 8_192) {
            val next = input.read()
            if (next < 0) {
                break
            }
            val char = next.toChar()
            headerBuilder.append(char)
            if (previous3 == '\r'.code && previous2 == '\n'.code && previous1 == '\r'.code && next == '\n'.code) {
                break
            }
            previous3 = previous2
            previous2 = previous1
            previous1 = next
        }

        val headerText = headerBuilder.toString()
        val statusCode =
            headerText.lineSequence()
                .firstOrNull()
                ?.split(' ')
                ?.getOrNull(1)
                ?.toIntOrNull()
                ?: 0

        val contentLength =
            headerText.lineSequence()
                .firstOrNull { it.startsWith("Content-Length:", ignoreCase = true) }
                ?.substringAfter(':')
                ?.trim()
                ?.toIntOrNull()

        val responseBody =
            when {
                contentLength != null && contentLength >= 0 -> readFixedBody(input, contentLength)
                else -> readJsonObjectText(input)
            }

        return EspHttpResponse(statusCode = statusCode, body = responseBody)
    }

    private fun readFixedBody(input: InputStream, length: Int): String {
        val buffer = ByteArray(length.coerceAtMost(64 * 1024))
        var read = 0
        while (read < buffer.size) {
            val count = input.read(buffer, read, buffer.size - read)
            if (count < 0) {
                break
            }
            read += count
        }
        return buffer.copyOf(read).toString(Charsets.UTF_8)
    }

    private fun CyneLorConfigForm.toJsonBody(): JSONObject =
        JSONObject()
            .put("ssid", ssid)
            .put("password", password)
            .put("cloud_username", cloudUsername)
            .put("cloud_password", cloudPassword)
            .put("custom_name", customName)
            .put("animal_id", animalId)
            .put("wheel_id", wheelId)
            .put("server_ip", "cloud-server.example")
            .put("server_port", 80)
            .put("server_endpoint", "/cynelor/ESP/post_data.php")
            .put("upload_interval_min", uploadIntervalMin.toIntOrNull() ?: 1_440)
            .put("client_time_s", System.currentTimeMillis() / 1_000L)

    private fun CyneLorConfigForm.toCloudConfirmationJson(): JSONObject =
        JSONObject()
            .put("user_email", userEmail)
            .put("wifi_ssid", ssid)
            .put("custom_name", customName)
            .put("animal_id", animalId)
            .put("wheel_id", wheelId)
            .put("server_ip", "cloud-server.example")
            .put("server_port", 80)
            .put("server_endpoint", "/cynelor/ESP/post_data.php")
            .put("upload_interval_min", uploadIntervalMin.toIntOrNull() ?: 1_440)
            .put("client_time_s", System.currentTimeMillis() / 1_000L)
            .put("app_package", "si.cynelor.setup")
            .put("confirmation_reason", "android_setup_saved_and_wifi_connected")

    // Reads the first complete JSON object from the stream, tracking brace depth outside strings.
    private fun readJsonObjectText(input: InputStream): String {
        val builder = StringBuilder()
        var started = false
        var depth = 0
        var inString = false
        var escaped = false

        while (builder.length < 64 * 1_024) {
            val next = input.read()
            if (next < 0) {
                break
            }

            val char = next.toChar()
            if (!started) {
                if (char == '{') {
                    started = true
                    depth = 1
                    builder.append(char)
                }
                continue
            }

            builder.append(char)

            if (escaped) {
                escaped = false
                continue
            }

            if (char == '\\' && inString) {
                escaped = true
                continue
            }

            if (char == '"') {
                inString = !inString
                continue
            }

            if (!inString) {
                if (char == '{') {
                    depth += 1
                } else if (char == '}') {
                    depth -= 1
                    if (depth == 0) {
                        return builder.toString()
                    }
                }
            }
        }

        return builder.toString()
    }

    private fun JSONObject.toConfigForm(): CyneLorConfigForm =
        CyneLorConfigForm(
            ssid = optString("ssid"),
            password = optString("password"),
            cloudUsername = optString("cloud_username"),
            cloudPassword = optString("cloud_password"),
            customName = optString("custom_name"),
            animalId = optString("animal_id"),
            wheelId = optString("wheel_id"),
            uploadIntervalMin = optInt("upload_interval_min", 1_440).toString(),
        )

    private fun String.isValidEmail(): Boolean {
        if (isBlank() || '@' !in this) {
            return false
        }
        val domain = substringAfter('@')
        return domain.contains('.')
    }

    companion object
}
