package si.cynelor.setup.wifi

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class CyneLorWifiController(
    private val wifiManager: WifiManager,
    private val connectivityManager: ConnectivityManager,
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(CLOUD_CALL_TIMEOUT_MS, TimeUnit.SECONDS)
        .build(),
    private val networkRequestClient: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(JSON_CALL_TIMEOUT_MS, TimeUnit.SECONDS)
        .connectTimeout(JSON_CONNECT_TIMEOUT_MS, TimeUnit.SECONDS)
        .readTimeout(JSON_READ_TIMEOUT_MS, TimeUnit.SECONDS)
        .build()
) {
    /**
     * Both members are lateinit, so any update or currentState call made before they are assigned
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var onUpdate: ((SetupState) -> Unit) -> Unit
    private lateinit var currentState: () -> SetupState

    suspend fun confirmSavedConfigInCloud(form: CyneLorConfigForm): SetupState {
        update { current ->
            current.copy(
                step = ConnectionStep.ConfirmingCloud,
                message = "Checking whether the phone can connect to the entered Wi-Fi ${form.ssid}.",
                statusDetail = "Waiting for Android to switch to the entered Wi-Fi ${form.ssid} ..."
            )
        }

        // First waits for Android to switch to the entered SSID by itself. Only if that fails does
        // it request a dedicated network through a WifiNetworkSpecifier.
        val connectedNetwork = waitForDefaultWifiNetwork(
            expectedSsid = form.ssid,
            timeoutMs = CLOUD_NETWORK_TIMEOUT_MS
        ) ?: requestConfiguredWifiNetwork(form)?.network

        if (connectedNetwork == null) {
            throw CyneLorProvisioningException(
                "Wi-Fi timeout",
                "Android did not connect to the entered Wi-Fi ${form.ssid}."
            )
        }

        update { current ->
            current.copy(
                statusDetail = "Wi-Fi ${form.ssid} has internet. Checking whether it is 2.4 GHz ..."
            )
        }
        val capabilities = connectivityManager.getNetworkCapabilities(connectedNetwork)
        requireInternetCapability(capabilities, "Confirm saved config")
        // The band is checked here even though the wait loop prefers 2.4 GHz, because the loop and
        // the specifier path can both return a network on another band.
        val frequencyMhz = networkWifiFrequencyMhz(connectedNetwork)
        if (frequencyMhz == null || !frequencyMhz.isTwoPointFourGhz()) {
            // A null frequency is rejected as well, and the error text then says "unknown Wi-Fi
            // band".
            val actual = frequencyMhz?.toWifiBandLabel() ?: "unknown Wi-Fi band"
            throw CyneLorProvisioningException(
                "Wi-Fi band",
                "CyneLor requires 2.4 GHz Wi-Fi during setup. The entered network appears to be $actual. Choose the 2.4 GHz SSID and try again."
            )
        }

        return confirmSavedConfigInCloud(form, connectedNetwork)
    }

    private suspend fun confirmSavedConfigInCloud(
        form: CyneLorConfigForm,
        connectedNetwork: Network
    ): SetupState {
        // The band is checked again before anything is sent to the cloud.
        val frequencyMhz = networkWifiFrequencyMhz(connectedNetwork)
        if (frequencyMhz == null || !frequencyMhz.isTwoPointFourGhz()) {
            throw CyneLorProvisioningException(
                "Wi-Fi band",
                "CyneLor requires 2.4 GHz Wi-Fi during setup."
            )
        }

        update { current ->
            current.copy(
                statusDetail = "Wi-Fi ${form.ssid} is connected on ${frequencyMhz.toWifiBandLabel()} and has internet. Sending confirmation to the cloud API ..."
            )
        }

        return confirmSavedConfigAtUrl(
            url = cloudOrigin.trimEnd('/') + "/api/v1/hub-setup/confirm-saved-config",
            payload = JSONObject().apply {
                // A missing join token is raised while the payload is built, so no request is sent
                // without a token.
                put("joinToken", activeJoinToken ?: throw CyneLorProvisioningException("Pairing token", "Missing pairing token."))
                put("hubId", form.hubId)
                put("setupRequestId", form.setupRequestId)
                put("ssid", form.ssid)
                put("spaceId", form.spaceId)
                put("firmwareVersion", form.firmwareVersion)
                put("firmwareStatus", form.firmwareStatus)
            }
        )
    }

    private suspend fun confirmSavedConfigAtUrl(url: String, payload: JSONObject): SetupState {
        // execute() blocks, so the call runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            val response = networkRequestClient.newCall(
                Request.Builder()
                    .url(url)
                    .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
                    .build()
            ).execute()

            // use closes the response and its body on every path, including when the exception is
            // thrown.
            response.use {
                val text = it.body?.string().orEmpty()
                // Any body that is empty or is not JSON becomes an empty object, so errors fall
                // back to "HTTP <code>".
                val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
                if (!it.isSuccessful) {
                    val error = json.optString("error").ifBlank { "HTTP ${it.code}" }
                    throw CyneLorProvisioningException("Confirm config", error)
                }

                // A successful response does not change the state; the current state is returned
                // as is.
                currentState()
            }
        }
    }

    private suspend fun waitForDefaultWifiNetwork(
        expectedSsid: String,
        timeoutMs: Long
    ): Network? {
        val deadline = System.currentTimeMillis() + timeoutMs

        while (System.currentTimeMillis() < deadline) {
            val activeNetwork = connectivityManager.activeNetwork
            val capabilities = activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }
            val activeSsid = activeNetwork?.let { networkSsid(it) }
            // Comparing against activeNetwork again protects against a network switch between the
            // two reads, so BSSID data from WifiManager is never credited to a different network.
            val wifiManagerMatches = activeNetwork != null &&
                activeNetwork == connectivityManager.activeNetwork &&
                currentWifiBssidBelongsTo(expectedSsid)
            val frequencyMhz = activeNetwork?.let { networkWifiFrequencyMhz(it) }
            // The SSID counts as matching if the network reports the expected SSID, or if the
            // BSSID fallback confirms it.
            val ssidMatches = activeSsid == expectedSsid || wifiManagerMatches

            logNetworkState("wait-default-wifi", expectedSsid, activeNetwork)

            // Only this branch, with Wi-Fi transport, internet, a matching SSID and a 2.4 GHz
            // frequency, updates the state to "sending confirmation" before returning.
            if (
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                ssidMatches &&
                frequencyMhz?.isTwoPointFourGhz() == true
            ) {
                val summary = "Wi-Fi ${expectedSsid} is connected on ${frequencyMhz.toWifiBandLabel()}. Sending cloud confirmation."
                update { current ->
                    current.copy(
                        step = ConnectionStep.ConfirmingCloud,
                        message = summary,
                        statusDetail = "The phone is on the entered 2.4 GHz Wi-Fi $expectedSsid. Sending confirmation ..."
                    )
                }
                return activeNetwork
            }

            // A matching network on another band is returned as well.
            if (
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                ssidMatches &&
                frequencyMhz != null
            ) {
                return activeNetwork
            }

            // The status text goes from most specific to least specific, so the first true branch
            // wins. The first branch matches the same condition as the return above, so it is
            // never reached here.
            val summary = when {
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    ssidMatches &&
                    frequencyMhz != null ->
                    "Wi-Fi $expectedSsid is connected on ${frequencyMhz.toWifiBandLabel()}, but CyneLor requires 2.4 GHz."
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true && activeSsid != null ->
                    "The phone is currently on Wi-Fi $activeSsid. Waiting for $expectedSsid ..."
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ->
                    "The phone is on Wi-Fi, but the SSID is not confirmed yet. Waiting for $expectedSsid ..."
                else -> "Android is still switching Wi-Fi after disconnecting from the CyneLor AP. Waiting for $expectedSsid ..."
            }

            update { current ->
                current.copy(
                    step = ConnectionStep.ConfirmingCloud,
                    message = summary,
                    statusDetail = summary
                )
            }

            // Polls once per second until the deadline. The deadline uses wall-clock time, so a
            // change to the system clock moves it.
            delay(1_000)
        }

        val summary = "Android did not automatically connect to $expectedSsid. Trying a dedicated connection from the app."
        update { current ->
            current.copy(
                step = ConnectionStep.ConfirmingCloud,
                message = summary,
                statusDetail = "Automatic switching did not finish. Connecting to the entered Wi-Fi $expectedSsid. This can take up to ${NETWORK_ATTEMPT_TIMEOUT_MS / 1000} seconds ..."
            )
        }
        // A null result makes the caller fall back to requestConfiguredWifiNetwork.
        return null
    }

    @Suppress("DEPRECATION")
    private suspend fun requestConfiguredWifiNetwork(form: CyneLorConfigForm): RequestedWifiNetwork? {
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(form.ssid)
            .apply {
                // With a blank password no passphrase is set, so the request targets an open
                // network with that SSID.
                if (form.password.isNotBlank()) {
                    setWpa2Passphrase(form.password)
                }
            }
            .build()

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        val configuredNetwork = CompletableDeferred<Network>()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                logNetworkState("specifier-onAvailable", form.ssid, network)
                update { current ->
                    current.copy(
                        step = ConnectionStep.ConfirmingCloud,
                        message = "Wi-Fi ${form.ssid} was found. Waiting for internet.",
                        statusDetail = "Wi-Fi ${form.ssid} was found. Waiting for internet ..."
                    )
                }
                completeIfInternetReady(network, form.ssid, configuredNetwork)
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                logNetworkState("specifier-onCapabilitiesChanged", form.ssid, network)
                completeIfInternetReady(network, form.ssid, configuredNetwork)
            }

            override fun onUnavailable() {
                logNetworkState("specifier-onUnavailable", form.ssid, connectivityManager.activeNetwork)
                update { current ->
                    current.copy(
                        step = ConnectionStep.ConfirmingCloud,
                        message = "Android is still connecting to Wi-Fi ${form.ssid}.",
                        statusDetail = "Wi-Fi ${form.ssid} is not stable yet. Waiting until the timeout ..."
                    )
                }
            }

            override fun onLost(network: Network) {
                // After completion a later loss is not reported, so the status text stays on the
                // confirmation steps.
                if (!configuredNetwork.isCompleted) {
                    logNetworkState("specifier-onLost", form.ssid, network)
                    update { current ->
                        current.copy(
                            step = ConnectionStep.ConfirmingCloud,
                            message = "Android is switching the Wi-Fi connection to ${form.ssid}.",
                            statusDetail = "The connection to ${form.ssid} is stabilizing. Still waiting ..."
                        )
                    }
                }
            }
        }

        connectivityManager.requestNetwork(request, callback)
        // Only a network that has both internet and a matching SSID completes the deferred, so a
        // network that appears without internet keeps the wait going until the timeout. On timeout
        // null is returned and the caller reports a Wi-Fi timeout.
        val network = withTimeoutOrNull(NETWORK_ATTEMPT_TIMEOUT_MS) {
            configuredNetwork.await()
        }

        if (network == null) {
            // The callback is unregistered only when no network arrived; on success it goes back
            // inside RequestedWifiNetwork. runCatching keeps an unregister failure from hiding the
            // null result.
            runCatching { connectivityManager.unregisterNetworkCallback(callback) }
            return null
        }

        return RequestedWifiNetwork(
            network = network,
            callback = callback
        )
    }

    private fun completeIfInternetReady(
        network: Network,
        expectedSsid: String,
        configuredNetwork: CompletableDeferred<Network>
    ) {
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        val hasInternet = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        val networkSsid = networkSsid(network)
        // The SSID can be hidden from transportInfo, for example without location permission. The
        // BSSID check is a fallback, and it only counts when this network is the active one,
        // because WifiManager describes only the active connection.
        val ssidMatches = networkSsid == expectedSsid || (
            network == connectivityManager.activeNetwork &&
                currentWifiBssidBelongsTo(expectedSsid)
            )
        logNetworkState("internet-ready-check", expectedSsid, network)

        if (ssidMatches && hasInternet) {
            // complete() is ignored once the deferred is done, so repeated onAvailable and
            // onCapabilitiesChanged calls after the first match have no effect.
            configuredNetwork.complete(network)
        }
    }

    /**
     * transportInfo is tried first. The deprecated connectionInfo is used only for the active
     * network, since it always describes the current connection.
     */
    private fun networkSsid(network: Network): String? {
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        (capabilities?.transportInfo as? WifiInfo)
            ?.ssid
            ?.cleanQuotedSsid()
            ?.takeKnownSsid()
            ?.let { return it }

        if (network == connectivityManager.activeNetwork) {
            return wifiManager.connectionInfo
                ?.ssid
                ?.cleanQuotedSsid()
                ?.takeKnownSsid()
        }

        return null
    }

    /**
     * Android returns SSIDs wrapped in double quotes, for example "\"Home\"" becomes "Home". The
     * unknown-SSID placeholder and blank values become null.
     */
    private fun String.cleanQuotedSsid(): String? =
        trim()
            .removePrefix("\"")
            .removeSuffix("\"")
            .takeIf { it.isNotBlank() && it != WifiManager.UNKNOWN_SSID }

    /**
     * Also rejects "0x", which is returned when no readable SSID is available.
     */
    private fun String.takeKnownSsid(): String? =
        takeIf { it.isNotBlank() && it != "<unknown ssid>" && it != "0x" }

    private data class RequestedWifiNetwork(
        val network: Network,
        val callback: ConnectivityManager.NetworkCallback
    )

    companion object {
        private const val JSON_CONNECT_TIMEOUT_MS = 10L
        private const val JSON_READ_TIMEOUT_MS = 10L
        private const val JSON_CALL_TIMEOUT_MS = 15L
        private const val CLOUD_CALL_TIMEOUT_MS = 1214L
        private const val CLOUD_NETWORK_TIMEOUT_MS = 9_000L
        private const val NETWORK_ATTEMPT_TIMEOUT_MS = 90_000L
    }
}
