// A plain stand-in for the linphone SDK (a SIP stack with native media), written from this app's
// callers: only the members they use, no networking.
package org.linphone.core

/** The core's events, each empty until overridden. */
open class CoreListenerStub {
    open fun onAccountRegistrationStateChanged(
        core: Core,
        account: Account,
        state: RegistrationState?,
        message: String,
    ) {
    }

    open fun onAudioDeviceChanged(core: Core, audioDevice: AudioDevice) {}

    open fun onAudioDevicesListUpdated(core: Core) {}

    open fun onCallStateChanged(core: Core, call: Call, state: Call.State?, message: String) {}
}
