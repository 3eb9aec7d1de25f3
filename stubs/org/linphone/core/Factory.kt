// A plain stand-in for the linphone SDK (a SIP stack with native media), written from this app's
// callers: only the members they use, no networking.
package org.linphone.core

/** Makes cores, addresses and credentials; one instance per process. */
class Factory private constructor() {

    internal var sLoggerDomain: String = "linphone"
    internal var bLogcatLogs: Boolean = false
    private val oLoggingService = LoggingService()

    fun setLoggerDomain(sDomain: String) {
        sLoggerDomain = sDomain
    }

    fun enableLogcatLogs(bEnable: Boolean) {
        bLogcatLogs = bEnable
    }

    fun getLoggingService(): LoggingService = oLoggingService

    /** The paths are ignored: the stand-in keeps no configuration files. */
    fun createCore(sConfigPath: String?, sFactoryConfigPath: String?, oSystemContext: Any?): Core = Core()

    fun createAuthInfo(
        username: String,
        userid: String?,
        passwd: String?,
        ha1: String?,
        realm: String?,
        domain: String?,
        algorithm: String?,
    ): AuthInfo = AuthInfo(username, userid, passwd, ha1, realm, domain, algorithm)

    /** Parses "sip:user@host" or "Name <sip:user@host>"; null when it is not a SIP URI with a host. */
    fun createAddress(sAddress: String): Address? = Address.fnParse(sAddress)

    companion object {
        private val oInstance = Factory()

        @JvmStatic
        fun instance(): Factory = oInstance
    }
}

class LoggingService internal constructor() {
    internal var oLogLevel: LogLevel = LogLevel.Debug

    fun setLogLevel(oLevel: LogLevel) {
        oLogLevel = oLevel
    }
}

class AuthInfo internal constructor(
    val username: String,
    val userid: String?,
    val passwd: String?,
    val ha1: String?,
    val realm: String?,
    val domain: String?,
    val algorithm: String?,
)

enum class LogLevel { Debug }

enum class TransportType { Udp, Tcp, Tls }

enum class MediaEncryption { None }

enum class RegistrationState { Ok, Cleared, Failed }
