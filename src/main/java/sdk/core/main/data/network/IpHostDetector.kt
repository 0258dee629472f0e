/*
 * Resolves a host name to an address; the lookup can block.
 */
package sdk.core.main.data.network

import java.net.InetAddress

class IpHostDetector {
    fun getIpAddress(host: String): InetAddress = InetAddress.getByName(host)
}
