package si.cynelor.setup.wifi

/**
 * Status code and body text of one HTTP reply.
 */
private data class EspHttpResponse(
    val statusCode: Int,
    val body: String
)
