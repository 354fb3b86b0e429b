package si.cynelor.setup.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import kotlinx.coroutines.delay

// Members used here and declared elsewhere in this class:
//   fun missingPermissionMessage(): String
//   private fun update(reducer: (SetupState) -> SetupState)
//   private suspend fun isDevicePageReachable(network: Network): Boolean
//   private fun CyneLorConfigForm.withFallbackName(deviceName: String): CyneLorConfigForm
//   private fun networkMatchesSelectedDevice(network: Network, selected: CyneLorDevice): Boolean
//   private fun networkDiagnostics(network: Network): String
//   private fun ScanResult.cleanSsid(): String
class CyneLorWifiController(private val context: Context) {
    private val appContext: Context = context.applicationContext
    private val wifiManager: WifiManager = appContext.getSystemService(WifiManager::class.java)
    private val connectivityManager: ConnectivityManager = appContext.getSystemService(ConnectivityManager::class.java)
    private var state: SetupState = SetupState()

    private var connectedNetwork: Network? = null
    private var isReleasingCyneLorNetwork = false
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var scanReceiver: BroadcastReceiver? = null
    private var cyneLorConnectedAtMillis = 0L
    private var cyneLorConnectionAttemptId = 0

    companion object

    fun connectSelected(cyneLorDevice: CyneLorDevice) {
        if (!hasRequestedNeededPermissions()) {
            update { current ->
                current.copy(message = missingPermissionMessage())
            }
            return
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            update { current ->
                current.copy(
                    message = "WifiNetworkSpecifier connections are supported on Android 10 and newer. This device cannot connect from the app.",
                    inProgress = false
                )
            }
            return
        }

        // A second tap on the device already being connected is ignored, so the pending request is
        // not torn down and restarted.
        if (state.step == ConnectionStep.Connecting && state.selectedDevice?.ssid == cyneLorDevice.ssid) {
            return
        }

        releaseCyneLorNetwork()

        update { current ->
            current.copy(
                step = ConnectionStep.Connecting,
                selectedDevice = cyneLorDevice,
                message = "Connecting to ${cyneLorDevice.ssid} ...",
                inProgress = true
            )
        }

        // Each new request takes a fresh attempt id; callbacks capture it and ignore events once
        // the counter has moved on, so late events from an earlier request cannot change state.
        val attemptId = ++cyneLorConnectionAttemptId
        val callback = createNetworkCallback(cyneLorDevice, attemptId)

        networkCallback = callback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The 35_000 ms timeout makes onUnavailable fire if the device is never found; the
            // older overload has no timeout, so there the request stays pending until it is
            // released.
            connectivityManager.requestNetwork(buildCyneLorNetworkRequest(cyneLorDevice), callback, 35_000)
        } else {
            connectivityManager.requestNetwork(buildCyneLorNetworkRequest(cyneLorDevice), callback)
        }
    }

    private fun createNetworkCallback(cyneLorDevice: CyneLorDevice, attemptId: Int): ConnectivityManager.NetworkCallback {
        val bind: (Network) -> Unit = { network ->
            bindIfSelectedCyneLorNetwork(network, cyneLorDevice, attemptId)
        }

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12, location info (such as SSID and BSSID) is only delivered to
            // callbacks created with this flag, which the match against the selected device
            // depends on.
            object : ConnectivityManager.NetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
                override fun onAvailable(network: Network) = bind(network)
                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = bind(network)
                override fun onUnavailable() = handleConnectionUnavailable(cyneLorDevice, attemptId)
                override fun onLost(network: Network) = handleConnectionLost(network, attemptId)
            }
        } else {
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = bind(network)
                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = bind(network)
                override fun onUnavailable() = handleConnectionUnavailable(cyneLorDevice, attemptId)
                override fun onLost(network: Network) = handleConnectionLost(network, attemptId)
            }
        }
    }

    private fun handleConnectionUnavailable(cyneLorDevice: CyneLorDevice, attemptId: Int) {
        if (attemptId != cyneLorConnectionAttemptId) return
        // A failure reported during a save or cloud confirmation, or while releasing, is not shown
        // as a connection failure.
        if (isReleasingCyneLorNetwork || state.step == ConnectionStep.ConfirmingCloud || state.step == ConnectionStep.ConfigSaved) return

        val hint = if (cyneLorDevice.security == WifiSecurity.Secured) {
            "Check that the device is nearby and, for first-time setup, uses password 12345678."
        } else {
            "Check that the device is nearby and that the network is still open."
        }

        update { current ->
            current.copy(
                step = ConnectionStep.DeviceList,
                enabled = false,
                message = "Connection failed. $hint"
            )
        }
    }

    private fun handleConnectionLost(network: Network, attemptId: Int) {
        if (attemptId != cyneLorConnectionAttemptId) return
        // During a save or cloud confirmation the loss of the device network is expected, so only
        // the binding is cleared and the current step is kept.
        if (isReleasingCyneLorNetwork || state.step == ConnectionStep.ConfirmingCloud || state.step == ConnectionStep.ConfigSaved) {
            if (connectedNetwork == network) connectedNetwork = null
            connectivityManager.bindProcessToNetwork(null)
            return
        }

        // Losses of networks other than the bound one are ignored; this also covers losses
        // reported before any bind succeeded.
        if (connectedNetwork != network) return
        // A loss shortly after binding is treated as Android still switching networks.
        if (cyneLorConnectedAtMillis > 0L && System.currentTimeMillis() - cyneLorConnectedAtMillis < 3_000L) {
            // Within 3 seconds of binding, a loss on the config form only updates the message. For
            // example, bound at 10_000 ms and lost at 12_500 ms gives 2_500 < 3_000. Any other
            // step in that window falls through to a full reset.
            if (state.step == ConnectionStep.ConfigForm) {
                update { current ->
                    current.copy(
                        message = "CyneLor Wi-Fi is still stabilizing. Waiting for Android to finish switching networks ...",
                        diagnostics = networkDiagnostics(network)
                    )
                }
                return
            }
        }

        connectedNetwork = null
        cyneLorConnectedAtMillis = 0L
        connectivityManager.bindProcessToNetwork(null)
        update { current ->
            current.copy(
                step = ConnectionStep.DeviceList,
                enabled = false,
                message = "The device connection was lost."
            )
        }
    }

    private fun bindIfSelectedCyneLorNetwork(network: Network, cyneLorDevice: CyneLorDevice, attemptId: Int) {
        if (attemptId != cyneLorConnectionAttemptId) return
        // onCapabilitiesChanged fires repeatedly for the same network; this check keeps a network
        // that is already bound from being re-bound and the form from being reset on every call.
        if (connectedNetwork == network) return
        // The request can surface a Wi-Fi network that is not yet the chosen device; the state
        // stays in Connecting and waits for a later callback.
        if (!networkMatchesSelectedDevice(network, cyneLorDevice)) {
            update { current ->
                current.copy(
                    step = ConnectionStep.Connecting,
                    enabled = false,
                    message = "Android is connecting to Wi-Fi, but the active network is not the selected CyneLor yet. Waiting for ${cyneLorDevice.ssid} ...",
                    diagnostics = networkDiagnostics(network)
                )
            }
            return
        }

        val bound = connectivityManager.bindProcessToNetwork(network)

        if (!bound) {
            update { current ->
                current.copy(
                    step = ConnectionStep.DeviceList,
                    enabled = false,
                    message = "The connection was found, but the app could not bind to the CyneLor network."
                )
            }
            return
        }

        // The network is recorded only after a successful bind, so connectedNetwork always refers
        // to the network the process is bound to.
        connectedNetwork = network
        isReleasingCyneLorNetwork = false
        cyneLorConnectedAtMillis = System.currentTimeMillis()
        update { current ->
            current.copy(
                step = ConnectionStep.ConfigForm,
                enabled = true,
                retryVisible = false,
                cancelVisible = false,
                message = "The app is bound to ${cyneLorDevice.ssid}. Enter the settings and tap Save configuration.",
                diagnostics = networkDiagnostics(network),
                configForm = current.configForm.withFallbackName(cyneLorDevice.ssid)
            )
        }
    }

    suspend fun verifyDevicePage() {
        val network = connectedNetwork ?: run {
            update { current ->
                current.copy(
                    step = ConnectionStep.DeviceList,
                    message = "There is no active CyneLor connection to check the page."
                )
            }
            return
        }

        // Up to 7 tries with a 1_500 ms pause after each failed one, about 10.5 s of waiting plus
        // probe time. The loop stops quietly if the bound network changes or the state stops
        // reporting a connection.
        repeat(7) { attempt ->
            if (connectedNetwork != network || !state.isConnected) return

            update { current ->
                current.copy(
                    step = ConnectionStep.CheckingDevice,
                    message = "Connected to the local CyneLor Wi-Fi. Waiting for the device web server ... (${attempt + 1}/7)",
                    diagnostics = networkDiagnostics(network)
                )
            }

            if (isDevicePageReachable(network)) {
                update { current ->
                    current.copy(
                        step = ConnectionStep.ConfigForm,
                        message = "CyneLor AP is reachable. Enter the settings and tap Save configuration.",
                        diagnostics = networkDiagnostics(network),
                        configForm = current.configForm.withFallbackName(current.selectedDevice?.ssid.orEmpty())
                    )
                }
                return
            }

            delay(1_500)
        }

        update { current ->
            current.copy(
                step = ConnectionStep.DeviceList,
                enabled = true,
                message = "The local CyneLor Wi-Fi connection is active, but the web server at http://192.168.123.123/ is not responding yet. Try Connect again or disconnect.",
                diagnostics = networkDiagnostics(network)
            )
        }
    }

    fun backToList() {
        update { current ->
            current.copy(step = ConnectionStep.DeviceList, message = "Select a CyneLor network.")
        }
    }

    private fun releaseCyneLorNetwork(forConfigSave: Boolean = false) {
        val callbackToUnregister = networkCallback
        // Bumping the attempt id first makes every callback still in flight from the previous
        // request a no-op, even before it is unregistered.
        cyneLorConnectionAttemptId += 1
        cyneLorConnectedAtMillis = 0L
        // Only a release made for a config save sets this flag; loss and unavailable events seen
        // while it is set detach the process binding without sending the UI back to the device
        // list.
        isReleasingCyneLorNetwork = forConfigSave
        connectedNetwork = null
        networkCallback = null

        // Unbinding before unregistering keeps the process from staying routed through a network
        // whose callback is already gone.
        connectivityManager.bindProcessToNetwork(null)

        callbackToUnregister?.let { callback ->
            runCatching { connectivityManager.unregisterNetworkCallback(callback) }
        }
    }

    fun disconnect() {
        releaseCyneLorNetwork(forConfigSave = false)
        update { current ->
            current.copy(
                step = ConnectionStep.DeviceList,
                enabled = false,
                retryVisible = false,
                cancelVisible = false,
                message = "Connection disconnected.",
                diagnostics = "",
                lastError = null,
                hint = ""
            )
        }
    }

    fun close() {
        scanReceiver?.let { receiver ->
            runCatching { appContext.unregisterReceiver(receiver) }
        }
        scanReceiver = null
        // disconnect also releases any network request, so close leaves neither a receiver nor a
        // callback registered.
        disconnect()
    }

    private fun registerScanReceiver() {
        // Registering only once prevents duplicate receivers and duplicate publishes per
        // broadcast.
        if (scanReceiver != null) return

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                publishScanResults()
            }
        }
        scanReceiver = receiver

        val filter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 an explicit export flag is required; system scan broadcasts still
            // arrive when the receiver is not exported.
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            appContext.registerReceiver(receiver, filter)
        }
    }

    private fun publishScanResults(prefix: String? = null) {
        val current = state
        // Scan broadcasts keep arriving while the device network is in use; they are ignored in
        // these steps so the list does not overwrite the form or save progress.
        if (current.step == ConnectionStep.ConfigForm || current.step == ConnectionStep.SavingConfig || current.step == ConnectionStep.ConfirmingCloud || current.step == ConnectionStep.ConfigSaved) return

        val results = wifiManager.scanResults
            .asSequence()
            .filter { it.cleanSsid().startsWith("CyneLor") }
            .filter { !it.BSSID.isNullOrBlank() }
            .sortedByDescending { it.level }
            .map { result ->
                CyneLorDevice(
                    ssid = result.cleanSsid(),
                    bssid = result.BSSID.orEmpty(),
                    signalLevel = result.level,
                    security = detectWifiSecurity(result.capabilities),
                    frequencyMhz = result.frequency
                )
            }
            .toList()

        val message = when {
            results.isNotEmpty() && prefix != null -> "$prefix Networks found: ${results.size}."
            results.isNotEmpty() -> "Networks found: ${results.size}."
            prefix != null -> "$prefix No CyneLor networks found."
            else -> "No CyneLor networks found."
        }

        update { latest ->
            latest.copy(
                step = ConnectionStep.DeviceList,
                devices = results,
                selectedDevice = latest.selectedDevice?.let { selected -> results.firstOrNull { it.ssid == selected.ssid } },
                enabled = latest.isConnected,
                retryVisible = results.isEmpty(),
                cancelVisible = false,
                message = message,
                diagnostics = "",
                lastError = null,
                hint = ""
            )
        }
    }
}
