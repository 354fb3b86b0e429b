/*
 * Seven states, declared in order from DeviceList through ConfigSaved.
 */
package si.cynelor.setup.wifi

enum class ConnectionStep {
    DeviceList,
    Connecting,
    CheckingDevice,
    ConfigForm,
    SavingConfig,
    ConfirmingCloud,
    ConfigSaved
}
