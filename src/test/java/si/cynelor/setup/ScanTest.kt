package si.cynelor.setup

import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import si.cynelor.setup.stubs.RadioStandIn.AccessPoint
import si.cynelor.setup.stubs.Screen

class ScanTest : SetupTestBase() {
    private val wifiManager get() = app.getSystemService(WifiManager::class.java)

    /**
     * Answers the last permission request with one result for every permission it asked for, then
     * lets the main thread run.
     */
    private fun answerPermissionRequest(screen: Screen, result: Int) {
        val request = shadowOf(screen.activity).lastRequestedPermission
        screen.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result },
        )
        screen.idle()
    }

    @Test
    fun grantedPermissionsScanListsCyneLorNetworksStrongestFirstAndSelectRecordsOne() {
        val screen = launch()
        screen.click("Allow permissions")
        grantPermissions()
        // The permissions are granted on the shadow before the answer arrives, so the app's own
        // check sees them as granted.
        answerPermissionRequest(screen, PackageManager.PERMISSION_GRANTED)

        val texts = screen.texts()
        assertTrue(texts.toString(), "Networks found: 2." in texts)
        // The network at -48 dBm is listed before the one at -67, so the strongest comes first.
        assertTrue(texts.indexOf("CyneLor-Wheel-01") < texts.indexOf("CyneLor-Wheel-02"))
        assertTrue("24:6f:28:00:00:01  -48 dBm  Secured" in texts)
        // Non-CyneLor networks and those with an empty BSSID are dropped.
        assertFalse("HomeNet" in texts || "CyneLor-NoBssid" in texts)
        assertFalse(screen.has("Allow permissions"))
        assertFalse(screen.showsProgress())

        screen.click("CyneLor-Wheel-02")
        assertTrue("Selected network CyneLor-Wheel-02 (Secured). Tap Connect." in screen.texts())
    }

    @Test
    fun deniedPermissionsKeepTheScreenAndAddTheMessage() {
        val screen = launch()
        screen.click("Scan")
        // Tapping Scan without permissions asks for both permissions at once.
        assertEquals(2, shadowOf(screen.activity).lastRequestedPermission.requestedPermissions.size)
        answerPermissionRequest(screen, PackageManager.PERMISSION_DENIED)

        val texts = screen.texts()
        assertTrue("Tap Scan again to search for CyneLor networks." in texts)
        assertTrue(texts.toString(), "Allow location and nearby Wi-Fi devices to scan for CyneLor networks." in texts)
        assertTrue(screen.has("Allow permissions"))
    }

    @Test
    fun eachStopOfTheScanHasItsOwnMessage() {
        grantPermissions()
        val screen = launch()
        screen.click("Connect")
        assertTrue("Select a CyneLor network first." in screen.texts())

        // Wi-Fi, then location, are checked before any scan starts, and each has its own message.
        @Suppress("DEPRECATION") wifiManager.setWifiEnabled(false)
        screen.click("Scan")
        assertTrue("Wi-Fi is turned off. Turn on Wi-Fi and try again." in screen.texts())

        @Suppress("DEPRECATION") wifiManager.setWifiEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        screen.click("Scan")
        assertTrue("Location services must be enabled to show Wi-Fi networks." in screen.texts())

        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        // With empty results the spinner stays until a broadcast arrives that has no CyneLor
        // network in it.
        shadowOf(wifiManager).setScanResults(emptyList())
        screen.click("Scan")
        assertTrue(screen.showsProgress())
        assertTrue("Scanning for CyneLor networks ..." in screen.texts())
        radio.broadcast(AccessPoint("HomeNet", "aa:bb:cc:00:00:01", -30))
        screen.idle()
        assertTrue("No CyneLor networks found." in screen.texts())
        assertFalse(screen.showsProgress())

        // A refused start shows the last results; the shadow would also post a results broadcast while it has any.
        shadowOf(wifiManager).setScanResults(emptyList())
        shadowOf(wifiManager).setStartScanSucceeds(false)
        screen.click("Scan")
        assertTrue(
            "A fresh scan could not be started; showing the last known results. No CyneLor networks found." in screen.texts(),
        )
    }

    @Test
    fun scanResultsAreIgnoredWhileTheFormIsOnScreen() {
        val screen = connectToDevice()
        // A broadcast while the form is shown neither adds a row nor leaves the form.
        radio.broadcast(AccessPoint("CyneLor-Wheel-03", "24:6f:28:00:00:03", -40))
        screen.idle()
        assertTrue(screen.has("Save configuration"))
        assertFalse("CyneLor-Wheel-03" in screen.texts())
    }
}
