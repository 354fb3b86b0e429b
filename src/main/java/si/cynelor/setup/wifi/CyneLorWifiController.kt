/*
 * Runs the phone side of device setup over the device's own Wi-Fi access point. It scans for SSIDs
 * with the fixed prefix and asks ConnectivityManager for a local-only Wi-Fi network through
 * WifiNetworkSpecifier, then binds the process to that network. Over a hand-built HTTP/1.1 socket
 * it reads and writes the device config, then drops that network and posts a cloud confirmation
 * over the user's entered Wi-Fi. Every change goes through update, which builds a new SetupState
 * and hands it to onStateChanged. connectedNetwork, networkCallback, isReleasingCyneLorNetwork and
 * cyneLorConnectionAttemptId are shared with network callbacks, and each connect or release bumps
 * the attempt id so callbacks from older requests return early. Expected order: scan, select,
 * connectSelected, verifyDevicePage, loadExistingConfig or refreshDashboardData, submitConfig,
 * then close.
 */
package si.cynelor.setup.wifi

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.MacAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URL
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Holds one setup session; system services and the scan receiver go through the application
 * context, and every state change is reported through onStateChanged.
 */
class CyneLorWifiController(
    private val context: Context,
    private val onStateChanged: (SetupState) -> Unit,
) {
    /**
     * Used for every system service lookup, permission check and receiver registration below.
     */
    private val appContext = context.applicationContext
    private val wifiManager = appContext.getSystemService(WifiManager::class.java)
    private val connectivityManager = appContext.getSystemService(ConnectivityManager::class.java)

    /**
     * Starting state; the location-settings flag is true from Android 10 (Q) onward and is fixed
     * at construction.
     */
    private var state = SetupState(
        isLocationSettingsRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    )

    /**
     * Registered on the first scan that passes the permission, Wi-Fi and location checks, reused
     * by later scans, and cleared only in close.
     */
    private var scanReceiver: BroadcastReceiver? = null
    /**
     * Callback of the current device-AP request; releaseCyneLorNetwork unregisters it and sets it
     * to null. Callbacks created for the user's Wi-Fi during cloud confirmation are never stored
     * here.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * True only after a release done for a config save; while it is true, unavailable and lost
     * callbacks leave the step alone instead of falling back to the device list.
     */
    private var isReleasingCyneLorNetwork = false
    /**
     * The network the process is bound to, set only in bindIfSelectedCyneLorNetwork. Every device
     * HTTP call checks it first, so nothing is sent while it is null.
     */
    private var connectedNetwork: Network? = null
    /**
     * Generation counter for connection attempts. Each connect and each release increments it, and
     * callbacks compare it with the id they captured. Example: connecting takes id 1, a disconnect
     * raises it to 2, and a late onLost from attempt 1 sees 1 != 2 and returns.
     */
    private var cyneLorConnectionAttemptId = 0
    /**
     * Wall-clock time of the last successful bind, or 0 when nothing is bound;
     * handleConnectionLost uses it for the grace period.
     */
    private var cyneLorConnectedAtMillis = 0L

    /**
     * Returns the latest snapshot; SetupState is replaced on each update, never changed in place.
     */
    fun currentState(): SetupState = state

    /**
     * Fine location is always required; NEARBY_WIFI_DEVICES is added only from Android 13
     * (TIRAMISU). So the array has one entry on older releases and two on newer ones.
     */
    fun requiredPermissions(): Array<String> = buildList {
        add(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.NEARBY_WIFI_DEVICES)
        }
    }.toTypedArray()

    /**
     * True only when every permission from requiredPermissions is granted; one denied entry makes
     * scan and connect stop early.
     */
    fun hasRequiredPermissions(): Boolean = requiredPermissions().all { permission ->
        ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The two texts follow the same API 33 split as requiredPermissions, so the message names
     * exactly the permissions being asked for.
     */
    fun missingPermissionMessage(): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        "Allow location and nearby Wi-Fi devices to scan for CyneLor networks."
    } else {
        "Allow location access to scan for CyneLor networks."
    }

    /**
     * Starts an asynchronous Wi-Fi scan. The checks run in a fixed order (permissions, Wi-Fi on,
     * location on). The first that fails writes its message on the device list and returns before
     * any receiver is registered or scan is requested. Results arrive later through the receiver,
     * which calls publishScanResults.
     */
    fun scan() {
        if (!hasRequiredPermissions()) {
            update {
                it.copy(
                    isScanning = false,
                    step = ConnectionStep.DeviceList,
                    message = missingPermissionMessage()
                )
            }
            return
        }

        // Checked after permissions, so a user missing both sees the permission message first.
        if (!wifiManager.isWifiEnabled) {
            update {
                it.copy(
                    isScanning = false,
                    step = ConnectionStep.DeviceList,
                    message = "Wi-Fi is turned off. Turn on Wi-Fi and try again."
                )
            }
            return
        }

        // Android returns no Wi-Fi scan results while location services are off, so the scan is
        // refused up front with an explanation.
        if (!isLocationEnabled()) {
            update {
                it.copy(
                    isScanning = false,
                    step = ConnectionStep.DeviceList,
                    message = "Location services must be enabled to show Wi-Fi networks."
                )
            }
            return
        }

        // Registered before startScan so the results broadcast cannot arrive before a listener
        // exists; a second scan reuses the receiver already registered.
        registerScanReceiver()
        update {
            it.copy(
                isScanning = true,
                message = "Scanning for CyneLor networks ..."
            )
        }

        // Android may refuse a scan request, for example when scans are throttled. In that case
        // the cached scan results are published at once, with a prefix saying they are not fresh.
        val startRequested = wifiManager.startScan()
        if (!startRequested) {
            publishScanResults(
                prefix = "A fresh scan could not be started; showing the last known results."
            )
        }
    }

    /**
     * Only records the choice and returns the step to the device list; connecting happens in
     * connectSelected.
     */
    fun select(device: CyneLorDevice) {
        update {
            it.copy(
                selectedDevice = device,
                step = ConnectionStep.DeviceList,
                message = "Selected network ${device.ssid} (${device.security.label}). Tap Connect."
            )
        }
    }

    /**
     * Replaces the whole form as the user types; nothing is checked here, since validation runs in
     * submitConfig.
     */
    fun updateConfigForm(form: CyneLorConfigForm) {
        update {
            it.copy(
                configForm = form
            )
        }
    }

    /**
     * Reads the device's stored config over the bound network into the form. Guards run in order:
     * bound network and connected flag, then the once-per-bind flag unless force is set, then
     * device addressing on the link. Success and failure both end on the config form, so the user
     * can always type the settings by hand.
     */
    suspend fun loadExistingConfig(force: Boolean = false) {
        val network = connectedNetwork

        // Both are needed: connectedNetwork can still be set while isConnected has already been
        // cleared by a failed page check path, and the reverse.
        if (network == null || !state.isConnected) {
            update {
                it.copy(
                    isLoadingConfig = false,
                    message = "The phone is not connected to the CyneLor AP, so existing settings cannot be read."
                )
            }
            return
        }

        // hasAttemptedConfigLoad is reset to false on each bind, so without force the config is
        // read once per connection.
        if (!force && state.hasAttemptedConfigLoad) {
            return
        }

        // Checks that the link has the device's addressing before any request, so the read is not
        // sent over some other network; the attempt still counts as made.
        if (!networkHasCyneLorAddressing(network)) {
            update {
                it.copy(
                    isLoadingConfig = false,
                    hasAttemptedConfigLoad = true,
                    message = "The app is not bound to the CyneLor AP. Settings were not read.",
                    diagnostics = networkDiagnostics(network)
                )
            }
            return
        }

        // hasAttemptedConfigLoad is set before the request, so a second call made while this read
        // is running returns early.
        update {
            it.copy(
                isLoadingConfig = true,
                hasAttemptedConfigLoad = true,
                message = "Reading existing settings from the device ...",
                diagnostics = networkDiagnostics(network)
            )
        }

        // withTimeoutOrNull yields null after 2500 ms, and the elvis turns that into a Failure, so
        // the code below only sees the two result types.
        val result = withTimeoutOrNull(ConfigFetchMaxWaitMs) {
            fetchConfig(network)
        } ?: ConfigFetchResult.Failure("Reading settings took too long.")

        update {
            when (result) {
                is ConfigFetchResult.Success -> {
                    // Keep the e-mail already entered by the user; the device does not store it.
                    val form = result.form.copy(
                        userEmail = it.configForm.userEmail
                    ).withFallbackName(it.selectedDevice?.ssid.orEmpty())
                    // Example: the device returns a blank custom_name and the selected SSID is
                    // "Lab-7"; withFallbackName fills customName with "Lab-7", while the user's
                    // typed e-mail replaces the empty one from the device.
                    it.copy(
                        isLoadingConfig = false,
                        step = ConnectionStep.ConfigForm,
                        message = "Existing settings have been read. Review them and tap Save configuration.",
                        diagnostics = networkDiagnostics(network),
                        configForm = form
                    )
                }

                is ConfigFetchResult.Failure -> {
                    // The previous configForm is kept on failure, so anything the user already
                    // typed survives.
                    it.copy(
                        isLoadingConfig = false,
                        step = ConnectionStep.ConfigForm,
                        message = "${result.message} You can enter the settings manually.",
                        diagnostics = networkDiagnostics(network)
                    )
                }
            }
        }
    }

    /**
     * Refreshes the measurements shown on the dashboard. It returns silently when there is no
     * bound network, the session is not connected or the link lacks device addressing, so calling
     * it on a timer is harmless.
     */
    suspend fun refreshDashboardData() {
        val network = connectedNetwork ?: return
        if (!state.isConnected || !networkHasCyneLorAddressing(network)) {
            return
        }

        // A timeout becomes a Failure with a fixed message; only dashboardMessage changes
        // then, so old dashboardData stays on screen.
        val result = withTimeoutOrNull(DashboardFetchMaxWaitMs) {
            fetchDashboardData(network)
        } ?: DashboardFetchResult.Failure("Timeout while reading measurements from the device.")

        update {
            when (result) {
                is DashboardFetchResult.Success -> {
                    // dashboardMessage is separate from message, so a refresh never overwrites the
                    // setup status text.
                    it.copy(
                        dashboardData = result.data,
                        dashboardMessage = "Measurements refreshed."
                    )
                }

                is DashboardFetchResult.Failure -> {
                    it.copy(
                        dashboardMessage = result.message
                    )
                }
            }
        }
    }

    /**
     * Saves the form to the device, then confirms in the cloud. Validation failures return to the
     * config form with one message each, in this order: connection, addressing, SSID, e-mail,
     * interval. After a successful post the device network is released, the code waits, and then
     * switches to the user's Wi-Fi. A failed cloud step still ends on ConfigSaved, because the
     * device already holds the config.
     */
    suspend fun submitConfig() {
        val network = connectedNetwork
        if (network == null || !state.isConnected) {
            update {
                it.copy(
                    message = "The phone is not connected to the CyneLor AP. Select a CyneLor device first and tap Connect.",
                    step = ConnectionStep.ConfigForm
                )
            }
            return
        }

        // Sending without this check could route the request over whatever network is active
        // instead of the device AP.
        if (!networkHasCyneLorAddressing(network)) {
            update {
                it.copy(
                    message = "The app is not bound to the CyneLor AP. The request was not sent, to avoid using mobile data.",
                    diagnostics = networkDiagnostics(network),
                    step = ConnectionStep.ConfigForm
                )
            }
            return
        }

        // Snapshot of the form taken once; later edits to state.configForm do not change what is
        // posted or confirmed.
        val form = state.configForm
        if (form.ssid.isBlank()) {
            update {
                it.copy(
                    message = "Enter the Wi-Fi SSID the device should connect to.",
                    step = ConnectionStep.ConfigForm
                )
            }
            return
        }

        if (!form.userEmail.isValidEmail()) {
            update {
                it.copy(
                    message = "Enter a valid user email for the setup confirmation message.",
                    step = ConnectionStep.ConfigForm
                )
            }
            return
        }

        // Example: "90" parses to 90 and passes; "0", "1441", "" and "abc" all fail here (the last
        // two parse to null).
        val intervalMin = form.uploadIntervalMin.toIntOrNull()
        if (intervalMin == null || intervalMin !in MinUploadIntervalMin..MaxUploadIntervalMin) {
            update {
                it.copy(
                    message = "Enter an upload interval from 1 to 1440 minutes.",
                    step = ConnectionStep.ConfigForm
                )
            }
            return
        }

        // Built only after validation, so the upload_interval_min fallback inside toJsonBody is
        // not reached from this path.
        val payload = form.toJsonBody()

        update {
            it.copy(
                message = "Sending configuration to $cyneLorConfigUrl ...",
                diagnostics = networkDiagnostics(network),
                step = ConnectionStep.SavingConfig
            )
        }

        // A 10000 ms cap on the whole post; a timeout becomes a Failure that names the config URL.
        val postResult = withTimeoutOrNull(ConfigPostMaxWaitMs) {
            postConfig(
                network = network,
                payload = payload
            )
        } ?: ConfigPostResult.Failure(
            "Timeout while saving configuration to $cyneLorConfigUrl."
        )

        // Success switches networks, while Failure leaves the device network bound so the user can
        // fix the form and save again.
        when (postResult) {
            is ConfigPostResult.Success -> {
                update {
                    it.copy(
                        message = "Configuration has been saved to the device. Switching to Wi-Fi ${form.ssid} and sending cloud confirmation ...",
                        step = ConnectionStep.ConfirmingCloud,
                        diagnostics = networkDiagnostics(network),
                        cloudConfirmationMessage = ""
                    )
                }

                // The cloud confirmation goes to the internet, so the CyneLor AP is released first.
                releaseCyneLorNetwork(forConfigSave = true)
                // isConnected is cleared here because releaseCyneLorNetwork has already unbound
                // the process and dropped connectedNetwork.
                update {
                    it.copy(
                        message = "CyneLor AP is disconnected. Checking the entered Wi-Fi ${form.ssid}.",
                        step = ConnectionStep.ConfirmingCloud,
                        isConnected = false,
                        diagnostics = "",
                        cloudConfirmationMessage = "CyneLor AP is disconnected. Waiting for Android to release the Wi-Fi radio before connecting to ${form.ssid} ..."
                    )
                }

                // Give Android time to leave the CyneLor AP before the cloud request.
                delay(ReleaseCyneLorBeforeUserWifiMs)

                // Anything thrown during confirmation becomes a Failure carrying the exception
                // message or class name, and the 120000 ms cap becomes a timeout Failure. So the
                // flow below always reaches ConfigSaved.
                val cloudResult = try {
                    withTimeoutOrNull(CloudConfirmationMaxWaitMs) {
                        confirmSavedConfigInCloud(form)
                    } ?: CloudConfirmationResult.Failure(
                        message = "Timeout while sending cloud confirmation."
                    )
                } catch (throwable: Throwable) {
                    CloudConfirmationResult.Failure(
                        message = "Cloud confirmation failed: ${throwable.message ?: throwable.javaClass.simpleName}"
                    )
                }

                // Both branches set ConfigSaved; only the top message and cloudConfirmationMessage
                // tell the user whether the e-mail step worked.
                update {
                    when (cloudResult) {
                        is CloudConfirmationResult.Success -> it.copy(
                            message = "Configuration saved. Cloud confirmation has been sent; the user will receive an email.",
                            step = ConnectionStep.ConfigSaved,
                            isConnected = false,
                            cloudConfirmationMessage = cloudResult.message,
                            diagnostics = ""
                        )

                        is CloudConfirmationResult.Failure -> it.copy(
                            message = "Configuration was saved to the device, but cloud confirmation could not be sent.",
                            step = ConnectionStep.ConfigSaved,
                            isConnected = false,
                            cloudConfirmationMessage = cloudResult.message,
                            diagnostics = ""
                        )
                    }
                }
            }

            is ConfigPostResult.Failure -> {
                // Keeps the step on the form and refreshes diagnostics so the user can see which
                // link the failed post used.
                update {
                    it.copy(
                        message = postResult.message,
                        diagnostics = networkDiagnostics(network),
                        step = ConnectionStep.ConfigForm
                    )
                }
            }
        }
    }

    /**
     * Connects to the device chosen with select. It needs a selection, permissions and Android 10,
     * because WifiNetworkSpecifier exists only from Q. It resets the session, starts a new attempt
     * and leaves the result to the network callback.
     */
    fun connectSelected() {
        val selected = state.selectedDevice ?: run {
            update {
                it.copy(
                    message = "Select a CyneLor network first."
                )
            }
            return
        }

        if (!hasRequiredPermissions()) {
            update {
                it.copy(
                    message = "Allow Location and Nearby Wi-Fi Devices permissions and try again.",
                    configResult = null,
                    cloudConfirmationMessage = "",
                    isSendingConfig = false,
                    diagnostics = "",
                    missingPermissionMessage = missingPermissionMessage()
                )
            }
            return
        }

        // A plain API check; on older releases no request is made and the connection flags are
        // cleared.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            update {
                it.copy(
                    message = "Android 10 or newer is required for this connection flow.",
                    configResult = null,
                    cloudConfirmationMessage = "",
                    isSendingConfig = false,
                    diagnostics = "",
                    step = ConnectionStep.DeviceList,
                    isConnecting = false,
                    isConnected = false
                )
            }
            return
        }

        // disconnect releases any previous request (bumping the attempt id) and publishes a reset
        // state, which the update below replaces at once.
        disconnect()

        // Example: the id is 4 before the call, disconnect raises it to 5, and this attempt takes
        // 6. Callbacks from attempts 4 and 5 are then ignored.
        cyneLorConnectionAttemptId += 1
        val currentAttemptId = cyneLorConnectionAttemptId
        // Cleared so a failure of this new attempt is reported instead of being treated as part of
        // a config-save release.
        isReleasingCyneLorNetwork = false

        update {
            it.copy(
                message = "Requesting Wi-Fi connection to ${selected.displayTitle} ...",
                configResult = null,
                cloudConfirmationMessage = "",
                isSendingConfig = false,
                diagnostics = "",
                step = ConnectionStep.Connecting,
                isConnecting = true,
                isConnected = false,
                selectedDevice = selected,
                connectedSsid = selected.ssid
            )
        }

        // The request pins the exact SSID and BSSID from the scan result.
        val request = buildCyneLorNetworkRequest(selected)

        val callback = createNetworkCallback(
            cyneLorDevice = selected,
            attemptId = currentAttemptId
        )

        networkCallback = callback
        // No timeout is given in this overload; a failed match is reported only if the system
        // calls onUnavailable.
        connectivityManager.requestNetwork(request, callback)
    }

    /**
     * Builds a Wi-Fi request for exactly the scanned access point. The passphrase is set only for
     * Secured devices, so open ones are requested without security. INTERNET is removed, so
     * Android does not expect this local AP to reach the internet. MacAddress.fromString throws on
     * a malformed BSSID, and scan results with blank BSSIDs are filtered out earlier.
     */
    private fun buildCyneLorNetworkRequest(selected: CyneLorDevice): NetworkRequest {
        val specifierBuilder = WifiNetworkSpecifier.Builder()
            .setSsid(selected.ssid)
            .setBssid(MacAddress.fromString(selected.bssid))

        if (selected.security == WifiSecurity.Secured) {
            specifierBuilder.setWpa2Passphrase(cyneLorPassword)
        }

        val specifier = specifierBuilder.build()

        return NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()
    }

    /**
     * Second connect entry point with an explicit device. Unlike the overload above, it does not
     * reset the whole state through disconnect, it ignores a repeat tap while already connecting
     * to the same SSID, and on Android 12+ it gives the request a 35000 ms timeout.
     */
    fun connectSelected(cyneLorDevice: CyneLorDevice) {
        if (!hasRequiredPermissions()) {
            update { current ->
                current.copy(message = missingPermissionMessage())
            }
            return
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            update { current ->
                current.copy(
                    message = "WifiNetworkSpecifier connections are supported on Android 10 and newer. This device cannot connect from the app.",
                    isConnecting = false
                )
            }
            return
        }

        // Prevents a second request, and a release of the pending one, when the same SSID is
        // tapped again during Connecting.
        if (state.step == ConnectionStep.Connecting && state.selectedDevice?.ssid == cyneLorDevice.ssid) {
            return
        }

        // Releasing bumps the attempt id and unbinds, so callbacks of any earlier request become
        // stale before the new one is made.
        releaseCyneLorNetwork()

        update { current ->
            current.copy(
                step = ConnectionStep.Connecting,
                selectedDevice = cyneLorDevice,
                message = "Connecting to ${cyneLorDevice.ssid} ...",
                isConnecting = true
            )
        }

        // Pre-increment on top of the bump done by releaseCyneLorNetwork. Example: the id is 2,
        // the release makes it 3, and this attempt takes 4.
        val attemptId = ++cyneLorConnectionAttemptId
        val callback = createNetworkCallback(cyneLorDevice, attemptId)

        networkCallback = callback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // With the timeout, onUnavailable fires after 35000 ms when no matching network
            // appears, and handleConnectionUnavailable sends the user back to the list.
            connectivityManager.requestNetwork(buildCyneLorNetworkRequest(cyneLorDevice), callback, 35_000)
        } else {
            connectivityManager.requestNetwork(buildCyneLorNetworkRequest(cyneLorDevice), callback)
        }
    }

    /**
     * Builds the callback for one attempt; every handler carries the attempt id, so stale
     * callbacks stop at the id check. onAvailable and onCapabilitiesChanged both try to bind,
     * because SSID and BSSID details may only arrive with a later capabilities update;
     * bindIfSelectedCyneLorNetwork ignores a network that is already bound.
     */
    private fun createNetworkCallback(cyneLorDevice: CyneLorDevice, attemptId: Int): ConnectivityManager.NetworkCallback {
        val bind: (Network) -> Unit = { network ->
            bindIfSelectedCyneLorNetwork(network, cyneLorDevice, attemptId)
        }

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12+ FLAG_INCLUDE_LOCATION_INFO asks the system to keep SSID and BSSID in
            // the WifiInfo transport info, which networkMatchesSelectedDevice reads; without it
            // those fields can come back redacted.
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

    /**
     * Reports a failed device connection with a hint that depends on the device's security. Stale
     * attempts, config-save releases and the cloud steps are ignored, so losing the AP on purpose
     * is not shown as a failure.
     */
    private fun handleConnectionUnavailable(cyneLorDevice: CyneLorDevice, attemptId: Int) {
        if (attemptId != cyneLorConnectionAttemptId) return
        if (isReleasingCyneLorNetwork || state.step == ConnectionStep.ConfirmingCloud || state.step == ConnectionStep.ConfigSaved) return

        val hint = if (cyneLorDevice.security == WifiSecurity.Secured) {
            "Check that the device is nearby and, for first-time setup, uses password 12345678."
        } else {
            "Check that the device is nearby and that the network is still open."
        }

        update { current ->
            current.copy(
                step = ConnectionStep.DeviceList,
                isConnected = false,
                message = "Connection failed. $hint"
            )
        }
    }

    /**
     * Handles loss of the device network. During a config-save release or the cloud steps it only
     * drops the binding. Otherwise it ignores networks other than the bound one, and briefly
     * tolerates a loss right after binding. Only then does it reset to the device list.
     */
    private fun handleConnectionLost(network: Network, attemptId: Int) {
        if (attemptId != cyneLorConnectionAttemptId) return
        if (isReleasingCyneLorNetwork || state.step == ConnectionStep.ConfirmingCloud || state.step == ConnectionStep.ConfigSaved) {
            // Only the binding is cleared; the step and messages belong to the cloud flow, which
            // runs on another network.
            if (connectedNetwork == network) connectedNetwork = null
            connectivityManager.bindProcessToNetwork(null)
            return
        }

        // Other networks matched by this request may come and go; only the one actually bound
        // matters.
        if (connectedNetwork != network) return
        // A loss shortly after binding is treated as Android still switching networks.
        if (cyneLorConnectedAtMillis > 0L && System.currentTimeMillis() - cyneLorConnectedAtMillis < CyneLorConnectionGraceMs) {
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

        // Clearing the time as well keeps the grace check from applying to a later loss.
        connectedNetwork = null
        cyneLorConnectedAtMillis = 0L
        connectivityManager.bindProcessToNetwork(null)
        update { current ->
            current.copy(
                step = ConnectionStep.DeviceList,
                isConnected = false,
                message = "The device connection was lost."
            )
        }
    }

    /**
     * Binds the process to a network once it proves to be the selected device. Stale attempts and
     * a network already bound return at once. A network that does not match leaves the step on
     * Connecting and waits for the next callback. A successful bind sets the shared fields, then
     * moves to CheckingDevice.
     */
    private fun bindIfSelectedCyneLorNetwork(network: Network, cyneLorDevice: CyneLorDevice, attemptId: Int) {
        if (attemptId != cyneLorConnectionAttemptId) return
        if (connectedNetwork == network) return
        // Android can report an interim network first; showing its diagnostics lets the user see
        // what is active while waiting for the right one.
        if (!networkMatchesSelectedDevice(network, cyneLorDevice)) {
            update { current ->
                current.copy(
                    step = ConnectionStep.Connecting,
                    isConnected = false,
                    message = "Android is connecting to Wi-Fi, but the active network is not the selected CyneLor yet. Waiting for ${cyneLorDevice.ssid} ...",
                    diagnostics = networkDiagnostics(network)
                )
            }
            return
        }

        // After this, sockets and URL connections the process opens without naming a network also
        // use the device network.
        val bound = connectivityManager.bindProcessToNetwork(network)

        if (!bound) {
            update { current ->
                current.copy(
                    step = ConnectionStep.DeviceList,
                    isConnected = false,
                    message = "The connection was found, but the app could not bind to the CyneLor network."
                )
            }
            return
        }

        connectedNetwork = network
        // Cleared on success so a later loss of this network is handled as a real disconnect.
        isReleasingCyneLorNetwork = false
        cyneLorConnectedAtMillis = System.currentTimeMillis()
        // hasAttemptedConfigLoad is reset so loadExistingConfig reads the device config again for
        // this connection, and the fallback name is filled from the SSID.
        update { current ->
            current.copy(
                step = ConnectionStep.CheckingDevice,
                isConnected = true,
                hasAttemptedConfigLoad = false,
                retryVisible = false,
                isScanning = false,
                message = "The app is bound to ${cyneLorDevice.ssid}. Enter the settings and tap Save configuration.",
                diagnostics = networkDiagnostics(network),
                configForm = current.configForm.withFallbackName(cyneLorDevice.ssid)
            )
        }
    }

    /**
     * Polls the device web page over the bound network until it answers 200. It makes up to 7
     * probes with a 1500 ms delay after each failed probe, so about 10.5 s of waiting plus probe
     * time. It stops early when the network changes or the connection flag drops. Success opens
     * the config form; running out of attempts returns to the list while the link stays connected.
     */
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

        repeat(DevicePageCheckAttempts) { attempt ->
            if (connectedNetwork != network || !state.isConnected) return

            update { current ->
                current.copy(
                    step = ConnectionStep.CheckingDevice,
                    message = "Connected to the local CyneLor Wi-Fi. Waiting for the device web server ... (${attempt + 1}/$DevicePageCheckAttempts)",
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

            delay(DevicePageCheckDelayMs)
        }

        // isConnected stays true because the Wi-Fi link is still up; only the web server did not
        // answer.
        update { current ->
            current.copy(
                step = ConnectionStep.DeviceList,
                isConnected = true,
                message = "The local CyneLor Wi-Fi connection is active, but the web server at http://192.168.123.123/ is not responding yet. Try Connect again or disconnect.",
                diagnostics = networkDiagnostics(network)
            )
        }
    }

    /**
     * Changes only the step and message; the device network stays bound until disconnect or
     * another connect.
     */
    fun backToList() {
        update { current ->
            current.copy(step = ConnectionStep.DeviceList, message = "Select a CyneLor network.")
        }
    }

    /**
     * Drops the current device-AP request and binding. The callback is captured before the field
     * is cleared, and the attempt id is bumped first, so callbacks triggered by unregistering are
     * stale. forConfigSave decides whether those callbacks may still touch the UI. Unregistering
     * is wrapped in runCatching because ConnectivityManager throws for a callback it does not
     * know.
     */
    private fun releaseCyneLorNetwork(forConfigSave: Boolean = false) {
        val callbackToUnregister = networkCallback
        cyneLorConnectionAttemptId += 1
        cyneLorConnectedAtMillis = 0L
        isReleasingCyneLorNetwork = forConfigSave
        connectedNetwork = null
        networkCallback = null

        // Passing null returns the process to the default network, so later requests without an
        // explicit network go wherever Android routes them.
        connectivityManager.bindProcessToNetwork(null)

        callbackToUnregister?.let { callback ->
            runCatching { connectivityManager.unregisterNetworkCallback(callback) }
        }
    }

    /**
     * User-facing reset: releases the device network and clears status, diagnostics, error and
     * hint, leaving the device list and form untouched.
     */
    fun disconnect() {
        releaseCyneLorNetwork(forConfigSave = false)
        update { current ->
            current.copy(
                step = ConnectionStep.DeviceList,
                isConnected = false,
                retryVisible = false,
                isScanning = false,
                message = "Connection disconnected.",
                diagnostics = "",
                lastError = null,
                hint = ""
            )
        }
    }

    /**
     * Cleanup at the end of the session; after this, scan must register a new receiver.
     */
    fun close() {
        scanReceiver?.let { receiver ->
            runCatching { appContext.unregisterReceiver(receiver) }
        }
        scanReceiver = null
        disconnect()
    }

    /**
     * Registers the scan-results listener once. From Android 13 the receiver is registered as not
     * exported, so only system broadcasts reach it.
     */
    private fun registerScanReceiver() {
        if (scanReceiver != null) return

        // Every broadcast republishes the full result list; publishScanResults decides whether it
        // may be shown.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                publishScanResults()
            }
        }
        scanReceiver = receiver

        val filter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            appContext.registerReceiver(receiver, filter)
        }
    }

    /**
     * Turns the current scan results into the device list. Only SSIDs with the fixed prefix and a
     * BSSID are kept, strongest signal first. Example: levels of -40 and -70 dBm are ordered -40
     * first. A previous selection survives only if its SSID is still present; otherwise it becomes
     * null.
     */
    private fun publishScanResults(prefix: String? = null) {
        val current = state
        // Scan broadcasts keep arriving while the device network is in use; they are ignored in
        // these steps so the list does not overwrite the page check, the form or save progress.
        if (current.step == ConnectionStep.CheckingDevice || current.step == ConnectionStep.ConfigForm || current.step == ConnectionStep.SavingConfig || current.step == ConnectionStep.ConfirmingCloud || current.step == ConnectionStep.ConfigSaved) return

        // The list is built on each call from WifiManager's cached results, so a refused startScan
        // still shows what the system last saw.
        val results = wifiManager.scanResults
            .asSequence()
            .filter { it.cleanSsid().startsWith(SsidPrefix) }
            .filter { !it.BSSID.isNullOrBlank() }
            .sortedByDescending { it.level }
            .map { result ->
                CyneLorDevice(
                    ssid = result.cleanSsid(),
                    bssid = result.BSSID.orEmpty(),
                    signalLevel = result.level,
                    security = result.security(),
                    frequencyMhz = result.frequency
                )
            }
            .toList()

        // Example: prefix set and 3 results gives the prefix followed by "Networks found: 3."; no
        // prefix and no results gives the plain not-found text.
        val message = when {
            results.isNotEmpty() && prefix != null -> "$prefix Networks found: ${results.size}."
            results.isNotEmpty() -> "Networks found: ${results.size}."
            prefix != null -> "$prefix No CyneLor networks found."
            else -> "No CyneLor networks found."
        }

        // retryVisible is true only for an empty list, and errors and hints from earlier steps are
        // cleared with each new list.
        update { latest ->
            latest.copy(
                step = ConnectionStep.DeviceList,
                devices = results,
                selectedDevice = latest.selectedDevice?.let { selected -> results.firstOrNull { it.ssid == selected.ssid } },
                retryVisible = results.isEmpty(),
                isScanning = false,
                message = message,
                diagnostics = "",
                lastError = null,
                hint = ""
            )
        }
    }

    /**
     * Android 9+ has one master location switch; older releases count location as on when either
     * the GPS or network provider is enabled.
     */
    private fun isLocationEnabled(): Boolean {
        val locationManager = appContext.getSystemService(LocationManager::class.java)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager.isLocationEnabled
        } else {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
    }

    /**
     * The only place state changes: the reducer gets the current state, the result replaces it,
     * and the listener is called right away with the new value. Reducers should not call update
     * themselves.
     */
    private fun update(reducer: (SetupState) -> SetupState) {
        // Automatic Wi-Fi switching needs Android 10+, so the flag is refreshed on every update.
        state = reducer(state).copy(
            automaticWifiSwitchSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q,
        )
        onStateChanged(state)
    }

    /**
     * Probes the device root page through the given network, so it does not depend on the process
     * binding. Only HTTP 200 counts; any exception, such as a refused connection, becomes false
     * through getOrDefault.
     */
    private suspend fun isDevicePageReachable(network: Network): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            // openConnection on the Network sends this request over that network even when the
            // process is bound elsewhere.
            val connection = network.openConnection(URL("http", deviceHost, deviceHttpPort, "/")) as HttpURLConnection
            try {
                connection.responseCode == 200
            } finally {
                connection.disconnect()
            }
        }.getOrDefault(false)
    }

    /**
     * Posts the config JSON through the raw socket client on the IO dispatcher. Only status 200
     * counts as success; other statuses report up to 160 characters of the body. Timeouts and
     * other exceptions get separate messages.
     */
    private suspend fun postConfig(network: Network, payload: JSONObject): ConfigPostResult =
        withContext(Dispatchers.IO) {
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

    /**
     * Reads the stored config. A body that is not a JSON object makes the JSONObject constructor
     * throw, and runCatching turns that into a Failure with the parser's message.
     */
    private suspend fun fetchConfig(network: Network): ConfigFetchResult = withContext(Dispatchers.IO) {
        runCatching {
            val response = sendEspHttpRequest(network, "GET", "/api/config")
            if (response.statusCode == 200) {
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

    /**
     * Same pattern as fetchConfig for the measurements path; a missing field becomes 0 in
     * toDashboardData instead of failing.
     */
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

    /**
     * Confirms the save to the cloud over the user's entered Wi-Fi. It first waits up to 45 s for
     * Android to join that SSID by itself, then asks for it directly for up to 90 s. It then
     * checks SSID and band and binds only for the post. The finally block always unbinds and
     * unregisters any dedicated request, including on early returns.
     */
    private suspend fun confirmSavedConfigInCloud(form: CyneLorConfigForm): CloudConfirmationResult {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return CloudConfirmationResult.Failure(
                message = "Automatic Wi-Fi switching is supported on Android 10 and newer.",
            )
        }

        update {
            it.copy(
                message = "Waiting for the main CyneLor network and then connecting to ${form.ssid}...",
            )
        }
        // A network found by waiting has no callback of its own, so it is wrapped with a null
        // callback and nothing is unregistered for it later.
        val enteredWifi = waitForDefaultWifiNetwork(
            expectedSsid = form.ssid,
            timeoutMs = DefaultWifiAutoWaitMs,
        )
            ?.let { RequestedWifiNetwork(it, null) }
            ?: requestConfiguredWifiNetwork(form)
            ?: return CloudConfirmationResult.Failure(
                message = "Could not connect to the entered Wi-Fi ${form.ssid}. Check that this SSID is available at this location and that the password is correct.",
            )

        // A null SSID means Android would not say which one it is; only a known, different SSID is
        // rejected.
        val connectedSsid = networkSsid(enteredWifi.network)
        if (connectedSsid != null && connectedSsid != form.ssid) {
            enteredWifi.callback?.let { callback ->
                runCatching { connectivityManager.unregisterNetworkCallback(callback) }
            }
            return CloudConfirmationResult.Failure(
                message = "The phone connected to Wi-Fi $connectedSsid, not to the entered ${form.ssid}. Confirmation was not sent.",
            )
        }

        // A known frequency is required, since the 2.4 GHz check below cannot pass without one.
        val connectedFrequencyMhz = networkWifiFrequencyMhz(enteredWifi.network)
        if (connectedFrequencyMhz == null) {
            enteredWifi.callback?.let { callback ->
                runCatching { connectivityManager.unregisterNetworkCallback(callback) }
            }
            return CloudConfirmationResult.Failure(
                message = "Wi-Fi ${form.ssid} is connected, but Android did not expose the Wi-Fi frequency. The app cannot verify that this is a 2.4 GHz network for the ESP device.",
            )
        }

        // Example: 5180 MHz fails the 2400..2500 range and is reported as "5 GHz (5180 MHz)".
        if (!connectedFrequencyMhz.isTwoPointFourGhz()) {
            enteredWifi.callback?.let { callback ->
                runCatching { connectivityManager.unregisterNetworkCallback(callback) }
            }
            return CloudConfirmationResult.Failure(
                message = "Wi-Fi ${form.ssid} is connected on ${connectedFrequencyMhz.toWifiBandLabel()}, but the ESP device supports only 2.4 GHz. Use a 2.4 GHz SSID or split the router bands before setup.",
            )
        }

        // The finally block also runs for the early return on a failed bind, so the process is
        // unbound either way.
        return try {
            update {
                it.copy(
                    message = "Connected to ${form.ssid} on ${connectedFrequencyMhz.toWifiBandLabel()}. Sending the active Wi-Fi confirmation...",
                )
            }
            // Binding makes the cloud request follow this network, even though
            // postCloudConfirmation also opens its connection on it explicitly.
            val boundToNetwork = connectivityManager.bindProcessToNetwork(enteredWifi.network)
            if (!boundToNetwork) {
                return CloudConfirmationResult.Failure(
                    message = "The app could not bind to the entered Wi-Fi ${form.ssid}. Confirmation was not sent.",
                )
            }
            postCloudConfirmation(enteredWifi.network, form)
        } finally {
            connectivityManager.bindProcessToNetwork(null)
            enteredWifi.callback?.let { callback ->
                runCatching { connectivityManager.unregisterNetworkCallback(callback) }
            }
        }
    }

    /**
     * Polls the system's active network every 1000 ms until the deadline; with 45000 ms that is
     * about 45 polls. It returns a Wi-Fi network with INTERNET whose SSID matches, either directly
     * or through its BSSID in scan results. A matching network on another band is also returned,
     * so the caller can report the band. It returns null on timeout.
     */
    private suspend fun waitForDefaultWifiNetwork(
        expectedSsid: String,
        timeoutMs: Long
    ): Network? {
        val deadline = System.currentTimeMillis() + timeoutMs

        while (System.currentTimeMillis() < deadline) {
            val activeNetwork = connectivityManager.activeNetwork
            val capabilities = activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }
            val activeSsid = activeNetwork?.let { networkSsid(it) }
            // Reading activeNetwork again keeps the BSSID check from applying to a network that
            // changed in the meantime.
            val wifiManagerMatches = activeNetwork != null &&
                activeNetwork == connectivityManager.activeNetwork &&
                currentWifiBssidBelongsTo(expectedSsid)
            val frequencyMhz = activeNetwork?.let { networkWifiFrequencyMhz(it) }
            // The BSSID fallback covers releases where the SSID is redacted but the current BSSID
            // appears in scan results under the expected SSID.
            val ssidMatches = activeSsid == expectedSsid || wifiManagerMatches

            // Logs each poll, so the log shows the whole switch from the device AP to the user's
            // Wi-Fi.
            logNetworkState("wait-default-wifi", expectedSsid, activeNetwork)

            if (
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                ssidMatches &&
                frequencyMhz?.isTwoPointFourGhz() == true
            ) {
                // frequencyMhz is non-null here, since the check above required
                // isTwoPointFourGhz() == true.
                val summary = "Wi-Fi $expectedSsid is connected on ${frequencyMhz.toWifiBandLabel()}. Sending cloud confirmation."
                update { current ->
                    current.copy(
                        step = ConnectionStep.ConfirmingCloud,
                        message = summary,
                        cloudConfirmationMessage = "The phone is on the entered 2.4 GHz Wi-Fi $expectedSsid. Sending confirmation ..."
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

            // Picks the wait message from what is known so far: a known SSID other than the
            // expected one is named, an unknown SSID says so, and no Wi-Fi at all means Android is
            // still switching.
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
                    cloudConfirmationMessage = summary
                )
            }

            delay(DefaultWifiPollDelayMs)
        }

        // Reached only after the deadline; returning null makes the caller try
        // requestConfiguredWifiNetwork.
        val summary = "Android did not automatically connect to $expectedSsid. Trying a dedicated connection from the app."
        update { current ->
            current.copy(
                step = ConnectionStep.ConfirmingCloud,
                message = summary,
                cloudConfirmationMessage = "Automatic switching did not finish. Connecting to the entered Wi-Fi $expectedSsid. This can take up to ${NETWORK_ATTEMPT_TIMEOUT_MS / 1000} seconds ..."
            )
        }
        return null
    }

    /**
     * Asks Android for the entered SSID with a specifier and waits until it has INTERNET. Without
     * a password the network is requested without security. The callbacks only report progress;
     * completeIfInternetReady completes the deferred once. On success the callback stays
     * registered and is returned, so the caller must unregister it; on timeout or cancellation it
     * is unregistered here.
     */
    @Suppress("DEPRECATION")
    private suspend fun requestConfiguredWifiNetwork(form: CyneLorConfigForm): RequestedWifiNetwork? {
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(form.ssid)
            .apply {
                if (form.password.isNotBlank()) {
                    setWpa2Passphrase(form.password)
                }
            }
            .build()

        // INTERNET is required here, unlike the device request, because this network must carry
        // the cloud post.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        // Completed at most once; later complete calls from further callbacks have no effect.
        val configuredNetwork = CompletableDeferred<Network>()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                logNetworkState("specifier-onAvailable", form.ssid, network)
                update { current ->
                    current.copy(
                        step = ConnectionStep.ConfirmingCloud,
                        message = "Wi-Fi ${form.ssid} was found. Waiting for internet.",
                        cloudConfirmationMessage = "Wi-Fi ${form.ssid} was found. Waiting for internet ..."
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

            // Status only; the await keeps running until the 90 s timeout.
            override fun onUnavailable() {
                logNetworkState("specifier-onUnavailable", form.ssid, connectivityManager.activeNetwork)
                update { current ->
                    current.copy(
                        step = ConnectionStep.ConfirmingCloud,
                        message = "Android is still connecting to Wi-Fi ${form.ssid}.",
                        cloudConfirmationMessage = "Wi-Fi ${form.ssid} is not stable yet. Waiting until the timeout ..."
                    )
                }
            }

            override fun onLost(network: Network) {
                // After completion, losses are left to the caller's checks instead of being
                // reported here.
                if (!configuredNetwork.isCompleted) {
                    logNetworkState("specifier-onLost", form.ssid, network)
                    update { current ->
                        current.copy(
                            step = ConnectionStep.ConfirmingCloud,
                            message = "Android is switching the Wi-Fi connection to ${form.ssid}.",
                            cloudConfirmationMessage = "The connection to ${form.ssid} is stabilizing. Still waiting ..."
                        )
                    }
                }
            }
        }

        // The wait starts right after the request is made, and NETWORK_ATTEMPT_TIMEOUT_MS bounds
        // it at 90000 ms.
        connectivityManager.requestNetwork(request, callback)
        val network = try {
            withTimeoutOrNull(NETWORK_ATTEMPT_TIMEOUT_MS) {
                configuredNetwork.await()
            }
        } catch (cancelled: CancellationException) {
            // The save's overall timeout can end this wait first; the request is released then too.
            runCatching { connectivityManager.unregisterNetworkCallback(callback) }
            throw cancelled
        }

        // Null means the timeout ran out; the request is released so Android stops trying to join
        // the SSID.
        if (network == null) {
            runCatching { connectivityManager.unregisterNetworkCallback(callback) }
            return null
        }

        return RequestedWifiNetwork(
            network = network,
            callback = callback
        )
    }

    /**
     * Completes the deferred once the network both matches the expected SSID (by name, or by BSSID
     * while it is the active network) and reports INTERNET. Called from onAvailable and every
     * onCapabilitiesChanged, since either may carry the missing detail.
     */
    private fun completeIfInternetReady(
        network: Network,
        expectedSsid: String,
        configuredNetwork: CompletableDeferred<Network>
    ) {
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        val hasInternet = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        val networkSsid = networkSsid(network)
        val ssidMatches = networkSsid == expectedSsid || (
            network == connectivityManager.activeNetwork &&
                currentWifiBssidBelongsTo(expectedSsid)
            )
        logNetworkState("internet-ready-check", expectedSsid, network)

        if (ssidMatches && hasInternet) {
            configuredNetwork.complete(network)
        }
    }

    /**
     * Best-effort SSID for a network: first from the WifiInfo in its capabilities, then, only for
     * the active network, from WifiManager.connectionInfo. Null when neither gives a usable name.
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
     * WifiInfo reports SSIDs in double quotes; example "\"Home\"" becomes Home, and blank or
     * UNKNOWN_SSID values become null.
     */
    private fun String.cleanQuotedSsid(): String? =
        trim()
            .removePrefix("\"")
            .removeSuffix("\"")
            .takeIf { it.isNotBlank() && it != WifiManager.UNKNOWN_SSID }

    /**
     * Drops further placeholder values some releases report instead of a real SSID.
     */
    private fun String.takeKnownSsid(): String? =
        takeIf { it.isNotBlank() && it != "<unknown ssid>" && it != "0x" }

    /**
     * True only when the current BSSID is known and some scan result has the expected SSID with
     * the same BSSID, compared ignoring case. Without fresh scan results this can stay false even
     * on the right network.
     */
    private fun currentWifiBssidBelongsTo(expectedSsid: String): Boolean {
        val wifiInfo = wifiManager.connectionInfo ?: return false
        val bssid = wifiInfo.bssid?.takeKnownBssid() ?: return false
        return wifiManager.scanResults.any { it.cleanSsid() == expectedSsid && bssid.equals(it.BSSID, ignoreCase = true) }
    }

    /**
     * Returns "unknown" when the BSSID is missing or the placeholder; logNetworkState prints it as
     * is.
     */
    private fun currentWifiBssid(): String =
        wifiManager.connectionInfo?.bssid?.takeKnownBssid() ?: "unknown"

    /**
     * Frequency in MHz, trying the network's WifiInfo, then WifiManager.connectionInfo (active
     * network only), then the scan result with the current BSSID. A value of 0 or below is treated
     * as unknown at each step.
     */
    private fun networkWifiFrequencyMhz(network: Network): Int? {
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        val transportFrequency = (capabilities?.transportInfo as? WifiInfo)
            ?.frequency
            ?.takeIf { it > 0 }
        if (transportFrequency != null) return transportFrequency
        // The WifiManager fallbacks describe the current Wi-Fi connection, so they are used only
        // when asked about the active network.
        if (network != connectivityManager.activeNetwork) return null

        val connectionFrequency = wifiManager.connectionInfo
            ?.frequency
            ?.takeIf { it > 0 }
        if (connectionFrequency != null) return connectionFrequency

        // currentWifiBssid already filters the placeholder; takeKnownBssid here also turns its
        // "unknown" text into a lookup with no match.
        val bssid = currentWifiBssid().takeKnownBssid() ?: return null
        return wifiManager.scanResults
            .firstOrNull { it.BSSID.equals(bssid, ignoreCase = true) }
            ?.frequency
            ?.takeIf { it > 0 }
    }

    /**
     * Filters blank values and the placeholder address reported when the real BSSID is hidden.
     */
    private fun String.takeKnownBssid(): String? =
        takeIf { it.isNotBlank() && it != UNKNOWN_WIFI_BSSID }

    /**
     * Inclusive range: 2412 and 2484 pass, 2399 and 5180 do not.
     */
    private fun Int.isTwoPointFourGhz(): Boolean =
        this in TWO_POINT_FOUR_GHZ_MIN_MHZ..TWO_POINT_FOUR_GHZ_MAX_MHZ

    /**
     * Example labels: 2437 gives "2.4 GHz (2437 MHz)", 5180 "5 GHz (5180 MHz)", 5955 "6 GHz (5955
     * MHz)"; 5910 lies between the ranges and becomes just "5910 MHz".
     */
    private fun Int.toWifiBandLabel(): String =
        when {
            isTwoPointFourGhz() -> "2.4 GHz ($this MHz)"
            this in 4900..5900 -> "5 GHz ($this MHz)"
            this in 5925..7125 -> "6 GHz ($this MHz)"
            else -> "$this MHz"
        }

    /**
     * Writes one debug line describing a network, or the active network when none is given. It
     * covers SSID, BSSID match, band, transports, INTERNET, VALIDATED, IPv4 addresses and
     * gateways. It only reads state and never changes it.
     */
    private fun logNetworkState(
        stage: String,
        expectedSsid: String,
        network: Network?,
    ) {
        val activeNetwork = connectivityManager.activeNetwork
        val targetNetwork = network ?: activeNetwork
        val capabilities = targetNetwork?.let(connectivityManager::getNetworkCapabilities)
        val linkProperties = targetNetwork?.let(connectivityManager::getLinkProperties)
        val ssid = targetNetwork?.let(::networkSsid) ?: "unknown"
        val validated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        val active = targetNetwork != null && targetNetwork == activeNetwork
        val wifi = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        val cellular = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        val internet = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        val bssid = currentWifiBssid()
        val bssidMatchesExpected = currentWifiBssidBelongsTo(expectedSsid)
        val frequencyMhz = targetNetwork?.let(::networkWifiFrequencyMhz)
        val connectedOn24Ghz = frequencyMhz?.isTwoPointFourGhz()
        // Only IPv4 entries are listed; "none" is printed when there are none or no link
        // properties.
        val addresses = linkProperties
            ?.linkAddresses
            ?.mapNotNull { it.address as? Inet4Address }
            ?.joinToString { it.hostAddress.orEmpty() }
            .orEmpty()
            .ifBlank { "none" }
        val gateways = linkProperties
            ?.routes
            ?.mapNotNull { it.gateway as? Inet4Address }
            ?.joinToString { it.hostAddress.orEmpty() }
            .orEmpty()
            .ifBlank { "none" }
        val interfaceName = linkProperties?.interfaceName ?: "unknown"

        Log.d(
            TAG,
            "stage=$stage expectedSsid=$expectedSsid active=$active network=$targetNetwork activeNetwork=$activeNetwork ssid=$ssid bssid=$bssid bssidMatchesExpected=$bssidMatchesExpected frequencyMhz=$frequencyMhz band24=$connectedOn24Ghz interface=$interfaceName wifi=$wifi cellular=$cellular internet=$internet validated=$validated ip=$addresses gateway=$gateways",
        )
    }

    /**
     * Encodes the confirmation JSON once and posts it on the IO dispatcher. The HTTPS URL comes
     * from the system property or the default. Only when that attempt fails with an
     * SSLHandshakeException is the same payload posted to the HTTP URL; every other failure is
     * returned as is.
     */
    private suspend fun postCloudConfirmation(
        network: Network,
        form: CyneLorConfigForm,
    ): CloudConfirmationResult = withContext(Dispatchers.IO) {
        val payload = form
            .toCloudConfirmationJson()
            .toString()
            .toByteArray(Charsets.UTF_8)

        val httpsResult = postCloudConfirmationToUrl(
            network = network,
            form = form,
            payload = payload,
            url = System.getProperty("cynelor.cloud.url", CLOUD_CONFIRMATION_ENDPOINT),
        )
        // Retry over plain HTTP when the HTTPS attempt failed at the TLS level.
        if (httpsResult is CloudConfirmationResult.Failure && httpsResult.isTlsFailure) {
            Log.d(TAG, "stage=cloud-post-fallback-http reason=${httpsResult.message}")
            return@withContext postCloudConfirmationToUrl(
                network = network,
                form = form,
                payload = payload,
                url = System.getProperty("cynelor.cloud.http.url", CLOUD_CONFIRMATION_ENDPOINT_HTTP),
            )
        }
        httpsResult
    }

    /**
     * Blocking POST of the payload over the given network, meant to run inside
     * postCloudConfirmation's IO context. A 2xx status hands the body to parseCloudSuccess; other
     * statuses report up to 180 characters of the body. Exceptions become a Failure, marked as TLS
     * only for handshake errors.
     */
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
                    TAG,
                    "stage=cloud-post-start url=$url ssid=${form.ssid} userEmail=${form.userEmail} payloadBytes=${payload.size}",
                )
                Log.d(
                    TAG,
                    "stage=cloud-post-payload url=$url json=${String(payload, Charsets.UTF_8)}",
                )
                // 15000 ms to connect and 20000 ms per read; these bound a single attempt, while
                // the 120000 ms cap in submitConfig bounds the whole step.
                connection.connectTimeout = CloudConnectTimeoutMs
                connection.readTimeout = CloudReadTimeoutMs
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.useCaches = false
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                // The exact byte length is known up front, so the body is streamed with a
                // Content-Length header instead of being buffered.
                connection.setFixedLengthStreamingMode(payload.size)
                connection.outputStream.use { output -> output.write(payload) }

                val status = connection.responseCode
                // An unreadable response body is treated as empty.
                val responseBody =
                    runCatching {
                        // Error statuses carry their body on errorStream, which can be null, so
                        // inputStream is tried after it.
                        val responseStream =
                            if (status in 200..299) {
                                connection.inputStream
                            } else {
                                connection.errorStream ?: connection.inputStream
                            }
                        responseStream.bufferedReader().use { it.readText() }
                    }.getOrDefault("")
                Log.d(
                    TAG,
                    "stage=cloud-post-response url=$url http=$status body=${responseBody.take(240)}",
                )

                if (status in 200..299) {
                    // A 2xx status alone is not enough; the JSON body decides between Success and
                    // Failure.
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
                TAG,
                "stage=cloud-post-error url=$url error=${error::class.java.simpleName} message=${error.message}",
            )
            // Handshake errors get their own text, and only they set isTlsFailure, which triggers
            // the HTTP retry.
            val description = when (error) {
                is SocketTimeoutException -> "Timeout while sending cloud confirmation."
                is SSLHandshakeException -> "HTTPS connection to the cloud API failed: ${error.message ?: error::class.java.simpleName}"
                else ->
                    "Could not send cloud confirmation: ${error.message ?: error::class.java.simpleName}"
            }
            CloudConfirmationResult.Failure(description, isTlsFailure = error is SSLHandshakeException)
        }

    /**
     * Interprets a 2xx body. Blank or non-JSON bodies fail. Success needs "ok" to be true.
     * Example: {"ok":true,"email_sent":false} gives "Cloud confirmation accepted. Email was not
     * sent, but the confirmation was saved." Example: {"ok":false} gives "Cloud API error:
     * cloud_ok_false - Cloud API returned ok=false."
     */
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

    /**
     * Minimal HTTP/1.1 client over a socket from the network's own factory, so the bytes go
     * through that network whatever the process binding is. Connect waits up to 1000 ms and each
     * read up to 1500 ms. Connection: close tells the device to end the response by closing. The
     * socket is closed by use once the response is read.
     */
    private fun sendEspHttpRequest(
        network: Network,
        method: String,
        path: String,
        body: String? = null,
        contentType: String? = null,
    ): EspHttpResponse {
        val socket = network.socketFactory.createSocket()
        socket.soTimeout = EspSocketReadTimeoutMs
        // Host and port come from the companion getters, which read system properties on each
        // access.
        socket.connect(InetSocketAddress(deviceHost, deviceHttpPort), EspSocketConnectTimeoutMs)

        return socket.use {
            // A null body becomes an empty array, so GET requests carry no Content-Type or
            // Content-Length.
            val payload = body?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
            val request = buildString {
                append("$method $path HTTP/1.1\r\n")
                append("Host: $deviceHost\r\n")
                append("Accept: application/json\r\n")
                append("Connection: close\r\n")
                if (payload.isNotEmpty()) {
                    append("Content-Type: ${contentType ?: "application/octet-stream"}\r\n")
                    append("Content-Length: ${payload.size}\r\n")
                }
                // The empty line ends the header block; the body, if any, follows right after.
                append("\r\n")
            }
            // Header text is ASCII while the body bytes are UTF-8, encoded separately above.
            it.getOutputStream().write(request.toByteArray(Charsets.US_ASCII))
            if (payload.isNotEmpty()) {
                it.getOutputStream().write(payload)
            }
            it.getOutputStream().flush()

            readEspHttpResponse(it.getInputStream())
        }
    }

    /**
     * Parses a response whose headers are read one byte at a time, up to 8192 characters. The
     * status code is the second token of the first line, e.g. "HTTP/1.1 200 OK" gives 200; a
     * missing or non-numeric token gives 0. A Content-Length header selects a fixed-length read;
     * otherwise the body is read until the first JSON object is complete.
     */
    private fun readEspHttpResponse(input: InputStream): EspHttpResponse {
        val headerBuilder = StringBuilder()
        var previous3 = -1
        var previous2 = -1
        var previous1 = -1

        // Headers end at the first empty line (CR LF CR LF).
        while (headerBuilder.length < MaxHeaderBytes) {
            val next = input.read()
            if (next < 0) {
                break
            }
            val char = next.toChar()
            headerBuilder.append(char)
            // The last four bytes read so far form CR LF CR LF, the blank line that ends the
            // headers.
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

        // Header names are compared ignoring case; an unparseable value counts as absent and leads
        // to the JSON scan.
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

    /**
     * Reads up to length bytes, capped at 64 KiB (65536), and stops early at end of stream.
     * Example: Content-Length 100 with the stream closing after 60 bytes decodes those 60 bytes.
     */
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

    /**
     * The JSON body for the device's config endpoint. The server fields are fixed values, not
     * taken from the form. The interval falls back to 1440 if unparseable. client_time_s is the
     * phone clock in whole seconds, e.g. 12_345 ms becomes 12.
     */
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

    /**
     * Confirmation payload for the cloud. It carries the e-mail, entered SSID and device
     * identifiers but none of the form's passwords, plus the same fixed server fields and interval
     * fallback as the device body.
     */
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
        // Bytes before the first '{' are skipped, so stray text or whitespace ahead of the body is
        // dropped.
        val builder = StringBuilder()
        var started = false
        var depth = 0
        var inString = false
        var escaped = false

        // Capped at 65536 characters; at the cap or at end of stream the partial text is returned
        // and left for the JSON parser to reject.
        while (builder.length < MaxJsonResponseChars) {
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

            // The character after a backslash inside a string is taken literally, so an escaped
            // quote does not end the string.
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

            // Braces count only outside strings. Example: in xx{"a":"}"} the quoted brace is
            // ignored and {"a":"}"} is returned.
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

    /**
     * Missing keys become empty strings through optString, and a missing interval becomes "1440",
     * so a partial device response still fills the form.
     */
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

    /**
     * optLong returns 0 for missing or non-numeric keys, so an absent field shows as 0, not an
     * error.
     */
    private fun JSONObject.toDashboardData(): CyneLorDashboardData =
        CyneLorDashboardData(
            customName = optString("custom_name"),
            animalId = optString("animal_id"),
            wheelId = optString("wheel_id"),
            wheelDurationMs = optLong("duration_ms"),
            wheelMeasurements = optLong("pulses"),
            minPeriodMs = optLong("min_period_ms"),
            maxPeriodMs = optLong("max_period_ms"),
            freeHeap = optLong("free_heap"),
            uptimeMs = optLong("uptime"),
            buttonPresses = optLong("button_presses"),
            batteryPercent = optLong("battery_value"),
            sleepTimerStarted = optLong("sleep_timer")
        )

    /**
     * Keeps a name the user typed and uses the device name only when it is blank.
     */
    private fun CyneLorConfigForm.withFallbackName(deviceName: String): CyneLorConfigForm =
        copy(customName = customName.ifBlank { deviceName })

    /**
     * Decides whether a network reported for the request is the selected device. Device addressing
     * on the link is accepted at once. Otherwise the WifiInfo SSID must equal the selected SSID
     * and the BSSID must either match, ignoring case, or be blank or CYNELOR_HIDDEN_BSSID. Without
     * capabilities the answer is false.
     */
    private fun networkMatchesSelectedDevice(network: Network, selected: CyneLorDevice): Boolean {
        if (networkHasCyneLorAddressing(network)) return true

        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // Without Wi-Fi details, older releases are given the benefit of the doubt
        val wifiInfo = capabilities.transportInfo as? WifiInfo ?: return Build.VERSION.SDK_INT < Build.VERSION_CODES.S

        val connectedSsid = wifiInfo.ssid.cleanQuotedSsid()
        val connectedBssid = wifiInfo.bssid.orEmpty()
        val ssidMatches = connectedSsid == selected.ssid
        val bssidMatches = connectedBssid.equals(selected.bssid, ignoreCase = true)
        val bssidHidden = connectedBssid.isBlank() || connectedBssid == CYNELOR_HIDDEN_BSSID

        return ssidMatches && (bssidMatches || bssidHidden)
    }

    /**
     * True when any IPv4 link address starts with CYNELOR_HOST_PREFIX or any IPv4 route gateway
     * equals CYNELOR_GATEWAY_HOST. With no link properties it is false, so every device request is
     * blocked.
     */
    private fun networkHasCyneLorAddressing(network: Network): Boolean {
        val linkProperties = connectivityManager.getLinkProperties(network) ?: return false
        val hasCyneLorIpv4Address = linkProperties.linkAddresses
            .mapNotNull { it.address }
            .filterIsInstance<Inet4Address>()
            .any { it.hostAddress.orEmpty().startsWith(CYNELOR_HOST_PREFIX) }
        val hasCyneLorIpv4Gateway = linkProperties.routes
            .mapNotNull { it.gateway }
            .filterIsInstance<Inet4Address>()
            .any { it.hostAddress == CYNELOR_GATEWAY_HOST }
        return hasCyneLorIpv4Address || hasCyneLorIpv4Gateway
    }

    /**
     * One-line summary of a network for the diagnostics field: interface, IPv4 addresses, IPv4
     * gateways and the INTERNET and VALIDATED flags.
     */
    private fun networkDiagnostics(network: Network): String {
        val linkProperties = connectivityManager.getLinkProperties(network)
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        val addresses = linkProperties?.linkAddresses
            ?.mapNotNull { it.address }
            ?.filterIsInstance<Inet4Address>()
            ?.joinToString { it.hostAddress.orEmpty() }
            .orEmpty()
            .ifBlank { "" }
        val gateways = linkProperties?.routes
            ?.mapNotNull { it.gateway }
            ?.filterIsInstance<Inet4Address>()
            ?.joinToString { it.hostAddress.orEmpty() }
            ?.ifBlank { "brez gatewaya" }
            ?: "brez gatewaya"
        val iface = linkProperties?.interfaceName ?: "neznan interface"
        val internet = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        val validated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        return "CyneLor network: $iface$addresses, gateway: $gateways, internet: $internet, validated: $validated"
    }

    private fun ScanResult.cleanSsid(): String = SSID.orEmpty().trim(*charArrayOf())

    private fun ScanResult.security(): WifiSecurity {
        val cap = capabilities.orEmpty()
        return when {
            listOf("", "", "", "").any { cap.contains(it, ignoreCase = true) } -> WifiSecurity.Secured
            else -> WifiSecurity.Open
        }
    }

    companion object {
        private const val CloudConfirmationHttpUrl = "http://setup-cloud.example/cynelor/api/setup-confirmation"
        private const val CloudConfirmationHttpsUrl = "https://setup-cloud.example/cynelor/api/setup-confirmation"
        /**
         * Cap on the whole cloud step. The 45000 ms default wait plus the 90000 ms dedicated
         * request comes to 135000 ms, more than this cap, so the cap can end the dedicated wait
         * first.
         */
        private const val CloudConfirmationMaxWaitMs = 120000L
        private const val CloudConnectTimeoutMs = 15000
        private const val CloudReadTimeoutMs = 20000
        /**
         * One socket connect (1000 ms) plus one read timeout (1500 ms) already adds up to this
         * 2500 ms cap.
         */
        private const val ConfigFetchMaxWaitMs = 2500L
        private const val ConfigPath = "/api/config"
        /**
         * Bounds the whole config post, including connect, write and the response read.
         */
        private const val ConfigPostMaxWaitMs = 10000L
        private const val ConfigUrl = "http://192.168.123.123/api/config"
        private const val DashboardFetchMaxWaitMs = 2500L
        private const val DashboardPath = "/api/data"
        private const val DashboardUrl = "http://192.168.123.123/api/data"
        private const val DefaultPassword = "12345678"
        /**
         * How long Android gets to join the entered Wi-Fi by itself before the app requests it
         * directly.
         */
        private const val DefaultWifiAutoWaitMs = 45000L
        private const val DefaultWifiPollDelayMs = 1000L
        private const val DeviceHost = "192.168.123.123"
        private const val DeviceHttpPort = 80

        // The device address is a setting, so a run can point it at a stand-in.
        private val deviceHost: String get() = System.getProperty("cynelor.device.host", DeviceHost)
        /**
         * Integer.getInteger returns the default port when the property is missing or not a
         * number.
         */
        private val deviceHttpPort: Int get() = Integer.getInteger("cynelor.device.port", DeviceHttpPort)
        /**
         * With the 1500 ms delay below, 7 attempts give about 10.5 s of waiting in
         * verifyDevicePage.
         */
        private const val DevicePageCheckAttempts = 7
        private const val DevicePageCheckDelayMs = 1500L
        private const val DevicePageConnectTimeoutMs = 1500
        private const val EspSocketConnectTimeoutMs = 1000
        private const val EspSocketReadTimeoutMs = 1500
        private const val LogTag = "CyneLorSetup"
        /**
         * Limits the header scan in readEspHttpResponse.
         */
        private const val MaxHeaderBytes = 8192
        /**
         * Limits the JSON scan in readJsonObjectText when no Content-Length is sent.
         */
        private const val MaxJsonResponseChars = 65536
        /**
         * Upper bound of the accepted upload interval; the same number is the fallback in the JSON
         * builders.
         */
        private const val MaxUploadIntervalMin = 1440
        private const val MinUploadIntervalMin = 1
        /**
         * Pause between releasing the device AP and the cloud step in submitConfig.
         */
        private const val ReleaseCyneLorBeforeUserWifiMs = 15000L
        private const val SsidPrefix = "CyneLor"
        private const val UserWifiConnectMaxWaitMs = 90000L
        /**
         * A loss within this many milliseconds after binding, while on the config form, is not
         * treated as a disconnect.
         */
        private const val CyneLorConnectionGraceMs = 3000L

        // WPA2 passphrase of secured CyneLor access points.
        private const val cyneLorPassword = "12345678"

        // CyneLor config HTTP endpoint on the AP/device side.
        private const val cyneLorConfigUrl = "http://192.168.123.123/api/config"

        private const val JSON_CONNECT_TIMEOUT_MS = 10L
        private const val JSON_READ_TIMEOUT_MS = 10L
        private const val JSON_CALL_TIMEOUT_MS = 15L
        private const val CLOUD_CALL_TIMEOUT_MS = 1214L
        private const val CLOUD_NETWORK_TIMEOUT_MS = 9_000L
        /**
         * Limit for the dedicated request for the entered Wi-Fi; also shown to the user in seconds
         * (90).
         */
        private const val NETWORK_ATTEMPT_TIMEOUT_MS = 90_000L

        private const val TAG = "CyneLorSetup"
        /**
         * Bounds of the band accepted for the device's Wi-Fi, in MHz, inclusive.
         */
        private const val TWO_POINT_FOUR_GHZ_MIN_MHZ = 2_400
        private const val TWO_POINT_FOUR_GHZ_MAX_MHZ = 2_500

        // Placeholder BSSID reported when the real one is not available.
        private const val UNKNOWN_WIFI_BSSID = "02:00:00:00:00:00"
        /**
         * Default HTTPS target for the cloud confirmation, used unless the cynelor.cloud.url
         * system property is set.
         */
        private const val CLOUD_CONFIRMATION_ENDPOINT =
            "https://device-setup.example/cynelor/api/setup-confirmation"
        /**
         * HTTP target tried only after a TLS handshake failure, overridable through the
         * cynelor.cloud.http.url system property.
         */
        private const val CLOUD_CONFIRMATION_ENDPOINT_HTTP =
            "http://device-setup.example/cynelor/api/setup-confirmation"

        /**
         * Compared with the connected BSSID in networkMatchesSelectedDevice as the hidden-BSSID
         * value.
         */
        const val CYNELOR_HIDDEN_BSSID = ""
        /**
         * Compared with IPv4 route gateways in networkHasCyneLorAddressing.
         */
        const val CYNELOR_GATEWAY_HOST = ""
        /**
         * Prefix matched against IPv4 link addresses in networkHasCyneLorAddressing.
         */
        const val CYNELOR_HOST_PREFIX = ""
    }
}
