/*
 * Supplies OkHttp's platform hooks for Android 10 and later. TLS extension setup and ALPN protocol
 * reads go to the first socket adapter that matches the socket. Certificate chain cleaning prefers
 * the Android cleaner, and cleartext checks ask the system network security policy.
 */
package app.tls

import android.annotation.SuppressLint
import android.os.Build
import android.security.NetworkSecurityPolicy
import okhttp3.Protocol
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import okhttp3.internal.platform.Platform
import okhttp3.internal.platform.android.Android10SocketAdapter
import okhttp3.internal.platform.android.AndroidSocketAdapter
import okhttp3.internal.platform.android.BouncyCastleSocketAdapter
import okhttp3.internal.platform.android.ConscryptSocketAdapter
import okhttp3.internal.platform.android.DeferredSocketAdapter
import okhttp3.internal.platform.android.SocketAdapter
import okhttp3.internal.tls.CertificateChainCleaner

class AndroidPlatform : Platform() {
    companion object {
        /**
         * Support requires both the Platform.isAndroid check and API level 29 or higher.
         */
        private val tlsSupported = Platform.isAndroid && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

        /**
         * Returns null off Android or below API 29.
         */
        fun buildIfSupported(): Platform? {
            return if (isSupported) AndroidPlatform() else null
        }

        val isSupported: Boolean
            get() = tlsSupported
    }

    // Socket adapters that report support on this device
    private val providers = listOfNotNull(Android10SocketAdapter.buildIfSupported(), DeferredSocketAdapter(AndroidSocketAdapter.playProviderFactory), DeferredSocketAdapter(ConscryptSocketAdapter.factory), DeferredSocketAdapter(BouncyCastleSocketAdapter.factory)).filter { obj: SocketAdapter -> obj.isSupported() }

    override fun buildCertificateChainCleaner(trustManager: X509TrustManager): CertificateChainCleaner {
        // Falls back to the superclass result when AndroidCertificateChainCleaner.buildIfSupported returns null.
        return AndroidCertificateChainCleaner.buildIfSupported(trustManager) ?: super.buildCertificateChainCleaner(trustManager)
    }

    override fun configureTlsExtensions(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
        // With no matching adapter the socket is left unconfigured.
        providers.firstOrNull { p -> p.matchesSocket(sslSocket) }?.configureTlsExtensions(sslSocket, hostname, protocols)
    }

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        // Returns null when no adapter matches the socket.
        return providers.firstOrNull { p -> p.matchesSocket(sslSocket) }?.getSelectedProtocol(sslSocket)
    }

    /**
     * The API lint is suppressed because instances are only built where isSupported holds, that is
     * API 29 and above.
     */
    @SuppressLint("NewApi")
    override fun isCleartextTrafficPermitted(hostname: String): Boolean {
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname)
    }
}
