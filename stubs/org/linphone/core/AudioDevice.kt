// A plain stand-in for the linphone SDK (a SIP stack with native media), written from this app's
// callers: only the members they use, no networking.
package org.linphone.core

class AudioDevice internal constructor(val type: Type) {
    enum class Type { Earpiece, Speaker }

    override fun toString(): String = type.name
}
