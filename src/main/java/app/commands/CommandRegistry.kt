package app.commands

import app.core.JsonData
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.NetworkInterface

/**
 * Matching of action command names, and the helpers the command handlers use to fill their
 * request data.
 */
object CommandRegistry {

    /**
     * True when the command is the given name, ignoring case, so "SnapInSupport" matches
     * "SNAPINSUPPORT". A null command matches nothing.
     */
    @JvmStatic
    fun matches(command: String?, name: String): Boolean {
        return name.equals(command, ignoreCase = true)
    }

    /**
     * Puts value under data[obj][key], for example postParams.email. A missing obj is created.
     */
    @JvmStatic
    fun putNestedString(data: JsonData, obj: String, key: String, value: String) {
        nestedObject(data, obj).putString(key, value)
    }

    /**
     * Puts value under data[obj][key]. A missing obj is created.
     */
    @JvmStatic
    fun putNestedObject(data: JsonData, obj: String, key: String, value: JsonData) {
        nestedObject(data, obj).putData(key, value)
    }

    private fun nestedObject(data: JsonData, obj: String): JsonData {
        var target = data.getObject(obj)
        if (target == null) {
            target = JsonData()
            data.putData(obj, target)
        }
        return target
    }

    /**
     * The device's first non-loopback address of the asked family (IPv4 when ipv4 is true, else
     * IPv6 without its zone suffix), or "" when there is none.
     */
    @JvmStatic
    fun getIpAddress(ipv4: Boolean): String {
        try {
            for (networkInterface in NetworkInterface.getNetworkInterfaces()) {
                for (address in networkInterface.inetAddresses) {
                    if (address.isLoopbackAddress) {
                        continue
                    }
                    val hostAddress = address.hostAddress ?: continue
                    if (ipv4 && address is Inet4Address) {
                        return hostAddress
                    }
                    if (!ipv4 && address is Inet6Address) {
                        return hostAddress.substringBefore('%')
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }
}
