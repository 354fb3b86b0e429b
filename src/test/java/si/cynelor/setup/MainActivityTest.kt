/*
 * Checks that a fresh launch with no permissions shows the app name, the scan hint, the Scan
 * button and the permission button.
 */
package si.cynelor.setup

import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : SetupTestBase() {
    @Test
    fun startShowsTheDeviceListAndOffersToAskForPermissions() {
        val screen = launch()
        val texts = screen.texts()
        assertTrue(texts.toString(), "CyneLor Setup" in texts)
        assertTrue(texts.toString(), "Tap Scan again to search for CyneLor networks." in texts)
        assertTrue(screen.has("Scan"))
        assertTrue(screen.has("Allow permissions"))
    }
}
