/*
 * Pairs an HTTP status code with the response body as text.
 */
package si.cynelor.setup.wifi

data class EspHttpResponse(
    val statusCode: Int,
    val body: String
)
