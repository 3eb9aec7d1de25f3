// A plain stand-in for the linphone SDK (a SIP stack with native media), written from this app's
// callers: only the members they use, no networking.
package org.linphone.core.tools

import org.linphone.core.Factory

/** Logs to logcat under the factory's logger domain, once logcat logs are enabled. */
object Log {
    @JvmStatic
    fun i(vararg aParts: Any?) {
        if (Factory.instance().bLogcatLogs) android.util.Log.i(fnDomain(), aParts.joinToString(""))
    }

    @JvmStatic
    fun e(vararg aParts: Any?) {
        if (Factory.instance().bLogcatLogs) android.util.Log.e(fnDomain(), aParts.joinToString(""))
    }

    private fun fnDomain(): String = Factory.instance().sLoggerDomain
}
