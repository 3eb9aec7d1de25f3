// A plain stand-in for the linphone SDK (a SIP stack with native media), written from this app's
// callers: only the members they use, no networking.
package org.linphone.core

class CallParams internal constructor() {
    var mediaEncryption: MediaEncryption = MediaEncryption.None
    private var bVideoEnabled = false

    fun setVideoEnabled(bEnable: Boolean) {
        bVideoEnabled = bEnable
    }

    fun isVideoEnabled(): Boolean = bVideoEnabled

    internal fun fnCopy(): CallParams {
        val oCopy = CallParams()
        oCopy.mediaEncryption = mediaEncryption
        oCopy.bVideoEnabled = bVideoEnabled
        return oCopy
    }
}

/**
 * One call of a core. Its state changes reach the core's listeners through the main looper, in
 * order; `state` is the last one delivered.
 */
class Call internal constructor(
    private val oCore: Core,
    val remoteAddress: Address,
    private var oCurrentParams: CallParams,
    private val oRemoteParams: CallParams?,
    private val bIncoming: Boolean,
) {
    enum class State {
        Idle, IncomingReceived, PushIncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging,
        Connected, StreamsRunning, Pausing, Paused, Resuming, PausedByRemote, Updating, UpdatedByRemote,
        Error, End, Released,
    }

    var state: State = State.Idle
        internal set
    internal var bEnded = false
    private var bAccepted = !bIncoming

    var outputAudioDevice: AudioDevice? = oCore.audioDevices.first()
        set(value) {
            field = value
            if (value != null) oCore.fnAudioDeviceChanged(value)
        }

    fun getCurrentParams(): CallParams = oCurrentParams

    fun getRemoteParams(): CallParams? = oRemoteParams

    fun accept() {
        if (bAccepted || bEnded) return
        bAccepted = true
        oCurrentParams.setVideoEnabled(oRemoteParams?.isVideoEnabled() == true)
        oCore.fnChangeState(this, State.Connected, "Connected")
        oCore.fnChangeState(this, State.StreamsRunning, "Streams running")
    }

    fun terminate() {
        if (bEnded) return
        bEnded = true
        oCore.fnRemoveCall(this)
        oCore.fnChangeState(this, State.End, "Call terminated")
        oCore.fnChangeState(this, State.Released, "Call released")
    }

    fun pause() {
        if (bEnded) return
        oCore.fnChangeState(this, State.Pausing, "Pausing call")
        oCore.fnChangeState(this, State.Paused, "Call paused")
    }

    fun resume() {
        if (bEnded) return
        oCore.fnChangeState(this, State.Resuming, "Resuming")
        oCore.fnChangeState(this, State.StreamsRunning, "Streams running")
    }

    /** Takes the new params; a running call is renegotiated (Updating, then StreamsRunning). */
    fun update(oParams: CallParams?) {
        if (bEnded) return
        if (oParams != null) oCurrentParams = oParams.fnCopy()
        if (state == State.StreamsRunning) {
            oCore.fnChangeState(this, State.Updating, "Updating call")
            oCore.fnChangeState(this, State.StreamsRunning, "Streams running")
        }
    }
}
