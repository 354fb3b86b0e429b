/*
 * Runs the save path end to end: form checks, the POST to the device, the wait for the user's
 * Wi-Fi and the cloud confirmation. fillAndSave connects and types a valid e-mail before saving.
 * The cloud answer, or the reason no request was sent, ends up in the on-screen messages, and
 * cloud.accepted shows what the cloud kept.
 */
package si.cynelor.setup

import android.net.NetworkCapabilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import si.cynelor.setup.stubs.Screen

class SaveTest : SetupTestBase() {
    /** Connects, types the user's e-mail and these field values, then taps Save configuration. */
    private fun fillAndSave(vararg fields: Pair<String, String>): Screen {
        val screen = connectToDevice()
        screen.type("User e-mail", "ada@example.com")
        fields.forEach { (label, value) -> screen.type(label, value) }
        screen.click("Save configuration")
        return screen
    }

    @Test
    fun aSaveReachesTheDeviceAndIsConfirmedToTheCloudOverTheHttpFallback() {
        val screen = fillAndSave()
        // After a save the app drops the device access point. The interval typed as text reaches
        // the device as the number 60.
        screen.waitForText("CyneLor AP is disconnected.")
        assertEquals(1, device.configPosts)
        assertEquals("HomeNet", device.settings.getString("ssid"))
        assertEquals(60, device.settings.getInt("upload_interval_min"))

        // Joining HomeNet lets the confirmation go out. The HTTPS attempt fails, and the log tag
        // shows that the HTTP fallback carried it.
        radio.connectUserWifi("HomeNet")
        screen.waitForText("Configuration saved. Cloud confirmation has been sent; the user will receive an email.", stepMillis = 1_000)
        // The cloud's message is shown with " Email was sent." appended, because email_sent was
        // true.
        assertTrue(screen.texts().any { it.startsWith("Wheel W7 of animal A1 is set up on Wi-Fi HomeNet") && it.endsWith(" Email was sent.") })
        assertEquals("ada@example.com", cloud.accepted.single().getString("user_email"))
        assertTrue(ShadowLog.getLogsForTag("CyneLorSetup").any { it.msg.startsWith("stage=cloud-post-fallback-http") })
        assertTrue(screen.has("Set up another device"))
    }

    @Test
    fun eachCheckAndADeviceErrorKeepTheFormWithTheirMessage() {
        // The checks come one at a time. The interval fails on "daily"; the e-mail check then wins
        // over it, and the SSID check wins over both. A blank SSID counts as empty.
        val screen = fillAndSave("Upload interval (min)" to "daily")
        screen.waitForText("Enter an upload interval from 1 to 1440 minutes.")

        screen.type("User e-mail", "ada@example")
        screen.click("Save configuration")
        screen.waitForText("Enter a valid user email for the setup confirmation message.")

        screen.type("Wi-Fi SSID", " ")
        screen.click("Save configuration")
        screen.waitForText("Enter the Wi-Fi SSID the device should connect to.")

        screen.type("Wi-Fi SSID", "HomeNet")
        screen.type("User e-mail", "ada@example.com")
        // 0 is refused and 1440 passes, so the interval range is 1 to 1440 inclusive.
        screen.type("Upload interval (min)", "0")
        screen.click("Save configuration")
        screen.waitForText("Enter an upload interval from 1 to 1440 minutes.")

        screen.type("Upload interval (min)", "1440")
        device.answerStatus = 500
        screen.click("Save configuration")
        // The device's HTTP 500 keeps the form, and configPosts stays 0.
        screen.waitForText("HTTP error at http://192.168.123.123/api/config: 500 device answer 500")
        assertTrue(screen.has("Save configuration"))
        assertEquals(0, device.configPosts)
    }

    @Test
    fun aFiveGigahertzWifiIsRefusedBeforeAnythingIsSent() {
        val screen = fillAndSave()
        screen.waitForText("CyneLor AP is disconnected.")
        // Joining at 5180 MHz is refused before the cloud request, so the cloud keeps nothing.
        radio.connectUserWifi("HomeNet", frequencyMhz = 5180)
        screen.waitForText("Configuration was saved to the device, but cloud confirmation could not be sent.", stepMillis = 1_000)
        assertTrue(
            "Wi-Fi HomeNet is connected on 5 GHz (5180 MHz), but the ESP device supports only 2.4 GHz. Use a 2.4 GHz SSID or split the router bands before setup." in screen.texts(),
        )
        assertTrue(cloud.accepted.isEmpty())
    }

    @Test
    fun whenTheWifiNeverComesTheConfirmationTimesOutAndLeavesNoRequestBehind() {
        val screen = fillAndSave()
        // If the Wi-Fi never arrives the confirmation times out, and the app's own network request
        // is released.
        screen.waitForText("Timeout while sending cloud confirmation.", stepMillis = 1_000)
        assertTrue(radio.pendingRequests().isEmpty())
    }

    @Test
    fun withoutTheWifiTheAppRequestsItAfterTheWaitAndShowsTheCloudsRefusal() {
        val screen = fillAndSave("Wheel ID" to "")
        screen.waitForText("Android did not automatically connect to HomeNet. Trying a dedicated connection from the app.", stepMillis = 1_000)
        // When Android does not join by itself, the app files a request that does ask for
        // internet.
        assertTrue(radio.pendingRequests().values.single().hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))

        radio.connectUserWifi("HomeNet")
        screen.waitForText("Configuration was saved to the device, but cloud confirmation could not be sent.", stepMillis = 1_000)
        // An empty wheel ID passes the app's checks, but the cloud refuses it with HTTP 422 and
        // missing_fields.
        assertTrue(screen.texts().any { it.startsWith("Cloud API returned HTTP 422") && "missing_fields" in it })
        assertTrue(cloud.accepted.isEmpty())
    }
}
