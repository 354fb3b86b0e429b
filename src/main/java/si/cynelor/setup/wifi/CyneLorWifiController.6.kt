package si.cynelor.setup.wifi

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.util.Log
import java.net.Inet4Address
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Wi-Fi state checks, band labelling and network state logging, plus the
// cloud confirmation post with its HTTP fallback.
class CyneLorWifiController(
    private val wifiManager: WifiManager,
    private val connectivityManager: ConnectivityManager,
) {
    private companion object {
        private const val TAG = "CyneLorSetup"
        private const val TWO_POINT_FOUR_GHZ_MIN_MHZ = 2_400
        private const val TWO_POINT_FOUR_GHZ_MAX_MHZ = 2_500

        // Placeholder BSSID reported when the real one is not available.
        private const val UNKNOWN_WIFI_BSSID = "02:00:00:00:00:00"
        private const val CLOUD_CONFIRMATION_ENDPOINT =
            "https://device-setup.example/cynelor/api/setup-confirmation"
        private const val CLOUD_CONFIRMATION_ENDPOINT_HTTP =
            "http://device-setup.example/cynelor/api/setup-confirmation"
    }

    private fun currentWifiBssidBelongsTo(expectedSsid: String): Boolean {
        val wifiInfo = wifiManager.connectionInfo ?: return false
        val bssid = wifiInfo.bssid?.takeKnownBssid() ?: return false
        return wifiManager.scanResults.any { it.cleanSsid() == expectedSsid && bssid.equals(it.BSSID, ignoreCase = true) }
    }

    private fun currentWifiBssid(): String =
        wifiManager.connectionInfo?.bssid?.takeKnownBssid() ?: "unknown"

    private fun networkWifiFrequencyMhz(network: Network): Int? {
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        val transportFrequency = (capabilities?.transportInfo as? WifiInfo)
            ?.frequency
            ?.takeIf { it > 0 }
        if (transportFrequency != null) return transportFrequency
        if (network != connectivityManager.activeNetwork) return null

        val connectionFrequency = wifiManager.connectionInfo
            ?.frequency
            ?.takeIf { it > 0 }
        if (connectionFrequency != null) return connectionFrequency

        val bssid = currentWifiBssid().takeKnownBssid() ?: return null
        return wifiManager.scanResults
            .firstOrNull { it.BSSID.equals(bssid, ignoreCase = true) }
            ?.frequency
            ?.takeIf { it > 0 }
    }

    private fun String.takeKnownBssid(): String? =
        this
            .takeIf { it.isNotBlank() && it != UNKNOWN_WIFI_BSSID }

    private fun Int.isTwoPointFourGhz(): Boolean =
        this in TWO_POINT_FOUR_GHZ_MIN_MHZ..TWO_POINT_FOUR_GHZ_MAX_MHZ

    private fun Int.toWifiBandLabel(): String =
        when {
            isTwoPointFourGhz() -> "2.4 GHz ($this MHz)"
            this in 4900..5900 -> "5 GHz ($this MHz)"
            this in 5925..7125 -> "6 GHz ($this MHz)"
            else -> "$this MHz"
        }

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
            url = CLOUD_CONFIRMATION_ENDPOINT,
        )
        // Retry over plain HTTP when the HTTPS attempt failed at the TLS level.
        if (httpsResult is CloudConfirmationResult.Failure && httpsResult.isTlsFailure()) {
            Log.d(TAG, "stage=cloud-post-fallback-http reason=${httpsResult.message}")
            return@withContext postCloudConfirmationToUrl(
                network = network,
                form = form,
                payload = payload,
                url = CLOUD_CONFIRMATION_ENDPOINT_HTTP,
            )
        }
        httpsResult
    }

}
