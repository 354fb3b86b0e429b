package si.cynelor.setup.wifi

/**
 * Either the device accepted the configuration or a failure message.
 */
sealed interface ConfigPostResult {
    /**
     * Being a data object, every Success compares equal and prints by name.
     */
    data object Success : ConfigPostResult
    data class Failure(val message: String) : ConfigPostResult
}
