// Stand-in for the phone's Wi-Fi radio, which Robolectric does not have: it drives Robolectric's Wi-Fi and
// connectivity shadows as Android would. It puts access points on the air (the scan list), answers the app's Wi-Fi
// request for an access point with a Network on the device's addressing, makes the user's Wi-Fi the active network
// (answering a pending request for it too), and loses or refuses a network when told to.
package si.cynelor.setup.stubs

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.InetAddresses
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.RouteInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.location.LocationManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo

class RadioStandIn(private val context: Context) {
    data class AccessPoint(
        val ssid: String,
        val bssid: String,
        val level: Int,
        val capabilities: String = "[WPA2-PSK-CCMP][ESS]",
        val frequencyMhz: Int = 2437,
    )

    private val wifiManager = context.getSystemService(WifiManager::class.java)
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    private val answered = mutableSetOf<NetworkCallback>()
    private var nextNetId = 100
    var accessPointNetwork: Network? = null
        private set

    init {
        shadowOf(context.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(wifiManager).setScanResults(emptyList())
    }

    /** Puts these access points in the scan results and tells the app that new results are there. */
    fun broadcast(vararg accessPoints: AccessPoint) {
        shadowOf(wifiManager).setScanResults(
            accessPoints.map { ap ->
                ScanResult().apply {
                    @Suppress("DEPRECATION")
                    SSID = ap.ssid
                    BSSID = ap.bssid
                    level = ap.level
                    capabilities = ap.capabilities
                    frequency = ap.frequencyMhz
                }
            },
        )
        context.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
    }

    /**
     * Answers the app's pending request for an access point (a request without internet) with the requested AP, or
     * with another Wi-Fi [ssid]. A network on the device's addressing carries an IPv4 address and gateway.
     */
    fun joinRequestedAccessPoint(ssid: String? = null, onDeviceAddressing: Boolean = true): Network {
        val (callback, request) = pendingRequests().entries.last { !it.value.hasCapability(INTERNET) }
        val specifier = request.networkSpecifier as WifiNetworkSpecifier
        // The joined network reports 2412 MHz whatever frequency the scanned access point had,
        // where Android reports the channel actually joined.
        val network = newNetwork(
            ssid ?: specifier.ssidPatternMatcher.path, specifier.bssidPatternMatcher.first.toString(), 2412, internet = false,
        )
        if (onDeviceAddressing) {
            shadowOf(connectivityManager).setLinkProperties(
                network,
                LinkProperties().apply {
                    interfaceName = "wlan0"
                    addLinkAddress(LinkAddress("192.168.123.5/24"))
                    addRoute(RouteInfo(null as IpPrefix?, InetAddresses.parseNumericAddress("192.168.123.123"), "wlan0"))
                },
            )
        }
        if (ssid == null) {
            accessPointNetwork = network
            answered += callback
        }
        // The callback gets only onAvailable and onCapabilitiesChanged here. Android also follows
        // them with onLinkPropertiesChanged.
        callback.onAvailable(network)
        callback.onCapabilitiesChanged(network, connectivityManager.getNetworkCapabilities(network)!!)
        return network
    }

    fun refuseRequest() {
        val callback = pendingRequests().keys.last()
        answered += callback
        callback.onUnavailable()
    }

    fun loseAccessPoint() {
        val network = accessPointNetwork ?: return
        // Every registered callback hears onLost here. Android tells only the callbacks that were
        // tracking this network.
        shadowOf(connectivityManager).networkCallbacks.toList().forEach { it.onLost(network) }
    }

    /** Makes the user's Wi-Fi the active network, and hands it to a pending request for internet. */
    fun connectUserWifi(ssid: String, frequencyMhz: Int = 2437): Network {
        val network = newNetwork(ssid, "aa:bb:cc:00:00:01", frequencyMhz, internet = true, netId = ConnectivityManager.TYPE_WIFI)
        val info = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED,
        )
        shadowOf(connectivityManager).setActiveNetworkInfo(info)
        shadowOf(connectivityManager).addNetwork(network, info)
        pendingRequests().filterValues { it.hasCapability(INTERNET) }.keys.forEach { callback ->
            answered += callback
            // Pending internet requests get onAvailable alone, without the onCapabilitiesChanged
            // Android would follow it with.
            callback.onAvailable(network)
        }
        return network
    }

    private fun newNetwork(ssid: String, bssid: String, frequencyMhz: Int, internet: Boolean, netId: Int = nextNetId++): Network {
        val network = ShadowNetwork.newInstance(netId)
        val wifiInfo = WifiInfo.Builder().setSsid(ssid.toByteArray()).setBssid(bssid).build()
        shadowOf(wifiInfo).setFrequency(frequencyMhz)
        val capabilities = NetworkCapabilities.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setTransportInfo(wifiInfo)
            .apply { if (internet) addCapability(INTERNET) }
            .build()
        shadowOf(connectivityManager).setNetworkCapabilities(network, capabilities)
        return network
    }

    /** The app's callbacks that the radio has not answered yet, with the request each was registered for. */
    fun pendingRequests(): Map<NetworkCallback, NetworkRequest> {
        val registrations = ShadowConnectivityManager::class.java.getDeclaredField("networkCallbacks")
            .apply { isAccessible = true }.get(null) as Map<*, *>
        return registrations.entries
            .filter { it.key !in answered }
            .associate { (callback, registration) ->
                val request = registration!!.javaClass.getDeclaredField("request").apply { isAccessible = true }
                callback as NetworkCallback to request.get(registration) as NetworkRequest
            }
    }

    private companion object {
        const val INTERNET = NetworkCapabilities.NET_CAPABILITY_INTERNET
    }
}
