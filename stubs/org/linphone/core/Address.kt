// A plain stand-in for the linphone SDK (a SIP stack with native media), written from this app's
// callers: only the members they use, no networking.
package org.linphone.core

/** A SIP address: optional display name, the URI, its domain and a transport. */
class Address private constructor(
    val displayName: String?,
    private val sUri: String,
    internal val sDomain: String,
) {
    private var oTransport: TransportType? = null

    fun setTransport(oType: TransportType) {
        oTransport = oType
    }

    fun asStringUriOnly(): String {
        val oType = oTransport ?: return sUri
        return "$sUri;transport=" + oType.name.lowercase()
    }

    override fun toString(): String =
        if (displayName.isNullOrEmpty()) asStringUriOnly() else "\"$displayName\" <${asStringUriOnly()}>"

    companion object {
        internal fun fnParse(sText: String): Address? {
            var sUri = sText.trim()
            var sName: String? = null
            val iOpen = sUri.indexOf('<')
            if (iOpen >= 0 && sUri.endsWith(">")) {
                sName = sUri.substring(0, iOpen).trim().trim('"').ifEmpty { null }
                sUri = sUri.substring(iOpen + 1, sUri.length - 1).trim()
            }
            val sRest = when {
                sUri.startsWith("sip:") -> sUri.substring(4)
                sUri.startsWith("sips:") -> sUri.substring(5)
                else -> return null
            }
            // The domain is what follows the user part, before a port or URI parameters.
            val sDomain = sRest.substringAfter('@').substringBefore(';').substringBefore(':')
            if (sDomain.isEmpty()) return null
            return Address(sName, sUri, sDomain)
        }
    }
}
