/*
 * Builds a TextView from a JSON element description, places it on a frame layer's layout, and
 * keeps its text, colour, visibility and disabled state in step with values delivered by update
 * and refresh. The constructor parses position, bindings, font, texts and colours, wires touch
 * handling when any press command exists, then draws once through updateIn. update routes matching
 * element values to updateVis, updateDis and updateIn, and both updateVis and updateDis end in
 * updateIn, which picks a text and colour and hands them to show to rewrite the view's text,
 * colour, size and gravity. Press commands go out through clicked, with long and repeat presses
 * driven by main-looper handlers that fnActionUp cancels.
 */
package ru.draneren.ipccontrol

import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.StaticLayout
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View.INVISIBLE
import android.view.View.OnTouchListener
import android.view.View.VISIBLE
import android.widget.TextView
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * iLayer indexes both aFrames and appContext.aLayouts; oElement must contain Position, In, Vis,
 * Dis, Font, Text and Color arrays, because getJSONArray throws when any of them is missing, while
 * Dn is optional.
 */
class TxtObject(iLayer : Int, oElement: JSONObject) {
    var iPressType: Int = 0 // 0 = DN pressed, 1 = LONG pressed, 2 = REP pressed, -1 = ACTION_UP
    /**
     * Wall-clock time of the accepted ACTION_DOWN; the long-press runnable compares the elapsed
     * time against iLongPressTime.
     */
    var lPressedEventTime = 0L
    /**
     * Checked by the long-press runnable; while true the long command is not fired and polling
     * continues until release.
     */
    private var bMoveEventOccured = false

    /**
     * Written into the frame's iTxtObjectTouched to claim a press; it is not assigned inside this
     * class.
     */
    var iTxtObjectNumber = -1

    /**
     * Raw position strings; show rereads sWidth to choose between a fixed box and auto-sizing.
     */
    private var sLeft = ""
    private var sTop = ""
    private var sHeight = ""
    private var sWidth = ""

    /**
     * sIn is the command whose value selects text and colour, sInVal its latest resolved value,
     * and sInEq the comparison letter (E, N, L or G) applied to aInEqVal; an empty sInEq makes the
     * value an index into the texts.
     */
    private var sIn = ""
    private var sInVal = ""
    private var sInEq = ""

    /**
     * Press commands: sDn fires on release, sLong after the hold time, and sRep at once and then
     * every iRepeatCmdTime while held.
     */
    var sDn = ""
    private var sLong = ""
    private var sRep = ""

    /**
     * Visibility binding with the same shape as the In binding; its comparison sets bVisible.
     */
    private var sVis = ""
    private var sVisVal = ""
    private var sVisEq = ""

    /**
     * Disable binding with the same shape again; its comparison sets bDisabled.
     */
    private var sDis = ""
    private var sDisVal = ""
    private var sDisEq = ""

    /**
     * Alternative texts chosen by updateIn; a non-empty sTextDis replaces the first text while
     * disabled. Alignment codes are 0 start, 1 end and 2 centre, and -1 keeps the defaults.
     */
    private val aTextElements = ArrayList<String>()
    private var sTextDis = ""
    private var iAlignment = -1
    private var iVerticalAlignment = -1

    /**
     * Colour ints here pack red in the low byte, green in the next and blue in bits 16 to 23, so
     * 255 is pure red and 16711680 pure blue; -1 means not set.
     */
    private var iColorShadowAroundText = -1

    /**
     * Colour last passed to show; fnActionUp restores it after the pressed colour.
     */
    private var iSavedColor = -1
    /**
     * Used as the pressed text colour when the object has a command, otherwise as a one-pixel drop
     * shadow.
     */
    private var iColorTextShadowOrPress = -1
    private val aColorElements = ArrayList<Int>()
    private var iColorDis = -1

    /**
     * Both handlers use the main looper, so their runnables touch the view on the UI thread.
     */
    private var hTextRepHandler = Handler(Looper.getMainLooper())
    /**
     * Fires the repeat command and reposts itself every iRepeatCmdTime until fnActionUp sets
     * iPressType to cNONE and removes it.
     */
    private var rTextRepRunnable: Runnable = Runnable {
        Log.i("IPC ---", "TextObject: clicked(cREP)")
        clicked(cREP)
        if (iPressType != cNONE) {
            hTextRepHandler.postDelayed(rTextRepRunnable, iRepeatCmdTime)
        }
    }
    private var hTextLongHandler = Handler(Looper.getMainLooper())
    /**
     * Polls every 100 ms from the moment of the press; once the hold reaches iLongPressTime it
     * switches iPressType to cLONG, which also keeps the short command from firing on release, and
     * does not repost.
     */
    private var rTextLongRunnable: Runnable = Runnable {
        if (System.currentTimeMillis() - lPressedEventTime >= iLongPressTime && !bMoveEventOccured) {
            Log.i("IPC ---", "TextObject: clicked(сLONG)")
            iPressType = cLONG
            clicked(cLONG)
        } else {
            if (iPressType != cNONE) {
                hTextLongHandler.postDelayed(rTextLongRunnable, 100)
            }
        }
    }

    /**
     * Geometry in pixels, rounded to whole numbers; show overwrites fWidth and fHeight with
     * measured sizes when no fixed width is given.
     */
    private var iFrameLayer = 0
    private var fLeft = 0f
    private var fTop = 0f
    private var fWidth = 0f
    private var fHeight = 0f

    /**
     * Comma-split comparison lists; splitting an empty string gives one empty entry, so index 0
     * always exists.
     */
    private lateinit var aInEqVal : List<String>
    private var bVibroDn = false
    private var bVibroLong = false
    private var bVibroRep = false
    private lateinit var aVisEqVal : List<String>
    private lateinit var aDisEqVal : List<String>
    private var fSize = 0f
    private var iBold = 0
    private var iItalic = 0

    /**
     * bDisabled blocks presses and selects the disabled text and colour; bVisible gates all
     * drawing in updateIn.
     */
    private var bDisabled = false
    private var bVisible = false
    lateinit var viewText : TextView

    init {
        iFrameLayer = iLayer

        // Each coordinate is rounded to a whole number, so "12.6" becomes 13; an empty entry keeps
        // 0, a non-numeric one throws from toFloat, and a negative width or height is clamped to
        // 0.
        run {
            val objectJSON = oElement.getJSONArray("Position")
            sLeft = objectJSON.optString(0)
            if (sLeft.length > 0) {
                fLeft = sLeft.toFloat().roundToInt().toFloat()
            }
            sTop = objectJSON.optString(1)
            if (sTop.length > 0) {
                fTop = sTop.toFloat().roundToInt().toFloat()
            }
            sWidth = objectJSON.optString(2)
            if (sWidth.length > 0) {
                fWidth = sWidth.toFloat().roundToInt().toFloat()
                if (fWidth < 0f) {
                    fWidth = 0f
                }
            }
            sHeight = objectJSON.optString(3)
            if (sHeight.length > 0) {
                fHeight = sHeight.toFloat().roundToInt().toFloat()
                if (fHeight < 0f) {
                    fHeight = 0f
                }
            }
        }
        run {
            val objectJSON = oElement.getJSONArray("In")
            // fnFillWithCPU is applied to every command string before storing, so later
            // comparisons in refresh and update see the value it returns.
            sIn = fnFillWithCPU(objectJSON.optString(0))
            sInEq = objectJSON.optString(1)
            aInEqVal = objectJSON.optString(2).split(",")
        }
        // Each of the six Dn slots is read only when the array is long enough to hold it.
        if (oElement.has("Dn")) {
            val objectJSON = oElement.getJSONArray("Dn")
            if (objectJSON.length() > 0) {
                sDn = fnFillWithCPU(objectJSON.optString(0))
            }
            if (objectJSON.length() > 1) {
                sLong = fnFillWithCPU(objectJSON.optString(1))
            }
            if (objectJSON.length() > 2) {
                sRep = fnFillWithCPU(objectJSON.optString(2))
            }
            if (objectJSON.length() > 3) {
                // Only the string "1" enables vibration; a JSON number 1 is an Integer and does
                // not equal "1".
                bVibroDn = objectJSON.get(3) == "1"
            }
            if (objectJSON.length() > 4) {
                bVibroLong = objectJSON.get(4) == "1"
            }
            if (objectJSON.length() > 5) {
                bVibroRep = objectJSON.get(5) == "1"
            }
        }
        run {
            val objectJSON = oElement.getJSONArray("Vis")
            sVis = fnFillWithCPU(objectJSON.optString(0))
            sVisEq = objectJSON.optString(1)
            aVisEqVal = objectJSON.optString(2).split(",")
        }
        run {
            val objectJSON = oElement.getJSONArray("Dis")
            sDis = fnFillWithCPU(objectJSON.optString(0))
            sDisEq = objectJSON.optString(1)
            aDisEqVal = objectJSON.optString(2).split(",")
        }
        run {
            val objectJSON = oElement.getJSONArray("Font")
            // Font slots are 0 name, 1 size, 2 bold, 3 italic and 4 horizontal alignment, then
            // optional 5 vertical alignment, 6 surrounding shadow colour and 7 pressed or
            // drop-shadow colour; entries that don't parse keep the defaults.
            objectJSON.optString(1).toFloatOrNull()?.run { fSize = this }
            objectJSON.optString(2).toIntOrNull()?.run { iBold = this }
            objectJSON.optString(3).toIntOrNull()?.run { iItalic = this }
            objectJSON.optString(4).toIntOrNull()?.run { iAlignment = this }
            if (objectJSON.length() > 5) {
                objectJSON.optString(5).toIntOrNull()?.run { iVerticalAlignment = this }
            }
            if (objectJSON.length() > 6) {
                objectJSON.optString(6).toIntOrNull()?.run { iColorShadowAroundText = this }
            }
            if (objectJSON.length() > 7) {
                objectJSON.optString(7).toIntOrNull()?.run { iColorTextShadowOrPress = this }
            }

            //Font
            val sFont = objectJSON.optString(0).ifEmpty { "Calibri" }
            // Built-in names map to system typefaces; any other name goes to fnRegisterFont, as an
            // address when it starts with http, otherwise as a file in the IPC folder under the
            // app's files directory.
            val fontfamily : Typeface = when (sFont) {
                "Calibri"-> Typeface.DEFAULT
                "Sans" -> Typeface.SANS_SERIF
                "Monos" -> Typeface.MONOSPACE
                else -> {
                    if (sFont.startsWith("http")) {
                        fnRegisterFont(sFont)
                    } else {
                        fnRegisterFont(appContext.filesDir.toString() + "/IPC/" + sFont)
                    }
                }
            }

            val objectJSONText = oElement.getJSONArray("Text")
            val aTextTMP = objectJSONText.getJSONArray(0)
            // The cast requires every text entry to be a JSON string; anything else throws
            // ClassCastException out of the constructor.
            for (i in 0 until aTextTMP.length()) {
                aTextElements.add(aTextTMP.get(i) as String)
            }
            // A single text is duplicated so it is handled like two equal values
            if (aTextElements.size == 1) { aTextElements.add(aTextElements[0]) }
            // optString gives an empty string for a missing entry, in which case the first text is
            // used while disabled.
            objectJSONText.optString(1).let { sTextDis = it }

            //Color
            val objectJSONColor = oElement.getJSONArray("Color")
            val aColorTMP = objectJSONColor.getJSONArray(0)
            // Colour entries that don't parse as integers are skipped, so the colour list can end
            // up shorter than the text list; a single colour is duplicated just like a single
            // text.
            for (i in 0 until aColorTMP.length()) {
                aColorTMP.get(i).toString().toIntOrNull()?.run {
                    aColorElements.add(this)
                }
            }
            if (aColorElements.size == 1) { aColorElements.add(aColorElements[0]) }
            objectJSONColor.optString(1).toIntOrNull()?.run { iColorDis = this }

            //Text set and align
            viewText = TextView(appContext)
            // A registered font is applied without bold or italic styling; built-in fonts get a
            // style only for bold and italic values of 0 or 1, and other values leave the view's
            // default typeface.
            if (sFont != "Calibri" && sFont != "Sans" && sFont != "Monos") {
                viewText.typeface = fontfamily
            } else {
                if (iBold == 0 && iItalic == 0) {
                    viewText.setTypeface(fontfamily, Typeface.NORMAL)
                } else if (iBold == 1 && iItalic == 0) {
                    viewText.setTypeface(fontfamily, Typeface.BOLD)
                } else if (iBold == 0 && iItalic == 1) {
                    viewText.setTypeface(fontfamily, Typeface.ITALIC)
                } else if (iBold == 1 && iItalic == 1) {
                    viewText.setTypeface(fontfamily, Typeface.BOLD_ITALIC)
                }
            }
            // A size of 0 or less leaves the TextView's default text size.
            if (fSize > 0f) { // Size is given in pixels
                viewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fSize)
            }

            //Enable/Disable
            bDisabled = false

            //Visibility
            bVisible = sVis.isEmpty()
            if (bVibroDn || bVibroLong || bVibroRep) { viewText.isHapticFeedbackEnabled = true }
            // An object with a visibility binding starts hidden and appears only after updateVis
            // accepts a value; without a binding it starts visible.
            if (bVisible) {
                viewText.visibility = VISIBLE
            } else {
                viewText.visibility = INVISIBLE
            }

            // Draw surrounding shadow of the text
            if (iColorShadowAroundText > -1) {
                // The glow radius is half the font size, with no offset; with no font size set the
                // radius is 0, and a zero radius removes the shadow layer.
                viewText.setShadowLayer (
                    fSize / 2, // around
                    0F,
                    0F,
                    Color.rgb(iColorShadowAroundText and 255, (iColorShadowAroundText shr 8) and 255, (iColorShadowAroundText shr 16) and 255)
                )
            }

            // Bind cmd and pressed text color until MotionEvent.ACTION_UP
            if (sDn.isNotEmpty() || sLong.isNotEmpty() || sRep.isNotEmpty()) {
                // The listener is installed only when at least one press command exists.
                viewText.setOnTouchListener(OnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        // A press is accepted only when the object is not disabled and no picture,
                        // text, camera, list or RGB object on this frame already holds a touch;
                        // claiming iTxtObjectTouched then blocks the others until fnActionUp
                        // clears it.
                        if (!bDisabled && aFrames[iFrameLayer].iPicObjectTouched == -1 && aFrames[iFrameLayer].iTxtObjectTouched == -1 && aFrames[iFrameLayer].iCamObjectTouched == -1 && aFrames[iFrameLayer].iListObjectTouched == -1 && aFrames[iFrameLayer].iRgbObjectTouched == -1) {
                            aFrames[iFrameLayer].iTxtObjectTouched = iTxtObjectNumber
                            lPressedEventTime = System.currentTimeMillis()

                            fnRestoreScreenBrightness()
                            iCurrentFrameLayerID = iFrameLayer
                            // Pressed text color, if set
                            if (iColorTextShadowOrPress > -1) {
                                viewText.setTextColor(Color.rgb(iColorTextShadowOrPress and 255, (iColorTextShadowOrPress shr 8) and 255, (iColorTextShadowOrPress shr 16) and 255))
                            }
                            // Order matters: a repeat command overrides cDN, so with both set the
                            // short command never fires on release, while the repeat fires at once
                            // and keeps going.
                            if (sDn.isNotEmpty()) {
                                iPressType = cDN
                            }
                            if (sRep.isNotEmpty()) {
                                iPressType = cREP
                                clicked(cREP)
                                hTextRepHandler.removeCallbacks(rTextRepRunnable)
                                hTextRepHandler.postDelayed(rTextRepRunnable, iRepeatCmdTime)
                            }
                            // The long-press poll starts immediately but changes iPressType only
                            // once the hold time is reached, so a short tap keeps the type set
                            // above.
                            if (sLong.isNotEmpty()) {
                                hTextLongHandler.removeCallbacks(rTextLongRunnable)
                                hTextLongHandler.postDelayed(rTextLongRunnable, 0)
                            }
                            Log.i("IPC ---", "TxtObject: down passed to FrameObject. TxtObject number: $iTxtObjectNumber DN: $sDn iFrameLayer $iFrameLayer")
                        }
                    } else if (event.action == MotionEvent.ACTION_UP) {
                        // The short command fires only if neither a long press nor a repeat
                        // replaced cDN during the hold; events other than down and up return
                        // false.
                        if (iPressType == cDN) { clicked(cDN) }
                        fnActionUp() // Remove click prevention
                        return@OnTouchListener true
                    }
                    false
                })
            } else { // No command bound: draw the text shadow instead
                if (iColorTextShadowOrPress > -1) {
                    viewText.setShadowLayer (
                        1F * fSystemDensityFactor, // Shadow radius is in pixels, so it scales with the density factor
                        1F, // Indent along the X axis
                        1F, // Indent along the Y axis
                        Color.rgb(iColorTextShadowOrPress and 255, (iColorTextShadowOrPress shr 8) and 255, (iColorTextShadowOrPress shr 16) and 255)
                    )
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Disable force dark mode to prevent theme based color adoption
                viewText.isForceDarkAllowed = false
            }

            // The view joins this layer's layout before the first draw.
            appContext.aLayouts[iFrameLayer].addView(viewText)
            // First draw with no value: the first text and colour appear, or nothing if the object
            // starts hidden.
            updateIn("")
        }
    }

    /**
     * Ends a press: stops the pending long and repeat runnables, releases the frame's touch claim
     * and restores the last colour drawn by show; the pressed colour stays if no non-negative
     * colour has been saved.
     */
    fun fnActionUp() {
        if (sLong.isNotEmpty()) { hTextLongHandler.removeCallbacks(rTextLongRunnable) }
        if (sRep.isNotEmpty()) { hTextRepHandler.removeCallbacks(rTextRepRunnable) }
        iPressType = cNONE
        aFrames[iFrameLayer].iTxtObjectTouched = -1

        if (iSavedColor > -1) {
            viewText.setTextColor(Color.rgb(iSavedColor and 255, (iSavedColor shr 8) and 255, (iSavedColor shr 16) and 255))
        }
    }

    /**
     * Every press type passes through here, so a disabled object sends nothing even while a
     * runnable is still scheduled; repeat uses the lighter keyboard-tap feedback and the others a
     * long-press feedback.
     */
    private fun clicked(iClickType: Int) {
        if (bDisabled) { return }
        when (iClickType) {
            cDN -> { if (bVibroDn) { viewText.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS) }; fnCmdExecute(sDn) }
            cLONG -> { if (bVibroLong) { viewText.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS) }; fnCmdExecute(sLong) }
            cREP -> { if (bVibroRep) { viewText.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP) }
            fnCmdExecute(sRep) }
        }
    }

    /**
     * Resolves variables in the text, then fills placeholders from sInVal; for "235", @ gives 23.5
     * (tenths), $ gives 235.0, ~ gives the integer padded to two digits (7 becomes 07,
     * non-integers 00), and # gives the raw value with any # removed.
     */
    fun show(sText: String, iColor: Int) {
        var sTextTMP = fnReplaceInText(fnGetVar(sText))
        if (sIn.isNotEmpty()) {
            // With a binding but no value yet, every placeholder is removed instead of being shown
            // as a number.
            if (sInVal.isEmpty()) {
                sTextTMP = sTextTMP.replace("@", sInVal)
                sTextTMP = sTextTMP.replace("\$", sInVal)
                sTextTMP = sTextTMP.replace("~", sInVal)
                sTextTMP = sTextTMP.replace("#", sInVal)
            } else {
                if (sTextTMP.contains("@")) {
                    sTextTMP = sTextTMP.replace("@", String.format(Locale.ENGLISH,"%.01f", (sInVal.toFloatOrNull() ?: 0f) / 10))
                }
                if (sTextTMP.contains("$")) {
                    sTextTMP = sTextTMP.replace("\$", String.format(Locale.ENGLISH,"%.01f", sInVal.toFloatOrNull() ?: 0f))
                }
                if (sTextTMP.contains("~")) {
                    sTextTMP = sTextTMP.replace("~", String.format("%02d", sInVal.toIntOrNull() ?: 0))
                }
                if (sTextTMP.contains("#")) {
                    sTextTMP = sTextTMP.replace("#", sInVal.replace("#", ""))
                }
            }
        }
        // View changes are posted to the UI thread, so show may be called from any thread;
        // underscores in the text are displayed as spaces.
        appContext.runOnUiThread {
            viewText.text = sTextTMP.replace("_", " ")
            viewText.setTextColor(Color.rgb(iColor and 255, (iColor shr 8) and 255, (iColor shr 16) and 255))
            iSavedColor = iColor

            val fWidthSet = sWidth.toFloatOrNull()
            // A non-zero configured width gives a fixed multi-line box; otherwise the view is
            // sized to one line of text and anchored at fLeft by alignment, so with fLeft 100 and
            // a measured width of 40, centre alignment puts x at 80 and end alignment at 60.
            if (fWidthSet != null && fWidthSet != 0f) /* Fixed size box */ {
                viewText.x = fLeft
                viewText.width = fWidth.toInt()
                viewText.height = fHeight.toInt()
                viewText.isSingleLine = false
            } else {
                fHeight = (viewText.paint.fontMetricsInt.bottom - viewText.paint.fontMetricsInt.top).toFloat()
                fWidth = StaticLayout.getDesiredWidth(viewText.text, viewText.paint)
                when (iAlignment) {
                    0 -> viewText.x = fLeft
                    1 -> viewText.x = fLeft - fWidth
                    2 -> viewText.x = fLeft - fWidth / 2
                    else -> viewText.x = fLeft
                }
                viewText.width = fWidth.toInt()
                viewText.height = fHeight.toInt()
                viewText.isSingleLine = true
            }

            viewText.y = fTop
            // Gravity combines the horizontal and vertical alignment; unknown codes fall back to
            // start and top.
            var alignHoriz = Gravity.START
            when (iAlignment) {
                0 -> alignHoriz = Gravity.START
                1 -> alignHoriz = Gravity.END
                2 -> alignHoriz = Gravity.CENTER_HORIZONTAL
            }
            var alignVert = alignHoriz or Gravity.TOP
            when (iVerticalAlignment) {
                0 -> alignVert = alignHoriz or Gravity.TOP
                1 -> alignVert = alignHoriz or Gravity.CENTER_VERTICAL
                2 -> alignVert = alignHoriz or Gravity.BOTTOM
            }
            viewText.gravity = alignVert
        }
    }

    /**
     * With a variable name, queues in aServerCommands each binding command that is that variable
     * or mentions {name}, and redraws for texts that mention it; with an empty name, queues every
     * non-empty binding and redraws at most once, and only if some text is non-empty.
     */
    fun refresh(sVAR : String) {
        if (sVAR.isNotEmpty()) {
            if (sVis == "VAR" + sServerDelimiter + sVAR || sVis.contains("{$sVAR}")) { aServerCommands.add(sVis) }
            if (sDis == "VAR" + sServerDelimiter + sVAR || sDis.contains("{$sVAR}")) { aServerCommands.add(sDis) }
            if (sIn == "VAR" + sServerDelimiter + sVAR || sIn.contains("{$sVAR}")) { aServerCommands.add(sIn) }
            for (sItem in aTextElements) {
                // Each matching text triggers its own redraw, so a variable named in several texts
                // redraws several times.
                if (sItem.contains("{$sVAR}")) { updateIn(fnGetVar("{$sVAR}")) }
            }
            if (sTextDis.contains("{$sVAR}")) { updateIn(fnGetVar("{$sVAR}")) }
        } else { // No variable name given: request all bound commands and redraw once
            if (sVis.isNotEmpty()) { aServerCommands.add(sVis) }
            if (sDis.isNotEmpty()) { aServerCommands.add(sDis) }
            if (sIn.isNotEmpty()) { aServerCommands.add(sIn) }
            for (sItem in aTextElements) {
                if (sItem.isNotEmpty()) {
                    updateIn("")
                    break
                }
            }
        }
    }

    /**
     * Each binding is resolved and compared with the incoming element name, so one element can
     * drive visibility, disable state and value at once, applied in that order.
     */
    fun update(sElement: String, sValue: String) {
        if (sVis.isNotEmpty() && fnGetVar(sVis) == sElement) {
            updateVis(sValue)
        }
        if (sDis.isNotEmpty() && fnGetVar(sDis) == sElement) {
            updateDis(sValue)
        }
        if (sIn.isNotEmpty() && fnGetVar(sIn) == sElement) {
            updateIn(sValue)
        }
        // Text may contain linked {var} placeholders to update
        if (sElement.startsWith("VAR" + sServerDelimiter)) {
            // Splitting on "VAR" plus the delimiter yields an empty first part and the name, so
            // size 2; a name that itself contains that prefix gives more parts and is ignored.
            val sVar = sElement.split("VAR" + sServerDelimiter)
            if (sVar.size == 2) {
                for (item in aTextElements) {
                    // Replacing the {var} with the actual value
                    if (item.contains("{" + sVar[1] + "}")) { updateIn(fnGetVar(item.replace("{" + sVar[1] + "}", sValue))) }
                }
                if (sTextDis.contains("{" + sVar[1] + "}")) { updateIn(sValue) }
            }
        }
    }

    /**
     * A non-empty value replaces sInVal and an empty one keeps the previous value, so redraws from
     * updateVis and updateDis reuse it. Nothing is drawn while hidden. Any exception, such as an
     * index past the end of an empty text or colour list, is logged and the view is left
     * unchanged.
     */
    private fun updateIn(sValue: String) {
        try {
            if (sValue.isNotEmpty()) {
                sInVal = fnGetVar(sValue)
            }
            if (!bVisible) {
                return
            }

            // According to precedence order comes following.
            // 1. text, disabled, color, shadow
            // 2. text, color, shadow
            // 2a. text1 [0] text2 [1] + in=val comparison
            // 3. text1 [0] + in=int comparison
            // 4. text, text_disabled, color, color_disabled, shadow
            if (bDisabled) {
                if (sTextDis.isEmpty()) {
                    // An unset iColorDis of -1 unpacks to 255 in every channel, which is white.
                    show(aTextElements[0], iColorDis)
                } else {
                    show(sTextDis, iColorDis)
                }
            } else if (sIn.isEmpty()) {
                show(aTextElements[0], aColorElements[0]) // 2
            } else if (sInVal.isEmpty()) {
                show(aTextElements[0], aColorElements[0]) // 2
            } else if (sInEq.isNotEmpty() && aInEqVal != null) {
                // E picks the second text when the value equals any listed value, N when it
                // differs from the first listed value, and L or G when both sides parse as numbers
                // and the value is below or above the first listed value; otherwise the first text
                // is used. L or G with a non-numeric side, or an unknown letter, draws nothing.
                if (sInEq == "E") {
                    var index = 0
                    for (i in aInEqVal.indices) {
                        if (sInVal == aInEqVal[i]) {
                            index = 1
                            break
                        } else {
                            index = 0
                        }
                    }
                    show(aTextElements[index], aColorElements[index]) // 2
                }
                if (sInEq == "N") {
                    var index = 0
                    if (sInVal != aInEqVal[0]) {
                        index = 1
                    }
                    show(aTextElements[index], aColorElements[index]) // 2
                }
                if (sInEq == "L") {
                    if (aInEqVal[0].isNotEmpty()) {
                        val fInVal = sInVal.toFloatOrNull()
                        val fEqValue = aInEqVal[0].toFloatOrNull()
                        if (fInVal != null && fEqValue != null) {
                            if (fInVal < fEqValue) {
                                show(aTextElements[1], aColorElements[1]) // 2a
                            } else {
                                show(aTextElements[0], aColorElements[0]) // 2
                            }
                        }
                    }
                }
                if (sInEq == "G") {
                    if (aInEqVal[0].isNotEmpty()) {
                        val fInVal = sInVal.toFloatOrNull()
                        val fEqValue = aInEqVal[0].toFloatOrNull()
                        if (fInVal != null && fEqValue != null) {
                            if (fInVal > fEqValue) {
                                show(aTextElements[1], aColorElements[1]) // 2a
                            } else {
                                show(aTextElements[0], aColorElements[0]) // 2
                            }
                        }
                    }
                }
            } else {
                // Without a comparison the value is an index: with texts Off, On, Err and value 1,
                // On is drawn, while values outside 0 to size minus 2, or non-integers, draw the
                // last text. The colour index is capped at the last colour, so when there are
                // fewer colours than texts the last colour is reused.
                val iInVal = sInVal.toIntOrNull()
                var iColorArraySize = aColorElements.size - 1
                var iTextArraySize = aTextElements.size - 1
                if (iInVal != null && iInVal >= 0 && iInVal < iTextArraySize) { // In range of existing texts
                    val iIndex = if (iInVal < iColorArraySize) { iInVal } else { iColorArraySize }
                    show(aTextElements[iInVal], aColorElements[iIndex]) // 3
                } else {
                    show(aTextElements[iTextArraySize], aColorElements[iColorArraySize]) // last
                }
            }
        } catch (ex: Exception) {
            Log.e("IPC ---", "TxtObject: updateIn error\n$ex")
        }
    }

    /**
     * Resolves and stores the value, then sets bVisible from the comparison; with no comparison
     * letter, or L or G with a non-numeric side, the previous visibility stays. E is true when any
     * listed value matches. The result is applied on the UI thread and the view is redrawn with
     * the stored In value.
     */
    private fun updateVis(sValue: String) {
        sVisVal = fnGetVar(sValue)
        if (sVis.isNotEmpty() && sVisEq.isNotEmpty() && aVisEqVal != null) {
            try { // at least 1 of VisEq received
                if (sVisEq == "E") {
                    for (i in aVisEqVal.indices) {
                        if (sVisVal == aVisEqVal[i]) {
                            bVisible = true
                            break
                        } else {
                            bVisible = false
                        }
                    }
                }
                if (sVisEq == "N") {
                    bVisible = sVisVal != aVisEqVal[0]
                }
                if (sVisEq == "L") {
                    if (aVisEqVal[0].isNotEmpty()) {
                        val fVisVal = sVisVal.toFloatOrNull()
                        val fEqValue = aVisEqVal[0].toFloatOrNull()
                        if (fVisVal != null && fEqValue != null) {
                            bVisible = fVisVal < fEqValue
                        }
                    }
                }
                if (sVisEq == "G") {
                    if (aVisEqVal[0].isNotEmpty()) {
                        val fVisVal = sVisVal.toFloatOrNull()
                        val fEqValue = aVisEqVal[0].toFloatOrNull()
                        if (fVisVal != null && fEqValue != null) {
                            bVisible = fVisVal > fEqValue
                        }
                    }
                }
            } catch (ex: Exception) {
                Log.e("IPC ---", "TxtObject: updateVis error\n$ex")
            }
        }
        appContext.runOnUiThread { viewText.visibility = if (bVisible) VISIBLE else INVISIBLE }
        updateIn(sInVal)
    }

    /**
     * Same comparison rules as updateVis, but for bDisabled. The view itself stays enabled; the
     * disabled state shows through the disabled text and colour, and through clicked and the touch
     * listener ignoring presses.
     */
    private fun updateDis(sValue: String) {
        sDisVal = fnGetVar(sValue)
        if (sDis.isNotEmpty() && sDisEq.isNotEmpty() && aDisEqVal != null) {
            try { // at least 1 of DisEq received
                if (sDisEq == "E") {
                    for (i in aDisEqVal.indices) {
                        if (sDisVal == aDisEqVal[i]) {
                            bDisabled = true
                            break
                        } else {
                            bDisabled = false
                        }
                    }
                }
                if (sDisEq == "N") {
                    bDisabled = sDisVal != aDisEqVal[0]
                }
                if (sDisEq == "L") {
                    if (aDisEqVal[0].isNotEmpty()) {
                        val fDisVal = sDisVal.toFloatOrNull()
                        val fEqValue = aDisEqVal[0].toFloatOrNull()
                        if (fDisVal != null && fEqValue != null) {
                            bDisabled = fDisVal < fEqValue
                        }
                    }
                }
                if (sDisEq == "G") {
                    if (aDisEqVal[0].isNotEmpty()) {
                        val fDisVal = sDisVal.toFloatOrNull()
                        val fEqValue = aDisEqVal[0].toFloatOrNull()
                        if (fDisVal != null && fEqValue != null) {
                            bDisabled = fDisVal > fEqValue
                        }
                    }
                }
            } catch (ex: Exception) {
                Log.e("IPC ---", "TxtObject: updateDis error\n$ex")
            }
        }
        viewText.isEnabled = true
        updateIn(sInVal)
    }
}
