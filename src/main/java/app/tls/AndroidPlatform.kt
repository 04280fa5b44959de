package app.tls

import android.annotation.SuppressLint
import android.os.Build
import android.security.NetworkSecurityPolicy
import c7.z_2
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import app.tls.h_2
import n7.i_2
import n7.j_2
import n7.k_2

class AndroidPlatform : h_2() {
    companion object {
        /**
         * Support requires both the h_2.c.h() check and API level 29 or higher.
         */
        private val tlsSupported = h_2.c.h() && Build.VERSION.SDK_INT >= 29

        fun buildIfSupported(): h_2? {
            return if (isSupported) AndroidPlatform() else null
        }

        val isSupported: Boolean
            get() = tlsSupported
    }

    // Socket adapters that report support on this device
    private val providers = g6.j_2.i(arrayOf<k_2>(n7.a_2.a.a(), j_2(n7.f_2.g.d()), j_2(i_2.b.a()), j_2(n7.g_2.b.a()))).filter { obj: k_2 -> obj.b() }

    override fun c(trustManager: X509TrustManager): p7.c_2 {
        // Falls back to the superclass result when n7.b_2.d.a returns null.
        return n7.b_2.d.a(trustManager) ?: super.c(trustManager)
    }

    override fun e(sslSocket: SSLSocket, hostname: String?, protocols: List<z_2>) {
        // The first adapter that accepts the socket configures it; with no match, the socket is
        // left unchanged.
        providers.firstOrNull { p -> p.a(sslSocket) }?.d(sslSocket, hostname, protocols)
    }

    override fun i(sslSocket: SSLSocket): String? {
        // Returns null when no adapter accepts the socket.
        return providers.firstOrNull { p -> p.a(sslSocket) }?.c(sslSocket)
    }

    /**
     * buildIfSupported creates instances only on API level 29 or higher, which is above the level
     * this per-hostname check needs.
     */
    @SuppressLint("NewApi")
    override fun k(hostname: String): Boolean {
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname)
    }
}
