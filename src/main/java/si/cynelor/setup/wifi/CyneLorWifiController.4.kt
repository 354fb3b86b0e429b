package si.cynelor.setup.wifi

import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class CyneLorWifiController(
    private val onStateChanged: (SetupState) -> Unit,
    private val appContext: Context,
    private val connectivityManager: ConnectivityManager,
) {
    private var state = SetupState()

    private fun isLocationEnabled(): Boolean {
        val locationManager = appContext.getSystemService(LocationManager::class.java)
        // Before Android 9 there is no single location switch, so either the GPS or the network
        // provider being on counts as enabled.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager.isLocationEnabled
        } else {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
    }

    /**
     * Every state change passes through here so listeners always receive the state with the
     * platform flag applied.
     */
    private fun update(reducer: (SetupState) -> SetupState) {
        // Automatic Wi-Fi switching needs Android 10+, so the flag is refreshed on every update.
        state = reducer(state).copy(
            automaticWifiSwitchSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q,
        )
        onStateChanged(state)
    }

    /**
     * The request goes through the given network's socket factory, so it reaches the device even
     * when another network is the default; any exception counts as unreachable.
     */
    private suspend fun isDevicePageReachable(network: Network): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            // Only HTTP 200 counts as reachable; redirects and other codes return false.
            val connection = network.openConnection(URL("http://192.168.123.123/")) as HttpURLConnection
            try {
                connection.responseCode == 200
            } finally {
                connection.disconnect()
            }
        }.getOrDefault(false)
    }

    private suspend fun postConfig(network: Network, payload: JSONObject): ConfigPostResult =
        withContext(Dispatchers.IO) {
            // Exceptions become a Failure, with timeouts given a separate message, so callers
            // never see a throw from this request.
            runCatching {
                val response = sendEspHttpRequest(
                    network,
                    "POST",
                    "/api/config",
                    payload.toString(),
                    "application/json",
                )
                if (response.statusCode == 200) {
                    ConfigPostResult.Success
                } else {
                    // The response body is cut to 160 characters to keep the message short; trim
                    // removes the trailing space when the body is empty.
                    ConfigPostResult.Failure(
                        "HTTP error at http://192.168.123.123/api/config: ${response.statusCode} ${response.body.take(160)}".trim(),
                    )
                }
            }.getOrElse { error ->
                ConfigPostResult.Failure(
                    if (error is SocketTimeoutException) {
                        "Timeout while sending configuration to http://192.168.123.123/api/config."
                    } else {
                        "Could not reach http://192.168.123.123/api/config: ${error.message ?: error.javaClass.simpleName}"
                    },
                )
            }
        }

    private suspend fun fetchConfig(network: Network): ConfigFetchResult = withContext(Dispatchers.IO) {
        runCatching {
            val response = sendEspHttpRequest(network, "GET", "/api/config")
            if (response.statusCode == 200) {
                // A body that is not valid JSON throws here and is reported by getOrElse as a read
                // failure.
                ConfigFetchResult.Success(JSONObject(response.body).toConfigForm())
            } else {
                ConfigFetchResult.Failure(
                    "GET http://192.168.123.123/api/config returned HTTP ${response.statusCode}.",
                )
            }
        }.getOrElse { error ->
            ConfigFetchResult.Failure(
                if (error is SocketTimeoutException) {
                    "Timeout while reading settings from http://192.168.123.123/api/config."
                } else {
                    "Could not read http://192.168.123.123/api/config: ${error.message ?: error.javaClass.simpleName}"
                },
            )
        }
    }

    private suspend fun fetchDashboardData(network: Network): DashboardFetchResult = withContext(Dispatchers.IO) {
        runCatching {
            val response = sendEspHttpRequest(network, "GET", "/api/data")
            if (response.statusCode == 200) {
                DashboardFetchResult.Success(JSONObject(response.body).toDashboardData())
            } else {
                DashboardFetchResult.Failure(
                    "GET http://192.168.123.123/api/data returned HTTP ${response.statusCode}.",
                )
            }
        }.getOrElse { error ->
            DashboardFetchResult.Failure(
                if (error is SocketTimeoutException) {
                    "Timeout while reading measurements from http://192.168.123.123/api/data."
                } else {
                    "Could not read http://192.168.123.123/api/data: ${error.message ?: error.javaClass.simpleName}"
                },
            )
        }
    }

    private suspend fun confirmSavedConfigInCloud(form: CyneLorConfigForm): CloudConfirmationResult {
        // The confirmation flow depends on Android 10 network APIs, so older releases fail
        // immediately without touching connectivity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return CloudConfirmationResult.Failure(
                message = "Automatic Wi-Fi switching is supported on Android 10 and newer.",
            )
        }

        update {
            it.copy(
                statusMessage = "Waiting for the main CyneLor network and then connecting to ${form.ssid}...",
            )
        }
        // A default Wi-Fi already on the entered SSID is reused without a callback; only when none
        // appears within 45 seconds is the network requested explicitly, and failing both ends the
        // confirmation.
        val connectedNetwork = waitForDefaultWifiNetwork(
            expectedSsid = form.ssid,
            timeoutMs = 45_000L,
        )
            ?.let { RequestedWifiNetwork(it, null) }
            ?: requestConfiguredWifiNetwork(form)
            ?: return CloudConfirmationResult.Failure(
                message = "Could not connect to the entered Wi-Fi ${form.ssid}. Check that this SSID is available at this location and that the password is correct.",
            )

        val connectedSsid = networkSsid(connectedNetwork.network)
        // A null SSID is let through because Android may hide it; only a known, different SSID
        // stops the confirmation, and the requested network's callback is released first so the
        // request does not stay active.
        if (connectedSsid != null && connectedSsid != form.ssid) {
            connectedNetwork.callback?.let { callback ->
                runCatching { connectivityManager.unregisterNetworkCallback(callback) }
            }
            return CloudConfirmationResult.Failure(
                message = "The phone connected to Wi-Fi $connectedSsid, not to the entered ${form.ssid}. Confirmation was not sent.",
            )
        }

        val connectedFrequencyMhz = networkWifiFrequencyMhz(connectedNetwork.network)
        // Without a frequency the band cannot be checked, so the confirmation stops rather than
        // risk handing the device a network it cannot join.
        if (connectedFrequencyMhz == null) {
            connectedNetwork.callback?.let { callback ->
                runCatching { connectivityManager.unregisterNetworkCallback(callback) }
            }
            return CloudConfirmationResult.Failure(
                message = "Wi-Fi ${form.ssid} is connected, but Android did not expose the Wi-Fi frequency. The app cannot verify that this is a 2.4 GHz network for the ESP device.",
            )
        }

        // The device joins only 2.4 GHz networks, so any other band is rejected here before
        // anything is sent.
        if (!connectedFrequencyMhz.isTwoPointFourGhz()) {
            connectedNetwork.callback?.let { callback ->
                runCatching { connectivityManager.unregisterNetworkCallback(callback) }
            }
            return CloudConfirmationResult.Failure(
                message = "Wi-Fi ${form.ssid} is connected on ${connectedFrequencyMhz.toWifiBandLabel()}, but the ESP device supports only 2.4 GHz. Use a 2.4 GHz SSID or split the router bands before setup.",
            )
        }

        // The finally block always clears the process binding and unregisters any callback,
        // including when binding fails and the early return runs, so later traffic is not left
        // pinned to this Wi-Fi.
        return try {
            update {
                it.copy(
                    statusMessage = "Connected to ${form.ssid} on ${connectedFrequencyMhz.toWifiBandLabel()}. Sending the active Wi-Fi confirmation...",
                )
            }
            // Binding the whole process routes all sockets through this network; a false result
            // means nothing was sent.
            val boundToNetwork = connectivityManager.bindProcessToNetwork(connectedNetwork.network)
            if (!boundToNetwork) {
                return CloudConfirmationResult.Failure(
                    message = "The app could not bind to the entered Wi-Fi ${form.ssid}. Confirmation was not sent.",
                )
            }
            postCloudConfirmation(connectedNetwork.network, form)
        } finally {
            connectivityManager.bindProcessToNetwork(null)
            connectedNetwork.callback?.let { callback ->
                runCatching { connectivityManager.unregisterNetworkCallback(callback) }
            }
        }
    }

    companion object
}
