/*
 * Outcome holding either a CyneLorConfigForm or a failure message.
 */
package si.cynelor.setup.wifi

sealed interface ConfigFetchResult {
    data class Success(val form: CyneLorConfigForm) : ConfigFetchResult
    data class Failure(val message: String) : ConfigFetchResult
}
