// Stand-in for the phone's network device where Robolectric lacks it: its android.net.Network has
// no getAllByName or openConnection (they throw NoSuchMethodError). This plain shadow resolves and
// connects as the JVM does, keeping Robolectric's own bindSocket. Registered by tests only.
package app.portkey

import android.net.Network
import java.net.InetAddress
import java.net.URL
import java.net.URLConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class ShadowJvmNetwork : ShadowNetwork() {

    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    @Implementation
    fun openConnection(url: URL): URLConnection = url.openConnection()
}
