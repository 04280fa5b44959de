/*
 * Turns a server's certificate chain into the chain the platform trust manager validates for a
 * hostname, for OkHttp's chain cleaning. buildIfSupported creates it and returns null when the
 * platform extensions refuse the trust manager. Equality follows the wrapped trust manager.
 */
package app.tls

import android.net.http.X509TrustManagerExtensions
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager
import okhttp3.internal.tls.CertificateChainCleaner

/** Cleans a server's certificate chain with the platform's X509TrustManagerExtensions. */
internal class AndroidCertificateChainCleaner(
    private val trustManager: X509TrustManager,
    private val extensions: X509TrustManagerExtensions
) : CertificateChainCleaner() {
    @Throws(SSLPeerUnverifiedException::class)
    override fun clean(chain: List<Certificate>, hostname: String): List<Certificate> {
        val certificates = chain.map { it as X509Certificate }.toTypedArray()
        return try {
            // Returns the chain the platform built and trusted for this host; "RSA" is passed as
            // the auth type for every chain.
            extensions.checkServerTrusted(certificates, "RSA", hostname)
        } catch (e: java.security.cert.CertificateException) {
            // A validation failure is rethrown as the declared SSLPeerUnverifiedException, with
            // the original as its cause.
            throw SSLPeerUnverifiedException(e.message).apply { initCause(e) }
        }
    }

    /**
     * Compares by identity, not equals, so two cleaners match only when they wrap the same trust
     * manager; hashCode agrees.
     */
    override fun equals(other: Any?): Boolean =
        other is AndroidCertificateChainCleaner && other.trustManager === trustManager

    override fun hashCode(): Int = System.identityHashCode(trustManager)

    companion object {
        fun buildIfSupported(trustManager: X509TrustManager): AndroidCertificateChainCleaner? =
            try {
                AndroidCertificateChainCleaner(trustManager, X509TrustManagerExtensions(trustManager))
            } catch (e: IllegalArgumentException) {
                // X509TrustManagerExtensions throws IllegalArgumentException for a trust manager
                // it cannot wrap; null then means no cleaner.
                null
            }
    }
}
