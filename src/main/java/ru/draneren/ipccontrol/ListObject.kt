/*
 * Builds one scrollable list widget from a JSON element and keeps its rows, selection and scroll
 * position in step with variable updates and list commands. The constructor parses geometry,
 * conditions, fonts and colours. create() then places a RecyclerView on the frame's layout and
 * either fills it from oListObjects (when the IP resolves to LOCAL) or registers a socket in
 * aListSockets keyed by iListUniqueID. Rows live in two lists: commands edit aListRowsToStore, the
 * adapter displays aListRowsToShow, and fnSync copies the first into the second. Touch handling
 * shares per-frame touched-object slots in aFrames, so one object claims a gesture on DOWN and
 * releases it on UP.
 */
package ru.draneren.ipccontrol

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import kotlin.math.roundToInt

private const val FLING_TRANSLATION_MAGNITUDE = 0.5f

private const val OVERSCROLL_TRANSLATION_MAGNITUDE = 0.2f

/**
 * iLayer indexes both aFrames and appContext.aLayouts. iListObjNum is what this list writes into
 * the frame's iListObjectTouched slot when it claims a touch.
 */
class ListObject(iLayer: Int, oElement: JSONObject, iListObjNum: Int) {
    var iFrameLayer = 0
    private var sLeft = ""
    private var sTop = ""
    private var sHeight = ""
    private var sWidth = ""
    var sDn = ""
    private var iListObjectNumber = -1
    /**
     * Vis and Dis each hold a condition source, an operator code (E, N, L or G) and comparison
     * values. The *Val fields keep the last resolved value.
     */
    private var sVis = ""
    private var sVisVal = ""
    private var sVisEq = ""
    private var sDis = ""
    private var sDisVal = ""
    private var sDisEq = ""
    var sIP = ""
    var sPort = ""
    var sXMLlistPosition = ""           //for JSON list only

    lateinit var viewList: RecyclerView

    /**
     * Colours use -1 as "not set". After init a colour is still -1 only if every colour it falls
     * back to was also unset.
     */
    var iColorText = -1
    var iColorDetail = -1
    var iColorTextSelection = -1
    var iColorDetailSelection = -1
    var iColorSelectionBackground = -1
    var iColorTitle = -1
    var iColorTitleSelection = -1
    var iColorTitleSelectionBackground = -1

    /**
     * Comes from the global iUniqueListObjectID counter in create(). It is used as the view id,
     * the socket key in aListSockets and the dialog tag for POP_EDIT and POP_YESNO.
     */
    var iListUniqueID = 0

    /**
     * One list row. iGroup together with a sCommand of TITLE drives JSON group expand and
     * collapse, and an sDelete that parses to 0 blocks swiping. sSelect is the value updateIn
     * matches, and bImageLoaded with lImageUniqueID lets the image loaders tell whether a row
     * still wants the bitmap they fetched.
     */
    data class ListRowStruct(var iGroup: Int, var sDelete: String, var sCommand: String, var sSelect: String, var sText: String, var sDetail: String, var sImagePath: String, var bmpImageObj: Bitmap?, var bImageLoaded: Boolean, var lImageUniqueID: Long)

    /**
     * Incremented for every row created, so each row gets a distinct lImageUniqueID.
     */
    var lUniqueImageID: Long = 0
    var iListUniqueNumForDisplayImageCompare: Long = 0
    /**
     * Incremented by DEL 0 and reset to 0 by destroy().
     */
    var iListUniqueNumForDisplayImageResetByDEL: Long = 0

    /**
     * Rows edited by ADD, DEL and REPLACE. They are copied into aListRowsToShow by fnSync, and the
     * JSON load, expand and collapse methods keep the two lists in step.
     */
    var aListRowsToStore = mutableListOf<ListRowStruct>()
    /**
     * Rows currently displayed; passed to the adapter at construction and read by position in the
     * touch callback and the image loaders.
     */
    var aListRowsToShow = mutableListOf<ListRowStruct>()
    /**
     * Zero-based index of the highlighted row, -1 when nothing is selected.
     */
    var iSelectedItem = -1

    val oListAdapter = ListAdapter(aListRowsToShow)
    val oLayoutManager = LinearLayoutManager(appContext, RecyclerView.VERTICAL, false)
    /**
     * iSavedPos (a zero-based row) and iSavedVis (a scroll mode as given to fnVis) are reapplied
     * by fnSync after it rebuilds the shown rows; -1 means nothing is saved.
     */
    private var iSavedPos = -1
    private var iSavedVis = -1
    /**
     * While true, fnPos and fnVis return at once, so selection and scroll stay frozen.
     */
    private var bListLocked = false
    /**
     * Set from the Expand key; any value other than 0 keeps it true.
     */
    var bExpandElements = true

    /**
     * Swipe-to-delete handler with drag directions 0, so rows cannot be reordered, and swiping to
     * the left only.
     */
    private val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

        // Rows whose sDelete parses to 0 get no movement flags and cannot be swiped; JSON-loaded
        // rows always carry "0". A non-numeric sDelete makes toInt throw here.
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            Log.i("IPC ---", "getMovementFlags")
            return if (aListRowsToShow[viewHolder.adapterPosition].sDelete.toInt() == 0) {
                0
            } else {
                super.getMovementFlags(recyclerView, viewHolder)
            }
        }

        // Returning false refuses every move; the zero drag flags already disable dragging.
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            Log.i("IPC ---", "onMove")
            return false
        }

        // Every swipe first calls fnRestoreScreenBrightness. JSON lists then keep their rows,
        // while other lists hand the holder to the adapter's fnRemoveItem.
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
            Log.i("IPC ---", "onSwiped")
            fnRestoreScreenBrightness()
            if (!bListFromXML) {
                oListAdapter.fnRemoveItem(viewHolder)
            }
        }
    }

    /**
     * Position and size in pixels, rounded to whole numbers in the constructor; width and height
     * are clamped to at least 0.
     */
    var fLeft: Float = 0.0F
    var fTop: Float = 0.0F
    private var fWidth: Float = 0.0F
    private var fHeight: Float = 0.0F

    /**
     * Row image size. A row width of 0 makes the image loaders resize by height alone.
     */
    var fRowHeight: Float = 0.0F
    var fRowWidth: Float = 0.0F
    var fVerticalPadding: Float = 0.0F
    var iCornerRadius: Int = 0

    /**
     * Set by any ACTION_MOVE and cleared when this list claims ACTION_DOWN. While it is set,
     * ACTION_UP does not run the Dn command.
     */
    private var bMoveEventOccured = false

    private var bVibroDn = false
    var bLoaded = false
    private var bDisabled = false
    private var bVisible = false
    /**
     * Comparison values from the comma-separated third entry of Vis or Dis. An empty entry splits
     * into a one-element list holding an empty string.
     */
    private var aVisEqVal: List<String>? = null
    private var aDisEqVal: List<String>? = null
    /**
     * True when the resolved IP is LOCAL. Rows then come from the oListObjects entries whose name
     * matches the resolved port instead of from a socket.
     */
    var bListFromXML = false

    var bCutRowLength = false

    var fSize = 0f
    private var iBold = 0
    private var iItalic = 0
    private var iTextAlignment = 0
    lateinit var tfText: Typeface
    /**
     * NORMAL, BOLD, ITALIC or BOLD_ITALIC for the built-in families, and -1 when the family is a
     * custom font file or URL.
     */
    var iTextStyle = Typeface.NORMAL

    var fDetailSize = 0f
    private var iDetailBold = 0
    private var iDetailItalic = 0
    private var iDetailAlignment = 0
    lateinit var tfDetail: Typeface
    var iDetailStyle = Typeface.NORMAL

    var fTitleSize = 0f
    private var iTitleBold = 0
    private var iTitleItalic = 0
    private var iTitleAlignment = 0
    lateinit var tfTitle: Typeface
    var iTitleStyle = Typeface.NORMAL

    /**
     * Parses the element in a fixed order and calls create() last, because create() reads the
     * geometry, IP, port and conditions set here. getJSONArray throws when Position, Dn, Vis, Dis,
     * Font, FontDetail or Color is missing, and nothing here catches it.
     */
    init {
        iFrameLayer = iLayer
        iListObjectNumber = iListObjNum

        var oArray = oElement.getJSONArray("Position")
        sLeft = oArray.optString(0)
        if (sLeft.length > 0) {
            // Entries are parsed as floats and rounded to whole pixels, e.g. "12.6" becomes 13.0;
            // an empty entry leaves the default of 0.
            fLeft = sLeft.toFloat().roundToInt().toFloat()
        }
        sTop = oArray.optString(1)
        if (sTop.length > 0) {
            fTop = sTop.toFloat().roundToInt().toFloat()
        }
        sWidth = oArray.optString(2)
        if (sWidth.length > 0) {
            fWidth = sWidth.toFloat().roundToInt().toFloat()
            if (fWidth < 0) fWidth = 0f
        }
        sHeight = oArray.optString(3)
        if (sHeight.length > 0) {
            fHeight = sHeight.toFloat().roundToInt().toFloat()
            if (fHeight < 0) fHeight = 0f
        }
        // A list placed at the very top is pushed below the status bar and shortened by the same
        // amount so its bottom edge stays put. For example, top 0, height 800 and a 24 px bar give
        // top 24 and height 776.
        if ((fTop == 0.0f) && (iSystemStatusBarHeight > 0)) {
            fTop = iSystemStatusBarHeight.toFloat()
            fHeight -= iSystemStatusBarHeight.toFloat()
        }
        oArray = oElement.getJSONArray("Dn")
        sDn = oArray.optString(0)                                       //command
        sDn = fnFillWithCPU(sDn)
        // Entry 3 of Dn enables haptic feedback only when it equals the string "1"; shorter arrays
        // leave it off.
        if (oArray.length() > 3) {
            bVibroDn = oArray[3] == "1"
        }

        oArray = oElement.getJSONArray("Vis")
        sVis = oArray.optString(0)
        sVis = fnFillWithCPU(sVis)
        sVisEq = oArray.optString(1)                                    //E - equals
        aVisEqVal = oArray.optString(2).split(",")

        oArray = oElement.getJSONArray("Dis")
        sDis = oArray.optString(0)
        sDis = fnFillWithCPU(sDis)
        sDisEq = oArray.optString(1)                                    //E - equals
        aDisEqVal = oArray.optString(2).split(",")

        sIP = oElement.optString("IP")
        // An IP resolving to LOCAL switches to JSON list mode. Item gives the name of the variable
        // whose value selects a row; that value is later passed to updateIn.
        if (fnGetVar(sIP) == "LOCAL") {
            //XML list emulation parameters:
            bListFromXML = true
            var sValue = oElement.optString("Item")
            sValue = fnGetVar(sValue)
            sXMLlistPosition = sValue
        }

        sPort = oElement.optString("Port")

        // Height, Padding and Radius are read only when their raw text is numeric; otherwise the
        // default of 0 remains.
        var sValue = oElement.optString("Height")
        if (sValue.length > 0) {
            if (sValue.toFloatOrNull() != null) {
                fRowHeight = fnGetVar(sValue).toFloat()
            }
        }

        // Width falls back to the row height when it is absent or not numeric, giving a square
        // image cell; e.g. Height 48 with no Width yields 48 x 48.
        sValue = oElement.optString("Width")
        if (sValue.length > 0) {
            if (sValue.toFloatOrNull() != null) {
                fRowWidth = fnGetVar(sValue).toFloat()
            } else {
                fRowWidth = fRowHeight
            }
        } else {
            fRowWidth = fRowHeight
        }

        sValue = oElement.optString("Padding")
        if (sValue.length > 0) {
            if (sValue.toFloatOrNull() != null) {
                fVerticalPadding = fnGetVar(sValue).toFloat()
            }
        }

        sValue = oElement.optString("Radius")
        if (sValue.length > 0) {
            if (sValue.toFloatOrNull() != null) {
                iCornerRadius = fnGetVar(sValue).toInt()
            }
        }

        sValue = oElement.optString("Cut")
        if (sValue.length > 0) {
            bCutRowLength = fnGetVar(sValue) == "1"
        }

        sValue = oElement.optString("Expand")
        if (sValue.length > 0) {
            bExpandElements = fnGetVar(sValue) != "0"
        }

        // The font array layout is listed below. Size and the three flags must be numeric, because
        // toFloat and toInt throw on empty text and the exception leaves the constructor.
        oArray = oElement.getJSONArray("Font")
        //[0] - font family
        //[1] - font size
        //[2] - bold
        //[3] - italic
        //[4] - alignment
        fSize = oArray.optString(1).toFloat()
        iBold = oArray.optString(2).toInt()
        iItalic = oArray.optString(3).toInt()
        iTextAlignment = oArray.optString(4).toInt()
        //font family:
        var fontsDirPath: String
        // An empty family means Calibri, which maps to the platform default typeface, and Sans and
        // Monos map to the built-in families. A value starting with http goes to fnRegisterFont as
        // is, and any other value is taken as a file name under filesDir/IPC/.
        val sTypeface = oArray.optString(0).ifEmpty { "Calibri" }
        when (sTypeface) {
            "Calibri" -> {
                tfText = Typeface.DEFAULT
            }
            "Sans" -> {
                tfText = Typeface.SANS_SERIF
            }
            "Monos" -> {
                tfText = Typeface.MONOSPACE
            }
            else -> {
                if (sTypeface.startsWith("http")) {
                    tfText = fnRegisterFont(sTypeface)
                } else {
                    fontsDirPath = appContext.filesDir.toString() + "/IPC/"
                    tfText = fnRegisterFont(fontsDirPath + sTypeface)
                }
            }
        }
        // Bold and italic pick a built-in style only for the three built-in families and only for
        // the values 0 and 1; any other combination keeps NORMAL. Custom fonts get -1.
        if (sTypeface == "Calibri" || sTypeface == "Sans" || sTypeface == "Monos") {
            if (iBold == 0 && iItalic == 0) iTextStyle = Typeface.NORMAL
            else if (iBold == 1 && iItalic == 0) iTextStyle = Typeface.BOLD
            else if (iBold == 0 && iItalic == 1) iTextStyle = Typeface.ITALIC
            else if (iBold == 1 && iItalic == 1) iTextStyle = Typeface.BOLD_ITALIC
        } else {
            iTextStyle = -1
        }

        // The detail font is required and is parsed exactly like the main font.
        oArray = oElement.getJSONArray("FontDetail")
        fDetailSize = oArray.optString(1).toFloat()
        iDetailBold = oArray.optString(2).toInt()
        iDetailItalic = oArray.optString(3).toInt()
        iDetailAlignment = oArray.optString(4).toInt()
        val sDetailTypeface = oArray.optString(0).ifEmpty { "Calibri" }
        when (sDetailTypeface) {
            "Calibri" -> {
                tfDetail = Typeface.DEFAULT
            }
            "Sans" -> {
                tfDetail = Typeface.SANS_SERIF
            }
            "Monos" -> {
                tfDetail = Typeface.MONOSPACE
            }
            else -> {
                if (sDetailTypeface.startsWith("http")) {
                    tfDetail = fnRegisterFont(sDetailTypeface)
                } else {
                    fontsDirPath = appContext.filesDir.toString() + "/IPC/"
                    tfDetail = fnRegisterFont(fontsDirPath + sDetailTypeface)
                }
            }
        }
        if (sDetailTypeface == "Calibri" || sDetailTypeface == "Sans" || sDetailTypeface == "Monos") {
            if (iDetailBold == 0 && iDetailItalic == 0) iDetailStyle = Typeface.NORMAL
            else if (iDetailBold == 1 && iDetailItalic == 0) iDetailStyle = Typeface.BOLD
            else if (iDetailBold == 0 && iDetailItalic == 1) iDetailStyle = Typeface.ITALIC
            else if (iDetailBold == 1 && iDetailItalic == 1) iDetailStyle = Typeface.BOLD_ITALIC
        } else {
            iDetailStyle = -1
        }

        // The title font is optional. Without FontTitle, the title copies the main font's size,
        // flags, alignment and typeface.
        if (oElement.has("FontTitle")) {
            oArray = oElement.getJSONArray("FontTitle")
            fTitleSize = oArray.optString(1).toFloat()
            iTitleBold = oArray.optString(2).toInt()
            iTitleItalic = oArray.optString(3).toInt()
            iTitleAlignment = oArray.optString(4).toInt()
            val sTitleTypeface = oArray.optString(0).ifEmpty { "Calibri" }
            when (sTitleTypeface) {
                "Calibri" -> {
                    tfTitle = Typeface.DEFAULT
                }
                "Sans" -> {
                    tfTitle = Typeface.SANS_SERIF
                }
                "Monos" -> {
                    tfTitle = Typeface.MONOSPACE
                }
                else -> {
                    if (sTitleTypeface.startsWith("http")) {
                        tfTitle = fnRegisterFont(sTitleTypeface)
                    } else {
                        fontsDirPath = appContext.filesDir.toString() + "/IPC/"
                        tfTitle = fnRegisterFont(fontsDirPath + sTitleTypeface)
                    }
                }
            }
            if (sTitleTypeface == "Calibri" || sTitleTypeface == "Sans" || sTitleTypeface == "Monos") {
                if (iTitleBold == 0 && iTitleItalic == 0) iTitleStyle = Typeface.NORMAL
                else if (iTitleBold == 1 && iTitleItalic == 0) iTitleStyle = Typeface.BOLD
                else if (iTitleBold == 0 && iTitleItalic == 1) iTitleStyle = Typeface.ITALIC
                else if (iTitleBold == 1 && iTitleItalic == 1) iTitleStyle = Typeface.BOLD_ITALIC
            } else {
                iTitleStyle = -1
            }
        } else {
            //no title font in JSON
            fTitleSize = fSize
            iTitleBold = iBold
            iTitleItalic = iItalic
            iTitleAlignment = iTextAlignment
            tfTitle = tfText
        }

        //color:
        val aColors = oElement.getJSONArray("Color")
        // Only the first colour set in the Color array is read. Colours are decimal integers, and
        // empty entries stay -1.
        oArray = aColors.getJSONArray(0)
        //[0] - color text
        //[1] - color detail
        //[2] - color text selection
        //[3] - color detail selection
        //[4] - color selection background
        //[5] - color title
        //[6] - color title selection
        //[7] - color title selection background

        sValue = oArray.optString(0)
        if (sValue.length > 0) iColorText = sValue.toInt()
        sValue = oArray.optString(1)
        if (sValue.length > 0) iColorDetail = sValue.toInt()
        sValue = oArray.optString(2)
        if (sValue.length > 0) iColorTextSelection = sValue.toInt()
        sValue = oArray.optString(3)
        if (sValue.length > 0) iColorDetailSelection = sValue.toInt()
        sValue = oArray.optString(4)
        if (sValue.length > 0) iColorSelectionBackground = sValue.toInt()

        //new colors for separate title
        if (oArray.length() > 5) {
            // Entries 5 to 7 are each read behind a length check, so shorter arrays leave them
            // unset.
            sValue = oArray.optString(5)
            if (sValue.length > 0) iColorTitle = sValue.toInt()
        }
        if (oArray.length() > 6) {
            sValue = oArray.optString(6)
            if (sValue.length > 0) iColorTitleSelection = sValue.toInt()
        }
        if (oArray.length() > 7) {
            sValue = oArray.optString(7)
            if (sValue.length > 0) iColorTitleSelectionBackground = sValue.toInt()
        }
        // Fallback order matters: detail resolves before detail selection. For example, with only
        // text=255 set, detail, text selection and detail selection all become 255.
        if (iColorDetail == -1) {
            iColorDetail = iColorText
        }
        if (iColorTextSelection == -1) {
            iColorTextSelection = iColorText
        }
        if (iColorDetailSelection == -1) {
            iColorDetailSelection = iColorDetail
        }

        //new colors for separate title
        if (iColorTitle == -1) {
            iColorTitle = iColorText
        }
        // Title colours fall back to the text colours already resolved above, so title selection
        // inherits text selection, which may itself have fallen back to text.
        if (iColorTitleSelection == -1) {
            iColorTitleSelection = iColorTextSelection
        }
        if (iColorTitleSelectionBackground == -1) {
            iColorTitleSelectionBackground = iColorSelectionBackground
        }

        // bLoaded is false if create() reported a missing IP or port, or threw.
        bLoaded = create()
    }

    /**
     * Frees the frame's list touch slot so the next ACTION_DOWN on any object in this frame can be
     * claimed.
     */
    fun fnActionUp() {
        aFrames[iFrameLayer].iListObjectTouched = -1
    }

    /**
     * Checks the shown rows, not the viewport, so an expanded group scrolled out of view still
     * counts.
     */
    fun fnIsAnyRowOfGroupOnScreen(iGroup: Int): Boolean {
        for (iIndex in aListRowsToShow.indices) {
            if (aListRowsToShow[iIndex].sCommand != "TITLE" && aListRowsToShow[iIndex].iGroup == iGroup) {
                return true
            }
        }
        return false
    }

    /**
     * Returns false after showing a retry dialog when IP or port is empty, and false when any
     * later step throws; the result becomes bLoaded.
     */
    private fun create(): Boolean {
        try {
            if (sIP.isEmpty() || sPort.isEmpty()) {
                fnMessageBox("List object: missing ip or port", cDIALOG_DOWNLOAD_RETRY)
                return false
            }
            // Before the first updateDis, the list counts as disabled whenever a Dis condition
            // exists, and as visible only when there is no Vis condition.
            bDisabled = sDis.isNotEmpty()
            bVisible = sVis.isEmpty()

            viewList = RecyclerView(appContext)
            viewList.layoutManager = oLayoutManager
            viewList.setHasFixedSize(true)
            viewList.adapter = oListAdapter

            viewList.x = fLeft
            viewList.y = fTop
            viewList.visibility = if (bVisible) View.VISIBLE else View.INVISIBLE
            viewList.isClickable = !bDisabled
            viewList.isEnabled = true
            viewList.setBackgroundColor(Color.TRANSPARENT)

            if (sDn.isNotEmpty()) {             //if command defined
                if (bVibroDn) viewList.isHapticFeedbackEnabled = true
                // Registered only when a Dn command exists. The listener always returns false, so
                // the RecyclerView still receives the events and can scroll.
                viewList.setOnTouchListener { view, motionEvent ->
                    Log.i("IPC ---", "ListObject setOnClickListener " + motionEvent + "\nview " + view)
                    if (motionEvent.action == ACTION_DOWN) {
                        // ACTION_DOWN claims the gesture only when the list is not disabled and no
                        // picture, text, camera, list or RGB object in this frame already holds
                        // it.
                        if (!bDisabled &&
                            aFrames[iFrameLayer].iPicObjectTouched == -1 &&
                            aFrames[iFrameLayer].iTxtObjectTouched == -1 &&
                            aFrames[iFrameLayer].iCamObjectTouched == -1 &&
                            aFrames[iFrameLayer].iListObjectTouched == -1 &&
                            aFrames[iFrameLayer].iRgbObjectTouched == -1) {
                            aFrames[iFrameLayer].iListObjectTouched = iListObjectNumber
                            bMoveEventOccured = false
                        }
                    } else if (motionEvent.action == ACTION_MOVE) {
                        bMoveEventOccured = true
                    } else if (motionEvent.action == ACTION_UP) {
                        // The command runs on release only if no ACTION_MOVE arrived since the
                        // flag was last cleared; the slot is released either way.
                        if (!bMoveEventOccured) {
                            if (bVibroDn) viewList.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)      //only on button up
                            fnCmdExecute(sDn)
                        }
                        fnActionUp()
                    }
                    return@setOnTouchListener false
                }
            }
            // Each create() call takes the next value of the global counter and advances it.
            viewList.id = iUniqueListObjectID
            iListUniqueID = iUniqueListObjectID
            iUniqueListObjectID += 1

            val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
            itemTouchHelper.attachToRecyclerView(viewList)

            // The view is sized to the rounded width and height; clipChildren makes the frame
            // layout clip each child's drawing to its bounds.
            appContext.aLayouts[iFrameLayer].addView(viewList, fWidth.toInt(), fHeight.toInt())
            appContext.aLayouts[iFrameLayer].clipChildren = true

            // JSON lists are filled here synchronously and restore their selection from the
            // variable named by Item. Other lists only register a socket, and their rows arrive
            // later through commands.
            if (bListFromXML) {
                //JSON list:
                fnLoadJsonListTitles()
                if (sXMLlistPosition.isNotEmpty()) {
                    updateIn(fnGetVar(sXMLlistPosition))
                }
            }
            else {
                connect()
            }
        } catch (e: Exception) {
            Log.e("IPC ---", "ListObject: IOException\n$e")
            return false
        }
        return true
    }

    /**
     * First pass: if any entry for this list is a TITLE row, only title rows are loaded, so groups
     * start collapsed; otherwise every entry is loaded as a flat list.
     */
    private fun fnLoadJsonListTitles() {
        var bHaveTitles = false
        for (iListObjItem in 0 until oListObjects.size) {
            if (fnGetVar(oListObjects[iListObjItem].sName) == fnGetVar(sPort)) {
                if (oListObjects[iListObjItem].sCommand == "TITLE") {
                    bHaveTitles = true
                    break
                }
            }
        }

        for (iListObjItem in 0 until oListObjects.size) {
            if ((fnGetVar(oListObjects[iListObjItem].sName) == fnGetVar(sPort) && bHaveTitles && oListObjects[iListObjItem].sCommand == "TITLE") ||
                (fnGetVar(oListObjects[iListObjItem].sName) == fnGetVar(sPort) && !bHaveTitles)) {

                // Preloaded pictures are resized to the row size, with a width of 0 passing only
                // the height. Entries without a picture get the empty placeholder and keep
                // bImageLoaded false.
                var bImageLoaded = false
                var bmpRowImg: Bitmap?
                if (oListObjects[iListObjItem].bPicLoaded) {
                    if (fRowWidth == 0f) {
                        bmpRowImg = oListObjects[iListObjItem].bmpPic!!
                        bmpRowImg = fnGetResizedBitmap(bmpRowImg, 0f, fRowHeight)
                    } else {
                        bmpRowImg = oListObjects[iListObjItem].bmpPic!!
                        bmpRowImg = fnGetResizedBitmap(bmpRowImg, fRowWidth, fRowHeight)
                    }
                    bImageLoaded = true
                } else {
                    bmpRowImg = BitmapFactory.decodeResource(appContext.resources, R.drawable.empty)
                }
                // sDelete is always "0" here, so JSON rows are never swipeable; the text fields
                // are resolved through fnGetVar at load time.
                aListRowsToStore.add(ListRowStruct(oListObjects[iListObjItem].iGroup, "0", oListObjects[iListObjItem].sCommand, fnGetVar(oListObjects[iListObjItem].sSelect), fnGetVar(oListObjects[iListObjItem].sText), fnGetVar(oListObjects[iListObjItem].sDetail), fnGetVar(oListObjects[iListObjItem].sPath), bmpRowImg, bImageLoaded, lUniqueImageID++))
            }
        }
        // The shown list is filled with the same row objects as the store, so both start in step.
        aListRowsToShow.clear()
        aListRowsToShow.addAll(aListRowsToStore)
    }

    //returns position of the group's title row, or 0 if there is none
    fun fnGetNewSelectedItem(iGroup: Int): Int {
        for (iIndex in aListRowsToShow.indices) {
            if (aListRowsToShow[iIndex].sCommand == "TITLE" && aListRowsToShow[iIndex].iGroup == iGroup) {
                return iIndex
            }
        }
        return 0
    }

    /**
     * Expands a group by inserting every non-title row of iGroup directly after iSelectedItem, in
     * source order. For example, with iSelectedItem 2 and three child rows, they land at 3, 4 and
     * 5, and each insertion is announced with notifyItemInserted. With no selection (-1) they go
     * to the top.
     */
    fun fnShowJsonListElements(iGroup: Int) {
        try {
            var iShowedElelments = iSelectedItem + 1
            for (iListObjItem in 0 until oListObjects.size) {
                if (fnGetVar(oListObjects[iListObjItem].sName) == fnGetVar(sPort)) {
                    if (oListObjects[iListObjItem].sCommand != "TITLE" && oListObjects[iListObjItem].iGroup == iGroup) {
                        var bImageLoaded = false
                        var bmpRowImg: Bitmap?
                        if (oListObjects[iListObjItem].bPicLoaded) {
                            if (fRowWidth == 0f) {
                                bmpRowImg = oListObjects[iListObjItem].bmpPic!!
                                bmpRowImg = fnGetResizedBitmap(bmpRowImg, 0f, fRowHeight)
                            } else {
                                bmpRowImg = oListObjects[iListObjItem].bmpPic!!
                                bmpRowImg = fnGetResizedBitmap(bmpRowImg, fRowWidth, fRowHeight)
                            }
                            bImageLoaded = true
                        } else {
                            bmpRowImg = BitmapFactory.decodeResource(appContext.resources, R.drawable.empty)
                        }
                        aListRowsToShow.add(iShowedElelments++, ListRowStruct(oListObjects[iListObjItem].iGroup, "0", oListObjects[iListObjItem].sCommand, fnGetVar(oListObjects[iListObjItem].sSelect), fnGetVar(oListObjects[iListObjItem].sText), fnGetVar(oListObjects[iListObjItem].sDetail), fnGetVar(oListObjects[iListObjItem].sPath), bmpRowImg, bImageLoaded, lUniqueImageID++))
                        viewList.adapter?.notifyItemInserted(iShowedElelments - 1)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("IPC ---", "fnShowJsonListElements: error\n$e")
        }
        // The store is resynced to the shown rows even after an exception, so a later fnSync keeps
        // whatever was already inserted.
        aListRowsToStore.clear()
        aListRowsToStore.addAll(aListRowsToShow)
    }


    /**
     * Collapses a group by removing its non-title rows. The range notification uses the first
     * match and the count: children at 3, 4 and 5 give notifyItemRangeRemoved(3, 3). This matches
     * the change only when the rows form one block, as fnShowJsonListElements inserts them.
     */
    fun fnHideJsonListElements(iGroup: Int) {
        var iRemovedCount = 0
        var iFirstRemovedPosition = -1
        for (iIndex in aListRowsToShow.indices) {
            if (aListRowsToShow[iIndex].sCommand != "TITLE" && aListRowsToShow[iIndex].iGroup == iGroup) {
                if (iFirstRemovedPosition == -1) {
                    iFirstRemovedPosition = iIndex
                }
                iRemovedCount++
            }
        }
        aListRowsToShow.removeIf { item -> item.iGroup == iGroup && item.sCommand != "TITLE" }
        viewList.adapter?.notifyItemRangeRemoved(iFirstRemovedPosition, iRemovedCount)
        aListRowsToStore.clear()
        aListRowsToStore.addAll(aListRowsToShow)
    }

    /**
     * Adds a SocketObject for this list's id only when none exists, so repeated calls never
     * register a second one.
     */
    private fun connect() {
        try {
            var bNeedToCreate = true
            for (iIndex in 0 until aListSockets.size) {
                if (aListSockets[iIndex].iSocketNum == iListUniqueID) {
                    bNeedToCreate = false
                    break
                }
            }
            if (bNeedToCreate) {
                aListSockets.add(SocketObject(iListUniqueID, sIP, sPort))
            }
        } catch (e: Exception) {
            Log.e("IPC ---", "ListObject: connect\n$e")
        }
    }

    /**
     * Calls destroy on this list's socket entry, removes the entry and empties both row lists. The
     * view stays in the layout, and iSelectedItem is not reset.
     */
    fun destroy() {
        iListUniqueNumForDisplayImageResetByDEL = 0
        try {
            var iElemIndex = -1
            for (iIndex in 0 until aListSockets.size) {
                if (aListSockets[iIndex].iSocketNum == iListUniqueID) {
                    aListSockets[iIndex].destroy()
                    iElemIndex = iIndex
                    break
                }
            }
            if (iElemIndex != -1) {
                aListSockets.removeAt(iElemIndex)
            }
            aListRowsToStore.clear()
            aListRowsToShow.clear()
            viewList.invalidate()
        } catch (e: Exception) {
            Log.e("IPC ---", "ListObject: destroy\n$e")
        }
    }

    /**
     * Queues the Vis and Dis condition strings in aServerCommands. Given a variable name, only
     * conditions that reference it are queued: either exactly VAR plus sServerDelimiter plus the
     * name, or any text containing {name}. With an empty name, every non-empty condition is
     * queued.
     */
    fun refresh(sVAR: String) {
        try {
            if (sVAR.isNotEmpty()) {
                if (sVis == "VAR$sServerDelimiter$sVAR" || sVis.contains("{" + sVAR + "}")) {
                    aServerCommands.add(sVis)
                }
                if (sDis == "VAR$sServerDelimiter$sVAR" || sDis.contains("{" + sVAR + "}")) {
                    aServerCommands.add(sDis)
                }
            } else {
                if (sVis.isNotEmpty()) {
                    aServerCommands.add(sVis)
                }
                if (sDis.isNotEmpty()) {
                    aServerCommands.add(sDis)
                }
            }
        } catch (e: Exception) {
            Log.e("IPC ---", "ListObject: refresh\n$e")
        }
    }

    /**
     * Handles one incoming value keyed by sElement. A match with the resolved Vis or Dis key
     * re-evaluates visibility or enablement, and a variable key may move the JSON selection or
     * rebuild the socket.
     */
    fun update(sElement: String, sValue: String) {
        try {
            if (sVis.isNotEmpty() && fnGetVar(sVis) == sElement) {
                updateVis(sValue)
            }
            if (sDis.isNotEmpty() && fnGetVar(sDis) == sElement) {
                updateDis(sValue)
            }
            if (sElement.startsWith("VAR$sServerDelimiter")) {      //if changed variable
                // Splitting on VAR plus the delimiter gives exactly two parts when the prefix
                // occurs once; the second part is the variable name.
                val aTemp = sElement.split("VAR$sServerDelimiter")
                if (aTemp.size == 2) {
                    if (bListFromXML) {
                        if (sXMLlistPosition.isNotEmpty() && sXMLlistPosition == aTemp[1]) {
                            updateIn(sValue)
                        }
                    } else {
                        // For socket lists, a variable used in the IP or port template triggers
                        // destroy() and connect() only when the resolved address differs from the
                        // registered socket. destroy() also clears all rows.
                        if (sIP.contains("{" + aTemp[1] + "}") || sPort.contains("{" + aTemp[1] + "}")) {
                            var iElemIndex = -1
                            for (iIndex in 0 until aListSockets.size) {
                                if (aListSockets[iIndex].iSocketNum == iListUniqueID) {
                                    iElemIndex = iIndex
                                    break
                                }
                            }
                            if (iElemIndex != -1) {
                                if (aListSockets[iElemIndex].sIP != fnGetVar(sIP) || aListSockets[iElemIndex].sPort != fnGetVar(sPort)) {
                                    destroy()
                                    connect()
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("IPC ---", "ListObject: update\n$e")
        }
    }


    /**
     * Selects the first stored row whose sSelect equals sValue. Empty values and the already
     * selected value are ignored, and when nothing matches the selection is left unchanged.
     */
    private fun updateIn(sValue: String) {
        if (sValue.isEmpty()) {
            return
        }
        try {
            if (iSelectedItem >= 0 && iSelectedItem < aListRowsToStore.size) {
                if (aListRowsToStore[iSelectedItem].sSelect == sValue) {
                    return
                }
            }
            for (iElem in 0 until aListRowsToStore.size) {
                if (aListRowsToStore[iElem].sSelect == sValue) {
                    fnPos(iElem)
                    if (bListFromXML) {                                 //XML list visualization
                        // fnVis(0) is posted to the main looper so it runs after fnPos has set
                        // iSelectedItem on the UI thread; it then centres the new row if it is off
                        // screen.
                        val oHandler = Handler(Looper.getMainLooper())
                        oHandler.post {
                            fnVis(0)
                        }
                    }
                    break
                }
            }
        } catch (e: Exception) {
            Log.e("IPC ---", "ListObject: updateIn\n$e")
        }
    }

    /**
     * E shows the list when the value equals any comma-separated entry, and N when it differs from
     * the first entry. L and G show it when the value is numerically less or greater than the
     * first entry. For example, E with 1,2 and value 2 gives visible, while L with 10 and value
     * abc leaves visibility unchanged.
     */
    private fun updateVis(sValue: String) {
        sVisVal = fnGetVar(sValue)

        if (sVis.isNotEmpty() && sVisEq.isNotEmpty() && aVisEqVal != null) {
            try {
                if (sVisEq == "E") {
                    for (iItem in aVisEqVal!!.indices) {
                        if (sVisVal == aVisEqVal!![iItem]) {
                            bVisible = true
                            break
                        } else {
                            bVisible = false
                        }
                    }
                } else if (sVisEq == "N") {
                    bVisible = sVisVal != aVisEqVal!![0]
                } else if (sVisEq == "L" && aVisEqVal!![0].isNotEmpty()) {
                    val fVar = sVisVal.toFloatOrNull()
                    val fDestVar = aVisEqVal!![0].toFloatOrNull()
                    if (fVar != null && fDestVar != null) {
                        bVisible = fVar < fDestVar
                    }
                } else if (sVisEq == "G" && aVisEqVal!![0].isNotEmpty()) {
                    val fVar = sVisVal.toFloatOrNull()
                    val fDestVar = aVisEqVal!![0].toFloatOrNull()
                    if (fVar != null && fDestVar != null) {
                        bVisible = fVar > fDestVar
                    }
                }
            } catch (e: Exception) {
                Log.e("IPC ---", "ListObject: updateVis error\n$e")
            }
        }
        viewList.visibility = if (bVisible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Same operators as updateVis, but they set bDisabled. The view stays enabled and only its
     * clickability changes, while the touch listener checks bDisabled itself.
     */
    private fun updateDis(sValue: String) {
        sDisVal = fnGetVar(sValue)
        if (sDis.isNotEmpty() && sDisEq.isNotEmpty() && aDisEqVal != null) {
            try {
                if (sDisEq == "E") {
                    for (iItem in aDisEqVal!!.indices) {
                        if (sDisVal == aDisEqVal!![iItem]) {
                            bDisabled = true
                            break
                        } else {
                            bDisabled = false
                        }
                    }
                } else if (sDisEq == "N") {
                    bDisabled = sDisVal != aDisEqVal!![0]
                } else if (sDisEq == "L" && aDisEqVal!![0].isNotEmpty()) {
                    val fVar = sDisVal.toFloatOrNull()
                    val fDestVar = aDisEqVal!![0].toFloatOrNull()
                    if (fVar != null && fDestVar != null) {
                        bDisabled = fVar < fDestVar
                    }
                } else if (sDisEq == "G" && aDisEqVal!![0].isNotEmpty()) {
                    val fVar = sDisVal.toFloatOrNull()
                    val fDestVar = aDisEqVal!![0].toFloatOrNull()
                    if (fVar != null && fDestVar != null) {
                        bDisabled = fVar > fDestVar
                    }
                }
            } catch (e: Exception) {
                Log.e("IPC ---", "ListObject: updateDis error\n$e")
            }
        }
        viewList.isEnabled = true
        viewList.isClickable = !bDisabled
    }

    /**
     * Publishes the stored rows on the UI thread: the shown list is rebuilt from the store, the
     * adapter refreshes everything, and the saved selection and scroll are reapplied. ADD and
     * REPLACE only edit the store, so their rows appear here.
     */
    private fun fnSync() {
        appContext.runOnUiThread {
            try {
                aListRowsToShow.clear()
                aListRowsToShow.addAll(aListRowsToStore)
                viewList.adapter?.notifyDataSetChanged()
                if (iSavedPos != -1) {
                    fnPos(iSavedPos)
                }
                if (iSavedVis != -1) {
                    fnVis(iSavedVis)
                }
            } catch (e: Exception) {
                Log.e("IPC ---", "ListObject: fnSync\n$e")
            }
        }
    }

    /**
     * -1 jumps to the last row, 0 brings the selected row to mid-screen, and n > 0 puts row n
     * (counted from 1) at the top. Locked or empty lists are left alone.
     */
    private fun fnVis(iVisValue: Int) {
        if (bListLocked || aListRowsToStore.size == 0) return

        if (iVisValue == -1) {
            try {
                appContext.runOnUiThread {
                    try {
                        viewList.scrollToPosition(aListRowsToShow.size - 1)
                    } catch (e: Exception) {
                        Log.e("IPC ---", "ListObject: smoothScrollToPosition\n$e")
                    }
                }
            } catch (e: Exception) {
                Log.e("IPC ---", "ListObject: fnVis\n$e")
            }
        } else if (iVisValue == 0) {
            try {
                if (iSelectedItem == -1) {
                    return
                }
                if (iSelectedItem >= 0 && iSelectedItem < aListRowsToShow.size) {
                    appContext.runOnUiThread {
                        var iFirst = (viewList.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                        var iLast = (viewList.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                        if (iSelectedItem < iFirst || iSelectedItem > iLast) {         //scroll only if the selected row is off screen
                            // The offset is half the list height minus half the row height; e.g.
                            // height 600 and row 80 give 260, which centres the row. A row with no
                            // bound holder gives a half height of 0, so its top edge sits at the
                            // middle.
                            var iHalfItem = 0
                            val v: View? = viewList.findViewHolderForAdapterPosition(iSelectedItem)?.itemView
                            if (v != null && v.layoutParams != null) {
                                iHalfItem = v.layoutParams.height / 2
                            }
                            oLayoutManager.scrollToPositionWithOffset(iSelectedItem, (oLayoutManager.height / 2) - iHalfItem)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("IPC ---", "ListObject: fnVis\n$e")
            }
        } else {
            try {
                val iItemNumber = iVisValue - 1
                if (iItemNumber < 0) {
                    return
                }
                if (iItemNumber < aListRowsToStore.size) {
                    appContext.runOnUiThread {
                        try {
                            // After the scroll, the selection highlight is refreshed for the
                            // current row.
                            oLayoutManager.scrollToPositionWithOffset(iItemNumber, 0)
                            if (iSelectedItem != -1) {
                                    fnPos(iSelectedItem)
                            }
                        } catch (e: Exception) {
                            Log.e("IPC ---", "ListObject: scrollToPositionWithOffset\n$e")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("IPC ---", "ListObject: fnVis\n$e")
            }
        }
    }

    /**
     * Moves the highlight. Both the old and the new row are notified, so the old one redraws
     * unselected; the bounds check uses the shown rows.
     */
    private fun fnPos(iRow: Int) {
        if (bListLocked) return

        try {
            if (iRow >= 0 && iRow < aListRowsToShow.size) {
                appContext.runOnUiThread {
                    var iOldItem = iSelectedItem
                    iSelectedItem = iRow
                    viewList.adapter?.notifyItemChanged(iOldItem)
                    viewList.adapter?.notifyItemChanged(iSelectedItem)
                }
            }
        } catch (e: Exception) {
            Log.e("IPC ---", "ListObject: fnSync\n$e")
        }
    }

    /**
     * Commands are resolved through fnGetVar and split on sListDelimiter. The first part picks the
     * action, and anything with fewer than two parts is dropped after SYNC is handled.
     */
    fun fnCmdExecuteList(sCmd: String) {
        if (sCmd.isEmpty()) return

        if (sCmd == "SYNC") {
            fnSync()
        }

        val sEvalCmd = fnGetVar(sCmd)
        val sCmdArgument = sEvalCmd.split(sListDelimiter)
        if (sCmdArgument.size < 2) return
        if (sCmdArgument[0] == "LOCAL") {
            if (sCmdArgument[1] == "POP_EDIT") {
                // The dialog receives the rest of the raw command, not the resolved one, tagged
                // with this list's id.
                val sButtonActions = sCmd.substringAfter("LOCAL" + sListDelimiter + "POP_EDIT" + sListDelimiter)
                fnMessageBox(sButtonActions, iListUniqueID.toString(), cDIALOG_EDIT)
            } else if (sCmdArgument[1] == "POP_YESNO") {
                val sButtonActions = sCmd.substringAfter("LOCAL" + sListDelimiter + "POP_YESNO" + sListDelimiter)
                fnMessageBox(sButtonActions, iListUniqueID.toString(), cDIALOG_YESNO)
            } else {
                // Any other LOCAL command passes the rest of the raw command to fnCmdExecute with
                // false as its second argument.
                fnCmdExecute(sCmd.substringAfter("LOCAL" + sListDelimiter), false)
            }
        } else if (sCmdArgument[0] == "LOCK") {             //like disabled event for entire List
            // Any non-zero argument locks. This toInt is outside any try, so a non-numeric
            // argument throws out of this method.
            bListLocked = sCmdArgument[1].toInt() != 0
            viewList.isEnabled = bListLocked
        } else if (sCmdArgument[0] == "POS") {              //select element/clear selection
            try {
                // POS counts from 1: 0 clears the selection, and n selects row n-1 and saves it
                // for fnSync. A non-numeric argument is ignored.
                val iRow = sCmdArgument[1].toIntOrNull() ?: return
                if (iRow == 0) {
                    if (iSelectedItem != -1) {
                        val iOldItem = iSelectedItem
                        iSavedPos = -1
                        iSelectedItem = iSavedPos
                        viewList.adapter?.notifyItemChanged(iOldItem)
                    }
                }
                else {
                    iSavedPos = iRow - 1
                    fnPos(iSavedPos)
                }
            } catch (e: Exception) {
                Log.e("IPC ---", "ListObject: POS\n$e")
            }
        } else if (sCmdArgument[0] == "VIS") {              //scroll list
            try {
                // VIS N forgets the saved scroll. Otherwise the number is saved, or -1 if it is
                // not numeric, and fnVis runs on the main looper 100 ms later.
                if (sCmdArgument[1] == "N") {
                    iSavedVis = -1
                }
                else {
                    iSavedVis = sCmdArgument[1].toIntOrNull() ?: -1
                }
                val oHandler = Handler(Looper.getMainLooper())
                oHandler.postDelayed({
                    fnVis(iSavedVis)
                }, 100)
            } catch (e: Exception) {
                Log.e("IPC ---", "fnCmdExecuteList VIS: $sCmd ---------------- exception \n$e")
            }
        } else if (sCmdArgument[0] == "DEL") {              //delete 0 or iRow
            // The row number is parsed before the try, so a non-numeric value throws out of this
            // method.
            val iRow = sCmdArgument[1].toInt()
            try {
                // DEL 0 clears the store and the saved state, stops any fling and empties the
                // recycled view pool so old row views are not reused.
                if (iRow == 0) {
                    iListUniqueNumForDisplayImageResetByDEL++
                    iSelectedItem = -1
                    iSavedPos = -1
                    iSavedVis = -1
                    aListRowsToStore.clear()
                    viewList.stopScroll()
                    viewList.recycledViewPool.clear()
                    viewList.adapter?.notifyItemRangeRemoved(0, aListRowsToShow.size)
                }
                else if (iRow <= aListRowsToStore.size) {
                    // Deleting row n removes index n-1, and a selection at or below it shifts up
                    // by one. For example, selected 4 with DEL 3 becomes 3, and selected 0 with
                    // DEL 1 becomes -1.
                    aListRowsToStore.removeAt(iRow - 1)
                    viewList.adapter?.notifyItemRemoved(iRow - 1)
                    if (iSelectedItem != -1 && iSelectedItem >= iRow - 1) {
                        val iOld = iSelectedItem
                        iSelectedItem -= 1
                        if (iSelectedItem < 0) {
                            iSelectedItem = -1
                        }
                        viewList.adapter?.notifyItemChanged(iOld)
                    }
                    if (aListRowsToStore.size == 0){
                        iSelectedItem = -1
                        iSavedPos = -1
                        iSavedVis = -1
                    }
                }
            } catch (e: Exception) {
                Log.e("IPC ---", "ListObject: fnCmdExecuteList DEL\n$e")
            }
        } else if (sCmdArgument[0] == "ADD") {              //add
            try {
                if (sCmdArgument.size < 6) return
                // ADD needs at least six parts: delete flag, command, select value, text, detail
                // and an optional image path. The row gets group 0, no bitmap and bImageLoaded
                // false, and is appended to the store only.
                val oNewRow = ListRowStruct(0, fnGetVar(sCmdArgument[1]), fnGetVar(sCmdArgument[2]), fnGetVar(sCmdArgument[3]), fnGetVar(sCmdArgument[4]), fnGetVar(sCmdArgument[5]), if (sCmdArgument.size >= 7) fnGetVar(sCmdArgument[6]) else "", null, false, lUniqueImageID++)
                aListRowsToStore.add(oNewRow)
            } catch (e: Exception) {
                Log.e("IPC ---", "ListObject: fnCmdExecuteList ADD\n$e")
            }
        } else if (sCmdArgument[0] == "REPLACE") {              //replace in iRow
            try {
                val iRow = sCmdArgument[1].toInt()
                // REPLACE counts rows from 1 and ignores out-of-range rows. It needs seven parts,
                // and the image path is taken unresolved only when there are exactly eight. The
                // cached bitmap and its loaded flag are left as they were.
                if (iRow > 0 && iRow <= aListRowsToStore.size) {
                    aListRowsToStore[iRow - 1].sDelete = fnGetVar(sCmdArgument[2])
                    aListRowsToStore[iRow - 1].sCommand = fnGetVar(sCmdArgument[3])
                    aListRowsToStore[iRow - 1].sSelect = fnGetVar(sCmdArgument[4])
                    aListRowsToStore[iRow - 1].sText = fnGetVar(sCmdArgument[5])
                    aListRowsToStore[iRow - 1].sDetail = fnGetVar(sCmdArgument[6])
                    aListRowsToStore[iRow - 1].sImagePath = if (sCmdArgument.size == 8) sCmdArgument[7] else ""
                }
            } catch (e: Exception) {
                Log.e("IPC ---", "ListObject: fnCmdExecuteList REPLACE\n$e")
            }
        }
    }
}
