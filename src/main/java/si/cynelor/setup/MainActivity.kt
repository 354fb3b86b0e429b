/*
 * Hosts the Wi-Fi setup flow in Compose, keeping one SetupState that the controller replaces
 * through its callback and that the UI callbacks change by calling controller methods. Keyed
 * effects react to step and connection changes: they verify the device page, load the existing
 * config once, and poll dashboard data while a config screen is shown. Permissions are requested
 * through an activity-result launcher before any scan, and the controller is closed when it leaves
 * composition.
 */
package si.cynelor.setup

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import si.cynelor.setup.ui.theme.CyneLorTheme
import si.cynelor.setup.wifi.ConnectionStep
import si.cynelor.setup.wifi.SetupState
import si.cynelor.setup.wifi.CyneLorWifiController

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            CyneLorTheme {
                // Single source of truth for the screen; both the controller callback and the
                // permission-denied branch assign it, and the last assignment wins.
                var setupState by remember { mutableStateOf(SetupState()) }
                val scope = rememberCoroutineScope()
                // Remembered without keys, so one controller lives as long as this composition;
                // the lambda lets it push each new state into setupState.
                val wifiController = remember {
                    CyneLorWifiController(applicationContext) { setupState = it }
                }
                // A scan starts only if every requested permission was granted; one denial is
                // enough for the else branch.
                val permissionLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestMultiplePermissions(),
                ) { results ->
                    if (results.values.all { it }) {
                        wifiController.scan()
                    } else {
                        // The message is added to a copy held only here, so the next state the
                        // controller pushes carries whatever message the controller itself
                        // provides.
                        setupState = wifiController.currentState().copy(
                            missingPermissionMessage = wifiController.missingPermissionMessage(),
                        )
                    }
                }
                // Keyed on the remembered controller, so this runs once and seeds the UI from
                // state the controller may already hold.
                LaunchedEffect(wifiController) {
                    setupState = wifiController.currentState()
                }
                // Both values are keys, so the effect reruns if the connection comes up after the
                // step is already CheckingDevice, and the check is made then.
                LaunchedEffect(setupState.step, setupState.isConnected) {
                    if (setupState.step == ConnectionStep.CheckingDevice && setupState.isConnected) {
                        wifiController.verifyDevicePage()
                    }
                }
                val step = setupState.step
                val isConnected = setupState.isConnected
                LaunchedEffect(
                    step,
                    isConnected,
                    setupState.selectedDevice?.bssid,
                ) {
                    // hasAttemptedConfigLoad is only part of the check, so the automatic load runs at
                    // most once per attempt flag; as a key it would cancel the load that sets it. An
                    // explicit reload goes through force = true instead. Step and connection are the
                    // keys this effect started with: one that starts late, after the form is shown,
                    // must not begin a load that the form's own effect then cancels.
                    if (step == ConnectionStep.ConfigForm &&
                        isConnected &&
                        !setupState.hasAttemptedConfigLoad
                    ) {
                        wifiController.loadExistingConfig()
                    }
                }
                LaunchedEffect(
                    setupState.step,
                    setupState.isConnected,
                    setupState.selectedDevice?.bssid,
                ) {
                    // Poll dashboard data every 5 seconds while on the config screens.
                    if (
                        setupState.isConnected &&
                        (
                            setupState.step == ConnectionStep.ConfigForm ||
                                setupState.step == ConnectionStep.SavingConfig
                            )
                    ) {
                        // The loop has no exit of its own; it ends when delay is cancelled, which
                        // happens as soon as any key changes or the composable leaves composition.
                        while (true) {
                            wifiController.refreshDashboardData()
                            delay(5_000)
                        }
                    }
                }
                DisposableEffect(wifiController) {
                    // Because the controller key never changes, this runs only when the whole
                    // composition is disposed.
                    onDispose { wifiController.close() }
                }

                // hasPermissions is read again on every recomposition rather than cached, so it
                // reflects grants made since the last frame.
                CyneLorSetupApp(
                    state = setupState,
                    hasPermissions = wifiController.hasRequiredPermissions(),
                    onRequestPermissions = {
                        permissionLauncher.launch(wifiController.requiredPermissions())
                    },
                    onScan = {
                        if (wifiController.hasRequiredPermissions()) {
                            wifiController.scan()
                        } else {
                            permissionLauncher.launch(wifiController.requiredPermissions())
                        }
                    },
                    onSelectDevice = wifiController::select,
                    onConnectSelected = wifiController::connectSelected,
                    onConfigChange = wifiController::updateConfigForm,
                    onReloadConfig = {
                        scope.launch {
                            // Launched in the composition scope, not in a keyed effect, so a step
                            // or device change does not cancel a reload in progress.
                            wifiController.loadExistingConfig(force = true)
                        }
                    },
                    onSaveConfig = {
                        scope.launch {
                            // Uses the same scope as reload, so the save keeps running while
                            // effects restart and stops only when the composition is disposed.
                            wifiController.submitConfig()
                        }
                    },
                    onRestart = {
                        wifiController.disconnect()
                        if (wifiController.hasRequiredPermissions()) {
                            // Restart disconnects first, then follows the same permission check as
                            // onScan before scanning again.
                            wifiController.scan()
                        } else {
                            permissionLauncher.launch(wifiController.requiredPermissions())
                        }
                    },
                )
            }
        }
    }
}
