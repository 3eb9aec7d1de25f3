/*
 * Wraps one Linphone core that signs in to a SIP server and handles calls, mirroring its state
 * into app variables through fnStoreVar and reading settings through fnGetVar. fnSipInit replaces
 * the global oSipCore with a fresh SipObject, fills in the credentials, calls login and starts a
 * five-second checker that rebuilds the object while it is not registered. The shared coreListener
 * turns registration and call events into SIP_STATE, SIP_ERROR and related values, changes the
 * object's flags and runs user commands. The mic, speaker, video and pause methods act on the
 * current call, or else the first call, and record each outcome in a variable.
 */
package ru.draneren.ipccontrol

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import android.view.TextureView
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.Factory
import org.linphone.core.LogLevel
import org.linphone.core.MediaEncryption
import org.linphone.core.TransportType
import org.linphone.mediastream.video.capture.CaptureTextureView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.thread
import org.linphone.core.Account
import org.linphone.core.CoreListenerStub
import org.linphone.core.RegistrationState

/**
 * One instance owns one Core. Its boolean flags are written both by its own methods and by
 * coreListener, which reaches them through the global oSipCore, so they stay consistent only while
 * this object is the one held in oSipCore.
 */
class SipObject {

    /**
     * Kept so that login can build auth info from the same Factory singleton that created the
     * core.
     */
    private var factory: Factory
    var oCore: Core
    /**
     * Becomes true only when coreListener sees RegistrationState.Ok. While it is false, the
     * checker keeps rebuilding the whole object.
     */
    internal var bLoggedIn: Boolean = false

    public var oTextureView: TextureView? = null
    public var oCaptureTextureView:CaptureTextureView? = null
    /**
     * Decides whether makeCall offers video, whether acceptCall turns video on and which branch
     * StreamsRunning takes. fnDelVideoFrame clears it.
     */
    internal var bVideoFrameExist:Boolean = false
    internal var bPreviewFrameExist:Boolean = false
    /**
     * Set on PushIncomingReceived or IncomingReceived and cleared on StreamsRunning, Error or
     * Released. In StreamsRunning it marks an answered incoming call as opposed to an outgoing
     * one.
     */
    internal var bIsCallIncoming:Boolean = false
    /**
     * True from the first StreamsRunning until Error, Released or a failed registration. A new
     * incoming call terminates the running call while this is true.
     */
    internal var bIsCallRunning:Boolean = false
    internal var bVideoEnabled:Boolean = false
    internal var bSpeakerEnabled:Boolean = false
    internal var bMicrophoneEnabled:Boolean = false
    internal var bSetSpeakerOn_OnIncomingCall:Boolean = false
    internal var bSetVideoOn_OnIncomingCall:Boolean = false
    /**
     * Recomputed on every StreamsRunning and forced to false on Paused, Error, Released and
     * registration failure.
     */
    internal var bCanChangeCamera:Boolean = false
    /**
     * Set on Connected and cleared on Released. While it is set, IncomingReceived neither brings
     * the app forward nor runs {SIP_CONNECTED_CMD}.
     */
    internal var bCallStateConnected:Boolean = false
    /**
     * Changed only by coreListener from call events, not by setPauseOn or setPauseOff directly, so
     * togglePause follows the last state the core reported.
     */
    internal var bCallPaused:Boolean = false
    /**
     * Assigned by makeCall and by the incoming-call events. Under Kotlin's lateinit rules, reading
     * it before any assignment throws UninitializedPropertyAccessException.
     */
    internal lateinit var oCall: Call

    /**
     * fnSipInit sets these three from its command line after construction and before login, which
     * reads them.
     */
    internal var username:String = ""
    internal var password:String = ""
    internal var server:String = ""
    internal var sCmdLine:String = ""
    internal var sProtocol:String = ""
    /**
     * Target URI for makeCall. IncomingReceived overwrites it with the caller's URI, and Error and
     * Released empty it.
     */
    internal var sRemoteAddress:String = ""


    /**
     * Builds and configures the core but neither registers nor starts it; login does both. The mic
     * state and the pause state are written to their variables here so they start in a known
     * state.
     */
    init {
        Log.i("IPC ---", "SIP Object: init")


        factory = Factory.instance()
        factory.setLoggerDomain("IPC Control SIP")
        factory.enableLogcatLogs(true)

        factory.getLoggingService().setLogLevel(LogLevel.Debug)
        // Passing null for both config paths means no configuration file is loaded from disk, so
        // the settings below are the only ones applied.
        oCore = factory.createCore(null, null, appContext)

        oCore.setPushNotificationEnabled(true);

        // SET UP FOR VIDEO CODE
        oCore.setVideoCaptureEnabled(true)
        oCore.setVideoDisplayEnabled(true)
        // Accepts video offered by the remote side and offers video on calls this side starts,
        // subject to the call params that makeCall sets.
        oCore.getVideoActivationPolicy().setAutomaticallyAccept(true);
        oCore.getVideoActivationPolicy().setAutomaticallyInitiate(true);
        oCore.getConfig().setBool("video", "auto_resize_preview_to_keep_ratio", true);

        // The core's mic setting, bMicrophoneEnabled and SIP_MIC are kept in step so that
        // toggleMicrophone can decide from the flag alone.
        oCore.setMicEnabled(true)
        bMicrophoneEnabled = true
        fnStoreVar("SIP_MIC=1")

        // The value is matched later in login against TCP, UDP and TLS exactly. Lower-case or
        // other text leaves the server address without an explicit transport.
        sProtocol=fnGetVar("{SIP_PROTOCOL}","TCP")

        // Only the exact string "1" enables the option; "true" or " 1" leave it off.
        if (fnGetVar("{SIP_INCOMING_SPEAKER_ON}","0")=="1")
        {
            bSetSpeakerOn_OnIncomingCall = true
        }
        else
        {
            bSetSpeakerOn_OnIncomingCall = false
        }

        if (fnGetVar("{SIP_INCOMING_VIDEO_ON}","0")=="1")
        {
            bSetVideoOn_OnIncomingCall = true
        }
        else
        {
            bSetVideoOn_OnIncomingCall = false
        }

        bCanChangeCamera = false

        bCallPaused = false
        fnStoreVar("SIP_PAUSED=0")

    }

    /**
     * Cancels the checker first so that its timer cannot start a rebuild in the middle of
     * teardown. It then ends any running call, unregisters and stops the core. It acts on the
     * global oSipCore rather than on this; fnSipInit calls it on that same object.
     */
    fun destroy() {
        Log.i("IPC ---", "SIP Object: destroy")
        tSipReconnectionTimer.cancel()
        if (oSipCore!=null)
        {
            if (oSipCore?.bIsCallRunning == true) {
                oSipCore?.terminateCall()
                oSipCore?.bIsCallRunning = false
            }
            if (oSipCore?.bLoggedIn == true) {
                oSipCore?.unregister()
                oSipCore?.bLoggedIn = false
            }
            oSipCore?.delete()
        }

    }

    /**
     * Account params are replaced as a whole, so a clone is edited and assigned back. Turning
     * registration off leads the core to report Cleared, and coreListener then sets bLoggedIn to
     * false.
     */
    private fun unregister() {
        Log.i("IPC ---", "SIP Object: unregister")
        val account = oCore.defaultAccount
        account?.let {
            val params = it.params.clone()
            params.setRegisterEnabled(false)
            it.params = params
        }
        fnStoreVar("SIP_STATE=0")
    }

    /**
     * Removes the default account, then clears any remaining accounts and all credentials before
     * stopping the core, so no registration survives into the next SipObject.
     */
    private fun delete() {
        Log.i("IPC ---", "SIP Object: delete")
        val defaultAccount = oCore.defaultAccount
        defaultAccount?.let {
            oCore.removeAccount(it)
        }
        oCore.clearAccounts()
        oCore.clearAllAuthInfo()
        oCore.stop()
    }
    /**
     * Permissions are checked one at a time. The first missing one is requested and login returns
     * without registering, so sign-in depends on a later call; the checker started by fnSipInit
     * supplies that call every five seconds while bLoggedIn stays false.
     */
    fun login() {
        Log.i("IPC ---", "SIP Object: login")

        if (appContext.packageManager.checkPermission(
                Manifest.permission.RECORD_AUDIO, appContext.packageName
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.i("IPC ---", "SIP Object: permission required - RECORD_AUDIO")
            appContext.requestPermissions(
                arrayOf(Manifest.permission.RECORD_AUDIO),
                0
            )
            return
        }

        if (appContext.packageManager.checkPermission(
                Manifest.permission.ANSWER_PHONE_CALLS,
                appContext.packageName
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.i("IPC ---", "SIP Object: permission required - ANSWER_PHONE_CALLS")
            // ANSWER_PHONE_CALLS exists from API 26. Below that no request is made, but login
            // still returns here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.requestPermissions(
                    arrayOf(Manifest.permission.ANSWER_PHONE_CALLS),
                    0
                )
            }
            return
        }

        if (appContext.packageManager.checkPermission(
                Manifest.permission.CAMERA,
                appContext.packageName
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.i("IPC ---", "SIP Object: permission required - CAMERA")
            appContext.requestPermissions(
                arrayOf(Manifest.permission.CAMERA),
                0
            )
            return
        }

        if (appContext.packageManager.checkPermission(
                Manifest.permission.READ_PHONE_STATE,
                appContext.packageName
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.i("IPC ---", "SIP Object: permission required - READ_PHONE_STATE")
            appContext.requestPermissions(
                arrayOf(Manifest.permission.READ_PHONE_STATE),
                0
            )
            return
        }

        // The arguments are username, an empty user id, the password, an empty ha1, an empty
        // realm, the server as domain and no algorithm.
        val authInfo = oSipCore?.factory?.createAuthInfo(
            username,
            "",
            password,
            "",
            "",
            server,
            null
        )
        val params = oCore.createAccountParams()
        // For example, username 100 and server host give the identity sip:100@host; the registrar
        // address is built the same way as sip:host.
        val identity = Factory.instance().createAddress("sip:$username@$server")

        params.setIdentityAddress(identity)
        val address = Factory.instance().createAddress("sip:$server")

        when(sProtocol) {
            "TCP" -> {
                address?.setTransport(TransportType.Tcp)
            }
            "UDP" -> {
                address?.setTransport(TransportType.Udp)
            }
            "TLS" -> {
                address?.setTransport(TransportType.Tls)
            }
        }

        // With the server address set and registration enabled, the account tries to register once
        // it is added and the core is started.
        params.serverAddress = address
        params.setRegisterEnabled(true)

        params.setPushNotificationAllowed(true)

        // The credentials must be in the core before the account is added, so that an
        // authentication challenge can be answered.
        if (authInfo != null) {
            oCore.addAuthInfo(authInfo)
        }
        val account = oCore.createAccount(params)
        // The account is added before being made the default; the default is what unregister and
        // delete later look up.
        oCore.addAccount(account)
        oCore.defaultAccount = account

        fnStoreVar("SIP_STATE=0")
        fnStoreVar("SIP_ERROR=0")


        account.addListener { _, state, message ->
            Log.i("IPC ---", "SIP Object: [Account] Registration state changed: $state, $message")
        }

        // Every new SipObject gets a new core, so the shared listener is registered once on each
        // core.
        oCore.addListener(coreListener)
        oCore.start()

        // From API 31 the TelephonyCallback is registered on the main executor; older systems use
        // the deprecated listen with the shared phoneStateListener. Both branches only log GSM
        // call states.
        val telephonyManager = appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        Log.i("IPC ---", "SIP Object: [Context] Registering phone state listener")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            telephonyManager.registerTelephonyCallback(
                appContext.mainExecutor,
                object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                    override fun onCallStateChanged(state: Int) {
                        Log.i("IPC ---", "SIP Object: onCallStateChanged state $state")
                        when (state) {
                            TelephonyManager.CALL_STATE_IDLE -> {
                                Log.i("IPC ---", "SIP Object: [Context] Phone state is idle")
                            }
                            TelephonyManager.CALL_STATE_RINGING -> {
                                Log.i("IPC ---", "SIP Object: [Context] Phone state is ringing")
                            }
                            TelephonyManager.CALL_STATE_OFFHOOK -> {
                                Log.i("IPC ---", "SIP Object: [Context] Phone state is off hook")
                            }
                            else -> {
                                Log.w(
                                    "IPC ---",
                                    "SIP Object: [Context] Phone state is unexpected: $state"
                                )
                            }
                        }
                    }
                })
        } else {
            @Suppress("DEPRECATION")
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        }

    }

    /**
     * The callsNb check guards calls[0] against an empty list. The current call is chosen first,
     * then the oldest call, and setVideoOn, setVideoOff and the pause methods use the same rule.
     */
    fun terminateCall() {
        Log.i("IPC ---", "SIP Object: terminateCall")
        if (oCore.callsNb == 0) return
        val call = if (oCore.currentCall != null) oCore.currentCall else oCore.calls[0]
        if (call == null) return
        call.terminate()
    }

    /**
     * Only the current call is accepted. Video is then requested through setVideoOn when a video
     * frame exists, and setVideoOn itself returns early if there is no call.
     */
    fun acceptCall() {
        Log.i("IPC ---", "SIP Object: acceptCall")
        val call = oCore.currentCall
        if (call != null) {
            call.accept()
        }
        if (bVideoFrameExist)
        {
            setVideoOn()
        }
    }

    /**
     * Returns silently if sRemoteAddress does not parse or the params cannot be created. oCall is
     * replaced only when the invite returns a call.
     */
    fun makeCall() {
        Log.i("IPC ---", "SIP Object: makeCall")
        val remoteSipAddress = Factory.instance().createAddress(sRemoteAddress) ?: return
        val params = oCore.createCallParams(null)?: return

        // Media encryption is disabled on every outgoing call regardless of the chosen transport.
        params.mediaEncryption = MediaEncryption.None

        //**********************************************************************************
        if (bVideoFrameExist)
        {
            params.setVideoEnabled(true)
            bVideoEnabled  = true
            fnStoreVar("SIP_VIDEO=1")
        }
        else
        {
            params.setVideoEnabled(false)
            bVideoEnabled  = false
            fnStoreVar("SIP_VIDEO=0")
        }
        //**********************************************************************************
        oCore.inviteAddressWithParams(remoteSipAddress, params)?.let { oCall = it }
    }

    //**********************************************************************************

    fun setMicOn() {
        // Turns the mic on in the core and records it in the flag and in SIP_MIC=1, which
        // toggleMicrophone reads back.
        Log.i("IPC ---", "SIP Object: setMicOn")
        oCore.setMicEnabled(true)
        bMicrophoneEnabled = true
        fnStoreVar("SIP_MIC=1")
    }

    fun setMicOff() {
        Log.i("IPC ---", "SIP Object: setMicOff")
        oCore.setMicEnabled(false)
        bMicrophoneEnabled = false
        fnStoreVar("SIP_MIC=0")
    }

    /**
     * Decides from bMicrophoneEnabled, not from the core, so the flag and the core must be changed
     * together, as setMicOn and setMicOff do.
     */
    fun toggleMicrophone() {
        Log.i("IPC ---", "SIP Object: toggleMicrophone")
        if (bMicrophoneEnabled)
        {
            setMicOff()
        }
        else
        {
            setMicOn()
        }
    }

    //**********************************************************************************


    fun setSpeakerOn() {
        // Routes the current call's audio to the first device of type Speaker. With no current
        // call the assignment is skipped by the safe call, yet the flag and SIP_SPEAKER are still
        // set to on. If no Speaker device exists, nothing changes.
        Log.i("IPC ---", "SIP Object: setSpeakerOn")
        val currentlyUsedAudioDevice =
            oCore.currentCall?.outputAudioDevice?.type
        val currentDeviceIsSpeaker = currentlyUsedAudioDevice
            ?.equals(AudioDevice.Type.Speaker) ?: false
        // Already on the speaker: the flag follows, so the next toggle turns it off
        if (currentDeviceIsSpeaker) { bSpeakerEnabled = true; fnStoreVar("SIP_SPEAKER=1"); return }
        @Suppress("SENSELESS_COMPARISON")
        for (audioDevice in oCore.audioDevices) {
            @Suppress("SENSELESS_COMPARISON")
            if (audioDevice.type === AudioDevice.Type.Speaker) {
                oCore.currentCall?.outputAudioDevice = audioDevice
                bSpeakerEnabled = true
                fnStoreVar("SIP_SPEAKER=1")
                return
            }
        }
    }

    /**
     * When the output is not the speaker, including when there is no call, only the flag is
     * cleared. Otherwise audio moves to the first Earpiece device. If none exists, the flag stays
     * true.
     */
    fun setSpeakerOff() {
        Log.i("IPC ---", "SIP Object: setSpeakerOff")
        val currentlyUsedAudioDevice =
            oCore.currentCall?.outputAudioDevice?.type
        val currentDeviceIsSpeaker = currentlyUsedAudioDevice
            ?.equals(AudioDevice.Type.Speaker) ?: false
        if (!currentDeviceIsSpeaker) { bSpeakerEnabled = false; fnStoreVar("SIP_SPEAKER=0"); return }
        @Suppress("SENSELESS_COMPARISON")
        for (audioDevice in oCore.audioDevices) {
            @Suppress("SENSELESS_COMPARISON")
            if (audioDevice.type === AudioDevice.Type.Earpiece) {
                oCore.currentCall?.outputAudioDevice = audioDevice
                bSpeakerEnabled = false
                fnStoreVar("SIP_SPEAKER=0")
                return
            }
        }
    }
    //**********************************************************************************
    fun toggleSpeaker() {
        // Like the mic toggle, this decides from bSpeakerEnabled. setSpeakerOn and setSpeakerOff
        // bring that flag back in line with the real output.
        if (bSpeakerEnabled)
        {
            setSpeakerOff()
        }
        else
        {
            setSpeakerOn()
        }
    }

    /**
     * Copies the call's current params, turns video on and sends them as an update, which
     * renegotiates media. bVideoEnabled is read back from the params, so it stays false if they
     * are null, while SIP_VIDEO is set to 1 in either case.
     */
    fun setVideoOn() {
        Log.i("IPC ---", "SIP Object: setVideoOn")
        if (oCore.callsNb == 0) return
        val call = if (oCore.currentCall != null) oCore.currentCall else oCore.calls[0]
        if (call==null) return

        if (appContext.packageManager.checkPermission(
                Manifest.permission.CAMERA,
                appContext.packageName
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            appContext.requestPermissions(
                arrayOf(Manifest.permission.CAMERA),
                0
            )
            return
        }

        val params = oCore.createCallParams(call)
        params?.setVideoEnabled(true)
        bVideoEnabled = params?.isVideoEnabled() == true
        call.update(params)
        fnStoreVar("SIP_VIDEO=1")
    }

    fun setVideoOff() {
        Log.i("IPC ---", "SIP Object: setVideoOff")
        if (oCore.callsNb == 0) return
        val call = if (oCore.currentCall != null) oCore.currentCall else oCore.calls[0]
        if (call==null) return

        // The camera permission is checked here as well, so video cannot be turned off until it is
        // granted.
        if (appContext.packageManager.checkPermission(
                Manifest.permission.CAMERA,
                appContext.packageName
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            appContext.requestPermissions(
                arrayOf(Manifest.permission.CAMERA),
                0
            )
            return
        }

        val params = oCore.createCallParams(call)
        params?.setVideoEnabled(false)
        bVideoEnabled = params?.isVideoEnabled() == true
        call.update(params)
        fnStoreVar("SIP_VIDEO=0")
    }

    fun toggleVideo() {
        if (bVideoEnabled)
        {
            setVideoOff()
        }
        else
        {
            setVideoOn()
        }
    }
    //**********************************************************************************

    fun switchCamera() {
        // Takes the first device that is neither the current one nor the static-image source. With
        // the list front, back, static image, front switches to back and back switches to front.
        // If the list holds only the current camera and the static image, nothing changes.
        Log.i("IPC ---", "SIP Object: switchCamera")
        val videoDevice = oCore.videoDevice
        for (camera in oCore.videoDevicesList) {
            if (camera != videoDevice && camera != "StaticImage: Static picture") {
                oCore.videoDevice = camera
                break
            }
        }
    }

    /**
     * Skips calls that are already Paused or Pausing so that pause is not sent twice. SIP_PAUSED
     * is written at once, while bCallPaused waits for the Paused event.
     */
    fun setPauseOn() {
        Log.i("IPC ---", "SIP Object: setPauseOn")
        if (oCore.callsNb == 0) return
        val call = if (oCore.currentCall != null) oCore.currentCall else oCore.calls[0]
        if (call==null) return
        if (call.state != Call.State.Paused && call.state != Call.State.Pausing) {
            call.pause()
            fnStoreVar("SIP_PAUSED=1")
        }
    }

    /**
     * Resume is skipped only while the call is already Resuming. bCallPaused is cleared later, by
     * the StreamsRunning event.
     */
    fun setPauseOff() {
        Log.i("IPC ---", "SIP Object: setPauseOff")
        if (oCore.callsNb == 0) return
        val call = if (oCore.currentCall != null) oCore.currentCall else oCore.calls[0]
        if (call==null) return
        if (call.state != Call.State.Resuming) {
            call.resume()
            fnStoreVar("SIP_PAUSED=0")
        }
    }

    /**
     * Until the Paused event arrives, bCallPaused is still false, so a second tap calls setPauseOn
     * again, which the state check in setPauseOn turns into a no-op.
     */
    fun togglePause() {
        if (bCallPaused)
        {
            setPauseOff()
        }
        else
        {
            setPauseOn()
        }
    }


    /**
     * A null window id detaches the remote video surface from the core. Both calls go through the
     * global oSipCore.
     */
    fun fnDelVideoFrame() {
        Log.i("IPC ---", "SIP Object: fnDelVideoFrame")
        oSipCore?.oCore?.setNativeVideoWindowId(null)
        oSipCore?.bVideoFrameExist = false
    }

    fun fnDelPreviewFrame() {
        Log.i("IPC ---", "SIP Object: fnDelPreviewFrame")
        oSipCore?.oCore?.setNativePreviewWindowId(null)
        oSipCore?.bPreviewFrameExist = false
    }


    //**********************************************************************************

    fun displayIncomingCallNotification(call: Call, useAsForeground: Boolean = true) {
        // The lock-screen setting is read only to be logged, and a failure to read it is caught so
        // the notification is still posted.
        try {
            val resolver: ContentResolver = appContext.contentResolver
            val lockscreenNotificationSetting =
                Settings.Secure.getInt(resolver, "lock_screen_show_notifications", 0)
            val allowed = lockscreenNotificationSetting != 0
            org.linphone.core.tools.Log.i("SIP Object: [Notifications Manager] Are notifications allowed on lock screen? $allowed ($lockscreenNotificationSetting)")
        } catch (e: Exception) {
            org.linphone.core.tools.Log.e(
                "SIP Object: [Notifications Manager] Failed to get android.provider.Settings.Secure.getInt(lock_screen_show_notifications): $e"
            )
        }

        // NEW_TASK allows the activity to be started from a context outside an activity task.
        val intent = Intent(appContext, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
        }

        // FLAG_CANCEL_CURRENT replaces any earlier intent with request code 0. FLAG_IMMUTABLE is
        // required for PendingIntents from API 31.
        val pendingIntent = PendingIntent.getActivity(
            appContext,
            0,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The notification opens MainActivity; its channel exists from API 26.
        val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists has no effect, so this runs on every
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(cSIP_CALL_CHANNEL, "Incoming calls", NotificationManager.IMPORTANCE_HIGH))
        }
        // The fixed id means a new incoming call replaces the previous notification instead of
        // adding another one. The title is the caller's SIP URI.
        notificationManager.notify(cSIP_CALL_NOTIFICATION_ID, NotificationCompat.Builder(appContext, cSIP_CALL_CHANNEL)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(call.remoteAddress.asStringUriOnly())
            .setContentIntent(pendingIntent)
            .build())

        // Only a log line depends on this flag.
        if (useAsForeground) {
            org.linphone.core.tools.Log.i("[Notifications Manager] Notifying incoming call notification for foreground service")
        }
    }
}

//---------- SIP functions ------------------------------------------------------------------------
var bStartCmdAtSipConnectionChecker = false
/**
 * The checker passes this to fnSipInit, so a rebuild works only if it holds a
 * server|login|password line.
 */
var sSipCommandLine = ""
/**
 * The single live object. coreListener, destroy and the frame helpers all reach the state through
 * it.
 */
var oSipCore: SipObject? = null
/**
 * A java.util.Timer cannot be scheduled again after cancel, so fnSipConnectionChecker always
 * replaces it with a new one.
 */
var tSipReconnectionTimer = Timer()
/**
 * Both the first delay and the period are 5000 ms, so the first check runs 5 s after scheduling
 * and then every 5 s.
 */
private const val cSIP_CHECK_TIME = 5000L
private const val cSIP_CALL_CHANNEL = "IPC_SIP_CALL"
private const val cSIP_CALL_NOTIFICATION_ID = 1

/**
 * The SIP connection checker: every cSIP_CHECK_TIME it builds and logs in the SipObject again
 * while it is not logged in, and once the app is on screen runs {SIP_CONNECTED_CMD} for a call
 * that arrived while it was not. SipObject.destroy stops it.
 */
fun fnSipConnectionChecker() {
    // Cancelling first keeps a single checker running even when fnSipInit is called repeatedly,
    // because each call restarts the schedule.
    tSipReconnectionTimer.cancel()
    tSipReconnectionTimer = Timer()
    tSipReconnectionTimer.schedule(object : TimerTask() {
        override fun run() {
            // The timer thread only hops to the UI thread. fnSipInit, which replaces this timer,
            // and the command run both happen there, and cancelling the timer from inside its own
            // task lets the current run finish.
            appContext.runOnUiThread {
                // login adds an account and the core listener each time, so a fresh object is made.
                if (oSipCore?.bLoggedIn == false) {
                    Log.i("IPC ---", "SIP connection checker: login again")
                    fnSipInit(sSipCommandLine)
                }
                // This runs the command deferred by IncomingReceived once the app is visible, and
                // clears the flag first so that it runs only once.
                if (bStartCmdAtSipConnectionChecker && bAppOnScreen) {
                    bStartCmdAtSipConnectionChecker = false
                    if (fnGetVar("{SIP_CONNECTED_CMD}", "").isNotEmpty()) {
                        fnCmdExecute("{SIP_CONNECTED_CMD}", false)
                    }
                }
            }
        }
    }, cSIP_CHECK_TIME, cSIP_CHECK_TIME)
}

/**
 * Shared by every core this file creates. Registration results become SIP_STATE 0 or 1 and
 * SIP_ERROR 0 or 1, and call states become the SIP_STATE codes 2 to 7 set below.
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
            // A failed registration also clears the call flags, so a call in progress is no longer
            // treated as running by terminateCall callers or by the next IncomingReceived.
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

                // Push checks only log. Registration still counts as successful without push.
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
                // Keeps a single call: a running call is terminated before the pushed call is
                // stored. The flag set here makes the later IncomingReceived skip the SIP_CALL
                // text.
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

                    // The address is updated even when bIsCallIncoming is already set, so the log
                    // line and SIP_NUM always name the newest caller.
                    oSipCore?.sRemoteAddress =
                        call.remoteAddress
                            .asStringUriOnly()
                    if (oSipCore?.bIsCallIncoming == false) {
                        oSipCore?.oCall = call
                        oSipCore?.bIsCallIncoming = true

                        var remoteText = ""
                        // Underscores become spaces and VALUE is replaced by the display name or
                        // by "incoming call <uri>". For example, Call_from_VALUE with display name
                        // Gate gives SIP_CALL=Call from Gate.
                        var incomingText = fnGetVar("{SIP_INCOMING_TEXT}", "")
                        incomingText = incomingText.replace("_", " ", false)
                        if (incomingText.isNotEmpty()) {
                            remoteText = call.remoteAddress.displayName.orEmpty()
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
                    Log.i(
                        "IPC ---",
                        "SIP Object: state == IncomingReceived. address ${oSipCore?.sRemoteAddress}"
                    )

                    // If the app is not on screen, it is brought to the front and the command is
                    // deferred to the checker, which runs it once bAppOnScreen is true. Otherwise
                    // the command runs at once.
                    if (oSipCore?.bCallStateConnected == false) {
                        if (bAppOnScreen == false) {
                            Log.i("IPC ---", "SIP Object: bAppOnScreen == false")
                            bStartCmdAtSipConnectionChecker = true

                            val startAppIntent =
                                Intent(appContext, MainActivity::class.java)
                            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top
                            // of the task instead of stacking a new one.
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
                    // SIP_NUM is written before SIP_STATE=3 so that a reader reacting to state 3
                    // finds the caller already stored. The 500 ms wait runs on a background
                    // thread, not on the listener's thread.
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
                    // {SIP_CONNECTED_CMD} runs on every Connected event, in addition to the run
                    // that IncomingReceived may trigger.
                    if (fnGetVar("{SIP_CONNECTED_CMD}", "").isNotEmpty()) {
                        fnCmdExecute("{SIP_CONNECTED_CMD}", false)
                    }
                }

                // Both branches run only on the first StreamsRunning of a call, because the flags
                // are changed at the end. The setVideoOn or setVideoOff update then produces
                // another StreamsRunning, which skips the branches. An incoming call gets video
                // only when a frame exists, the setting is on and the remote side offers video.
                Call.State.StreamsRunning -> {
                    Log.i("IPC ---", "SIP Object: state == StreamsRunning")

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

                    oSipCore?.bIsCallIncoming = false
                    oSipCore?.bIsCallRunning = true
                    oSipCore?.bCallPaused = false
                    fnStoreVar("SIP_STATE=6")
                    fnStoreVar("SIP_ERROR=0")
                    fnStoreVar("SIP_PAUSED=0")
                    // Camera switching needs more than two devices and active video. For example,
                    // front, back and static image give 3, so it is true when video is on, while a
                    // single camera plus the static image gives 2, so it is false.
                    oSipCore?.bCanChangeCamera =
                        core.getVideoDevicesList().size > 2 &&
                            call.getCurrentParams().isVideoEnabled()
                }

                Call.State.Paused -> {
                    Log.i("IPC ---", "SIP Object: state == Paused")
                    oSipCore?.bCanChangeCamera = false
                    oSipCore?.bCallPaused = true
                    fnStoreVar("SIP_STATE=7")
                    fnStoreVar("SIP_PAUSED=1")
                }

                // A remote pause sets the pause flag and SIP_PAUSED but leaves SIP_STATE
                // unchanged, unlike a local pause, which sets 7.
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

                // An error clears the call flags and sets SIP_ERROR but leaves SIP_STATE
                // unchanged. Released later sets it to 2.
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

                // Resets every per-call flag, including bCallStateConnected, so that the next
                // incoming call can again bring the app forward and run the command.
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
 * Used only below API 31 by login. It only logs GSM call states.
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

/**
 * Needs exactly three fields. For example, host|100|secret works, while host|100 or a password
 * containing a pipe gives a size other than 3 and returns with no change. Any previous object is
 * destroyed first. If construction or login throws, the error is only logged and the checker is
 * not restarted, because destroy has already cancelled it.
 */
fun fnSipInit(sCmd: String) {
    val oCredentials = sCmd.split("|")   // server | login | password
    if (oCredentials.size != 3) {
        return
    }
    try {
        if (oSipCore != null) {
            oSipCore?.destroy()
            oSipCore = null
        }
        oSipCore = SipObject()
        oSipCore?.server = oCredentials[0]
        oSipCore?.username = oCredentials[1]
        oSipCore?.password = oCredentials[2]
        oSipCore?.login()
        fnSipConnectionChecker()
    } catch (e: Exception) {
        Log.e("IPC ---", "SIP Object: fnSipInit error \n$e")
    }
}
//---------- SIP functions ------------------------------------------------------------------------
