package si.cynelor.setup.wifi

// UI state for the complete Wi-Fi setup flow.
data class SetupState(
    val devices: List<CyneLorDevice> = emptyList(),
    val selectedDevice: CyneLorDevice? = null,
    val step: ConnectionStep = ConnectionStep.DeviceList,
    val isScanning: Boolean = false,
    val isConnected: Boolean = false,
    val isLoadingConfig: Boolean = false,
    val hasAttemptedConfigLoad: Boolean = false,
    val message: String = "Tap Scan again to search for CyneLor networks.",
    val diagnostics: String = "",
    val canConnect: Boolean = false,
    val configForm: CyneLorConfigForm = CyneLorConfigForm(),
    val dashboardData: CyneLorDashboardData? = null,
    val dashboardMessage: String = "",
    val cloudConfirmationMessage: String = "",
    val missingPermissionMessage: String = "",
    val isLocationSettingsRequired: Boolean = false,
    val automaticWifiSwitchSupported: Boolean = false,
    val isConnecting: Boolean = false,
    val retryVisible: Boolean = false,
    val lastError: String? = null,
    val hint: String = "",
    val configResult: String? = null,
    val isSendingConfig: Boolean = false,
    val connectedSsid: String = ""
)
