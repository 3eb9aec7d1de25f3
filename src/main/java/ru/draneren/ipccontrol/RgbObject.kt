/*
 * Shows a picture that displays a received color, sends a color picked from the picture, or does
 * both, depending on which of In and Dn are set (iObjectType 1, 2 or 3). init parses the same JSON
 * layout as the other frame objects, and create() decodes Pic0 and an optional D picture
 * synchronously, builds the ImageView and adds it to the frame's layout. A touch is mapped onto
 * Pic0's pixels in fnPickColor, and the color is sent through the Dn command; a held press can run
 * the Long command instead. Incoming values go through update() to updateVis, updateDis and
 * updateIn, and updateIn tints a copy of Pic0 with the received color.
 */
package ru.draneren.ipccontrol

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Looper
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.core.graphics.drawable.toBitmap
import java.io.File
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * Shared by all RGB objects: it holds the type of the object touched last, and every constructor
 * resets it to 0. While it is 3, updateIn skips the overlay tint on type 3 objects.
 */
var iLastTouchedRGBobject = 0
const val cRGB_RED	= 0
const val cRGB_GREEN = 1
const val cRGB_BLUE	= 2
const val cRGB_DIM	= 3
const val cRGB_PUSH	= 2
const val cRGB_SHOW	= 1

class RgbObject(
    iLayer: Int,
    oElement: JSONObject,
    iRgbObjNum: Int
) {
    /**
     * Stays null when create() fails before building the view; every use goes through ?. or !!.
     */
    var viewObj: ImageView? = null
    /**
     * The disabled picture starts as Pic0 and is replaced only when a matching D.png exists.
     */
    private var bmpPic0: Bitmap? = null
    private var bmpPicDis: Bitmap? = null
    /**
     * 0 means neither In nor Dn is set, 1 In only (color display), 2 Dn only (color picker), 3
     * both.
     */
    private var iObjectType = 0

    var lPressedEventTime: Long = 0
    /**
     * The last event the touch listener accepted; fnPickColor reads its coordinates.
     */
    var mRgbMotionEvent: MotionEvent? = null

    private var sLeft = ""
    private var sTop = ""
    private var sHeight = ""
    private var sWidth = ""
    var sDn = ""
    var sLong = ""
    private var sIn = ""
    private var sInVal = ""
    private var sInEq = ""
    private var sVis = ""
    private var sVisVal = ""
    private var sVisEq = ""
    private var sDis = ""
    private var sDisVal = ""
    private var sDisEq = ""
    private var sPic0 = ""

    private val hRgbLongHandler = android.os.Handler(Looper.getMainLooper())
    /**
     * Polls every 100 ms while a press is active. Once more than iLongPressTime has passed, it
     * sets the press type to 1, so ACTION_UP does not also pick a color, and it runs the long
     * command once.
     */
    private val rRgbLongRunnable: Runnable = Runnable {
        if (iPressType != -1) { // -1=not touched 0=active touch 1=long click executed
            if (System.currentTimeMillis() - lPressedEventTime > iLongPressTime) {
                iPressType = 1
                clicked(iPressType)
            } else {
                hRgbLongHandler.postDelayed(rRgbLongRunnable, 100)
            }
        }
    }

    var bLoaded = false
    private var bDisabled = false
    private var bVisible = false
    private var iFrameLayer = 0

    var iPressType = 0 // -1=not touched 0=active touch 1=long click executed

    private var fLeft = 0F
    private var fTop = 0F
    private var fWidth  = 0F
    private var fHeight = 0F
    private var aInEqVal: List<String>? = null
    private var aVisEqVal: List<String>? = null
    private var aDisEqVal: List<String>? = null
    private var bVibroDn = false
    private var bVibroLong = false
    private var iRgbObjectNumber = 0

    /**
     * Nothing here is inside a try, so a missing array key or non-numeric position text throws
     * from the constructor.
     */
    init {
        iFrameLayer = iLayer
        iPressType = -1
        iLastTouchedRGBobject = 0

        sPic0 = ""

        //Position-------------------------------------------------------------------------------
        val jPos = oElement.getJSONArray("Position")
        Log.i("IPC ---", "RgbObject: " + jPos)
        sLeft = jPos.optString(0)
        // Rounded to whole pixels, with negative sizes clamped to 0, as in the other frame
        // objects.
        if (sLeft.isNotEmpty()) fLeft = sLeft.toFloat().roundToInt().toFloat()
        sTop = jPos.optString(1)
        if (sTop.isNotEmpty()) fTop = sTop.toFloat().roundToInt().toFloat()
        sWidth = jPos.optString(2)
        if (sWidth.isNotEmpty()) {
            fWidth = sWidth.toFloat().roundToInt().toFloat()
            if (fWidth < 0F) fWidth = 0F
        }
        sHeight = jPos.optString(3)
        if (sHeight.isNotEmpty()) {
            fHeight = sHeight.toFloat().roundToInt().toFloat()
            if (fHeight < 0F) fHeight = 0F
        }

        //In-------------------------------------------------------------------------------------
        val jIn = oElement.getJSONArray("In")
        sIn = jIn.optString(0)
        sIn = fnFillWithCPU(sIn)
        sInEq = jIn.optString(1)
        // The comma-separated values become a list, and an empty string gives a one-element list
        // holding "".
        aInEqVal = jIn.optString(2).split(",") // 0-e1 1-e2 2-e3...

        //Vis
        val jVis = oElement.getJSONArray("Vis")
        sVis = jVis.optString(0)
        sVis = fnFillWithCPU(sVis)
        sVisEq = jVis.optString(1)
        aVisEqVal = jVis.optString(2).split(",") // 0-e1 1-e2 2-e3...

        //Dis
        val jDis = oElement.getJSONArray("Dis")
        sDis = jDis.optString(0)
        sDis = fnFillWithCPU(sDis)
        sDisEq = jDis.optString(1)
        aDisEqVal = jDis.optString(2).split(",") // 0-e1 1-e2 2-e3...

        //Dn-------------------------------------------------------------------------------------
        val jDn = oElement.getJSONArray("Dn")
        sDn = jDn.optString(0)
        sDn = fnFillWithCPU(sDn)
        sLong = jDn.optString(1)
        sLong = fnFillWithCPU(sLong)
        // Slot 2 of Dn is not read here; vibration flags come from slots 3 and 4 and must be the
        // JSON string "1".
        if (jDn.length() > 3) {
            bVibroDn = jDn.get(3) == "1"
        }
        if (jDn.length() > 4) {
            bVibroLong = jDn.get(4) == "1"
        }

        sPic0 = oElement.optString("Pic")
        sPic0 = fnGetVar(sPic0)
        sPic0 = sPic0.replace("\\", "/")
        // With an empty Pic, no view is created and bLoaded stays false.
        if (sPic0.length == 0) {
            fnMessageBox("RGB object: Pic0 empty. In = $sIn Dn = $sDn" + "\n", cDIALOG_DOWNLOAD_RETRY)
        } else {
            bLoaded = create()
        }
        // The object number stays 0 when loading failed.
        if (bLoaded) iRgbObjectNumber = iRgbObjNum
    }

    /**
     * Decodes the bitmaps, decides the object type, builds the view with its touch handling, and
     * adds it to the layout directly on the calling thread. It returns false when Pic0 cannot be
     * decoded or any step throws.
     */
    private fun create(): Boolean {
        try {
            bmpPic0 = BitmapFactory.decodeFile(appContext.filesDir.toString() + "/IPC/" + sPic0)
            if (bmpPic0 == null) {
                fnMessageBox("Pic object: error loading Pic0.\n" + sPic0, cDIALOG_DOWNLOAD_RETRY)
                return false
            }
            else {
                bmpPicDis = bmpPic0
                // For example, "C_0.png" looks for "C_D.png" as the disabled picture.
                if (sPic0.endsWith("_0.png")) {
                    val sFileNameDis = appContext.filesDir.toString() + "/IPC/" + sPic0.substringBefore("0.png")
                    if (File("${sFileNameDis}D.png").exists()) {
                        bmpPicDis = BitmapFactory.decodeFile("${sFileNameDis}D.png")
                    }
                }
            }
            // For example, In set and Dn empty gives 1, so the object only shows colors and gets
            // no touch listener.
            iObjectType = 0
            if (sIn.isNotEmpty() && sDn.isEmpty()) iObjectType = 1
            else if (sIn.isEmpty() && sDn.isNotEmpty()) iObjectType = 2
            else if (sIn.isNotEmpty() && sDn.isNotEmpty()) iObjectType = 3
            bVisible = sVis.isEmpty()
            bDisabled = sDis.isNotEmpty()
            viewObj = ImageView(appContext)
            viewObj!!.x = fLeft
            viewObj!!.y = fTop
            viewObj!!.visibility = if (bVisible) View.VISIBLE else View.INVISIBLE
            if (bVibroDn || bVibroLong) viewObj!!.isHapticFeedbackEnabled = true
            viewObj!!.isEnabled = true
            // show() resizes the bitmap to the view box before setting it.
            if (bDisabled) show(bmpPicDis)
            else show(bmpPic0)
            // Display-only objects and objects without commands get no listener.
            if (iObjectType != 1 && (sDn.isNotEmpty() || sLong.isNotEmpty())) {
                viewObj!!.setOnTouchListener { v, event ->
                    iCurrentFrameLayerID = iFrameLayer
                    // Events are accepted only while the object is enabled and no object of the
                    // frame holds the touch lock; rejected events return false.
                    if (!bDisabled && aFrames[iFrameLayer].iPicObjectTouched == -1 && aFrames[iFrameLayer].iTxtObjectTouched == -1 &&  aFrames[iFrameLayer].iCamObjectTouched == -1 &&  aFrames[iFrameLayer].iListObjectTouched == -1 && aFrames[iFrameLayer].iRgbObjectTouched == -1) {
                        iLastTouchedRGBobject = iObjectType
                        mRgbMotionEvent = event
                        // DOWN only starts timing; the color is picked on MOVE or UP.
                        if (event.action == MotionEvent.ACTION_DOWN) {
                            iPressType = 0
                            lPressedEventTime = System.currentTimeMillis()
                            if (sLong.isNotEmpty()) {
                                hRgbLongHandler.removeCallbacks(rRgbLongRunnable)
                                hRgbLongHandler.postDelayed(rRgbLongRunnable, 0)
                            }
                        } else if (event.action == MotionEvent.ACTION_MOVE) {
                            iPressType = -1
                            clicked(0)
                        } else if (event.action == MotionEvent.ACTION_UP) {
                            // UP picks only when there was neither a move nor a long press.
                            if (iPressType == 0) clicked(0)
                            iPressType = -1
                            aFrames[iFrameLayer].iRgbObjectTouched = -1
                            if (sLong.isNotEmpty()) hRgbLongHandler.removeCallbacks(rRgbLongRunnable)
                        }
                        return@setOnTouchListener true
                    } else return@setOnTouchListener false
                }
            }
            appContext.aLayouts[iFrameLayer].addView(viewObj, fWidth.toInt(), fHeight.toInt())
            return true
        } catch (e: Exception) {
            Log.e("IPC ---", "RgbObject: IOException\n$e")
        }
        return false
    }

    /**
     * 0 picks and sends a color, and 1 runs the long command; screen brightness is restored first
     * either way.
     */
    private fun clicked(iClickType: Int) {//0=click 1=long
        fnRestoreScreenBrightness()
        if (iClickType == 0) {
            if (sDn.isNotEmpty()) {
                if (bVibroDn) viewObj?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                fnPickColor()
            }
        } else if (iClickType == 1) {
            if (sLong.isNotEmpty()) {
                if (bVibroLong) viewObj?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                fnCmdExecute(sLong)
            }
        }
    }

    /**
     * Sends the color under the touch by replacing "VALUE" in the Dn command with the decimal
     * color. Transparent pixels send nothing, and any error, such as a touch outside the bitmap,
     * is logged.
     */
    private fun fnPickColor() {
        try {
            // View coordinates are scaled to bitmap coordinates; for example, a view 200 px wide
            // over a 100 px bitmap maps x 150 to 75.
            val x = mRgbMotionEvent!!.x / viewObj!!.width * bmpPic0!!.width
            val y = mRgbMotionEvent!!.y / viewObj!!.height * bmpPic0!!.height
            Log.i("IPC ---", "RgbObject fnPickColor bitmapX " + x
                    + " bitmapY " + y)
            // Type 2 reads Pic0 itself; type 3 reads the picture currently shown, which updateIn
            // may have tinted. Other types read 0, which is transparent and sends nothing.
            val pixel = if (iObjectType == 2) bmpPic0!!.getPixel(x.toInt(), y.toInt())
            else if (iObjectType == 3) viewObj!!.drawable.toBitmap().getPixel(x.toInt(),y.toInt())
            else 0
            val r = (pixel shr 16) and 0xff
            val g = (pixel shr 8) and 0xff
            val b = pixel and 0xff
            // The color is rebuilt with alpha 0, so pure red is sent as 16711680 (0xFF0000).
            if (Color.alpha(pixel) > 0) {
                val color: Int = Color.argb(0, r, g, b)
                fnCmdExecute(sDn.replace("VALUE", color.toString()))
            }
        } catch (e: Exception) {
            Log.e("IPC ---", "RgbObject error\n$e")
        }
    }

    /**
     * A null bitmap is ignored; otherwise the resized bitmap is set on the UI thread.
     */
    private fun show(bmpPic: Bitmap?) {
        if (bmpPic != null) {
            appContext.runOnUiThread(Runnable {
                viewObj?.setImageBitmap(fnGetResizedBitmap(bmpPic, fWidth, fHeight))
            })
        }
    }

    /**
     * Queues the bound expressions, exactly like PicObject.refresh: all of them for an empty name,
     * otherwise only the ones naming that variable.
     */
    fun refresh(sVAR: String) {
        if (sVAR.isNotEmpty()) {
            if (sVis == "VAR$sServerDelimiter$sVAR" || sVis.contains("{$sVAR}")) aServerCommands.add(sVis)
            if (sDis == "VAR$sServerDelimiter$sVAR" || sDis.contains("{$sVAR}")) aServerCommands.add(sDis)
            if (sIn == "VAR$sServerDelimiter$sVAR" || sIn.contains("{$sVAR}")) aServerCommands.add(sIn)
        } else {
            if (sVis.isNotEmpty()) aServerCommands.add(sVis)
            if (sDis.isNotEmpty()) aServerCommands.add(sDis)
            if (sIn.isNotEmpty()) aServerCommands.add(sIn)
        }
    }

    /**
     * Each binding is checked on its own, so one element can update visibility, enablement and
     * color.
     */
    fun update(sElement: String, sValue: String) {
        if (sVis.isNotEmpty() && fnGetVar(sVis) == sElement) updateVis(sValue) //Visible
        if (sDis.isNotEmpty() && fnGetVar(sDis) == sElement) updateDis(sValue) //Disabled
        if (sIn.isNotEmpty() && fnGetVar(sIn) == sElement) updateIn(sValue) //Value
    }

    /**
     * Unlike PicObject, an empty value replaces sInVal. A disabled object with a D picture shows
     * it and skips tinting; picker-only objects keep Pic0.
     */
    private fun updateIn(sValue: String) {  //Value
        sInVal = fnGetVar(sValue)
        val intColor = sInVal.toIntOrNull()
        try {
            if (bDisabled && bmpPicDis != null) {
                show(bmpPicDis)
                return
            }
            // Picker-only objects are never tinted, so the pixels read in fnPickColor stay Pic0's.
            if (iObjectType == 2) return
            if (bVisible) {
                // A zero, negative or non-numeric value shows plain Pic0. A positive value tints a
                // mutable copy, so Pic0 is never changed; for example, 65280 gives r 0, g 255, b
                // 0.
                if (intColor != null && intColor > 0) {
                    val bmpPicT = bmpPic0!!.copy(Bitmap.Config.ARGB_8888, true)
                    val canvas = Canvas(bmpPicT)
                    val r = (intColor shr 16) and 0xff
                    val g = (intColor shr 8) and 0xff
                    val b = intColor and 0xff
                    // SRC_IN fills Pic0's opaque shape with the color. OVERLAY blends it into type
                    // 3 pictures, except while a type 3 object was touched last, when the untinted
                    // copy is shown.
                    if (iObjectType == 1) {
                        canvas.drawColor(Color.rgb(r, g, b), PorterDuff.Mode.SRC_IN)
                    } else if (iObjectType == 3 && iLastTouchedRGBobject != 3) {
                        canvas.drawColor(Color.rgb(r, g, b), PorterDuff.Mode.OVERLAY)
                    }
                    show(bmpPicT)
                } else show(bmpPic0)
            }
        } catch (e: Exception) {
            Log.e("IPC ---", "RgbObject: updateIn error\n$e")
        }
    }

    /**
     * An empty value or a missing Vis expression or code returns before anything changes.
     * Otherwise the comparisons match PicObject's: E any listed value, N differs from the first,
     * and L or G numeric against the first.
     */
    private fun updateVis(sValue: String) {  //Viewed
        if (sValue.isEmpty() || sVis.isEmpty() || sVisEq.isEmpty()) return
        sVisVal = fnGetVar(sValue)
        if (sVis.isNotEmpty() && sVisEq.isNotEmpty() && aVisEqVal != null) {
            try {
                if (sVisEq == "E") {
                    for (i in aVisEqVal!!.indices) {
                        if (sVisVal == aVisEqVal!![i]) {
                            bVisible = true
                            break
                        }
                        bVisible = false
                    }
                } else if (sVisEq == "N") {
                    bVisible = sVisVal != aVisEqVal!![0]
                } else if (sVisEq == "L" && aVisEqVal!![0].isNotEmpty()) {
                    val fVisVal = sVisVal.toFloatOrNull()
                    val fEqValue = aVisEqVal!![0].toFloatOrNull()
                    if (fVisVal != null && fEqValue != null) bVisible = fVisVal < fEqValue
                } else if (sVisEq == "G" && aVisEqVal!![0].isNotEmpty()) {
                    val fVisVal = sVisVal.toFloatOrNull()
                    val fEqValue = aVisEqVal!![0].toFloatOrNull()
                    if (fVisVal != null && fEqValue != null) bVisible = fVisVal > fEqValue
                }
            } catch (e: Exception) {
                Log.e("IPC ---", "RgbObject: updateVis error\n$e")
            }
        }
        viewObj?.visibility = if (bVisible) View.VISIBLE else View.INVISIBLE
        updateIn(sInVal)
    }

    /**
     * Same early return and comparison rules as updateVis, but a true result disables the object,
     * which makes the touch listener reject events and updateIn show the D picture.
     */
    private fun updateDis(sValue: String) {  //Enabled
        if (sValue.isEmpty() || sDis.isEmpty() || sDisEq.isEmpty()) return
        sDisVal = fnGetVar(sValue)
        if (sDis.isNotEmpty() && sDisEq.isNotEmpty() && aDisEqVal != null) {
            try {
                if (sDisEq == "E") {
                    for (i in aDisEqVal!!.indices) {
                        if (sDisVal == aDisEqVal!![i]) {
                            bDisabled = true
                            break
                        }
                        bDisabled = false
                    }
                } else if (sDisEq == "N") {
                    bDisabled = sDisVal != aDisEqVal!![0]
                } else if (sDisEq == "L" && aDisEqVal!![0].isNotEmpty()) {
                    val fDisVal = sDisVal.toFloatOrNull()
                    val fEqValue = aDisEqVal!![0].toFloatOrNull()
                    if (fDisVal != null && fEqValue != null) bDisabled = fDisVal < fEqValue
                } else if (sDisEq == "G" && aDisEqVal!![0].isNotEmpty()) {
                    val fDisVal = sDisVal.toFloatOrNull()
                    val fEqValue = aDisEqVal!![0].toFloatOrNull()
                    if (fDisVal != null && fEqValue != null) bDisabled = fDisVal > fEqValue
                }
            } catch (e: Exception) {
                Log.e("IPC ---", "TxtObject: updateDis error\n$e")
            }
        }
        viewObj?.isEnabled = true
        updateIn(sInVal)
    }
}
