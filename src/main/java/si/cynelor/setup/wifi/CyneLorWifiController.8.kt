package si.cynelor.setup.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkSpecifier
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.os.Build
import java.net.Inet4Address
import org.json.JSONObject

/**
 * Helpers that turn Wi-Fi and network details into dashboard data,
 * configuration forms, diagnostics text and security labels.
 */
class CyneLorWifiController(
    private val context: Context,
    private val onNetworkSelectorReady: (NetworkSpecifier) -> Unit = {},
    private val onSetupNetworksChanged: (List<CyneLorDevice>) -> Unit = {},
    private val onSelectedDeviceChanged: (CyneLorDevice, Int?) -> Unit = { _, _ -> },
    private val onDiagnosticLog: (String) -> Unit = {}
) {
    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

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

    private fun CyneLorConfigForm.withFallbackName(deviceName: String): CyneLorConfigForm =
        copy(customName = customName.ifBlank { deviceName })

    private fun networkMatchesSelectedDevice(network: Network, selected: CyneLorDevice): Boolean {
        val hasCyneLorIp = networkHasCyneLorAddressing(network)
        if (hasCyneLorIp) return true

        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // Without Wi-Fi details, older releases are given the benefit of the doubt
        val wifiInfo = capabilities.transportInfo as? WifiInfo ?: return Build.VERSION.SDK_INT < 31

        val connectedSsid = wifiInfo.ssid.cleanQuotedSsid()
        val connectedBssid = wifiInfo.bssid.orEmpty()
        val savedBssid = selected.bssid
        val ssidMatches = connectedSsid == selected.ssid
        val bssidMatches = connectedBssid.equals(savedBssid, ignoreCase = true)
        val bssidHidden = connectedBssid.isBlank() || connectedBssid == CYNELOR_HIDDEN_BSSID

        return ssidMatches && (bssidMatches || bssidHidden)
    }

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

    private fun String.cleanQuotedSsid(): String =
        trim(*charArrayOf())

    private fun ScanResult.security(): WifiSecurity {
        val cap = capabilities.orEmpty()
        return when {
            listOf("", "", "", "").any { cap.contains(it, ignoreCase = true) } -> WifiSecurity.Secured
            else -> WifiSecurity.Open
        }
    }

    companion object {
        const val CYNELOR_HIDDEN_BSSID = ""
        const val CYNELOR_GATEWAY_HOST = ""
        const val CYNELOR_HOST_PREFIX = ""
    }
}
