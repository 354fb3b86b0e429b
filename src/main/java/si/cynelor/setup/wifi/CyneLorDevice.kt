package si.cynelor.setup.wifi

/**
 * One CyneLor access point from a Wi-Fi scan; signalLevel is in dBm.
 */
data class CyneLorDevice(
    val ssid: String,
    val bssid: String,
    val signalLevel: Int,
    val security: WifiSecurity,
    val frequencyMhz: Int
) {
    /**
     * Example: "CyneLor-Wheel-01 (24:6f:28:00:00:01)".
     */
    val displayTitle: String
        get() = "$ssid ($bssid)"
}
