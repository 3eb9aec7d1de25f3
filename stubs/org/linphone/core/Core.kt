// A plain stand-in for the linphone SDK (a SIP stack with native media), written from this app's
// callers: only the members they use, no networking.
package org.linphone.core

import android.os.Handler
import android.os.Looper
import org.linphone.core.tools.Log

class Config internal constructor() {
    private val aBools = mutableMapOf<String, Boolean>()

    fun setBool(sSection: String, sKey: String, bValue: Boolean) {
        aBools["$sSection/$sKey"] = bValue
    }
}

class VideoActivationPolicy internal constructor() {
    internal var bAutomaticallyAccept = false
    internal var bAutomaticallyInitiate = false

    fun setAutomaticallyAccept(bEnable: Boolean) {
        bAutomaticallyAccept = bEnable
    }

    fun setAutomaticallyInitiate(bEnable: Boolean) {
        bAutomaticallyInitiate = bEnable
    }
}

/**
 * The SIP core, without networking. Once started, each account with register enabled becomes Ok
 * when its server address has a domain and Failed when it has none. Every event reaches the
 * listeners through the main looper (a Robolectric test idles it), in the order it happened.
 */
class Core internal constructor() {
    private val oHandler = Handler(Looper.getMainLooper())
    private val aListeners = mutableListOf<CoreListenerStub>()
    private val aAccounts = mutableListOf<Account>()
    private val aAuthInfos = mutableListOf<AuthInfo>()
    private val aCalls = mutableListOf<Call>()
    private val oConfig = Config()
    private val oVideoActivationPolicy = VideoActivationPolicy()
    private var bStarted = false
    private var bPushNotificationEnabled = false
    internal var bMicEnabled = true
    internal var bVideoCaptureEnabled = false
    internal var bVideoDisplayEnabled = false
    internal var oNativeVideoWindow: Any? = null
    internal var oNativePreviewWindow: Any? = null

    var defaultAccount: Account? = null
    val isPushNotificationEnabled: Boolean get() = bPushNotificationEnabled
    val isPushNotificationAvailable: Boolean get() = bPushNotificationEnabled

    val calls: Array<Call> get() = aCalls.toTypedArray()
    val callsNb: Int get() = aCalls.size
    /** The first call that is not paused by this side. */
    val currentCall: Call?
        get() = aCalls.firstOrNull { it.state != Call.State.Pausing && it.state != Call.State.Paused }

    val audioDevices: Array<AudioDevice> =
        arrayOf(AudioDevice(AudioDevice.Type.Earpiece), AudioDevice(AudioDevice.Type.Speaker))
    val videoDevicesList: Array<String> = arrayOf("Android0", "Android1", "StaticImage: Static picture")
    var videoDevice: String? = videoDevicesList.first()

    // The callers read the list both as a property and through its getter.
    @JvmName("videoDevicesListOf")
    fun getVideoDevicesList(): Array<String> = videoDevicesList

    fun getConfig(): Config = oConfig

    fun getVideoActivationPolicy(): VideoActivationPolicy = oVideoActivationPolicy

    fun setPushNotificationEnabled(bEnable: Boolean) {
        bPushNotificationEnabled = bEnable
    }

    fun setMicEnabled(bEnable: Boolean) {
        bMicEnabled = bEnable
    }

    fun setVideoCaptureEnabled(bEnable: Boolean) {
        bVideoCaptureEnabled = bEnable
    }

    fun setVideoDisplayEnabled(bEnable: Boolean) {
        bVideoDisplayEnabled = bEnable
    }

    fun setNativeVideoWindowId(oWindow: Any?) {
        oNativeVideoWindow = oWindow
    }

    fun setNativePreviewWindowId(oWindow: Any?) {
        oNativePreviewWindow = oWindow
    }

    fun addListener(oListener: CoreListenerStub) {
        aListeners.add(oListener)
    }

    fun start() {
        bStarted = true
        aAccounts.forEach { fnRegister(it) }
    }

    fun stop() {
        aCalls.toList().forEach { it.terminate() }
        bStarted = false
    }

    //---------- accounts ----------------------------------------------------------------------------

    fun createAccountParams(): AccountParams = AccountParams()

    fun createAccount(oParams: AccountParams): Account = Account(this, oParams)

    fun addAccount(oAccount: Account) {
        if (oAccount in aAccounts) return
        aAccounts.add(oAccount)
        fnRegister(oAccount)
    }

    fun removeAccount(oAccount: Account) {
        aAccounts.remove(oAccount)
        if (defaultAccount == oAccount) defaultAccount = null
    }

    fun clearAccounts() {
        aAccounts.clear()
        defaultAccount = null
    }

    fun addAuthInfo(oAuthInfo: AuthInfo) {
        aAuthInfos.add(oAuthInfo)
    }

    fun clearAllAuthInfo() {
        aAuthInfos.clear()
    }

    /** Registers or unregisters an added account of a started core, as its params say. */
    internal fun fnRegister(oAccount: Account) {
        if (!bStarted || oAccount !in aAccounts) return
        val oParams = oAccount.params
        val oState: RegistrationState
        val sMessage: String
        if (oParams.bRegisterEnabled) {
            if (oParams.serverAddress?.sDomain.isNullOrEmpty()) {
                oState = RegistrationState.Failed
                sMessage = "No server address"
            } else {
                oState = RegistrationState.Ok
                sMessage = "Registration successful"
            }
        } else if (oAccount.oState == RegistrationState.Ok) {
            oState = RegistrationState.Cleared
            sMessage = "Unregistration done"
        } else {
            return
        }
        oAccount.oState = oState
        fnPost {
            Log.i("[Account] Registration state changed: $oState, $sMessage")
            oAccount.aListeners.toList().forEach { it.onRegistrationStateChanged(oAccount, oState, sMessage) }
            aListeners.toList().forEach { it.onAccountRegistrationStateChanged(this, oAccount, oState, sMessage) }
        }
    }

    //---------- calls -------------------------------------------------------------------------------

    /** Params for a new call, or a copy of the call's current params. */
    fun createCallParams(oCall: Call?): CallParams? = oCall?.getCurrentParams()?.fnCopy() ?: CallParams()

    /** Places an outgoing call; the remote side answers at once with the params offered. */
    fun inviteAddressWithParams(oAddress: Address, oParams: CallParams): Call? {
        val oCall = Call(this, oAddress, oParams.fnCopy(), oParams.fnCopy(), false)
        aCalls.add(oCall)
        fnChangeState(oCall, Call.State.OutgoingInit, "Starting outgoing call")
        fnChangeState(oCall, Call.State.OutgoingProgress, "Outgoing call in progress")
        fnChangeState(oCall, Call.State.OutgoingRinging, "Remote ringing")
        fnChangeState(oCall, Call.State.Connected, "Connected")
        fnChangeState(oCall, Call.State.StreamsRunning, "Streams running")
        return oCall
    }

    /**
     * Not in the SDK: lets a run or test raise an incoming call from sFrom ("sip:door@host" or
     * "Door <sip:door@host>"), offering video when bVideo. Null when sFrom is not a SIP address.
     */
    fun raiseIncomingCall(sFrom: String, bVideo: Boolean = true): Call? {
        val oAddress = Address.fnParse(sFrom) ?: return null
        val oRemoteParams = CallParams()
        oRemoteParams.setVideoEnabled(bVideo)
        val oCall = Call(this, oAddress, CallParams(), oRemoteParams, true)
        aCalls.add(oCall)
        fnChangeState(oCall, Call.State.IncomingReceived, "Incoming call")
        return oCall
    }

    internal fun fnRemoveCall(oCall: Call) {
        aCalls.remove(oCall)
    }

    /** Queues one state of a call; states of a terminated call other than End and Released are dropped. */
    internal fun fnChangeState(oCall: Call, oState: Call.State, sMessage: String) {
        fnPost {
            if (oCall.bEnded && oState != Call.State.End && oState != Call.State.Released) return@fnPost
            oCall.state = oState
            Log.i("[Call] State changed: $oState, $sMessage")
            aListeners.toList().forEach { it.onCallStateChanged(this, oCall, oState, sMessage) }
        }
    }

    internal fun fnAudioDeviceChanged(oDevice: AudioDevice) {
        fnPost { aListeners.toList().forEach { it.onAudioDeviceChanged(this, oDevice) } }
    }

    private fun fnPost(fnBlock: () -> Unit) {
        oHandler.post(fnBlock)
    }
}
