/*
 * Builds a time-of-day picker from a JSON element: two wheels, hours 0–23 and minutes 0–59, drawn
 * over a coloured background bitmap on one frame layer. Turning either wheel runs the Dn command
 * with VALUE replaced by minutes since midnight. Holding a wheel without moving runs the long
 * command. update routes each incoming value by variable name: the In value moves the wheels, and
 * the Vis and Dis values switch visibility and enabled state by comparing against a value list.
 * refresh queues the bound source commands into aServerCommands.
 */
package ru.draneren.ipccontrol

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import java.util.Locale

import kotlin.math.roundToInt

import org.json.JSONObject

import ru.draneren.ipccontrol.NumberPicker.NumberPickerView

/**
 * iFrameLayer indexes appContext.aLayouts, where both views are added, and is copied into
 * iCurrentFrameLayerID on each touch-down.
 */
class TPickerObject(private var iFrameLayer: Int, oElement: JSONObject) {
    private var sDn : String = ""
    private var sLong : String = ""
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * object.
     */
    private val hTPickerLongHandler = Handler()
    private var bTPickerTouched : Boolean = false
    private var bMoveEventOccured : Boolean = false
    private var lPressedEventTime : Long = 0
    /**
     * Posted with no delay on touch-down, this polls every 100 ms while the finger stays down.
     * Once iLongPressTime has passed it runs sLong once and stops reposting, unless a move
     * happened. With a 500 ms limit, the checks fall at about 0, 100 … 500 ms, and the last one
     * fires.
     */
    private val rTPickerLongRunnable: Runnable = Runnable {
        if (System.currentTimeMillis() - lPressedEventTime >= iLongPressTime) {
            Log.i("IPC ---", "TPickerObject: clicked(\u0441LONG)")
            if (!bMoveEventOccured) {
                if (bVibroLong) layoutTimePicker.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                fnCmdExecute(sLong)
            }
        }
            else if (bTPickerTouched) hTPickerLongHandler.postDelayed(rTPickerLongRunnable, 100)
    }

    /**
     * Each of In, Vis and Dis keeps a source command, the last value received (…Val), a comparison
     * code (…Eq) and a list of values to compare with.
     */
    private var sIn : String = ""
    private var sInVal : String = ""
    private var sInEq : String = ""
    private var sVis : String = ""
    private var sVisVal : String = ""
    private var sVisEq : String = ""
    private var sDis : String = ""
    private var sDisVal : String = ""
    private var sDisEq : String = ""
    private val imgBack: ImageView = ImageView(appContext)

    /**
     * Geometry from Position is rounded to whole pixels, and negative sizes are clamped to 0.
     */
    private var fLeft : Float = 0f
    private var fTop : Float = 0f
    private var fWidth : Float = 0f
    private var fHeight : Float = 0f

    private var aInEqVal : List<String>? = null
    private var bVibroLong : Boolean = false

    private var aVisEqVal : List<String>? = null

    private var aDisEqVal : List<String>? = null

    private var fRowHeight : Float = 0f
    private var fRadius : Float = 0f
    private var fSize : Float = 0f
    private var iBold : Int = 0
    private var iItalic : Int = 0
    private var iAlignment : Int = 0
    private var iColorText : Int = 0
    private var iColorBack : Int = 0
    private var iColorTextDis : Int = 0
    private var iColorBackDis : Int = 0
    private var bmpBack : Bitmap? = null
    /**
     * The current selection is shared by both wheel listeners, so every command carries the full
     * time and not just the wheel that moved.
     */
    private var iHour : Int = 0
    private var iMinute : Int = 0
    private var hourPicker : NumberPickerView? = null
    private var minutePicker : NumberPickerView? = null

    private val layoutTimePicker : LinearLayout = LinearLayout(appContext)

    /**
     * bDisabled blocks long-press tracking and greys the picker; bVisible hides both views.
     */
    private var bDisabled : Boolean = false
    private var bVisible : Boolean = false

    init
    {
        // Position holds left, top, width and height. An empty entry keeps 0, and "12.6" becomes
        // 13.
        val oPos = oElement.getJSONArray("Position")
        val sPos0 = oPos.optString(0)
        if (sPos0.isNotEmpty()) fLeft = sPos0.toFloat().roundToInt().toFloat()
        val sPos1 = oPos.optString(1)
        if (sPos1.isNotEmpty()) fTop = sPos1.toFloat().roundToInt().toFloat()
        val sPos2 = oPos.optString(2)
        if (sPos2.isNotEmpty()) {
            fWidth = sPos2.toFloat().roundToInt().toFloat()
            if (fWidth < 0) fWidth = 0f
        }
        val sPos3 = oPos.optString(3)
        if (sPos3.isNotEmpty()) {
            fHeight = sPos3.toFloat().roundToInt().toFloat()
            if (fHeight < 0) fHeight = 0f
        }

        // In, Vis and Dis each hold a command, a comparison code and a comma list. Splitting an
        // empty string still yields one empty entry, so index 0 always exists.
        val oIn = oElement.getJSONArray("In")
        sIn = fnFillWithCPU(oIn.optString(0))
        sInEq = oIn.optString(1)
        aInEqVal = oIn.optString(2).split(",")

        // With fewer than two entries, both commands stay empty, and an empty sLong turns off
        // long-press tracking in fnTouch.
        val oDn = oElement.getJSONArray("Dn")
        if (oDn.length() < 2) Log.e("IPC ---","TPickerObject init Dn array < 2")
        else {
            sDn = fnFillWithCPU(oDn.optString(0))
            sLong = fnFillWithCPU(oDn.optString(1))
        }
        // Haptic feedback on long press needs a fifth entry that equals the string "1".
        if (oDn.length() > 4) {
            bVibroLong = oDn.get(4) == "1"
        }

        val oVis = oElement.getJSONArray("Vis")
        sVis = fnFillWithCPU(oVis.optString(0))
        sVisEq = oVis.optString(1)
        aVisEqVal = oVis.optString(2).split(",")

        val oDis = oElement.getJSONArray("Dis")
        sDis = fnFillWithCPU(oDis.optString(0))
        sDisEq = oDis.optString(1)
        aDisEqVal = oDis.optString(2).split(",")

        // Height and Radius are resolved through fnGetVar, and an empty result keeps 0.
        val sHeight = oElement.optString("Height")
        val sStyleHeight = fnGetVar(sHeight)
        if (sStyleHeight.isNotEmpty()) fRowHeight = sStyleHeight.toFloat()
        val sRadius = oElement.optString("Radius")
        val sStyleRadius = fnGetVar(sRadius)
        if (sStyleRadius.isNotEmpty()) fRadius = sStyleRadius.toFloat()

        // A short Font array is only logged, because optString then returns "" and each field
        // keeps its default.
        val oFont = oElement.getJSONArray("Font")
        if (oFont.length() < 5) Log.e("IPC ---","TPickerObject init Font array < 5")

        oFont.optString(1).toFloatOrNull()?.let { fSize = it }
        oFont.optString(2).toIntOrNull()?.let { iBold = it }
        oFont.optString(3).toIntOrNull()?.let { iItalic = it }
        oFont.optString(4).toIntOrNull()?.let { iAlignment = it }

        // The three built-in names map to system typefaces. Any other name is loaded through
        // fnRegisterFont, taken as-is when it starts with http and otherwise from the IPC folder
        // under filesDir.
        val sCurrentTypeface = oFont.optString(0).ifEmpty { "Calibri" }
        val tpTypeface : Typeface = when(sCurrentTypeface) {
            "Calibri" -> Typeface.DEFAULT
            "Sans" -> Typeface.SANS_SERIF
            "Monos" -> Typeface.MONOSPACE
            else -> { fnRegisterFont(when{
                !sCurrentTypeface.startsWith("http") -> appContext.filesDir.toString() + "/IPC/" + sCurrentTypeface
                else -> sCurrentTypeface })
            }
        }

        // The first inner array holds the text, background, disabled text and disabled background
        // colours.
        val oColor = oElement.getJSONArray("Color")
        val oColorVal = oColor.getJSONArray(0)
        oColorVal.optString(0).toIntOrNull()?.let { iColorText = it }
        oColorVal.optString(1).toIntOrNull()?.let { iColorBack = it }
        oColorVal.optString(2).toIntOrNull()?.let { iColorTextDis = it }
        oColorVal.optString(3).toIntOrNull()?.let { iColorBackDis = it }

        // colour values are packed as 0xBBGGRR
        bmpBack = Bitmap.createBitmap(fWidth.toInt(), fHeight.toInt(), Bitmap.Config.ARGB_8888)
        // For example, 0x0000FF unpacks to Color.rgb(255, 0, 0), which is red. createBitmap
        // rejects zero sizes, so Position must give a positive width and height.
        bmpBack?.eraseColor(Color.rgb((iColorBack shr 0) and 0xff, (iColorBack shr 8) and 0xff, (iColorBack shr 16) and 0xff))
        // roundCorner returns a new bitmap; bmpBack itself keeps square corners and is repainted
        // later by updateDis.
        if (fRadius > 0) imgBack.setImageBitmap(bmpBack?.roundCorner(fRadius.toInt()))
        else imgBack.setImageBitmap(bmpBack)
        imgBack.x = fLeft
        imgBack.y = fTop
        // Force dark is turned off so the configured colours are not recoloured by the system dark
        // theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) imgBack.isForceDarkAllowed = false
        // The background is added before the picker layout, so the wheels draw on top of it.
        appContext.aLayouts[iFrameLayer].addView(imgBack, fWidth.toInt(), fHeight.toInt())

        layoutTimePicker.x = fLeft
        layoutTimePicker.y = fTop
        layoutTimePicker.layoutParams = LinearLayout.LayoutParams(fWidth.toInt(), fHeight.toInt())

        // The labels are zero-padded, from "00" to "23"; for minutes, from "00" to "59".
        val tpHours = Array(24) { String.format(Locale.US, "%02d", it) }
        hourPicker = NumberPickerView(appContext, TimePickerParams(fSize.toInt(), (fSize * 0.75).toInt(), 3))
        // Each wheel takes half the width, so a width of 301 gives 150 pixels per wheel.
        val hourParams = LinearLayout.LayoutParams(fWidth.toInt() / 2, fHeight.toInt())
        hourPicker?.layoutParams = hourParams
        hourPicker?.setPaddingRelative(20,0,10,0)
        hourPicker?.minValue = 0
        hourPicker?.displayedValues = tpHours
        hourPicker?.maxValue = 23
        // These start positions show only until updateIn scrolls the wheels.
        hourPicker?.value = 5
        hourPicker?.setContentTextTypeface(tpTypeface)
        hourPicker?.setBackgroundColor(Color.TRANSPARENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) hourPicker?.isForceDarkAllowed = false
        // the command value is the time in minutes since midnight
        val hpListener = NumberPickerView.OnValueChangeListener { _, _, newVal ->
            iHour = newVal
            // For 07:30 this gives 7 * 60 + 30 = 450, and every VALUE in sDn becomes "450".
            val tpCmd = sDn.replace("VALUE" , (iHour * 60 + iMinute).toString())
            fnCmdExecute(tpCmd)
        }
        hourPicker?.setOnValueChangedListener(hpListener)
        layoutTimePicker.addView(hourPicker)

        val tpMinutes = Array(60) { String.format(Locale.US, "%02d", it) }
        minutePicker = NumberPickerView(appContext, TimePickerParams(fSize.toInt(), (fSize * 0.75).toInt(), 3))
        val minuteParams = LinearLayout.LayoutParams(fWidth.toInt() / 2, fHeight.toInt())
        minutePicker?.layoutParams = minuteParams
        minutePicker?.setPaddingRelative(10,0,20,0)
        minutePicker?.minValue = 0
        minutePicker?.displayedValues = tpMinutes
        minutePicker?.maxValue = 59
        minutePicker?.value = 50
        minutePicker?.setContentTextTypeface(tpTypeface)
        minutePicker?.setBackgroundColor(Color.TRANSPARENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) minutePicker?.isForceDarkAllowed = false
        val mpListener = NumberPickerView.OnValueChangeListener { _, _, newVal ->
            iMinute = newVal
            val tpCmd = sDn.replace("VALUE" , (iHour * 60 + iMinute).toString())
            fnCmdExecute(tpCmd)
        }
        minutePicker?.setOnValueChangedListener(mpListener)
        layoutTimePicker.addView(minutePicker)

        if (bVibroLong) layoutTimePicker.isHapticFeedbackEnabled = true
        // The listener returns false so the wheel still handles the event and scrolls. fnTouch
        // only watches the gesture for a long press.
        hourPicker!!.setOnTouchListener{ _: View, motionEvent: MotionEvent ->
            if (!bDisabled) fnTouch(motionEvent)
            false
        }
        minutePicker!!.setOnTouchListener{ _: View, motionEvent: MotionEvent ->
            if (!bDisabled) fnTouch(motionEvent)
            false
        }
        appContext.aLayouts[iFrameLayer].addView(layoutTimePicker, fWidth.toInt(), fHeight.toInt())

        // Before any value arrives, the picker starts disabled if Dis has a source and visible
        // only if Vis has none. updateVis and updateDis then apply that state to the views,
        // colours and bitmap.
        bDisabled = sDis.isNotEmpty()
        bVisible = sVis.isEmpty()
        updateVis("")
        updateDis("")
    }

    /**
     * Touch-down resets the move flag, records the press time and restarts a single polling chain,
     * removing any pending run first. Any move rules out the long command for that press. Touch-up
     * ends polling.
     */
    fun fnTouch(motionEvent: MotionEvent){
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                fnRestoreScreenBrightness()
                iCurrentFrameLayerID = iFrameLayer
                bMoveEventOccured = false
                bTPickerTouched = true
                if (sLong.isNotEmpty()) {
                    lPressedEventTime = System.currentTimeMillis()
                    hTPickerLongHandler.removeCallbacks(rTPickerLongRunnable)
                    hTPickerLongHandler.postDelayed(rTPickerLongRunnable, 0)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                bMoveEventOccured = true
            }
            MotionEvent.ACTION_UP -> {
                bTPickerTouched = false
                if (sLong.isNotEmpty()) hTPickerLongHandler.removeCallbacks(rTPickerLongRunnable)
            }
        }
    }

    /**
     * iColor is packed as 0xBBGGRR like the other colours. Unselected text and dividers get alpha
     * 125, about half transparent, and selected text is opaque. For example, 0xFF8000 gives red
     * 0x00, green 0x80 and blue 0xFF.
     */
    fun fnSetColor(iColor : Int) {
        hourPicker?.normalTextColor = Color.argb(125, (iColor and 0xFF), (iColor shr 8 and 0xFF), (iColor shr 16 and 0xFF))
        hourPicker?.selectedTextColor = Color.argb(255, (iColor and 0xFF), (iColor shr 8 and 0xFF), (iColor shr 16 and 0xFF))
        hourPicker?.dividerColor = Color.argb(125, (iColor and 0xFF), (iColor shr 8 and 0xFF), (iColor shr 16 and 0xFF))

        minutePicker?.normalTextColor = Color.argb(125, (iColor and 0xFF), (iColor shr 8 and 0xFF), (iColor shr 16 and 0xFF))
        minutePicker?.selectedTextColor = Color.argb(255, (iColor and 0xFF), (iColor shr 8 and 0xFF), (iColor shr 16 and 0xFF))
        minutePicker?.dividerColor = Color.argb(125, (iColor and 0xFF), (iColor shr 8 and 0xFF), (iColor shr 16 and 0xFF))
    }

    /**
     * Fills an opaque rounded rectangle, then draws the source with SRC_IN, which keeps source
     * pixels only inside that shape. The corners stay transparent, and the grey colour only
     * supplies full alpha.
     */
    fun Bitmap.roundCorner(pixels: Int): Bitmap {
        val width = this.width
        val height = this.height
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        val paint = Paint()
        val rect = Rect(0, 0, width, height)
        val rectF = RectF(rect)
        val roundPx = pixels.toFloat()

        paint.isAntiAlias = true
        canvas.drawARGB(0, 0, 0, 0)

        paint.color = 0xFF424242.toInt()
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint)

        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(this, rect, rect, paint)

        return output
    }

    /**
     * With a name, it queues each source command that equals "VAR" plus delimiter plus name, or
     * contains "{name}". With an empty name, it queues every non-empty source. The same string in
     * two fields is queued twice.
     */
    fun refresh(sVAR : String) {
        if (sVAR.isNotEmpty()) {
            if (sVis == "VAR" + sServerDelimiter + sVAR || sVis.contains("{" + sVAR + "}")) aServerCommands.add(sVis)
            if (sDis == "VAR" + sServerDelimiter + sVAR || sDis.contains("{" + sVAR + "}")) aServerCommands.add(sDis)
            if (sIn == "VAR" + sServerDelimiter + sVAR || sIn.contains("{" + sVAR + "}")) aServerCommands.add(sIn)
        }
        else {
            if (sVis.isNotEmpty()) aServerCommands.add(sVis)
            if (sDis.isNotEmpty()) aServerCommands.add(sDis)
            if (sIn.isNotEmpty()) aServerCommands.add(sIn)
        }
    }

    /**
     * A value is routed to every field whose source resolves to sElement through fnGetVar, so one
     * value can drive several fields.
     */
    fun update(sElement : String, sValue : String) {
        if (sVis.isNotEmpty() && fnGetVar(sVis) == sElement) updateVis(sValue)
        if (sDis.isNotEmpty() && fnGetVar(sDis) == sElement) updateDis(sValue)
        if (sIn.isNotEmpty() && fnGetVar(sIn) == sElement) updateIn(sValue)
    }

    /**
     * The value is minutes since midnight: "450" gives 7:30, and 1500 gives hour 25. A non-numeric
     * value returns early and leaves the wheels as they are. An empty value resets them to 00:00.
     */
    fun updateIn(sValue : String) {
        sInVal = fnGetVar(sValue)
        if (sInVal.isNotEmpty()) {
            val iNumber = sInVal.toIntOrNull() ?: return
            iHour = iNumber / 60
            iMinute = iNumber % 60
        }
        else {
            iHour = 0
            iMinute = 0
        }
        hourPicker?.smoothScrollToValue(iHour)
        minutePicker?.smoothScrollToValue(iMinute)
    }

    /**
     * E matches any entry: for the list "1,2" and the value "2", the loop sets false and then true
     * before breaking. N compares only the first entry. L and G compare numbers against the first
     * entry. An unparseable number or an unknown code leaves bVisible unchanged.
     */
    private fun updateVis(sValue : String) {
        sVisVal = fnGetVar(sValue)
        if (sVis.isNotEmpty() && sVisEq.isNotEmpty() && aVisEqVal != null) {
            try {
                if (sVisEq == "E") {
                    for (i in aVisEqVal!!.indices) if (sVisVal == aVisEqVal!![i]) {
                        bVisible = true
                        break
                    }
                    else bVisible = false
                }
                else if (sVisEq == "N") {
                    bVisible = sVisVal != aVisEqVal!![0]
                }
                else if (sVisEq == "L" && aVisEqVal!![0].isNotEmpty()) {
                    val fCurrent = sVisVal.toFloatOrNull()
                    val fLimit = aVisEqVal!![0].toFloatOrNull()
                    if (fCurrent != null && fLimit != null) bVisible = fCurrent < fLimit
                }
                else if (sVisEq == "G" && aVisEqVal!![0].isNotEmpty()) {
                    val fCurrent = sVisVal.toFloatOrNull()
                    val fLimit = aVisEqVal!![0].toFloatOrNull()
                    if (fCurrent != null && fLimit != null) bVisible = fCurrent > fLimit
                }
            }
            catch (e : Exception) {
                Log.e("IPC ---", "TPickerObject: updateVis error\n$e")
            }
        }
        // INVISIBLE hides the views but keeps their space in the frame layout.
        layoutTimePicker.visibility = if (bVisible) LinearLayout.VISIBLE else LinearLayout.INVISIBLE
        imgBack.visibility = if (bVisible) ImageView.VISIBLE else ImageView.INVISIBLE
        // The stored In value is applied again so the wheels match the last received time.
        updateIn(sInVal)
    }

    /**
     * Uses the same comparison rules as updateVis, but the result sets bDisabled.
     */
    private fun updateDis(sValue : String) {
        sDisVal = fnGetVar(sValue)
        if (sDis.isNotEmpty() && sDisEq.isNotEmpty() && aDisEqVal != null) {
            try {
                if (sDisEq == "E") {
                    for (i in aDisEqVal!!.indices) if (sDisVal == aDisEqVal!![i]) {
                        bDisabled = true
                        break
                    }
                    else bDisabled = false
                }
                else if (sDisEq == "N") {
                    bDisabled = sDisVal != aDisEqVal!![0]
                }
                else if (sDisEq == "L" && aDisEqVal!![0].isNotEmpty()) {
                    val fCurrent = sDisVal.toFloatOrNull()
                    val fLimit = aDisEqVal!![0].toFloatOrNull()
                    if (fCurrent != null && fLimit != null) bDisabled = fCurrent < fLimit
                }
                else if (sDisEq == "G" && aDisEqVal!![0].isNotEmpty()) {
                    val fCurrent = sDisVal.toFloatOrNull()
                    val fLimit = aDisEqVal!![0].toFloatOrNull()
                    if (fCurrent != null && fLimit != null) bDisabled = fCurrent > fLimit
                }
            }
            catch (e : Exception) {
                Log.e("IPC ---", "TPickerObject: updateDis error\n$e")
            }
        }
        layoutTimePicker.isEnabled = !bDisabled
        // The layout does not pass its state on: each wheel stops scrolling itself
        hourPicker?.isEnabled = !bDisabled
        minutePicker?.isEnabled = !bDisabled
        // Text colours switch to the disabled or normal set to match the enabled state just set.
        fnSetColor(if (bDisabled) iColorTextDis else iColorText)
        // The bitmap is repainted in place, and the rounded copy is rebuilt, because it does not
        // follow later changes to bmpBack.
        if (bDisabled) bmpBack?.eraseColor(Color.rgb((iColorBackDis shr 0) and 0xff, (iColorBackDis shr 8) and 0xff, (iColorBackDis shr 16) and 0xff))
        else bmpBack?.eraseColor(Color.rgb((iColorBack shr 0) and 0xff, (iColorBack shr 8) and 0xff, (iColorBack shr 16) and 0xff))
        if (fRadius > 0) imgBack.setImageBitmap(bmpBack?.roundCorner(fRadius.toInt()))
        else imgBack.setImageBitmap(bmpBack)
        updateIn(sInVal)
    }
}
