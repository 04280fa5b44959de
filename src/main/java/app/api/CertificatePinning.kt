/*
 * Builds an OkHttp certificate pinner from parsed certificate groups and installs it on a client
 * builder. Within each group, only entries with EnforcePinning true count, and each field whose
 * name starts with PublicKeyHash, in any case, becomes a sha256 pin for that entry's Domain after
 * DataUtil.unwrapValue. The first call that finds groups stores its builder in the companion and
 * sets the flag, and later calls return that stored builder in place of their argument.
 */
package app.api

import app.data.util.DataUtil
import app.ui.UiUtils
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient

class CertificatePinning {
    companion object PinningCompanion {
        private var pinningEnabled = false
        private lateinit var clientBuilderWithPinning: OkHttpClient.Builder

        fun applyPinning(clientBuilder: OkHttpClient.Builder): OkHttpClient.Builder {
            if (pinningEnabled) {
                return clientBuilderWithPinning
            }

            val certs = UiUtils.parseGroups("|~ StaticContent.AppCertificates.Container ~|")
            // With no groups the argument comes back unchanged and nothing is stored, so the next
            // call parses again.
            if (certs.isEmpty()) {
                return clientBuilder
            }

            val certPinnerBuilder = CertificatePinner.Builder()
            for (certObject in certs) {
                val keys = certObject.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val currentObject = certObject.getObject(key)
                    val enforcePinning = currentObject.getBoolean("EnforcePinning")
                    if (enforcePinning) {
                        val domain = currentObject.getString("Domain")
                        val domainKeys = currentObject.keys()
                        while (domainKeys.hasNext()) {
                            val pinKey = domainKeys.next()
                            // One entry can yield several pins for the same domain, one per
                            // matching field.
                            if (pinKey.startsWith("PublicKeyHash", true)) {
                                val pinValue = currentObject.getString(pinKey)
                                val pinString = DataUtil.unwrapValue(pinValue)
                                certPinnerBuilder.add(domain, "sha256/${pinString}")
                            }
                        }
                    }
                }
            }

            clientBuilder.certificatePinner(certPinnerBuilder.build())

            clientBuilderWithPinning = clientBuilder
            pinningEnabled = true

            return clientBuilder
        }
    }
}
