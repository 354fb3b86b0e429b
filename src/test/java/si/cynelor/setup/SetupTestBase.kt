/*
 * Shared setup for the screen tests. Each test gets fresh device and cloud objects with the base
 * settings, and a radio that has already broadcast four access points. The helpers build on one
 * another: launch, then selectAndConnect, then connectToDevice, and each stops at a known screen.
 * After every test the screen is finished and both servers are closed.
 */
package si.cynelor.setup

import android.Manifest
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import si.cynelor.setup.stubs.CloudStandIn
import si.cynelor.setup.stubs.DeviceStandIn
import si.cynelor.setup.stubs.JvmDnsNetworkShadow
import si.cynelor.setup.stubs.RadioStandIn
import si.cynelor.setup.stubs.RadioStandIn.AccessPoint
import si.cynelor.setup.stubs.Screen
import si.cynelor.setup.stubs.pointSettingsAt

/** Starts the stand-ins and points the app at them; each test launches MainActivity itself. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JvmDnsNetworkShadow::class], instrumentedPackages = ["si.cynelor.setup.wifi"])
@ConscryptMode(ConscryptMode.Mode.OFF)
abstract class SetupTestBase {
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * The base settings the form shows after connecting; custom_name is empty on purpose.
     */
    val device = DeviceStandIn(
        JSONObject().put("ssid", "HomeNet").put("password", "secret").put("custom_name", "")
            .put("animal_id", "A1").put("wheel_id", "W7").put("upload_interval_min", 60),
    )
    val cloud = CloudStandIn()
    lateinit var radio: RadioStandIn
    lateinit var screen: Screen

    @Before
    fun startStandIns() {
        pointSettingsAt(device, cloud)
        radio = RadioStandIn(app)
        // Four access points: one non-CyneLor, two CyneLor at different levels and one without a
        // BSSID. This set exercises both filtering and sorting.
        radio.broadcast(
            AccessPoint("HomeNet", "aa:bb:cc:00:00:01", -30),
            AccessPoint("CyneLor-Wheel-02", "24:6f:28:00:00:02", -67, "[ESS]"),
            AccessPoint("CyneLor-Wheel-01", "24:6f:28:00:00:01", -48),
            AccessPoint("CyneLor-NoBssid", "", -20),
        )
    }

    @After
    fun stopStandIns() {
        // The screen exists only if the test launched one.
        if (::screen.isInitialized) screen.finish()
        device.close()
        cloud.close()
    }

    /**
     * Grants both of the permissions a scan asks for.
     */
    fun grantPermissions() =
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)

    /**
     * Keeps the launched screen so that teardown can finish it.
     */
    fun launch(): Screen = Screen.launch().also { screen = it }

    /** Scans, selects CyneLor-Wheel-01 and taps Connect. */
    fun selectAndConnect(): Screen {
        grantPermissions()
        launch()
        screen.click("Scan")
        screen.click("CyneLor-Wheel-01")
        screen.click("Connect")
        return screen
    }

    /** Connects; the radio answers with the device's AP, so the app reaches the form and reads the settings. */
    fun connectToDevice(): Screen {
        selectAndConnect()
        radio.joinRequestedAccessPoint()
        screen.waitForText("Existing settings have been read.")
        return screen
    }
}
