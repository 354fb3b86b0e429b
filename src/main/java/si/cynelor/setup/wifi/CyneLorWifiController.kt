package si.cynelor.setup.wifi

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.withTimeoutOrNull

class CyneLorWifiController(
    private val context: Context,
    private val onStateChanged: (SetupState) -> Unit,
) {
    /**
     * The application context is kept so the system services and permission checks do not hold on
     * to a shorter-lived context.
     */
    private val appContext = context.applicationContext
    private val wifiManager = appContext.getSystemService(WifiManager::class.java)
    private val connectivityManager = appContext.getSystemService(ConnectivityManager::class.java)

    /**
     * From Android Q onward, Wi-Fi scan results need location services switched on, so the flag
     * starts true only there.
     */
    private var state = SetupState(
        isLocationSettingsRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    )

    private var scanReceiver: BroadcastReceiver? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var isReleasingCyneLorNetwork = false
    private var connectedNetwork: Network? = null
    private var cyneLorConnectionAttemptId = 0
    private var cyneLorConnectedAtMillis = 0L

    fun currentState(): SetupState = state

    /**
     * NEARBY_WIFI_DEVICES exists only from Android 13 (TIRAMISU); requesting it on older releases
     * is skipped.
     */
    fun requiredPermissions(): Array<String> = buildList {
        add(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.NEARBY_WIFI_DEVICES)
        }
    }.toTypedArray()

    fun hasRequiredPermissions(): Boolean = requiredPermissions().all { permission ->
        ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun missingPermissionMessage(): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        "Allow location and nearby Wi-Fi devices to scan for CyneLor networks."
    } else {
        "Allow location access to scan for CyneLor networks."
    }

    fun scan() {
        // The three checks run in this order and each stops the scan with its own message,
        // returning the list step with isScanning cleared.
        if (!hasRequiredPermissions()) {
            update {
                it.copy(
                    isScanning = false,
                    connectionStep = ConnectionStep.DeviceList,
                    statusMessage = missingPermissionMessage()
                )
            }
            return
        }

        if (!wifiManager.isWifiEnabled) {
            update {
                it.copy(
                    isScanning = false,
                    connectionStep = ConnectionStep.DeviceList,
                    statusMessage = "Wi-Fi is turned off. Turn on Wi-Fi and try again."
                )
            }
            return
        }

        if (!isLocationEnabled()) {
            update {
                it.copy(
                    isScanning = false,
                    connectionStep = ConnectionStep.DeviceList,
                    statusMessage = "Location services must be enabled to show Wi-Fi networks."
                )
            }
            return
        }

        // Registered before startScan so a results broadcast that arrives quickly is not missed.
        registerScanReceiver()
        update {
            it.copy(
                isScanning = true,
                statusMessage = "Scanning for CyneLor networks ..."
            )
        }

        // startScan can refuse a new scan; the receiver is already registered and the scanning
        // state published, so the cached results are shown with an explanatory prefix instead.
        val startRequested = wifiManager.startScan()
        if (!startRequested) {
            publishScanResults(
                prefix = "A fresh scan could not be started; showing the last known results."
            )
        }
    }

    /**
     * Selecting a device only records it and returns to the list step; no connection is started
     * here.
     */
    fun select(device: CyneLorDevice) {
        update {
            it.copy(
                selectedDevice = device,
                connectionStep = ConnectionStep.DeviceList,
                statusMessage = "Selected network ${device.ssid} (${device.security.label}). Tap Connect."
            )
        }
    }

    fun updateConfigForm(form: CyneLorConfigForm) {
        update {
            it.copy(
                configForm = form
            )
        }
    }

    suspend fun loadExistingConfig(force: Boolean = false) {
        val network = connectedNetwork

        // Both the stored network and the connected flag must agree; either one alone is not
        // enough to read settings.
        if (network == null || !state.isConnected) {
            update {
                it.copy(
                    isLoadingExistingConfig = false,
                    statusMessage = "The phone is not connected to the CyneLor AP, so existing settings cannot be read."
                )
            }
            return
        }

        // Without force, a load runs at most once per connection; the flag is set before the
        // fetch, so a failed or timed-out read is not retried unless forced.
        if (!force && state.hasAttemptedConfigLoad) {
            return
        }

        // Checked before any fetch so a request is never sent over a network that lacks the
        // device's addressing; the attempt still counts as made.
        if (!networkHasCyneLorAddressing(network)) {
            update {
                it.copy(
                    isLoadingExistingConfig = false,
                    hasAttemptedConfigLoad = true,
                    statusMessage = "The app is not bound to the CyneLor AP. Settings were not read.",
                    connectionDiagnostics = networkDiagnostics(network)
                )
            }
            return
        }

        update {
            it.copy(
                isLoadingExistingConfig = true,
                hasAttemptedConfigLoad = true,
                statusMessage = "Reading existing settings from the device ...",
                connectionDiagnostics = networkDiagnostics(network)
            )
        }

        // A timeout yields null, which the elvis turns into a Failure, so the when below always
        // sees a result and the form step is reached either way.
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
                    it.copy(
                        isLoadingExistingConfig = false,
                        connectionStep = ConnectionStep.ConfigForm,
                        statusMessage = "Existing settings have been read. Review them and tap Save configuration.",
                        connectionDiagnostics = networkDiagnostics(network),
                        configForm = form
                    )
                }

                is ConfigFetchResult.Failure -> {
                    it.copy(
                        isLoadingExistingConfig = false,
                        connectionStep = ConnectionStep.ConfigForm,
                        statusMessage = "${result.message} You can enter the settings manually.",
                        connectionDiagnostics = networkDiagnostics(network)
                    )
                }
            }
        }
    }

    suspend fun refreshDashboardData() {
        val network = connectedNetwork ?: return
        // Returns silently, leaving the previous measurements and message in place, because this
        // is a background refresh rather than a user action.
        if (!state.isConnected || !networkHasCyneLorAddressing(network)) {
            return
        }

        // A timeout becomes a Failure with a fixed message; only dashboardStatusMessage changes
        // then, so old dashboardData stays on screen.
        val result = withTimeoutOrNull(DashboardFetchMaxWaitMs) {
            fetchDashboardData(network)
        } ?: DashboardFetchResult.Failure("Timeout while reading measurements from the device.")

        update {
            when (result) {
                is DashboardFetchResult.Success -> {
                    it.copy(
                        dashboardData = result.data,
                        dashboardStatusMessage = "Measurements refreshed."
                    )
                }

                is DashboardFetchResult.Failure -> {
                    it.copy(
                        dashboardStatusMessage = result.message
                    )
                }
            }
        }
    }

    companion object {
        private const val CloudConfirmationHttpUrl = "http://setup-cloud.example/cynelor/api/setup-confirmation"
        private const val CloudConfirmationHttpsUrl = "https://setup-cloud.example/cynelor/api/setup-confirmation"
        private const val CloudConfirmationMaxWaitMs = 120000L
        private const val CloudConnectTimeoutMs = 15000
        private const val CloudReadTimeoutMs = 20000
        private const val ConfigFetchMaxWaitMs = 2500L
        private const val ConfigPath = "/api/config"
        private const val ConfigPostMaxWaitMs = 10000L
        /**
         * ConfigUrl and DashboardUrl are DeviceHost joined with ConfigPath and DashboardPath on
         * the default port, so the three must change together.
         */
        private const val ConfigUrl = "http://192.168.123.123/api/config"
        private const val DashboardFetchMaxWaitMs = 2500L
        private const val DashboardPath = "/api/data"
        private const val DashboardUrl = "http://192.168.123.123/api/data"
        private const val DefaultPassword = "12345678"
        private const val DefaultWifiAutoWaitMs = 45000L
        private const val DefaultWifiPollDelayMs = 1000L
        private const val DeviceHost = "192.168.123.123"
        private const val DeviceHttpPort = 80
        private const val DevicePageCheckAttempts = 7
        private const val DevicePageCheckDelayMs = 1500L
        private const val DevicePageConnectTimeoutMs = 1500
        private const val EspSocketConnectTimeoutMs = 1000
        private const val EspSocketReadTimeoutMs = 1500
        private const val LogTag = "CyneLorSetup"
        private const val MaxHeaderBytes = 8192
        private const val MaxJsonResponseChars = 65536
        /**
         * Upload intervals run from 1 to 1440 minutes, that is, at most one day.
         */
        private const val MaxUploadIntervalMin = 1440
        private const val MinUploadIntervalMin = 1
        private const val ReleaseCyneLorBeforeUserWifiMs = 15000L
        private const val SsidPrefix = "CyneLor"
        private const val UserWifiConnectMaxWaitMs = 90000L
        private const val CyneLorConnectionGraceMs = 3000L
    }
}
