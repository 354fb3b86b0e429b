package si.cynelor.setup.wifi

// One editable form represents the complete device configuration.
data class CyneLorConfigForm(
    val userEmail: String = "",
    // Target Wi-Fi network.
    val ssid: String = "",
    val password: String = "",
    val cloudUsername: String = "",
    val cloudPassword: String = "",
    val customName: String = "",
    val animalId: String = "",
    val wheelId: String = "",
    val uploadIntervalMin: String = "1440"
)
