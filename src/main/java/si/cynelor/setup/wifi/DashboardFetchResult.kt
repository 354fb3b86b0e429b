/*
 * Outcome holding either CyneLorDashboardData or a failure message string.
 */
package si.cynelor.setup.wifi

sealed interface DashboardFetchResult {
    data class Success(val data: CyneLorDashboardData) : DashboardFetchResult
    data class Failure(val message: String) : DashboardFetchResult
}
