package ru.draneren.ipccontrol

import android.content.Intent
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.Timer
import kotlin.concurrent.thread
import org.linphone.core.Account
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.RegistrationState

//---------- SIP functions ------------------------------------------------------------------------
var bStartCmdAtSipConnectionChecker = false
var sSipCommandLine = ""
var oSipCore: SipObject? = null
var tSipReconnectionTimer = Timer()

/**
 * Keeps the oSipCore flags and the stored SIP_STATE and SIP_ERROR values in step with linphone
 * events. SIP_STATE codes: 0 not registered, 1 registered, 2 released, 3 incoming, 4 outgoing
 * progress, 5 connected, 6 streams running, 7 paused. Every access uses ?. so events that arrive
 * while oSipCore is null change nothing.
 */
private val coreListener =
    object : CoreListenerStub() {
        override fun onAccountRegistrationStateChanged(
            core: Core,
            account: Account,
            state: RegistrationState?,
            message: String,
        ) {
            Log.i("IPC ---", "SIP Object: onAccountRegistrationStateChanged message: $message")
            // A failed registration also clears all call flags. Cleared below only drops the
            // login.
            if (state == RegistrationState.Failed) {
                Log.e("IPC ---", "SIP Object: onAccountRegistrationStateChanged failed")
                oSipCore?.bLoggedIn = false
                oSipCore?.bIsCallIncoming = false
                oSipCore?.bIsCallRunning = false
                oSipCore?.bCanChangeCamera = false
                fnStoreVar("SIP_STATE=0")
                fnStoreVar("SIP_ERROR=1")

            } else if (state == RegistrationState.Cleared) {
                Log.i("IPC ---", "SIP Object: onAccountRegistrationStateChanged cleared")
                oSipCore?.bLoggedIn = false
                fnStoreVar("SIP_STATE=0")

            } else if (state == RegistrationState.Ok) {
                Log.i("IPC ---", "SIP Object: onAccountRegistrationStateChanged ok")
                oSipCore?.bLoggedIn = true
                fnStoreVar("SIP_STATE=1")
                fnStoreVar("SIP_ERROR=0")

                // Push problems are only logged and do not change the registration state.
                if (!core.isPushNotificationAvailable) {
                    Log.e("IPC ---", "SIP Object: Something is wrong with the push setup!")
                }
                if (!core.isPushNotificationEnabled) {
                    Log.e(
                        "IPC ---",
                        "SIP Object: isPushNotificationEnabled == false",
                    )
                }
            }
        }

        override fun onAudioDeviceChanged(core: Core, audioDevice: AudioDevice) {
            Log.i("IPC ---", "SIP Object onAudioDeviceChanged")
        }

        override fun onAudioDevicesListUpdated(core: Core) {
            Log.i("IPC ---", "SIP Object onAudioDevicesListUpdated")
        }

        override fun onCallStateChanged(
            core: Core,
            call: Call,
            state: Call.State?,
            message: String,
        ) {
            Log.i("IPC ---", "SIP Object onCallStateChanged: state: $state message: $message")
            when (state) {
                Call.State.PushIncomingReceived -> {
                    Log.i("IPC ---", "SIP Object: state == PushIncomingReceived")
                    if (oSipCore?.bIsCallRunning == true) {
                        oSipCore?.terminateCall()
                    }
                    oSipCore?.oCall = call
                    oSipCore?.bIsCallIncoming = true
                }

                Call.State.IncomingReceived -> {
                    if (oSipCore?.bIsCallRunning == true) {
                        oSipCore?.terminateCall()
                    }

                    // PushIncomingReceived has already set bIsCallIncoming, so in that case the
                    // SIP_CALL text is not written. When oSipCore is null, null == false is false,
                    // so this block is skipped too.
                    if (oSipCore?.bIsCallIncoming == false) {
                        oSipCore?.oCall = call
                        oSipCore?.bIsCallIncoming = true

                        var remoteText = ""
                        var incomingText = fnGetVar("{SIP_INCOMING_TEXT}", "")
                        // Underscores in the template become spaces, then VALUE is replaced by the
                        // caller name. Example: "Call_from_VALUE" with display name "Door" gives
                        // "SIP_CALL=Call from Door".
                        incomingText = incomingText.replace("_", " ", false)
                        if (incomingText.isNotEmpty()) {
                            remoteText = call.remoteAddress.displayName.toString()
                            if (remoteText.isEmpty()) {
                                remoteText = "incoming call " + oSipCore?.sRemoteAddress
                            }
                            remoteText = incomingText.replace("VALUE", remoteText)
                            fnStoreVar("SIP_CALL=" + remoteText)
                        } else {
                            fnStoreVar("SIP_CALL=incoming call " + oSipCore?.sRemoteAddress)
                        }
                    }
                    oSipCore?.bIsCallRunning = false
                    oSipCore?.sRemoteAddress =
                        call.remoteAddress
                            .asStringUriOnly()
                    Log.i(
                        "IPC ---",
                        "SIP Object: state == IncomingReceived. address ${oSipCore?.sRemoteAddress}"
                    )

                    if (oSipCore?.bCallStateConnected == false) {
                        if (bAppOnScreen == false) {
                            Log.i("IPC ---", "SIP Object: bAppOnScreen == false")
                            // The connected command is not run here. This flag is set and the
                            // activity is brought up instead.
                            bStartCmdAtSipConnectionChecker = true

                            val startAppIntent =
                                Intent(appContext, MainActivity::class.java)
                            // NEW_TASK is required because appContext is not an Activity.
                            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of
                            // stacking a new one.
                            startAppIntent.flags =
                                Intent.FLAG_ACTIVITY_NEW_TASK or
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                            ContextCompat.startActivity(appContext, startAppIntent, null)
                        } else {
                            if (fnGetVar("{SIP_CONNECTED_CMD}", "").isNotEmpty()) {
                                fnCmdExecute("{SIP_CONNECTED_CMD}", false)
                            }
                        }
                    }
                    // The stored values are written 500 ms later on a separate thread, so this
                    // callback returns without waiting.
                    thread {
                        Thread.sleep(500)
                        fnStoreVar("SIP_NUM=" + oSipCore?.sRemoteAddress)
                        fnStoreVar("SIP_STATE=3")
                    }
                }

                Call.State.Connected -> {
                    Log.i("IPC ---", "SIP Object: state == Connected")
                    oSipCore?.bIsCallRunning = false
                    oSipCore?.bCallStateConnected = true
                    fnStoreVar("SIP_STATE=5")
                    fnStoreVar("SIP_ERROR=0")
                    if (fnGetVar("{SIP_CONNECTED_CMD}", "").isNotEmpty()) {
                        fnCmdExecute("{SIP_CONNECTED_CMD}", false)
                    }
                }

                Call.State.StreamsRunning -> {
                    Log.i("IPC ---", "SIP Object: state == StreamsRunning")

                    // For an incoming call, video is turned on only if a frame exists, the option
                    // is set and the remote side offers video. In every other case it is turned
                    // off.
                    if (oSipCore?.bIsCallIncoming == true) {
                        if (oSipCore?.bVideoFrameExist == true
                            && oSipCore?.bSetVideoOn_OnIncomingCall == true
                            && oSipCore?.oCall
                                ?.getRemoteParams()
                                ?.isVideoEnabled() == true
                        ) {
                            oSipCore?.setVideoOn()
                        } else {
                            oSipCore?.setVideoOff()
                        }

                    } else {
                        // A false bIsCallRunning marks the first StreamsRunning of this call.
                        // Later ones, after a resume or update, find it true because of the line
                        // below and leave video as it is.
                        if (oSipCore?.bIsCallRunning == false) { // outgoing call + we use video
                            if (oSipCore?.bVideoFrameExist == true) {
                                if (oSipCore
                                        ?.oCall
                                        ?.getRemoteParams()
                                        ?.isVideoEnabled() == true
                                ) {
                                    oSipCore?.setVideoOn()
                                } else {
                                    oSipCore?.setVideoOff()
                                }
                            }
                        }
                    }

                    // These must be set after the video choice above, because that choice reads
                    // the old values.
                    oSipCore?.bIsCallIncoming = false
                    oSipCore?.bIsCallRunning = true
                    oSipCore?.bCallPaused = false
                    fnStoreVar("SIP_STATE=6")
                    fnStoreVar("SIP_ERROR=0")
                    fnStoreVar("SIP_PAUSED=0")
                    // Camera switching needs more than two video devices and video enabled in the
                    // current call parameters.
                    oSipCore?.bCanChangeCamera =
                        core.getVideoDevicesList().size > 2 &&
                            call.getCurrentParams().isVideoEnabled()
                }

                // A local pause also blocks camera change and sets SIP_STATE=7. PausedByRemote
                // only marks the pause and leaves SIP_STATE alone.
                Call.State.Paused -> {
                    Log.i("IPC ---", "SIP Object: state == Paused")
                    oSipCore?.bCanChangeCamera = false
                    oSipCore?.bCallPaused = true
                    fnStoreVar("SIP_STATE=7")
                    fnStoreVar("SIP_PAUSED=1")
                }

                Call.State.PausedByRemote -> {
                    Log.i("IPC ---", "SIP Object: state == PausedByRemote")
                    oSipCore?.bCallPaused = true
                    fnStoreVar("SIP_PAUSED=1")
                }

                Call.State.OutgoingInit -> {
                    Log.i("IPC ---", "SIP Object: state == OutgoingInit")
                }

                Call.State.OutgoingProgress -> {
                    Log.i("IPC ---", "SIP Object: state == OutgoingProgress")
                    fnStoreVar("SIP_STATE=4")

                }

                Call.State.Updating -> {
                    Log.i("IPC ---", "SIP Object: state == Updating")
                }

                Call.State.UpdatedByRemote -> {
                    Log.i("IPC ---", "SIP Object: state == UpdatedByRemote")
                }

                Call.State.OutgoingRinging -> {
                    Log.i("IPC ---", "SIP Object: state == OutgoingRinging")
                    fnStoreVar("SIP_NUM=" + oSipCore?.sRemoteAddress)
                    if (fnGetVar("{SIP_OUTGOING_RING}", "").isNotEmpty()) {
                        fnCmdExecute("{SIP_OUTGOING_RING}", false)
                    }
                }

                // Unlike Released, this keeps bCallStateConnected and does not change SIP_STATE.
                Call.State.Error -> {
                    Log.i("IPC ---", "SIP Object: state == Error")
                    if (oSipCore?.bIsCallRunning == true) {
                    }
                    oSipCore?.bIsCallIncoming = false
                    oSipCore?.bIsCallRunning = false
                    oSipCore?.bCanChangeCamera = false
                    oSipCore?.sRemoteAddress = ""
                    fnStoreVar("SIP_ERROR=1")
                }

                // This is the only state that clears bCallStateConnected, so the next incoming
                // call can start the app or run the connected command again.
                Call.State.Released -> {
                    Log.i("IPC ---", "SIP Object: state == Released or End")
                    oSipCore?.bIsCallIncoming = false
                    oSipCore?.bIsCallRunning = false
                    oSipCore?.bCanChangeCamera = false
                    oSipCore?.bCallStateConnected = false
                    oSipCore?.sRemoteAddress = ""
                    fnStoreVar("SIP_STATE=2")
                    if (fnGetVar("{SIP_DISCONNECTED_CMD}", "").isNotEmpty()) {
                        fnCmdExecute("{SIP_DISCONNECTED_CMD}", false)
                    }
                }

                else -> Log.i("IPC ---", "SIP Object: state == else")
            }
        }
    }

/**
 * This listener only logs phone call states and changes nothing.
 */
private val phoneStateListener =
    object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            when (state) {
                TelephonyManager.CALL_STATE_IDLE ->
                    Log.i("IPC ---", "SIP Object: [Context] Phone state is idle")
                TelephonyManager.CALL_STATE_RINGING ->
                    Log.i("IPC ---", "SIP Object: [Context] Phone state is ringing")
                TelephonyManager.CALL_STATE_OFFHOOK ->
                    Log.i("IPC ---", "SIP Object: [Context] Phone state is off hook")
                else ->
                    Log.i(
                        "IPC ---",
                        "SIP Object: [Context] Phone state is unexpected: $state"
                    )
            }
        }
    }

fun fnSipInit(sCmd: String) {
    // Expected form is "host|user|secret". Any other part count is ignored without a message, so a
    // password that contains "|" is rejected.
    val oCredentials = sCmd.split("|")   // server | login | password
    if (oCredentials.size != 3) {
        return
    }
    try {
        // The old instance is destroyed first, so only one SipObject stays registered.
        if (oSipCore != null) {
            oSipCore?.destroy()
            oSipCore = null
        }
        oSipCore = SipObject()
        oSipCore?.server = oCredentials[0]
        oSipCore?.username = oCredentials[1]
        oSipCore?.password = oCredentials[2]
        oSipCore?.login()
    } catch (e: Exception) {
        Log.e("IPC ---", "SIP Object: fnSipInit error \n$e")
    }
}
//---------- SIP functions ------------------------------------------------------------------------
