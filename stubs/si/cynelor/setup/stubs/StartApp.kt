// The start, not a test: starts the device and cloud stand-ins, points the app's settings at them, puts CyneLor
// access points on the radio stand-in, grants the permissions, launches MainActivity under Robolectric, taps Scan,
// prints the screen's texts and saves a screenshot to target/start.png.
// Run: mvn -B test -Dtest=StartApp
package si.cynelor.setup.stubs

import android.Manifest
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JvmDnsNetworkShadow::class], instrumentedPackages = ["si.cynelor.setup.wifi"], qualifiers = "w400dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        DeviceStandIn().use { device ->
            CloudStandIn().use { cloud ->
                pointSettingsAt(device, cloud)
                val app = RuntimeEnvironment.getApplication()
                RadioStandIn(app).broadcast(
                    RadioStandIn.AccessPoint("CyneLor-Wheel-01", "24:6f:28:00:00:01", -48),
                    RadioStandIn.AccessPoint("CyneLor-Wheel-02", "24:6f:28:00:00:02", -67, "[ESS]"),
                    RadioStandIn.AccessPoint("HomeNet", "aa:bb:cc:00:00:01", -40),
                )
                shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
                val screen = Screen.launch()
                screen.click("Scan")
                screen.waitForText("Networks found")
                println(screen.texts().joinToString("\n", "--- screen ---\n", "\n--------------"))
                screen.screenshot(File("target/start.png"))
            }
        }
    }
}

/** Points the app's device address and cloud confirmation URLs at the stand-ins. */
fun pointSettingsAt(device: DeviceStandIn, cloud: CloudStandIn) {
    System.setProperty("cynelor.device.host", "127.0.0.1")
    System.setProperty("cynelor.device.port", device.port.toString())
    System.setProperty("cynelor.cloud.url", cloud.httpsUrl)
    System.setProperty("cynelor.cloud.http.url", cloud.httpUrl)
}
