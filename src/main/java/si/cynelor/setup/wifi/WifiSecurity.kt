package si.cynelor.setup.wifi

/**
 * Secured access points are joined with the default WPA2 passphrase.
 */
enum class WifiSecurity(val label: String) {
    /**
     * label is the text shown in each device row.
     */
    Open("Open"),
    Secured("Secured")
}
