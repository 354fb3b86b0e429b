/*
 * Success or failure outcome, each carrying a message; a failure can flag a TLS cause.
 */
package si.cynelor.setup.wifi

sealed interface CloudConfirmationResult {
    data class Success(val message: String) : CloudConfirmationResult
    data class Failure(val message: String, val isTlsFailure: Boolean = false) : CloudConfirmationResult
}
