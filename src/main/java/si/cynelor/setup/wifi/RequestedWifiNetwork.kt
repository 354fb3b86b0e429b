/*
 * Pairs an Android Network with a nullable ConnectivityManager NetworkCallback.
 */
package si.cynelor.setup.wifi

import android.net.ConnectivityManager
import android.net.Network

data class RequestedWifiNetwork(
    val network: Network,
    val callback: ConnectivityManager.NetworkCallback?
)
