/*
 * Draws the whole setup screen from one SetupState and sends every user action out through the
 * callbacks, so it holds no state of its own apart from the scroll position. The header, status
 * text, optional error and diagnostics lines, and the permission button are shown on every step.
 * Below them, state.step picks which controls appear: the scan list, a connecting spinner, the
 * editable form with live measurements, a saving spinner, or the final result. Form edits are not
 * kept here. Each field builds a changed copy of the form and passes it to onConfigChange, and the
 * typed text appears only after the caller sends back a SetupState holding that copy.
 */
package si.cynelor.setup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import si.cynelor.setup.wifi.ConnectionStep
import si.cynelor.setup.wifi.CyneLorConfigForm
import si.cynelor.setup.wifi.CyneLorDashboardData
import si.cynelor.setup.wifi.CyneLorDevice
import si.cynelor.setup.wifi.SetupState

/**
 * The setup screen: one scrolling column whose content follows the controller's step.
 */
@Composable
fun CyneLorSetupApp(
    state: SetupState,
    hasPermissions: Boolean,
    onRequestPermissions: () -> Unit,
    onScan: () -> Unit,
    onSelectDevice: (CyneLorDevice) -> Unit,
    onConnectSelected: () -> Unit,
    onConfigChange: (CyneLorConfigForm) -> Unit,
    onReloadConfig: () -> Unit,
    onSaveConfig: () -> Unit,
    onRestart: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        // The column scrolls because the form branch alone stacks nine text fields, three buttons
        // and twelve measurement lines. systemBarsPadding keeps that content out from under the
        // status and navigation bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
            // The controller's main status line is always shown, even when it is empty; the tests
            // find their progress and error messages in it.
            Text(state.message)
            // An empty string means there is nothing to show, so this line and the diagnostics
            // line below take no space until the controller fills them.
            if (state.missingPermissionMessage.isNotEmpty()) {
                Text(state.missingPermissionMessage, color = MaterialTheme.colorScheme.error)
            }
            if (state.diagnostics.isNotEmpty()) {
                Text(state.diagnostics, style = MaterialTheme.typography.bodySmall)
            }
            // This button depends only on hasPermissions, not on the step, so it stays visible on
            // every step until the permissions are granted.
            if (!hasPermissions) {
                Button(onClick = onRequestPermissions) { Text("Allow permissions") }
            }
            when (state.step) {
                ConnectionStep.DeviceList -> {
                    Button(onClick = onScan) {
                        // The spinner sits inside the Scan button while a scan runs, but the
                        // button stays enabled, so a tap during a scan still reaches onScan.
                        if (state.isScanning) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        }
                        Text("Scan")
                    }
                    // Rows keep the order of state.devices. A row is marked selected by data-class
                    // equality, so all five CyneLorDevice fields must match the selected device.
                    state.devices.forEach { device ->
                        DeviceRow(device, device == state.selectedDevice) { onSelectDevice(device) }
                    }
                    // Connect is enabled even when nothing is selected; that case is left to
                    // onConnectSelected, which the tests show answering with a message.
                    Button(onClick = onConnectSelected) { Text("Connect") }
                }

                // Both waiting steps share one spinner. Disconnect here calls onRestart, the same
                // callback behind the other Disconnect buttons and "Set up another device".
                ConnectionStep.Connecting, ConnectionStep.CheckingDevice -> {
                    CircularProgressIndicator()
                    Button(onClick = onRestart) { Text("Disconnect") }
                }

                ConnectionStep.ConfigForm -> {
                    ConfigFields(state.configForm, onConfigChange)
                    // Reload is disabled while isLoadingConfig is true, so it cannot be tapped
                    // again until the current read ends. Save has no such guard.
                    Button(onClick = onReloadConfig, enabled = !state.isLoadingConfig) { Text("Reload settings") }
                    Button(onClick = onSaveConfig) { Text("Save configuration") }
                    // The measurements block appears only once dashboardData is non-null and shows
                    // whatever values the state last carried.
                    state.dashboardData?.let { Measurements(it) }
                    if (state.dashboardMessage.isNotEmpty()) Text(state.dashboardMessage)
                    Button(onClick = onRestart) { Text("Disconnect") }
                }

                // These two steps offer no button, so the screen stays on them until the
                // controller moves state.step on.
                ConnectionStep.SavingConfig, ConnectionStep.ConfirmingCloud -> {
                    CircularProgressIndicator()
                    Text(state.cloudConfirmationMessage)
                }

                ConnectionStep.ConfigSaved -> {
                    Text(state.cloudConfirmationMessage)
                    Button(onClick = onRestart) { Text("Set up another device") }
                }
            }
        }
    }
}

/**
 * The whole row is the tap target, and the RadioButton only reflects the selected flag.
 */
@Composable
private fun DeviceRow(device: CyneLorDevice, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With onClick null the radio button takes no taps of its own, so a tap on it reaches the
        // row's clickable.
        RadioButton(selected = selected, onClick = null)
        Column {
            Text(device.ssid, style = MaterialTheme.typography.titleMedium)
            // The second line joins BSSID, level and security label with two spaces, e.g. "<bssid>
            // -48 dBm  Secured", the exact text ScanTest looks for.
            Text("${device.bssid}  ${device.signalLevel} dBm  ${device.security.label}")
        }
    }
}

/**
 * Each field sends form.copy with one property replaced, so one edit changes only its own value.
 * The upload interval is a plain String here, so any text can be typed; checking it is left to the
 * save path.
 */
@Composable
private fun ConfigFields(form: CyneLorConfigForm, onChange: (CyneLorConfigForm) -> Unit) {
    Field("User e-mail", form.userEmail) { onChange(form.copy(userEmail = it)) }
    Field("Wi-Fi SSID", form.ssid) { onChange(form.copy(ssid = it)) }
    Field("Wi-Fi password", form.password, hidden = true) { onChange(form.copy(password = it)) }
    Field("Cloud username", form.cloudUsername) { onChange(form.copy(cloudUsername = it)) }
    Field("Cloud password", form.cloudPassword, hidden = true) { onChange(form.copy(cloudPassword = it)) }
    Field("Device name", form.customName) { onChange(form.copy(customName = it)) }
    Field("Animal ID", form.animalId) { onChange(form.copy(animalId = it)) }
    Field("Wheel ID", form.wheelId) { onChange(form.copy(wheelId = it)) }
    Field("Upload interval (min)", form.uploadIntervalMin) { onChange(form.copy(uploadIntervalMin = it)) }
}

/**
 * A single text field whose value always comes from the caller. With hidden set,
 * PasswordVisualTransformation shows one bullet per character, e.g. 18 bullets for an 18-character
 * value.
 */
@Composable
private fun Field(label: String, value: String, hidden: Boolean = false, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Each pair is rendered as "label: value", e.g. "Wheel ID: W7". Numbers are printed unchanged with
 * a unit appended as text, so uptimeMs 5000 shows as "Uptime: 5000 ms".
 */
@Composable
private fun Measurements(data: CyneLorDashboardData) {
    Text("Measurements", style = MaterialTheme.typography.titleMedium)
    listOf(
        "Name" to data.customName,
        "Animal ID" to data.animalId,
        "Wheel ID" to data.wheelId,
        "Wheel duration" to "${data.wheelDurationMs} ms",
        "Wheel measurements" to "${data.wheelMeasurements}",
        "Min period" to "${data.minPeriodMs} ms",
        "Max period" to "${data.maxPeriodMs} ms",
        "Free heap" to "${data.freeHeap} B",
        "Uptime" to "${data.uptimeMs} ms",
        "Button presses" to "${data.buttonPresses}",
        "Battery" to "${data.batteryPercent} %",
        "Sleep timer started" to "${data.sleepTimerStarted}",
    ).forEach { (label, value) -> Text("$label: $value") }
}
