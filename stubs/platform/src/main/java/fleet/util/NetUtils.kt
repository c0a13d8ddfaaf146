// Stand-in for the host's network helpers.
package fleet.util

import java.net.InetAddress

object NetUtils {
  fun localHost(): InetAddress = InetAddress.getLoopbackAddress()
}
