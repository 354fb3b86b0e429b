package si.cynelor.setup.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.MacAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

class CyneLorWifiController(
    private val context: Context,
) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private var state: SetupState = SetupState()

    private var cyneLorConnectionAttemptId = 0
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var connectedNetwork: Network? = null
    private var isReleasingCyneLorNetwork = false

    companion object {
        // WPA2 passphrase of secured CyneLor access points.
        private const val cyneLorPassword = "12345678"

        // CyneLor config HTTP endpoint on the AP/device side.
        private const val cyneLorConfigUrl = "http://192.168.123.123/api/config"
    }

    suspend fun submitConfig() {
        val network = connectedNetwork
        if (network == null || !state.isConnected) {
            update {
                it.copy(
                    status = "The phone is not connected to the CyneLor AP. Select a CyneLor device first and tap Connect.",
                    step = ConnectionStep.ConfigForm
                )
            }
            return
        }

        if (!networkHasCyneLorAddressing(network)) {
            update {
                it.copy(
                    status = "The app is not bound to the CyneLor AP. The request was not sent, to avoid using mobile data.",
                    technicalDetails = networkDiagnostics(network),
                    step = ConnectionStep.ConfigForm
                )
            }
            return
        }

        val form = state.configForm
        if (form.ssid.isBlank()) {
            update {
                it.copy(
                    status = "Enter the Wi-Fi SSID the device should connect to.",
                    step = ConnectionStep.ConfigForm
                )
            }
            return
        }

        if (!form.userEmail.isValidEmail()) {
            update {
                it.copy(
                    status = "Enter a valid user email for the setup confirmation message.",
                    step = ConnectionStep.ConfigForm
                )
            }
            return
        }

        val intervalMin = form.uploadIntervalMin.toIntOrNull()
        if (intervalMin == null || intervalMin !in 1..1440) {
            update {
                it.copy(
                    status = "Enter an upload interval from 1 to 1440 minutes.",
                    step = ConnectionStep.ConfigForm
                )
            }
            return
        }

        val payload = form.toJsonBody()

        update {
            it.copy(
                status = "Sending configuration to $cyneLorConfigUrl ...",
                technicalDetails = networkDiagnostics(network),
                step = ConnectionStep.SavingConfig
            )
        }

        val postResult = withTimeoutOrNull(10_000L) {
            postConfig(
                network = network,
                payload = payload
            )
        } ?: ConfigPostResult.Failure(
            "Timeout while saving configuration to $cyneLorConfigUrl."
        )

        when (postResult) {
            is ConfigPostResult.Success -> {
                update {
                    it.copy(
                        status = "Configuration has been saved to the device. Switching to Wi-Fi ${form.ssid} and sending cloud confirmation ...",
                        step = ConnectionStep.ConfirmingCloud,
                        technicalDetails = networkDiagnostics(network),
                        cloudConfirmationResult = ""
                    )
                }

                // The cloud confirmation goes to the internet, so the CyneLor AP is released first.
                releaseCyneLorNetwork(forConfigSave = true)
                update {
                    it.copy(
                        status = "CyneLor AP is disconnected. Checking the entered Wi-Fi ${form.ssid}.",
                        step = ConnectionStep.ConfirmingCloud,
                        isCyneLorConnected = false,
                        technicalDetails = "",
                        cloudConfirmationResult = "CyneLor AP is disconnected. Waiting for Android to release the Wi-Fi radio before connecting to ${form.ssid} ..."
                    )
                }

                // Give Android time to leave the CyneLor AP before the cloud request.
                delay(15_000L)

                val cloudResult = try {
                    withTimeoutOrNull(120_000L) {
                        confirmSavedConfigInCloud(form)
                    } ?: CloudConfirmationResult.Failure(
                        message = "Timeout while sending cloud confirmation."
                    )
                } catch (throwable: Throwable) {
                    CloudConfirmationResult.Failure(
                        message = "Cloud confirmation failed: ${throwable.message ?: throwable.javaClass.simpleName}"
                    )
                }

                update {
                    when (cloudResult) {
                        is CloudConfirmationResult.Success -> it.copy(
                            status = "Configuration saved. Cloud confirmation has been sent; the user will receive an email.",
                            step = ConnectionStep.ConfigSaved,
                            isCyneLorConnected = false,
                            cloudConfirmationResult = cloudResult.message,
                            technicalDetails = ""
                        )

                        is CloudConfirmationResult.Failure -> it.copy(
                            status = "Configuration was saved to the device, but cloud confirmation could not be sent.",
                            step = ConnectionStep.ConfigSaved,
                            isCyneLorConnected = false,
                            cloudConfirmationResult = cloudResult.message,
                            technicalDetails = ""
                        )
                    }
                }
            }

            is ConfigPostResult.Failure -> {
                update {
                    it.copy(
                        status = postResult.message,
                        technicalDetails = networkDiagnostics(network),
                        step = ConnectionStep.ConfigForm
                    )
                }
            }
        }
    }

    fun connectSelected() {
        val selected = state.selectedDevice ?: run {
            update {
                it.copy(
                    status = "Select a CyneLor network first."
                )
            }
            return
        }

        if (!hasRequiredPermissions()) {
            update {
                it.copy(
                    status = "Allow Location and Nearby Wi-Fi Devices permissions and try again.",
                    configResult = null,
                    cloudConfirmationResult = null,
                    isSendingConfig = false,
                    technicalDetails = null,
                    missingPermissions = missingRequiredPermissions()
                )
            }
            return
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            update {
                it.copy(
                    status = "Android 10 or newer is required for this connection flow.",
                    configResult = null,
                    cloudConfirmationResult = null,
                    isSendingConfig = false,
                    technicalDetails = null,
                    step = ConnectionStep.SelectNetwork,
                    isConnecting = false,
                    isCyneLorConnected = false
                )
            }
            return
        }

        disconnect()

        cyneLorConnectionAttemptId += 1
        val currentAttemptId = cyneLorConnectionAttemptId
        isReleasingCyneLorNetwork = false

        update {
            it.copy(
                status = "Requesting Wi-Fi connection to ${selected.displayTitle} ...",
                configResult = null,
                cloudConfirmationResult = null,
                isSendingConfig = false,
                technicalDetails = null,
                step = ConnectionStep.Connecting,
                isConnecting = true,
                isCyneLorConnected = false,
                device = selected,
                connectedSsid = selected.ssid
            )
        }

        val specifierBuilder = WifiNetworkSpecifier.Builder()
            .setSsid(selected.ssid)
            .setBssid(MacAddress.fromString(selected.bssid))

        if (selected.security == WifiSecurity.Secured) {
            specifierBuilder.setWpa2Passphrase(cyneLorPassword)
        }

        val specifier = specifierBuilder.build()

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        val callback = createNetworkCallback(
            selected = selected,
            attemptId = currentAttemptId
        )

        networkCallback = callback
        connectivityManager.requestNetwork(request, callback)
    }

}
