/*
 * Checks how device settings reach the form and what happens when they can't. It covers the first
 * read after connecting, manual reload, a fresh read on reconnect, the periodic measurement poll
 * and each read-failure message. The tests change device.settings or device.answerStatus between
 * taps, and they wait on screen text because reads finish asynchronously.
 */
package si.cynelor.setup

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ConfigTest : SetupTestBase() {
    @Test
    fun theFormIsFilledFromTheDeviceAndReloadReadsItsCurrentSettingsKeepingTheEmail() {
        // These values come from the base class's device settings. The device name shows the
        // connected network's name because custom_name is empty there.
        val screen = connectToDevice()
        assertEquals("HomeNet", screen.field("Wi-Fi SSID"))
        assertEquals("W7", screen.field("Wheel ID"))
        assertEquals("60", screen.field("Upload interval (min)"))
        assertEquals("CyneLor-Wheel-01", screen.field("Device name"))

        // The e-mail is typed before the reload because the device settings hold no e-mail, so the
        // later assertion shows that a reload keeps it.
        screen.type("User e-mail", "ada@example.com")
        // The JSON is copied through toString so that only the new object gets the changed keys.
        device.settings = JSONObject(device.settings.toString()).put("wheel_id", "W8").put("custom_name", "Barn wheel")
        screen.click("Reload settings")
        screen.waitUntil("the reload") { screen.field("Wheel ID") == "W8" }
        assertEquals("Barn wheel", screen.field("Device name"))
        assertEquals("ada@example.com", screen.field("User e-mail"))
        // Reload is enabled again once the load has finished.
        assertTrue(screen.isEnabled("Reload settings"))
    }

    @Test
    fun aNewConnectionReadsTheSettingsAgain() {
        val screen = connectToDevice()
        screen.click("Disconnect")
        device.settings = JSONObject(device.settings.toString()).put("wheel_id", "W9")
        // A second network is chosen after Disconnect, and the form then shows W9, so the settings
        // are read on each connection rather than reused.
        screen.click("CyneLor-Wheel-02")
        screen.click("Connect")
        radio.joinRequestedAccessPoint()
        screen.waitForText("Existing settings have been read.")
        assertEquals("W9", screen.field("Wheel ID"))
    }

    @Test
    fun everyFieldOfTheFormIsEditableAndThePasswordsAreHidden() {
        val screen = connectToDevice()
        val labels = listOf(
            "User e-mail", "Wi-Fi SSID", "Wi-Fi password", "Cloud username", "Cloud password", "Device name",
            "Animal ID", "Wheel ID", "Upload interval (min)",
        )
        labels.forEach { screen.type(it, "new $it") }
        labels.forEach { label ->
            val shown = if ("password" in label) "\u2022".repeat("new $label".length) else "new $label"
            assertEquals(shown, screen.field(label))
        }
    }

    @Test
    fun measurementsArePolledEveryFiveSecondsOnTheFormAndAFailureKeepsTheLastValues() {
        val screen = connectToDevice()
        screen.waitForText("Measurements refreshed.")
        // The device reports its read count as the wheel measurement, so each poll raises the
        // shown number by one.
        val reads = device.dataReads
        assertTrue(screen.texts().containsAll(listOf("Wheel ID: W7", "Animal ID: A1", "Wheel measurements: $reads")))

        // Advancing 5 seconds triggers exactly one more poll.
        screen.idle(5_000)
        screen.waitForText("Wheel measurements: ${reads + 1}")

        // A failing poll shows its HTTP error, while the last measurements stay on screen.
        device.answerStatus = 500
        screen.idle(5_000)
        screen.waitForText("GET http://192.168.123.123/api/data returned HTTP 500.")
        assertTrue("Wheel measurements: ${reads + 1}" in screen.texts())

        device.answerStatus = null
        screen.click("Disconnect")
        val readsOnLeaving = device.dataReads
        // No reads in 10 seconds after Disconnect shows that polling stops when the form is left.
        screen.idle(10_000)
        assertEquals(readsOnLeaving, device.dataReads)
    }

    @Test
    fun aFailedReadLeavesTheFormForManualEntryWithItsReason() {
        val screen = connectToDevice()
        device.answerStatus = 500
        screen.click("Reload settings")
        // An HTTP error is reported with its URL and status, followed by the manual-entry hint.
        screen.waitForText("GET http://192.168.123.123/api/config returned HTTP 500. You can enter the settings manually.")

        device.answerStatus = 200
        screen.click("Reload settings")
        // A forced 200 status still ends in the "Could not read" message.
        screen.waitForText("Could not read http://192.168.123.123/api/config:")

        device.answerStatus = null
        device.stallMillis = 3_000
        screen.click("Reload settings")
        // A 3-second stall must end in a timeout; either wording is accepted.
        screen.waitUntil("a timeout") { screen.texts().any { "took too long" in it || "Timeout while reading settings" in it } }
        assertTrue(screen.texts().any { it.endsWith("You can enter the settings manually.") })
        // After every kind of failure the form stays, so the settings can be typed in and saved.
        assertTrue(screen.has("Save configuration"))
    }

    @Test
    fun aNetworkWithoutTheDeviceAddressingNeitherReadsNorSendsSettings() {
        val screen = selectAndConnect()
        // The access point is joined without the device addressing. The app then neither reads the
        // settings nor POSTs them, and configPosts stays 0.
        radio.joinRequestedAccessPoint(onDeviceAddressing = false)
        screen.waitForText("The app is not bound to the CyneLor AP. Settings were not read.")
        screen.click("Save configuration")
        screen.waitForText("The app is not bound to the CyneLor AP. The request was not sent, to avoid using mobile data.")
        assertEquals(0, device.configPosts)
    }
}
