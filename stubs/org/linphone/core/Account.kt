// A plain stand-in for the linphone SDK (a SIP stack with native media), written from this app's
// callers: only the members they use, no networking.
package org.linphone.core

fun interface AccountListener {
    fun onRegistrationStateChanged(account: Account, state: RegistrationState?, message: String)
}

class AccountParams internal constructor() {
    internal var bRegisterEnabled = false
    internal var bPushNotificationAllowed = false
    internal var oIdentityAddress: Address? = null
    var serverAddress: Address? = null

    fun setRegisterEnabled(bEnable: Boolean) {
        bRegisterEnabled = bEnable
    }

    fun setPushNotificationAllowed(bAllow: Boolean) {
        bPushNotificationAllowed = bAllow
    }

    fun setIdentityAddress(oAddress: Address?) {
        oIdentityAddress = oAddress
    }

    fun clone(): AccountParams {
        val oCopy = AccountParams()
        oCopy.bRegisterEnabled = bRegisterEnabled
        oCopy.bPushNotificationAllowed = bPushNotificationAllowed
        oCopy.oIdentityAddress = oIdentityAddress
        oCopy.serverAddress = serverAddress
        return oCopy
    }
}

/** An account of one core; assigning params to an account of a started core registers again. */
class Account internal constructor(private val oCore: Core, oParams: AccountParams) {
    internal val aListeners = mutableListOf<AccountListener>()
    internal var oState: RegistrationState? = null

    var params: AccountParams = oParams
        set(value) {
            field = value
            oCore.fnRegister(this)
        }

    fun addListener(oListener: AccountListener) {
        aListeners.add(oListener)
    }
}
