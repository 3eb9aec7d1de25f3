// A plain stand-in for the linphone SDK (a SIP stack with native media), written from this app's
// callers: only the members they use, no networking.
package org.linphone.mediastream.video.capture

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

/** The camera preview surface; the stand-in draws nothing into it. */
open class CaptureTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextureView(context, attrs)
