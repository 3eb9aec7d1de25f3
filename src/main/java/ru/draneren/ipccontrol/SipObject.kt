package ru.draneren.ipccontrol

import android.Manifest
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

/**
 * Wraps one linphone Core and drives account registration, calls, microphone, speaker, video and
 * pause. Each change is also recorded as a KEY=VALUE string through fnStoreVar.
 */
class SipObject {

    private var factory: Factory
    var oCore: Core
    internal var bLoggedIn: Boolean = false

    public var oTextureView: TextureView? = null
    public var oCaptureTextView:CaptureTextureView? = null
    internal var bVideoFrameExist:Boolean = false
    internal var bPreviewFrameExist:Boolean = false
    internal var bIsCallIncoming:Boolean = false
    internal var bIsCallRunning:Boolean = false
    internal var bVideoEnabled:Boolean = false
    internal var bSpeakerEnabled:Boolean = false
    internal var bMicrophoneEnabled:Boolean = false
    internal var bSetSpeakerOn_OnIncomingCall:Boolean = false
    internal var bSetVideoOn_OnIncomingCall:Boolean = false
    internal var bCanChangeCamera:Boolean = false
    internal var bCallStateConnected:Boolean = false
    internal var bCallPaused:Boolean = false
    internal lateinit var oCall: Call

    internal var username:String = ""
    internal var password:String = ""
    internal var server:String = ""
    internal var sCmdLine:String = ""
    internal var sProtocol:String = ""
    internal var sRemoteAddress:String = ""


    init {
        Log.i("IPC ---", "SIP Object: init")


        // Logging is set up before createCore so the new core already logs to logcat under this
        // domain.
        factory = Factory.instance()
        factory.setLoggerDomain("IPC Control SIP")
        factory.enableLogcatLogs(true)

        factory.getLoggingService().setLogLevel(LogLevel.Debug)
        oCore = factory.createCore(null, null, appContext)

        oCore.setPushNotificationEnabled(true);

        // SET UP FOR VIDEO CODE
        oCore.setVideoCaptureEnabled(true)
        oCore.setVideoDisplayEnabled(true)
        // Video is accepted and offered automatically, so calls carry video without asking each
        // time.
        oCore.getVideoActivationPolicy().setAutomaticallyAccept(true);
        oCore.getVideoActivationPolicy().setAutomaticallyInitiate(true);
        oCore.getConfig().setBool("video", "auto_resize_preview_to_keep_ratio", true);

        oCore.setMicEnabled(true)
        bMicrophoneEnabled = true
        // SIP_MIC is stored to match the microphone just enabled.
        fnStoreVar("SIP_MIC=1")

        sProtocol=fnGetVar("{SIP_PROTOCOL}","TCP")

        // Only "1" turns this on, and any other stored value leaves it off.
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

    fun destroy() {
        Log.i("IPC ---", "SIP Object: destroy")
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

    private fun unregister() {
        Log.i("IPC ---", "SIP Object: unregister")
        val account = oCore.defaultAccount
        account?.let {
            // Account params are changed on a clone that is then assigned back. Assigning the new
            // params object is what turns registration off.
            val params = it.params.clone()
            params.setRegisterEnabled(false)
            it.params = params
        }
        fnStoreVar("SIP_STATE=0")
    }

    private fun delete() {
        Log.i("IPC ---", "SIP Object: delete")
        // The default account is removed first, then any remaining accounts and all credentials,
        // and the core is stopped last.
        val defaultAccount = oCore.defaultAccount
        defaultAccount?.let {
            oCore.removeAccount(it)
        }
        oCore.clearAccounts()
        oCore.clearAllAuthInfo()
        oCore.stop()
    }
    fun login() {
        Log.i("IPC ---", "SIP Object: login")

        // Each missing permission is requested on its own and login returns without registering,
        // so login has to run again once the user grants it. One call asks for at most one
        // permission.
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
            // ANSWER_PHONE_CALLS exists only from API 26, so older systems get no request here.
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

        // The arguments are username, userid, password, ha1, realm, domain and algorithm, and the
        // server doubles as the domain. When oSipCore is null no auth info is made and the account
        // is added without credentials.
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
        val identity = Factory.instance().createAddress("sip:$username@$server")

        params.setIdentityAddress(identity)
        val address = Factory.instance().createAddress("sip:$server")

        // Any protocol other than TCP, UDP or TLS leaves the address transport unset, so the
        // library default applies.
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

        params.serverAddress = address
        params.setRegisterEnabled(true)

        params.setPushNotificationAllowed(true)

        if (authInfo != null) {
            oCore.addAuthInfo(authInfo)
        }
        val account = oCore.createAccount(params)
        oCore.addAccount(account)
        oCore.defaultAccount = account

        // Stored state and error are reset before registration starts.
        fnStoreVar("SIP_STATE=0")
        fnStoreVar("SIP_ERROR=0")


        account.addListener { _, state, message ->
            Log.i("IPC ---", "SIP Object: [Account] Registration state changed: $state, $message")
        }

        oCore.addListener(coreListener)
        oCore.start()

        val telephonyManager = appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        Log.i("IPC ---", "SIP Object: [Context] Registering phone state listener")
        // From API 31 the call-state callback replaces PhoneStateListener.listen, which is
        // deprecated. The callback runs on the main executor and only logs.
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

    fun terminateCall() {
        Log.i("IPC ---", "SIP Object: terminateCall")
        if (oCore.callsNb == 0) return
        // With no current call, for example while the only call is paused, the first call in the
        // list is used. The callsNb check above keeps calls[0] from failing on an empty list.
        val call = if (oCore.currentCall != null) oCore.currentCall else oCore.calls[0]
        if (call == null) return
        call.terminate()
    }

    fun acceptCall() {
        Log.i("IPC ---", "SIP Object: acceptCall")
        val call = oCore.currentCall
        if (call != null) {
            call.accept()
        }
        // Video is raised only after accept, through a call update. With no call, setVideoOn
        // returns at once.
        if (bVideoFrameExist)
        {
            setVideoOn()
        }
    }

    fun makeCall() {
        Log.i("IPC ---", "SIP Object: makeCall")
        // sRemoteAddress must parse as a SIP address. If it doesn't, or call params can't be made,
        // no call is placed and nothing is reported.
        val remoteSipAddress = Factory.instance().createAddress(sRemoteAddress) ?: return
        val params = oCore.createCallParams(null)?: return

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
        oCore.inviteAddressWithParams(remoteSipAddress, params)
    }

    //**********************************************************************************

    fun setMicOn() {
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
        Log.i("IPC ---", "SIP Object: setSpeakerOn")
        val currentlyUsedAudioDevice =
            oCore.currentCall?.outputAudioDevice?.type
        val currentDeviceIsSpeaker = currentlyUsedAudioDevice
            ?.equals(AudioDevice.Type.Speaker) ?: false
        @Suppress("SENSELESS_COMPARISON")
        for (audioDevice in oCore.audioDevices) {
            @Suppress("SENSELESS_COMPARISON")
            if (!currentDeviceIsSpeaker && audioDevice.type === AudioDevice.Type.Speaker) {
                oCore.currentCall?.outputAudioDevice = audioDevice
                bSpeakerEnabled = true
                fnStoreVar("SIP_SPEAKER=1")
                return
            }
        }
    }

    fun setSpeakerOff() {
        Log.i("IPC ---", "SIP Object: setSpeakerOff")
        val currentlyUsedAudioDevice =
            oCore.currentCall?.outputAudioDevice?.type
        val currentDeviceIsSpeaker = currentlyUsedAudioDevice
            ?.equals(AudioDevice.Type.Speaker) ?: false
        @Suppress("SENSELESS_COMPARISON")
        for (audioDevice in oCore.audioDevices) {
            @Suppress("SENSELESS_COMPARISON")
            if (currentDeviceIsSpeaker && audioDevice.type === AudioDevice.Type.Earpiece) {
                oCore.currentCall?.outputAudioDevice = audioDevice
                bSpeakerEnabled = false
                fnStoreVar("SIP_SPEAKER=0")
                return
            }
        }
    }
    //**********************************************************************************
    fun toggleSpeaker() {
        if (bSpeakerEnabled)
        {
            setSpeakerOff()
        }
        else
        {
            setSpeakerOn()
        }
    }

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

        // Params are built from the running call so only video changes, and call.update then
        // renegotiates the call. bVideoEnabled ends up false when no params could be built.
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
        Log.i("IPC ---", "SIP Object: switchCamera")
        val videoDevice = oCore.videoDevice
        for (camera in oCore.videoDevicesList) {
            // This takes the first device other than the current one and skips the static-picture
            // device. With a single camera the device stays as it is.
            if (camera != videoDevice && camera != "StaticImage: Static picture") {
                oCore.videoDevice = camera
                break
            }
        }
    }

    fun setPauseOn() {
        Log.i("IPC ---", "SIP Object: setPauseOn")
        if (oCore.callsNb == 0) return
        val call = if (oCore.currentCall != null) oCore.currentCall else oCore.calls[0]
        if (call==null) return
        // A call that is already paused or pausing is skipped, so a repeated request sends nothing
        // more.
        if (call?.state != Call.State.Paused && call?.state != Call.State.Pausing) {
            call?.pause()
            fnStoreVar("SIP_PAUSED=1")
        }
    }

    fun setPauseOff() {
        Log.i("IPC ---", "SIP Object: setPauseOff")
        if (oCore.callsNb == 0) return
        val call = if (oCore.currentCall != null) oCore.currentCall else oCore.calls[0]
        if (call==null) return
        // A call that is already resuming is left alone.
        if (call?.state != Call.State.Resuming) {
            call?.resume()
            fnStoreVar("SIP_PAUSED=0")
        }
    }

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


    fun fnDelVideoFrame() {
        Log.i("IPC ---", "SIP Object: fnDelVideoFrame")
        // Passing null detaches the native video window so rendering stops using a view that is
        // going away. This acts on oSipCore, not necessarily this instance.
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
        try {
            // The lock-screen setting is read only for the log. A failure is caught and logged so
            // it never stops the rest of this method.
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

        val intent = Intent(appContext as Context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
        }

        // FLAG_IMMUTABLE is required for PendingIntents from API 31.
        PendingIntent.getActivity(
            appContext as Context,
            0,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        if (useAsForeground) {
            appContext.startForegroundService(intent)
            org.linphone.core.tools.Log.i("[Notifications Manager] Notifying incoming call notification for foreground service")
        }
    }
}
