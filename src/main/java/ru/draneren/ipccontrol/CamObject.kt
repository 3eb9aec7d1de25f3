package ru.draneren.ipccontrol

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.VideoView
import androidx.constraintlayout.widget.ConstraintLayout
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Camera source kinds; each value must stay distinct from the others.
 */
const val cCAM_FILE = 0
const val cCAM_HTTP = 1
const val cCAM_RTSP = 2

val aStreamSOI = byteArrayOf(0xFF.toByte(), 0xD8.toByte())
val aStreamEOF = byteArrayOf(0xFF.toByte(), 0xD9.toByte())

var bSwitchFromCamTimerSet = false

var iSwitchFromCamTime: Int = 0

var tSwitchFromCamTimer: Timer = Timer()

// Stream timings in milliseconds: a camera that does not answer within cCAM_CONNECT_TIMEOUT is
// logged and tried again after cCAM_RECONNECT_TIME while it is still wanted.
private const val cCAM_CONNECT_TIMEOUT = 5000
private const val cCAM_READ_TIMEOUT = 10000
private const val cCAM_RECONNECT_TIME = 5000L
// A JPEG larger than this is taken as a broken stream and dropped.
private const val cCAM_MAX_FRAME_SIZE = 8 * 1024 * 1024

//*************************************************************************************
//                                                                                    *
//  CamObject class                                                                   *
//                                                                                    *
//*************************************************************************************

/**
 * A camera view. "In" is the source: an http URL is an MJPEG stream (cCAM_HTTP), an rtsp URL is
 * played by VideoView (cCAM_RTSP), anything else is a picture file under filesDir/IPC/
 * (cCAM_FILE). It shows only while bCamOnScreen, bAppOnScreen and its Vis condition hold.
 */
class CamObject(iLayer: Int, oElement: JSONObject, iCamNum: Int) {

    private var iCamObjectNumber    = -1
    private var iFrameLayer         = 0

    private var sIn                 = ""    // source as written, may hold {VAR} placeholders
    private var sSourceActive       = ""    // resolved source now connected or shown
    private var iCamType            = cCAM_FILE
    var sDn                         = ""
    private var sVis                = ""
    private var sVisEq              = ""
    private var aVisEqVal           : List<String> = listOf("")
    private var sDis                = ""
    private var sDisEq              = ""
    private var aDisEqVal           : List<String> = listOf("")

    private var iBorder             = 0
    private var iRadius             = 0
    private var iColor              = 0     // border colour, packed 0xBBGGRR

    var fLeft                       = 0f //pixels
    var fTop                        = 0f //pixels
    var fWidth                      = 0f //pixels
    var fHeight                     = 0f //pixels

    var bLoaded                     = false
    private var bVisible            = false
    private var bDisabled           = false
    private var bPressed            = false
    private var bDestroyed          = false

    var viewObj: View?              = null

    private val hCamHandler         = Handler(Looper.getMainLooper())
    private val rUpdateInRunnable   = Runnable { updateIn() }

    /**
     * Set by fnCheckCamOnScreen. A change is followed (on the UI thread, after the caller's loop)
     * by updateIn, which connects the camera on screen and disconnects it off screen.
     */
    var bCamOnScreen                = false
        set(value) {
            val bChanged = field != value
            field = value
            if (bChanged && bLoaded && !bDestroyed) {
                hCamHandler.removeCallbacks(rUpdateInRunnable)
                hCamHandler.post(rUpdateInRunnable)
            }
        }

    // Each connect gets a new generation; a stream thread of an older one stops and shows nothing.
    private val iStreamGeneration   = AtomicInteger(0)
    @Volatile private var bStreamRunning = false
    @Volatile private var oConnection: HttpURLConnection? = null
    private var tStreamThread: Thread? = null
    // The newest decoded frame waiting for the UI thread; frames arriving meanwhile replace it.
    private val oPendingFrame       = AtomicReference<Bitmap?>(null)

    init {
        iFrameLayer         = iLayer
        iCamObjectNumber    = iCamNum

        // Outside the try, like PicObject: a missing Position array throws out of the constructor.
        val aPos            = oElement.getJSONArray("Position")
        try {
            // Positions are rounded to whole pixels, e.g. "12.6" becomes 13.0.
            val sLeft = aPos.optString(0)
            if (sLeft.isNotEmpty()) fLeft = sLeft.toFloat().roundToInt().toFloat()
            val sTop = aPos.optString(1)
            if (sTop.isNotEmpty()) fTop = sTop.toFloat().roundToInt().toFloat()
            val sWidth = aPos.optString(2)
            if (sWidth.isNotEmpty()) {
                fWidth = sWidth.toFloat().roundToInt().toFloat()
                if (fWidth < 0) fWidth = 0f
            }
            val sHeight = aPos.optString(3)
            if (sHeight.isNotEmpty()) {
                fHeight = sHeight.toFloat().roundToInt().toFloat()
                if (fHeight < 0) fHeight = 0f
            }

            // "In" is an array like the other objects' (source first) or a plain string.
            val aIn = oElement.optJSONArray("In")
            sIn = (aIn?.optString(0) ?: oElement.optString("In")).trim().replace("\\", "/")

            val aVis = oElement.optJSONArray("Vis")
            if (aVis != null) {
                sVis        = fnFillWithCPU(aVis.optString(0))
                sVisEq      = aVis.optString(1)
                aVisEqVal   = aVis.optString(2).split(",")
            }
            val aDis = oElement.optJSONArray("Dis")
            if (aDis != null) {
                sDis        = fnFillWithCPU(aDis.optString(0))
                sDisEq      = aDis.optString(1)
                aDisEqVal   = aDis.optString(2).split(",")
            }
            val aDn = oElement.optJSONArray("Dn")
            if (aDn != null) {
                sDn         = fnFillWithCPU(aDn.optString(0))
            }

            // Border and Radius come scaled by fnRecalculateObjectsSize and may be variables.
            fnGetVar(oElement.optString("Border")).toFloatOrNull()?.let { iBorder = it.roundToInt() }
            fnGetVar(oElement.optString("Radius")).toFloatOrNull()?.let { iRadius = it.roundToInt() }
            // "Color" is a number or an array whose first entry (or first entry of its first
            // array) is the border colour.
            var oColor: Any? = oElement.opt("Color")
            while (oColor is JSONArray) { oColor = oColor.opt(0) }
            fnGetVar(oColor?.toString() ?: "").toIntOrNull()?.let { iColor = it }

            // Initial state until the first update: any Dis source disables the object, any Vis
            // source hides it.
            bDisabled   = sDis.isNotEmpty()
            bVisible    = sVis.isEmpty()
        }
        catch (e: Exception) {
            Log.e("IPC ---", "CamObject: init error.\n$e")
        }

        // Without a source no view is created and bLoaded stays false.
        if (sIn.isEmpty()) {
            Log.e("IPC ---", "CamObject: In field is empty. CamObject number $iCamObjectNumber Dn: $sDn")
        }
        else {
            iCamType = fnGetCamType(fnGetVar(sIn))
            bLoaded = fnCreateView()
        }
        if (cDEEP_LOG_CamObject) Log.i("IPC ---", "CamObject: created number $iCamObjectNumber type $iCamType In $sIn bLoaded $bLoaded")
    }

    private fun fnGetCamType(sSource: String): Int {
        val sLower = sSource.lowercase()
        return when {
            sLower.startsWith("http://") || sLower.startsWith("https://") -> cCAM_HTTP
            sLower.startsWith("rtsp://") || sLower.startsWith("rtsps://") -> cCAM_RTSP
            else -> cCAM_FILE
        }
    }

    /**
     * Makes the view for iCamType (VideoView for rtsp, ImageView otherwise) and puts it in place
     * of the previous one on the frame's layout.
     */
    private fun fnCreateView(): Boolean {
        try {
            // A file camera without a size takes the picture's own size, as PicObject does.
            if (iCamType == cCAM_FILE && (fWidth == 0f || fHeight == 0f)) {
                val bitmapFactoryOptions = BitmapFactory.Options()
                bitmapFactoryOptions.inJustDecodeBounds = true
                BitmapFactory.decodeFile(fnGetFilePath(fnGetVar(sIn)), bitmapFactoryOptions)
                if (bitmapFactoryOptions.outWidth > 0 && bitmapFactoryOptions.outHeight > 0) {
                    fWidth = bitmapFactoryOptions.outWidth.toFloat()
                    fHeight = bitmapFactoryOptions.outHeight.toFloat()
                }
            }

            val viewNew: View = if (iCamType == cCAM_RTSP) {
                val viewVideo = VideoView(appContext)
                viewVideo.setOnErrorListener { _, iWhat, iExtra ->
                    Log.e("IPC ---", "CamObject: rtsp error $iWhat/$iExtra source $sSourceActive")
                    true // no error dialog
                }
                viewVideo
            } else {
                val viewImage = ImageView(appContext)
                viewImage.scaleType = ImageView.ScaleType.FIT_XY
                viewImage.adjustViewBounds = false
                viewImage
            }

            viewNew.x = fLeft
            viewNew.y = fTop
            viewNew.visibility = if (bVisible) View.VISIBLE else View.INVISIBLE
            // A stream without a size takes the size of its first frame.
            viewNew.layoutParams = ConstraintLayout.LayoutParams(
                if (fWidth > 0f) fWidth.toInt() else ViewGroup.LayoutParams.WRAP_CONTENT,
                if (fHeight > 0f) fHeight.toInt() else ViewGroup.LayoutParams.WRAP_CONTENT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                viewNew.isForceDarkAllowed = false
            }

            viewNew.setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Only when no other object of the frame is being touched; the frame then
                        // gets the touch and sends ACTION_UP back through viewObj.
                        if (!bDisabled && sDn.isNotEmpty() &&
                            aFrames[iFrameLayer].iPicObjectTouched == -1 && aFrames[iFrameLayer].iTxtObjectTouched == -1 &&
                            aFrames[iFrameLayer].iCamObjectTouched == -1 && aFrames[iFrameLayer].iListObjectTouched == -1 &&
                            aFrames[iFrameLayer].iRgbObjectTouched == -1) {
                            aFrames[iFrameLayer].iCamObjectTouched = iCamObjectNumber
                            bPressed = true
                            if (cDEEP_LOG_CamObject) Log.i("IPC ---", "CamObject: ACTION_DOWN number $iCamObjectNumber")
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        fnActionUp()
                        return@setOnTouchListener true
                    }
                }
                false
            }

            val viewOld = viewObj
            viewObj = viewNew
            appContext.runOnUiThread {
                try {
                    (viewOld?.parent as? ViewGroup)?.removeView(viewOld)
                    appContext.aLayouts[iFrameLayer].addView(viewNew)
                } catch (e: Exception) {
                    Log.e("IPC ---", "CamObject: addView error\n$e")
                }
            }
            return true
        }
        catch (e: Exception) {
            Log.e("IPC ---", "CamObject: create error\n$e")
            return false
        }
    }

    /**
     * Runs Dn for a tap (the frame sends ACTION_UP here only when it did not move); a release
     * after a drag only frees the frame's touch lock.
     */
    fun fnActionUp() {
        if (cDEEP_LOG_CamObject) Log.i("IPC ---", "CamObject: fnActionUp number $iCamObjectNumber Dn: $sDn")
        if (bPressed && !bDisabled && !aFrames[iFrameLayer].bFrameMoved) {
            fnCmdExecute(sDn)
        }
        bPressed = false
        aFrames[iFrameLayer].iCamObjectTouched = -1
    }

    /**
     * Connects and shows the source while the camera is visible, on screen and the app is on
     * screen; otherwise disconnects. A file camera reads its picture again on every call; a
     * stream reconnects only when its resolved source changed or it is not running.
     */
    fun updateIn() {
        if (!bLoaded || bDestroyed) return
        try {
            // An undefined placeholder gives "", so nothing is opened with a half-made address.
            val sSource = fnGetVar(sIn, "")
            if (sSource.isEmpty()) {
                Log.e("IPC ---", "CamObject: source not resolved: $sIn")
                disconnect()
                return
            }
            val iType = fnGetCamType(sSource)
            if (iType != iCamType) {
                disconnect()
                iCamType = iType
                fnCreateView()
            }
            if (!(bVisible && bCamOnScreen && bAppOnScreen)) {
                disconnect()
                return
            }
            when (iCamType) {
                cCAM_FILE -> {
                    sSourceActive = sSource
                    fnShowFile(sSource)
                }
                cCAM_HTTP -> {
                    if (!bStreamRunning || sSource != sSourceActive) {
                        disconnect()
                        sSourceActive = sSource
                        fnStartStream(sSource)
                    }
                }
                cCAM_RTSP -> {
                    val viewVideo = viewObj as? VideoView
                    if (viewVideo != null && (sSource != sSourceActive || !viewVideo.isPlaying)) {
                        sSourceActive = sSource
                        if (cDEEP_LOG_CamObject) Log.i("IPC ---", "CamObject: rtsp play $sSource")
                        viewVideo.setVideoURI(Uri.parse(sSource))
                        viewVideo.start()
                    }
                }
            }
        }
        catch (e: Exception) {
            Log.e("IPC ---", "CamObject: updateIn error\n$e")
        }
    }

    /**
     * Stops the stream thread and closes its connection (off the UI thread), or stops the rtsp
     * playback. The last frame stays on the view.
     */
    fun disconnect() {
        iStreamGeneration.incrementAndGet()
        bStreamRunning = false
        oPendingFrame.set(null)
        val oConn = oConnection
        oConnection = null
        tStreamThread?.interrupt()
        tStreamThread = null
        if (oConn != null) {
            thread(name = "IPC cam close") {
                try { oConn.disconnect() } catch (e: Exception) { Log.e("IPC ---", "CamObject: disconnect error\n$e") }
            }
        }
        if (iCamType == cCAM_RTSP && sSourceActive.isNotEmpty()) {
            try { (viewObj as? VideoView)?.stopPlayback() } catch (e: Exception) { Log.e("IPC ---", "CamObject: stopPlayback error\n$e") }
        }
        sSourceActive = ""
        if (cDEEP_LOG_CamObject) Log.i("IPC ---", "CamObject: disconnect number $iCamObjectNumber")
    }

    fun destroy() {
        bDestroyed = true
        hCamHandler.removeCallbacks(rUpdateInRunnable)
        disconnect()
        val viewOld = viewObj
        appContext.runOnUiThread {
            try { (viewOld?.parent as? ViewGroup)?.removeView(viewOld) } catch (e: Exception) { Log.e("IPC ---", "CamObject: destroy error\n$e") }
        }
        bLoaded = false
    }

    private fun fnGetFilePath(sPath: String): String = appContext.filesDir.toString() + "/IPC/" + sPath.replace("\\", "/")

    private fun fnShowFile(sPath: String) {
        val sFile = fnGetFilePath(sPath)
        if (!File(sFile).exists()) {
            Log.e("IPC ---", "CamObject: file not found $sFile")
            return
        }
        val bmp = BitmapFactory.decodeFile(sFile)
        if (bmp == null) {
            Log.e("IPC ---", "CamObject: file not decoded $sFile")
            return
        }
        val bmpShow = fnPrepareBitmap(bmp)
        appContext.runOnUiThread { fnSetBitmap(bmpShow) }
    }

    private fun fnStartStream(sUrl: String) {
        val iGeneration = iStreamGeneration.get()
        bStreamRunning = true
        tStreamThread = thread(name = "IPC cam $iCamObjectNumber", isDaemon = true) {
            while (iGeneration == iStreamGeneration.get()) {
                try {
                    fnReadStream(sUrl, iGeneration)
                } catch (e: Exception) {
                    if (iGeneration == iStreamGeneration.get()) Log.e("IPC ---", "CamObject: stream error $sUrl\n$e")
                }
                if (iGeneration != iStreamGeneration.get()) break
                try { Thread.sleep(cCAM_RECONNECT_TIME) } catch (e: InterruptedException) { break }
            }
            if (cDEEP_LOG_CamObject) Log.i("IPC ---", "CamObject: stream thread end $sUrl")
        }
    }

    /**
     * Reads the MJPEG stream and cuts it into JPEG frames at aStreamSOI..aStreamEOF; the
     * multipart boundaries and part headers between frames are skipped.
     */
    private fun fnReadStream(sUrl: String, iGeneration: Int) {
        val oConn = URL(sUrl).openConnection() as HttpURLConnection
        oConn.connectTimeout = cCAM_CONNECT_TIMEOUT
        oConn.readTimeout = cCAM_READ_TIMEOUT
        oConn.useCaches = false
        oConnection = oConn
        try {
            if (iGeneration != iStreamGeneration.get()) return
            oConn.connect()
            if (cDEEP_LOG_CamObject) Log.i("IPC ---", "CamObject: connected $sUrl ${oConn.responseCode} ${oConn.contentType}")
            oConn.inputStream.use { oInput ->
                val aBuffer = ByteArray(16384)
                val oFrame = ByteArrayOutputStream()
                var bInFrame = false
                var iPrev = 0
                while (iGeneration == iStreamGeneration.get()) {
                    val iRead = oInput.read(aBuffer)
                    if (iRead < 0) break
                    for (i in 0 until iRead) {
                        val b = aBuffer[i]
                        if (!bInFrame) {
                            if (iPrev == aStreamSOI[0].toInt() && b == aStreamSOI[1]) {
                                bInFrame = true
                                oFrame.reset()
                                oFrame.write(aStreamSOI)
                            }
                        } else {
                            oFrame.write(b.toInt())
                            if (iPrev == aStreamEOF[0].toInt() && b == aStreamEOF[1]) {
                                bInFrame = false
                                fnDecodeFrame(oFrame.toByteArray(), iGeneration)
                            } else if (oFrame.size() > cCAM_MAX_FRAME_SIZE) {
                                bInFrame = false
                                Log.e("IPC ---", "CamObject: frame too large, dropped $sUrl")
                            }
                        }
                        // After a frame's end the marker bytes must not start the next match.
                        iPrev = if (bInFrame || b != aStreamEOF[1]) b.toInt() else 0
                    }
                }
            }
        } finally {
            try { oConn.disconnect() } catch (e: Exception) { }
            if (oConnection === oConn) oConnection = null
        }
    }

    private fun fnDecodeFrame(aJpeg: ByteArray, iGeneration: Int) {
        val bmp = BitmapFactory.decodeByteArray(aJpeg, 0, aJpeg.size)
        if (bmp == null) {
            if (cDEEP_LOG_CamObject) Log.e("IPC ---", "CamObject: frame not decoded, ${aJpeg.size} bytes")
            return
        }
        val bmpShow = fnPrepareBitmap(bmp)
        // Only one frame waits for the UI thread at a time; a newer one replaces it.
        if (oPendingFrame.getAndSet(bmpShow) == null) {
            appContext.runOnUiThread {
                val bmpNext = oPendingFrame.getAndSet(null)
                if (bmpNext != null && iGeneration == iStreamGeneration.get()) fnSetBitmap(bmpNext)
            }
        }
    }

    /**
     * Border and Radius are drawn with getRoundedCornerBitmap at the view's size.
     */
    private fun fnPrepareBitmap(bmp: Bitmap): Bitmap {
        if (iBorder <= 0 && iRadius <= 0) return bmp
        return try {
            val iW = if (fWidth > 0f) fWidth.toInt() else bmp.width
            val iH = if (fHeight > 0f) fHeight.toInt() else bmp.height
            getRoundedCornerBitmap(bmp, iW, iH, true, iRadius, iBorder, iColor, appContext)
        } catch (e: Exception) {
            Log.e("IPC ---", "CamObject: rounded corners error\n$e")
            bmp
        }
    }

    private fun fnSetBitmap(bmp: Bitmap) {
        try {
            val viewImage = viewObj as? ImageView ?: return
            if (fWidth == 0f || fHeight == 0f) {
                fWidth = bmp.width.toFloat()
                fHeight = bmp.height.toFloat()
                viewImage.layoutParams = ConstraintLayout.LayoutParams(fWidth.toInt(), fHeight.toInt())
            }
            viewImage.setImageBitmap(bmp)
        } catch (e: Exception) {
            Log.e("IPC ---", "CamObject: show error\n$e")
        }
    }

    /**
     * Queues Vis and Dis when they depend on sVAR ("VAR" plus delimiter plus name, or "{name}");
     * an empty name queues both. A source that uses {sVAR} is opened again (posted) with the new value.
     */
    fun refresh(sVAR: String) {
        if (sVAR.isNotEmpty()) {
            if (sVis == "VAR" + sServerDelimiter + sVAR || sVis.contains("{$sVAR}")) { aServerCommands.add(sVis) }
            if (sDis == "VAR" + sServerDelimiter + sVAR || sDis.contains("{$sVAR}")) { aServerCommands.add(sDis) }
            if (sIn.contains("{$sVAR}")) {
                // Posted: refresh may come from any thread, updateIn touches the view.
                hCamHandler.removeCallbacks(rUpdateInRunnable)
                hCamHandler.post(rUpdateInRunnable)
            }
        } else {
            if (sVis.isNotEmpty()) { aServerCommands.add(sVis) }
            if (sDis.isNotEmpty()) { aServerCommands.add(sDis) }
        }
    }

    fun update(sElement: String, sValue: String) {
        if (sVis.isNotEmpty() && fnGetVar(sVis) == sElement) { updateVis(sValue) }
        if (sDis.isNotEmpty() && fnGetVar(sDis) == sElement) { updateDis(sValue) }
    }

    /**
     * The Eq rules of the other objects: E - the value equals any listed value, N - it differs
     * from the first, L/G - it is less/greater than the first as numbers. Anything else, or a
     * non-numeric value under L/G, keeps bCurrent.
     */
    private fun fnCheckCondition(sValue: String, sEq: String, aEqVal: List<String>, bCurrent: Boolean): Boolean {
        return when (sEq) {
            "E" -> aEqVal.contains(sValue)
            "N" -> sValue != aEqVal[0]
            "L", "G" -> {
                val fValue = sValue.toFloatOrNull()
                val fEqValue = aEqVal[0].toFloatOrNull()
                if (fValue == null || fEqValue == null) bCurrent
                else if (sEq == "L") fValue < fEqValue else fValue > fEqValue
            }
            else -> bCurrent
        }
    }

    /**
     * A hidden camera is disconnected; one that becomes visible connects through updateIn.
     */
    private fun updateVis(sValue: String) {
        try {
            bVisible = fnCheckCondition(fnGetVar(sValue), sVisEq, aVisEqVal, bVisible)
        } catch (e: Exception) {
            Log.e("IPC ---", "CamObject: updateVis error\n$e")
        }
        appContext.runOnUiThread { viewObj?.visibility = if (bVisible) View.VISIBLE else View.INVISIBLE }
        updateIn()
    }

    /**
     * A disabled camera keeps showing but does not run Dn.
     */
    private fun updateDis(sValue: String) {
        try {
            bDisabled = fnCheckCondition(fnGetVar(sValue), sDisEq, aDisEqVal, bDisabled)
        } catch (e: Exception) {
            Log.e("IPC ---", "CamObject: updateDis error\n$e")
        }
    }
}
