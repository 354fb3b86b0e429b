/*
 * Follows the connection from the Connect tap to the form and back. It covers the Wi-Fi request
 * the app files, binding to the joined network, waiting while another Wi-Fi is active, a refused
 * request, losses early and late, the device check that gives up after seven tries, and the
 * cleanup on Disconnect and on destroy. The tests inspect connectivityManager's bound network and
 * the shadow's callback list to see what the app registered and released.
 */
package si.cynelor.setup

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiNetworkSpecifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import si.cynelor.setup.stubs.RadioStandIn

class ConnectTest : SetupTestBase() {
    /**
     * A getter, so each access asks the application for the service again.
     */
    private val connectivityManager get() = app.getSystemService(ConnectivityManager::class.java)

    @Test
    fun connectRequestsTheAccessPointBindsToItAndReachesTheForm() {
        val screen = selectAndConnect()
        assertTrue("Requesting Wi-Fi connection to CyneLor-Wheel-01 (24:6f:28:00:00:01) ..." in screen.texts())
        // Exactly one request is pending. It asks for no internet capability and pins both the
        // SSID and the BSSID of the selected row.
        val request = radio.pendingRequests().values.single()
        assertFalse(request.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
        val specifier = request.networkSpecifier as WifiNetworkSpecifier
        assertEquals("CyneLor-Wheel-01", specifier.ssidPatternMatcher.path)
        assertEquals("24:6f:28:00:00:01", specifier.bssidPatternMatcher.first.toString())
        // WifiConfiguration keeps a WPA passphrase wrapped in double quotes, hence the quotes
        // inside the expected string.
        assertEquals("\"12345678\"", specifier.wifiConfiguration.preSharedKey)

        // joinRequestedAccessPoint returns the network it made, and once the settings are read the
        // whole process is bound to it.
        val network = radio.joinRequestedAccessPoint()
        screen.waitForText("Existing settings have been read.")
        assertEquals(network, connectivityManager.boundNetworkForProcess)
        assertTrue(screen.has("Save configuration"))
    }

    @Test
    fun anotherWifiKeepsWaitingAndAnUnavailableRequestGoesBackToTheList() {
        val screen = selectAndConnect()
        // Another SSID without the device addressing leaves the app waiting on the Disconnect
        // screen with nothing bound.
        radio.joinRequestedAccessPoint(ssid = "HomeNet", onDeviceAddressing = false)
        screen.idle()
        assertTrue(
            "Android is connecting to Wi-Fi, but the active network is not the selected CyneLor yet. Waiting for CyneLor-Wheel-01 ..." in screen.texts(),
        )
        assertTrue(screen.has("Disconnect"))
        assertNull(connectivityManager.boundNetworkForProcess)

        // A refused request returns to the device list with the first-setup hint.
        radio.refuseRequest()
        screen.idle()
        assertTrue(
            "Connection failed. Check that the device is nearby and, for first-time setup, uses password 12345678." in screen.texts(),
        )
        assertTrue(screen.has("Scan"))
    }

    @Test
    fun aLossRightAfterBindingOnlyWarnsALaterOneGoesBackToTheList() {
        val screen = connectToDevice()
        // A loss right after binding only shows a warning and keeps the form.
        radio.loseAccessPoint()
        screen.idle()
        assertTrue("CyneLor Wi-Fi is still stabilizing. Waiting for Android to finish switching networks ..." in screen.texts())
        assertTrue(screen.has("Save configuration"))

        // After 3 seconds a second loss counts, so the app returns to the list and unbinds.
        screen.idle(3_000)
        radio.loseAccessPoint()
        screen.idle()
        assertTrue("The device connection was lost." in screen.texts())
        assertTrue(screen.has("Scan"))
        assertNull(connectivityManager.boundNetworkForProcess)
    }

    @Test
    fun aDevicePageThatDoesNotAnswerAfterSevenTriesGoesBackToTheListStillConnected() {
        device.answerStatus = 503
        val screen = selectAndConnect()
        radio.joinRequestedAccessPoint()
        screen.waitForText("Connected to the local CyneLor Wi-Fi. Waiting for the device web server ... (1/7)")
        // A scan that the phone finishes meanwhile neither shows the list nor stops the check.
        radio.broadcast(RadioStandIn.AccessPoint("CyneLor-Wheel-01", "24:6f:28:00:00:01", -50))
        // The device answers 503 on every try, so the counter runs up to 7/7; each step waits up
        // to 1.5 seconds.
        screen.waitForText("(7/7)", stepMillis = 1_500)
        screen.waitForText("is not responding yet. Try Connect again or disconnect.", stepMillis = 1_500)
        assertTrue(screen.has("Scan"))
        // Giving up returns to the list but leaves the process bound.
        assertNotNull(connectivityManager.boundNetworkForProcess)
    }

    @Test
    fun restartReleasesTheDeviceAndScansAgainAndClosingUnregistersEverything() {
        val screen = connectToDevice()
        // Disconnect unregisters the network callback, unbinds and rescans; 2 networks are found.
        screen.click("Disconnect")
        screen.waitForText("Networks found: 2.")
        assertTrue(shadowOf(connectivityManager).networkCallbacks.isEmpty())
        assertNull(connectivityManager.boundNetworkForProcess)

        screen.click("CyneLor-Wheel-01")
        screen.click("Connect")
        // One Connect registers exactly one callback. Destroying the activity removes it, together
        // with every receiver registered by this package.
        assertEquals(1, shadowOf(connectivityManager).networkCallbacks.size)
        screen.controller.pause().stop().destroy()
        assertTrue(shadowOf(connectivityManager).networkCallbacks.isEmpty())
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver.javaClass.name.startsWith("si.cynelor") })
    }
}
