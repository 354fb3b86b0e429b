// Host stand-in, not the app's code: Android's Network resolves host names through the platform's per-network DNS
// (InetAddress.getAllByNameOnNet), which a desktop JVM lacks. This Robolectric shadow of android.net.Network resolves
// them with the JVM, so network.openConnection(url) works here.
package si.cynelor.setup.stubs

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class JvmDnsNetworkShadow : ShadowNetwork() {
    /**
     * Resolves with the host's DNS whichever network this is, where Android resolves on this
     * network only.
     */
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    @Implementation
    fun getByName(host: String): InetAddress = InetAddress.getByName(host)
}
