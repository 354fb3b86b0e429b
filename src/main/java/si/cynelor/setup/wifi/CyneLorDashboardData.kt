package si.cynelor.setup.wifi

/**
 * Live measurements read from the device's /api/data.
 */
data class CyneLorDashboardData(
    val customName: String,
    val animalId: String,
    val wheelId: String,
    val wheelDurationMs: Long,
    val wheelMeasurements: Long,
    val minPeriodMs: Long,
    val maxPeriodMs: Long,
    val freeHeap: Long,
    val uptimeMs: Long,
    val buttonPresses: Long,
    val batteryPercent: Long,
    val sleepTimerStarted: Long
)
