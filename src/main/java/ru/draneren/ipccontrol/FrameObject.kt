/*
 * Builds and runs one screen layer of a control interface that is described in JSON. create loads
 * the description and turns each entry into an element held in a per-type list. The "Frame" entry
 * passes through buildFrame, which sizes the layer's layout and shadow views and installs a touch
 * listener for panning, pinch zoom and swipes between the two desktop layers. move and destroy
 * animate a layer in or out and can end in destroyObjects. refresh and update send server variable
 * changes to every element. The globals at the top are shared by all frames.
 */
package ru.draneren.ipccontrol

import android.view.VelocityTracker
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import java.io.File
import java.net.URL
import java.nio.charset.Charset
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * cFRAME_SHOW and cFRAME_HIDE are the two values move accepts; they choose whether the layer
 * animates in or out.
 */
const val cFRAME_ALL     = -1
const val cFRAME_SHOW    =  1
const val cFRAME_HIDE    =  0

const val cBGIMG_ID      = 999
const val cBG_ALPHA_ID   = 9999

/**
 * Only one server socket exists for all frames. buildFrame and update replace it whenever a
 * Frame's IP or Port, after fnGetVar substitution, differs from the address the current socket
 * holds.
 */
var oIPCServer           : SocketObject ?    = null
var bServerCommandsActive: Boolean           = false

/**
 * These are values of iPanDirection. The touch listener also uses 3 when both axes pass
 * fPanThreshold in the same move event.
 */
const val cPAN_HORIZONTAL      = 1
const val cPAN_VERTICAL        = 2

/**
 * These are values of the global iSwipeDirection. It is set when a drag first crosses a swipe
 * threshold, and ACTION_UP reads it to choose the finishing slide.
 */
const val cSWIPE_RIGHT         = 1
const val cSWIPE_LEFT          = 2
const val cSWIPE_TOP           = 3
const val cSWIPE_BOTTOM        = 4

var iSwipeDirection            : Int         = 0

/**
 * In this file it is only released, by destroyObjects, which recycles it and sets it to null.
 */
var mVelocityTracker           : VelocityTracker? = null

/**
 * These are layer indices into aFrames, appContext.aLayouts and appContext.aShadows. Layers 0 and
 * 26 are the two desktops that swipes alternate between, layers 1 to 25 are overlays that
 * fnSortFramesByZorder raises above both, and cFRAME_COUNT is 27. TOPLEFT through CURRENT reuse 0
 * to 5 as iScrollDirection cases in buildFrame.
 */
const val cFRAME_FRONT         = 0
const val cFRAME_TOPLEFT      = cFRAME_FRONT
const val cFRAME_TOPRIGHT     = cFRAME_FRONT + 1
const val cFRAME_BOTTOMLEFT   = cFRAME_FRONT + 2
const val cFRAME_BOTTOMRIGHT  = cFRAME_FRONT + 3
const val cFRAME_CENTER       = cFRAME_FRONT + 4
const val cFRAME_CURRENT      = cFRAME_FRONT + 5
const val cFRAME_LAST         = cFRAME_FRONT + 25
const val cFRAME_BACK         = cFRAME_FRONT + 26
const val cFRAME_COUNT        = cFRAME_FRONT + 27
const val cALL_LAYERS         = cFRAME_BACK

/**
 * iCurrentFrameLayerID is set on every ACTION_DOWN to the touched layer. iCurrentDesktopLayerID
 * flips between cFRAME_FRONT and cFRAME_BACK each time a desktop swipe starts.
 */
var iCurrentFrameLayerID       : Int     = cFRAME_FRONT
var iCurrentDesktopLayerID     : Int       = cFRAME_FRONT

/**
 * There is one FrameObject per layer index, so aFrames[i].iLayer equals i, and the touch listener
 * and swipe code can reach another layer's frame by its index.
 */
val aFrames     : List<FrameObject> = List(cFRAME_COUNT) { FrameObject().apply { iLayer = it } }  // each frame draws into its own layer
/**
 * Because this is a set, the same Action string queued by several refresh calls is stored only
 * once.
 */
val aServerCommands = mutableSetOf<String>()

val aListSockets = mutableListOf<SocketObject>()

/**
 * Holds one layer's parsed elements and geometry. The same instance is reused for every file
 * loaded into its layer, so buildFrame resets its fields and destroyObjects empties its lists.
 */
class FrameObject {

    var touchListener: View.OnTouchListener? = null
    var scaleDetector: ScaleGestureDetector? = null

    // Background image path relative to filesDir/IPC, with fnGetVar applied and backslashes turned
    // into slashes.
    var sPicBG = ""
    // viewMain sizes the layout to the whole frame and shows the background when the frame fits on
    // screen. viewBG carries the background on the shadow layer for desktops and oversized frames.
    var viewMain = ImageView(appContext)
    var viewBG = ImageView(appContext)
    var iLayer = 0
    // Set once create finishes parsing. Together with sPathToJSON it lets a repeated create of the
    // same file skip loading, and the touch listener ignores all events while it is false.
    var bLoaded = false
    // Raised while destroyObjects, destroy or move is working on the layer. It is lowered at the
    // end of destroyObjects and in the end actions that only hide or show the layer.
    var bLocked = false
    // When true, a hide through destroy or move ends in destroyObjects and the content is dropped.
    // When false the layer is only made invisible and transparent, and its elements stay loaded.
    var bCloseDontHide = true
    private var sLeft = ""
    private var sTop = ""
    private var sHeight = ""
    private var sWidth = ""
    // Frame position from "Position", rounded to whole pixels. It is also the rest position that
    // swipes and move slides return to.
    private var fLeft = 0f
    private var fTop = 0f
    // Frame size. Comparing it with iSystemScreenWidth and iSystemScreenHeight decides whether the
    // layer pans on an axis, and whether it also zooms when both axes are larger than the screen.
    var fWidth = 0f
    var fHeight = 0f
    private var fFrameLayoutScale = 1f
    // Layer position after the last ACTION_UP. It starts as fLeft and fTop.
    var fFramePosX = 0f
    var fFramePosY = 0f
    // Layout position at ACTION_DOWN. On release, the difference from the current position gives
    // the drag length and direction for inertia.
    private var fSavedX = 0f
    private var fSavedY = 0f
    var fPressedXcoordinate = 0f
    var fPressedYcoordinate = 0f
    // Offset from the finger to the view origin at ACTION_DOWN. It is added to the raw finger
    // position so that the view keeps its grip point while panning.
    private var rightDX = 0f
    private var rightDY = 0f
    private var bSwipeStarted = false
    var bFrameMoved = false
    private var iSavedDesktopLayerID = 0
    var sCPUprefix = ""
    // The Frame's "Action" command after fnFillWithCPU. refresh queues it into aServerCommands.
    private var sIn = ""
    private var sSwipeLeft = ""
    private var sSwipeRight = ""
    private var sSwipeUp = ""
    private var sSwipeDown = ""

    // 0 fades the layer in create. Values 1 to 4 make create call move(cFRAME_SHOW), which slides
    // the layer along the direction listed in move.
    var iAnimationDirection = 0
    // Durations in seconds; every use multiplies them by 1000 to get milliseconds. A value of 0 or
    // less means no animation for that part.
    var fElementsAnimationSpeed = 0f
    var fBackgroundAnimationSpeed = 0f
    private var bVisible = false

    // Name of the last file create started to load. It is stored before reading, so a failed load
    // still records it, but bLoaded stays false and the next create reloads.
    private var sPathToJSON = ""

    private var sServerIP = ""
    private var sServerPort = ""
    // Time of the first ACTION_MOVE in the current gesture, or 0 if none has happened yet.
    // ACTION_UP subtracts it from the current time to tell slow drags from flicks.
    private var lPanTime = 0L

    // 0 until a pan direction is detected. Once it is non-zero, no new swipe can start for the
    // rest of the gesture.
    private var iPanDirection = 0
    var iScrollDirection = 0 // 0 - position from file
                             // 1 - right
                             // 2 - bottom
                             // 3 - bottom right
                             // 4 - middle
                             // 5 - previous position or default if prev pos not defined
    var iPicObjectTouched = -1
    var iTxtObjectTouched = -1
    var iCamObjectTouched = -1
    var iListObjectTouched = -1
    var iRgbObjectTouched = -1
    var aPics = mutableListOf<PicObject>()
    private var aTxts = mutableListOf<TxtObject>()
    private var aSliders = mutableListOf<SliderObject>()
    private var aRGBs = mutableListOf<RgbObject>()
    var aCams = mutableListOf<CamObject>()
    var aLists = mutableListOf<ListObject>()
    private var aTPickers = mutableListOf<TPickerObject>()

    // The default of 30 px only holds until buildFrame sets 7 percent of the screen size.
    private var iSwipeHorizontalThreshold = 30
    private var iSwipeVerticalThreshold = 30
    // create sets this when a Frame entry rebuilds a layer that is already loaded. Hide end
    // actions that are still running then restore full opacity and visibility instead of hiding
    // the layer or destroying its content.
    var bLeaveAfterAnimation = false
    // Pixels an axis must move in one event before it counts as the pan direction.
    private val fPanThreshold = 5f

    // Loads the JSON at sFilename into layer iLayer, scales each entry with sScaleName through
    // fnRecalculateObjectsSize, then reveals the layer or requests its values. It returns without
    // doing anything when loading is disabled or the name is empty. It also returns early when the
    // file cannot be read, or when a Slider, RGB, Cam, List or Frame entry fails to load. In that
    // case the elements added so far stay in their lists and bLoaded is not set.
    fun create(sScaleName: String, sFilename: String) {

        if (bDoNotLoadInterfaceFiles) { return }
        if (sFilename.isEmpty()) { return }

        try {
            var sJsonText = sFilename

            // **************** LOAD FILE to JSON **************************************************************************

            if (bLoaded && (sPathToJSON == sFilename)) {
                Log.i("IPC ---", "FrameObject: loading data from cache: sPathToJSON $sPathToJSON sFilename $sFilename")
            } else {
                Log.i("IPC ---", "FrameObject: create new iLayer $iLayer sFilename $sFilename")
                sPathToJSON = sFilename

                // ******* DOWNLOAD JSON FILE FROM SERVER ***************************
                if (sFilename.startsWith("http")) {
                    try {
                        // Reads the whole response on the calling thread. If that throws, the URL
                        // is fetched a second time and decoded as windows-1251.
                        sJsonText = URL(sFilename).readText(Charsets.UTF_8)
                    }
                    catch (e : Exception) {
                        Log.e("IPC ---", "FrameObject: error decoding json from utf8. trying wincp1251...\n$e")
                        try {
                            sJsonText = URL(sFilename).readText(Charset.forName("windows-1251"))
                        }
                        catch (e : Exception) {
                            Log.e("IPC ---", "FrameObject: error decoding json from 1251. stop loading.\n$e")
                            return
                        }
                    }
                // ******* OPEN LOCAL FILE FROM FLASH *******************************
                } else {
                    // For example, "screens\main.xml" is looked up as
                    // filesDir/IPC/<user>/<resolution>/<orientation>/screens/main.json. The
                    // extension is changed first, fnReplaceInXML runs next, and backslashes are
                    // converted last.
                    val resizedPath = appContext.filesDir.toString() + "/IPC/" + sCurrentUserObject + "/" +
                            fnGetVar("{ResolutionDir}") + "/" + sCurrentOrientationDir + "/" +
                            fnReplaceInXML(sFilename.replace(".xml", ".json", false)).replace("\\", "/", false)
                    val file = File(resizedPath)
                    if (file.exists() && file.canRead()) {
                        try {
                            // Both a thrown read and an empty file lead to the windows-1251 retry
                            // below.
                            sJsonText = file.readText(Charsets.UTF_8)
                        }
                        catch (e : Exception) {
                            Log.e("IPC ---", "FrameObject: error decoding json from utf8. trying wincp1251...\n$e")
                            sJsonText = ""
                        }
                        if (sJsonText.isEmpty()) {
                            try {
                                sJsonText = file.readText(Charset.forName("windows-1251"))
                            }
                            catch (e : Exception) {
                                Log.e("IPC ---", "FrameObject: error decoding json from 1251. stop loading.\n$e")
                                return
                            }
                        }
                    } else { return }
                }
                // An empty document stops the load before bLoaded is set.
                if (sJsonText.isEmpty()) { return }
                // Malformed JSON throws here, and the outer catch only logs it.
                val oJSON = JSONObject(sJsonText)

                // ***********************************************************************************************************
                // Parse each element inside JSON as separate one. If element relate to frame, it overbuilds all
                // variables below except aPics & aTxts and others. Frame will overdraw them.
                // ***********************************************************************************************************

                var iPicIndex = 0
                var iRGBIndex = 0
                var iCamIndex = 0
                var iListIndex = 0

                // Keys are handled in the order org.json returns them. On a layer that is already
                // loaded, a Frame entry calls destroyObjects, which also discards any elements
                // parsed before it in this loop, so the Frame entry has to come first.
                val oKeyIterator: Iterator<String> = oJSON.keys()
                while (oKeyIterator.hasNext()) {
                    val key = oKeyIterator.next()
                    val oElement: JSONObject = fnRecalculateObjectsSize(sScaleName, oJSON.getJSONObject(key))
                // Entries whose "Object" value matches none of these cases are skipped without
                // notice.
                when ( oElement.optString("Object") ) {
                    "Pic" ->
                        try {
                            val objItem = PicObject(iLayer, oElement, iPicIndex)
                            when {
                                objItem.bLoaded -> {
                                    aPics.add(objItem)
                                    iPicIndex += 1
                                }
                                else -> {
                                    Log.e("IPC ---", "FrameObject: objPic.bLoaded == false")
                                    // A Pic that fails to load is only logged and skipped, while
                                    // the Slider, RGB, Cam, List and Frame cases below abort the
                                    // whole create.
                                    continue
                                }
                            }
                        }
                        catch (e : Exception) {
                            Log.e("IPC ---", "FrameObject: Pic IOException\n$e")
                        }
                    "Txt" ->
                        try {
                            // iTxtObjectNumber gets the list size before the add, which is the new
                            // element's index.
                            aTxts.add(TxtObject(iLayer, oElement).also { it.iTxtObjectNumber = aTxts.size })
                        }
                        catch (e : Exception) {
                            Log.e("IPC ---", "FrameObject: Txt IOException\n$e")
                        }
                    "Slider", "Circle" ->
                        try {
                            val objItem = SliderObject(iLayer, oElement)
                            when {
                                objItem.bLoaded -> {
                                    aSliders.add(objItem)
                                }
                                else -> {
                                    // This return also skips setting bLoaded and the show and
                                    // request step.
                                    return
                                }
                            }
                        }
                        catch (e : Exception) {
                            Log.e("IPC ---", "FrameObject: Slider&Circle IOException\n$e")
                        }
                    "RGB" ->
                        try {
                            val objItem = RgbObject(iLayer, oElement, iRGBIndex)
                            when {
                                objItem.bLoaded -> {
                                    aRGBs.add(objItem)
                                    iRGBIndex += 1
                                }
                                else -> {
                                    return
                                }
                            }
                        }
                        catch (e : Exception) {
                            Log.e("IPC ---", "FrameObject: RGB IOException\n$e")
                        }
                    "Cam" -> {
                        try {
                            val objItem = CamObject(iLayer, oElement, iCamIndex)
                            when {
                                objItem.bLoaded -> {
                                    aCams.add(objItem)
                                    // Called with the index of the camera just added, before the
                                    // counter moves on.
                                    fnCheckCamOnScreen(iLayer, iCamIndex)
                                    iCamIndex += 1
                                }
                                else -> {
                                    return
                                }
                            }
                        }
                        catch (e: Exception) {
                            Log.e("IPC ---", "FrameObject: Cam IOException\n$e")
                        }
                    }
                    "List" ->
                        try {
                            val objItem = ListObject(iLayer, oElement, iListIndex)
                            when {
                                objItem.bLoaded -> {
                                    aLists.add(objItem)
                                    iListIndex += 1
                                }
                                else -> {
                                    return
                                }
                            }
                        }
                        catch (e : Exception) {
                            Log.e("IPC ---", "FrameObject: List IOException\n$e")
                        }
                    "Time" ->
                        try {
                            aTPickers.add(TPickerObject(iLayer, oElement))
                        }
                        catch (e : Exception) {
                            Log.e("IPC ---", "FrameObject: aTPickers IOException\n$e")
                        }
                    "Frame" ->
                        try {
                            // frame already loaded: clear its objects before rebuilding
                            if (bLoaded) {
                                // bLeaveAfterAnimation makes any running hide end actions keep the
                                // layer visible. destroyObjects then clears the old content,
                                // including the elements added earlier in this loop.
                                bLeaveAfterAnimation = true
                                destroyObjects()
                            }
                            // These are cleared even when nothing was destroyed, so a failed first
                            // build still leaves the layer unlocked.
                            bLoaded = false// if it already loaded we just destroyed its content
                            bLocked = false// if it already loaded we just destroyed its content
                            when {
                                // buildFrame returns false only when the background bitmap is
                                // missing, and the load stops there.
                                buildFrame(oElement) -> {
                                // do nothing here
                                }
                                else -> {
                                    return
                                }
                            }
                        }
                        catch (e : Exception) {
                            Log.e("IPC ---", "FrameObject: Frame IOException\n$e")
                        }
                }}
                // Set even when the file had no Frame entry, in which case no touch listener is
                // installed.
                bLoaded = true
            }
            // The desktop layers are not animated here; swipe code moves them. Their values are
            // requested in a posted task so that the request runs after the current work on the
            // main thread.
            if ((iLayer == cFRAME_FRONT) || (iLayer == cFRAME_BACK)) {
                Handler(Looper.getMainLooper()).post {
                    fnRequestValuesFromServer(iLayer)
                }
            } else {
                if (iAnimationDirection > 0) {
                    move(cFRAME_SHOW)
                } else {
                    appContext.runOnUiThread(Runnable {
                        try {
                            // The shadow fades on its own timer, from fully transparent to opaque.
                            if (fBackgroundAnimationSpeed > 0) {
                                appContext.aShadows[iLayer].alpha = 0f
                                appContext.aShadows[iLayer].visibility = View.VISIBLE
                                appContext.aShadows[iLayer].animate().alpha(1f).setDuration((fBackgroundAnimationSpeed * 1000).toLong()).start()
                            }
                            if (fElementsAnimationSpeed > 0) {
                                appContext.aLayouts[iLayer].alpha = 0f
                                appContext.aLayouts[iLayer].visibility = View.VISIBLE
                                // Restacking and the value request wait until the fade-in ends.
                                appContext.aLayouts[iLayer].animate().alpha(1f).setDuration((fElementsAnimationSpeed * 1000).toLong()).withEndAction {
                                    fnSortFramesByZorder()
                                    fnRequestValuesFromServer(iLayer)
                                }.start()

                                // With no background fade, the shadow appears at once under the
                                // fading elements.
                                if (fBackgroundAnimationSpeed <= 0) {
                                    appContext.aShadows[iLayer].visibility = View.VISIBLE
                                    appContext.aShadows[iLayer].alpha = 1f
                                }
                            } else {
                                appContext.aShadows[iLayer].visibility = View.VISIBLE
                                appContext.aLayouts[iLayer].visibility = View.VISIBLE
                                appContext.aShadows[iLayer].alpha = 1f
                                appContext.aLayouts[iLayer].alpha = 1f

                                // With no fades at all, the layer is shown immediately, and the
                                // restack and request are posted to run afterwards.
                                Handler(Looper.getMainLooper()).post {
                                    fnSortFramesByZorder()
                                    fnRequestValuesFromServer(iLayer)
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("IPC ---", "FrameObject: Smooth show error.\n" + e)
                        }
                    })
                }
            }
        }
        catch (e : Exception) {
            Log.e("IPC ---", "FrameObject: IOException\n$e")
        }
    } // end create frame content

    // Restacks the layers on the UI thread; each bringToFront moves its view to the front, so the
    // last view raised ends on top. The current desktop goes above the other desktop, but only
    // when it is 0 or 26. Overlays 1 to 25 are then raised in order, each shadow just below its
    // layout, so higher indices cover lower ones and every overlay covers both desktops.
    private fun fnSortFramesByZorder() {
        appContext.runOnUiThread {
            try {
                if (iCurrentDesktopLayerID == cFRAME_FRONT) {
                    appContext.aLayouts[cFRAME_BACK].bringToFront()
                    appContext.aLayouts[cFRAME_FRONT].bringToFront()
                } else if (iCurrentDesktopLayerID == cFRAME_BACK) {
                    appContext.aLayouts[cFRAME_FRONT].bringToFront()
                    appContext.aLayouts[cFRAME_BACK].bringToFront()
                }
                for (iIndex in 1..cFRAME_LAST) {
                    appContext.aShadows[iIndex].bringToFront()
                    appContext.aLayouts[iIndex].bringToFront()
                }
            } catch (e: Exception) {
                Log.e("IPC ---", "FrameObject: fnSortFramesByZorder\n$e")
            }
        }
    }

    // For the current desktop, or a frame larger than the screen, fnGetResizedBitmap sizes the
    // image to the visible part and puts it in viewBG. For example, with screen width 1080, fLeft
    // 0, fWidth 2000 and fHeight 800, the image is 1080 by 800. Any other frame shows it in
    // viewMain at full frame size. Runs on the UI thread.
    fun fnSetBackgroundImage(bmpFile: Bitmap) {
        appContext.runOnUiThread {
            try {
                if ((iLayer == iCurrentDesktopLayerID) || (fWidth > iSystemScreenWidth) || (fHeight > iSystemScreenHeight)) {
                    val fVisibleWidth = if (fWidth > iSystemScreenWidth) iSystemScreenWidth - fLeft else fWidth
                    val fVisibleHeight = if (fHeight > iSystemScreenHeight) iSystemScreenHeight - fTop else fHeight
                    viewBG.setImageBitmap(fnGetResizedBitmap(bmpFile, fVisibleWidth, fVisibleHeight))
                } else { viewMain.setImageBitmap(fnGetResizedBitmap(bmpFile, fWidth, fHeight)) }
            } catch (e: Exception) {
                Log.e("IPC ---", "FrameObject: fnSetBackgroundImage\n$e")
            }
        }
    }

    // Applies a Frame entry and returns false only if the background cannot be decoded. It resets
    // the per-frame state, loads the background and reads Position as [left, top, width, height].
    // It sets the global CPU prefix, reconnects the server if the address changed, and places and
    // sizes the layer. Frames larger than the screen on both axes also get zoom. Finally it
    // installs the touch listener. A missing Position array, or non-numeric values in it, throws;
    // create's Frame branch catches the exception and moves on to the next entry.
    private fun buildFrame(oElement: JSONObject): Boolean {

        // ******* RESET PREVIOUS FRAME VALUES TO DEFAULT ********************************************************************
        sPicBG = ""
        bVisible = false
        sLeft = ""
        sTop = ""
        sHeight = ""
        sWidth = ""
        sIn = ""
        sSwipeLeft = ""
        sSwipeRight = ""
        sSwipeUp = ""
        sSwipeDown = ""
        sServerIP = ""
        sServerPort = ""
        fLeft = 0f
        fTop = 0f
        fHeight = 0f
        fWidth = 0f
        rightDX = 0f
        rightDY = 0f
        bSwipeStarted = false
        iSwipeHorizontalThreshold = 30
        iSwipeVerticalThreshold = 30
        iSavedDesktopLayerID = 0
        iPicObjectTouched = -1
        iTxtObjectTouched = -1
        iCamObjectTouched = -1
        iListObjectTouched = -1
        iRgbObjectTouched = -1
        // *******************************************************************************************************************

        bVisible = iLayer == iCurrentDesktopLayerID || iAnimationDirection == 0
        appContext.aLayouts[iLayer].scaleX = 1f // reset zoom level to default for new values pinch-to-zoom sync
        appContext.aLayouts[iLayer].scaleY = 1f

        sPicBG = fnGetVar(oElement.optString("Pic")).replace("\\", "/", false)
        // decodeFile returns null for a missing or undecodable file. That shows the retry dialog
        // and makes create stop.
        val bitmap: Bitmap = BitmapFactory.decodeFile(appContext.filesDir.toString() + "/IPC/" + sPicBG)
                ?: run {
                    fnMessageBox("FrameObject: error loading Pic0", cDIALOG_DOWNLOAD_RETRY)
                    return false
                }
        val jsonArray: JSONArray = oElement.getJSONArray("Position")
        sLeft = jsonArray.optString(0)
        // Values are rounded to whole pixels, so "12.6" becomes 13.0. An empty slot keeps 0.
        if (sLeft.isNotEmpty()) { fLeft = sLeft.toFloat().roundToInt().toFloat() }
        sTop = jsonArray.optString(1)
        if (sTop.isNotEmpty()) { fTop = sTop.toFloat().roundToInt().toFloat() }
        sWidth = jsonArray.optString(2)
        if (sWidth.isNotEmpty()) {
            fWidth = sWidth.toFloat().roundToInt().toFloat()
            // A negative width is set to 0, and an empty slot means the full screen width.
            if (fWidth < 0f) { fWidth = 0f }
        }
        else { fWidth = iSystemScreenWidth.toFloat() }// if width not specified then it equalle of visible screen width
        sHeight = jsonArray.optString(3)
        if (sHeight.isNotEmpty()) {
            fHeight = sHeight.toFloat().roundToInt().toFloat()
            if (fHeight < 0f) { fHeight = 0f }
        }
        else { fHeight = iSystemScreenHeight.toFloat() }// if height not specified then it equalle of visible screen height
        sGlobalCPUname = oElement.optString("Prefix")
        // An empty prefix or "1" both become "CPU1". The global sGlobalCPUname is overwritten by
        // every Frame that is built.
        if (sGlobalCPUname.isEmpty() || (sGlobalCPUname == "1")) { sGlobalCPUname = "CPU1" }
        sCPUprefix = sGlobalCPUname // CPU1,2..N
        sIn = oElement.optString("Action")
        // The Action string is expanded with fnFillWithCPU once, at build time.
        sIn = fnFillWithCPU(sIn)
        sServerIP = oElement.optString("IP")
        sServerPort = oElement.optString("Port")
        if ((sServerIP.isNotEmpty()) && (sServerPort.isNotEmpty())) {
            // The socket is replaced only when the resolved address differs. The comparison uses
            // fnGetVar results, but SocketObject receives the raw strings.
            if ((oIPCServer == null) || (oIPCServer?.sIP != fnGetVar(sServerIP)) || (oIPCServer?.sPort != fnGetVar(sServerPort))) {
                oIPCServer?.destroy()
                oIPCServer = SocketObject(cSOCKET_SRV, sServerIP, sServerPort)
            }
        }
        sSwipeLeft = oElement.optString("SwipeL")
        sSwipeRight = oElement.optString("SwipeR")
        sSwipeUp = oElement.optString("SwipeU")
        sSwipeDown = oElement.optString("SwipeD")
        viewMain = ImageView(appContext)
        // Force dark is turned off on Android 10 and later so that the images keep their own
        // colours.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            viewMain.isForceDarkAllowed = false
        }
        viewMain.x = 0f
        viewMain.y = 0f
        appContext.aLayouts[iLayer].x= fLeft
        appContext.aLayouts[iLayer].y= fTop
        // A desktop, or a frame larger than the screen, draws its background in viewBG on the
        // shadow layer at the visible size. The pan code moves only the layout, so this background
        // stays in place while the layout scrolls over it.
        if ((iLayer == iCurrentDesktopLayerID) || (fWidth > iSystemScreenWidth) || (fHeight > iSystemScreenHeight)) { // constructor for desktop or frame with size bigger than visible area
            viewBG = ImageView(appContext)
            fnSetBackgroundImage(bitmap)
            viewBG.x = fLeft
            viewBG.y = fTop
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) { viewBG.isForceDarkAllowed = false }
            val iBGWidth = if (fWidth > iSystemScreenWidth) (iSystemScreenWidth - fLeft).toInt() else fWidth.toInt()
            val iBGHeight = if (fHeight > iSystemScreenHeight) (iSystemScreenHeight - fTop).toInt() else fHeight.toInt()
            appContext.aShadows[iLayer].addView(viewBG, iBGWidth, iBGHeight)
        } else {
            fnSetBackgroundImage(bitmap)
        }
        // Initial scroll for oversized frames. For example, with screen width 1080, fWidth 2000
        // and cFRAME_TOPRIGHT, x becomes -920, so the frame's right edge meets the screen's right
        // edge.
        if ((fWidth > iSystemScreenWidth) || (fHeight > iSystemScreenHeight)) {
            when (iScrollDirection) {
                cFRAME_TOPLEFT -> { // from file position
                    appContext.aLayouts[iLayer].x = fLeft
                    appContext.aLayouts[iLayer].y = fTop
                }
                cFRAME_TOPRIGHT -> { // right
                    appContext.aLayouts[iLayer].x = iSystemScreenWidth - fWidth// keep Y from json
                    appContext.aLayouts[iLayer].y = fTop
                }
                cFRAME_BOTTOMLEFT -> { // bottom
                    appContext.aLayouts[iLayer].x = fLeft
                    appContext.aLayouts[iLayer].y = iSystemScreenHeight - fHeight
                }
                cFRAME_BOTTOMRIGHT -> { // bottom right
                    appContext.aLayouts[iLayer].x = iSystemScreenWidth - fWidth
                    appContext.aLayouts[iLayer].y = iSystemScreenHeight - fHeight
                }
                cFRAME_CENTER -> { // center
                    appContext.aLayouts[iLayer].x = (iSystemScreenWidth/2) - (fWidth/2)
                    appContext.aLayouts[iLayer].y = (iSystemScreenHeight/2) - (fHeight/2)
                }
                cFRAME_CURRENT -> { // set scrolling position to stored values
                    // -10000f means no scroll position has been saved yet, so the position from
                    // the file is used.
                    appContext.aLayouts[iLayer].x = if (fPreviousDesktopScrollPositionX == -10000f) fLeft else fPreviousDesktopScrollPositionX
                    appContext.aLayouts[iLayer].y = if (fPreviousDesktopScrollPositionY == -10000f) fTop else fPreviousDesktopScrollPositionY
                }
                else -> { // every other value mean from file
                    appContext.aLayouts[iLayer].x = fLeft
                    appContext.aLayouts[iLayer].y = fTop
                }
            }
        }
        // The layout is given the full frame size even when that is larger than the screen;
        // panning then reveals the rest.
        val params: ViewGroup.LayoutParams =appContext.aLayouts[iLayer].layoutParams
        params.width = fWidth.toInt()
        params.height = fHeight.toInt()
        appContext.aLayouts[iLayer].layoutParams = params
        // Zoom applies only when both axes are larger than the screen. {ScaleLevel} wins,
        // otherwise the last pinch zoom, otherwise the fit scale min(screenW/fWidth,
        // screenH/fHeight). For example, a 1080x1920 screen and a 2160x2400 frame give min(0.5,
        // 0.8) = 0.5.
        if ((fWidth > iSystemScreenWidth) && (fHeight > iSystemScreenHeight)) {

            val sFrameLayoutScale = fnGetVar("{ScaleLevel}", "")
            if (sFrameLayoutScale.isNotEmpty()) {
                // toFloat throws on a non-numeric {ScaleLevel}, and create's Frame branch catches
                // it.
                fFrameLayoutScale = sFrameLayoutScale.toFloat()
            }
            else {
                fFrameLayoutScale = if (fPreviousDesktopZoom == -10000f) {
                    if ((iSystemScreenWidth / fWidth) < (iSystemScreenHeight / fHeight)) {
                        iSystemScreenWidth / fWidth
                    }
                    else {
                        iSystemScreenHeight / fHeight
                    }}
                else {
                    fPreviousDesktopZoom
                }
            }

            appContext.aLayouts[iLayer].scaleX = fFrameLayoutScale
            appContext.aLayouts[iLayer].scaleY = fFrameLayoutScale
            fFrameLayoutScale = 1f // scale already applied to the layout, reset to x1

            // The scroll position is centred unless both coordinates were saved earlier. For
            // example, a 1080-wide screen and a 2160-wide frame give x = 540 - 1080 = -540.
            if (fPreviousDesktopScrollPositionX == -10000f || fPreviousDesktopScrollPositionY == -10000f) { // set scrolling position to center
                appContext.aLayouts[iLayer].x = (iSystemScreenWidth/2) - (fWidth/2)
                appContext.aLayouts[iLayer].y = (iSystemScreenHeight/2) - (fHeight/2)
            }
            else {
                appContext.aLayouts[iLayer].x = fPreviousDesktopScrollPositionX
                appContext.aLayouts[iLayer].y = fPreviousDesktopScrollPositionY
            }

            // Only frames larger than the screen on both axes create a detector here. The listener
            // calls it through a safe call.
            scaleDetector = ScaleGestureDetector(appContext, FrameOnScaleGestureListener())
        }
        else {
            fFrameLayoutScale = 1f
            appContext.aLayouts[iLayer].scaleX = fFrameLayoutScale
            appContext.aLayouts[iLayer].scaleY = fFrameLayoutScale
            // A zero-length animation to the current position replaces any translation animation
            // still running on this layout.
            appContext.aLayouts[iLayer].animate().x(appContext.aLayouts[iLayer].x).y(appContext.aLayouts[iLayer].y).setDuration(0).start()
        }
        // viewMain spans the whole frame so that the layout has its full size to pan and to take
        // touches.
        appContext.aLayouts[iLayer].addView(viewMain, fWidth.toInt(), fHeight.toInt())
        fFramePosX = fLeft
        fFramePosY = fTop

        // Integer arithmetic is used, so a 1080 px wide screen gives 7560 / 100 = 75 px.
        iSwipeHorizontalThreshold = iSystemScreenWidth * 7/100 // 7 percent
        iSwipeVerticalThreshold = iSystemScreenHeight * 7/100 // 7 percent

        // These are captured by the listener closure. They keep the last target position between
        // move events and are reset only through the per-event calculation.
        var displacementX = 0f
        var displacementY = 0f

        // Gesture handler. ACTION_DOWN records where the gesture starts. ACTION_MOVE either starts
        // or continues a swipe on an axis that has swipe commands, or pans a frame larger than the
        // screen. ACTION_UP adds inertia and snaps the frame back inside its bounds. It also
        // passes the release to the touched element and finishes any desktop swipe.
        touchListener = View.OnTouchListener { v, event ->

            if (!bLoaded) { return@OnTouchListener false }

            // Every event goes to the pinch detector first, before the action is looked at.
            scaleDetector?.onTouchEvent(event)

            // Pointer actions of multi-touch gestures carry extra bits, so they fall into else and
            // are only logged.
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (aFrames[cFRAME_FRONT].bSwipeStarted || aFrames[cFRAME_BACK].bSwipeStarted) { // skip touch event if some desktop started swipe gesture
                        return@OnTouchListener false // return FALSE on ACTION_DOWN will allow onTouch return FALSE on every next callback until another ACTION_DOWN happend
                    }
                    fnRestoreScreenBrightness()
                    // Records which layer took the gesture.
                    iCurrentFrameLayerID = iLayer
                    // Keeps the desktop being left, because starting a swipe flips
                    // iCurrentDesktopLayerID.
                    iSavedDesktopLayerID = iCurrentDesktopLayerID
                    fPressedXcoordinate = event.rawX // initial touch coordinates
                    fPressedYcoordinate = event.rawY // initial touch coordinates
                    // For example, with the view at x = -200 and the finger at rawX 300, rightDX
                    // is -500. When the finger reaches 350, the displacement is -150, so the view
                    // follows the finger's 50 px.
                    rightDX = v!!.x - fPressedXcoordinate // initial touch coordinates for correct pan start without jumping
                    rightDY = v.y - fPressedYcoordinate // initial touch coordinates for correct pan start without jumping
                    fSavedX = v.x
                    fSavedY = v.y
                    bFrameMoved = false // reset
                    lPanTime = 0 // reset
                    bSwipeStarted = false // reset
                    iPanDirection = 0 // reset
                    iSwipeDirection = 0 // reset
                }
                MotionEvent.ACTION_MOVE -> {
                    bFrameMoved = true
                    // Only the first move of a gesture sets the time, so ACTION_UP measures from
                    // the start of the drag.
                    if (lPanTime == 0L) {
                        lPanTime = System.currentTimeMillis()
                    }
                    val r = Rect()
                    appContext.aLayouts[iLayer].getGlobalVisibleRect(r)
                    displacementX = (event!!.rawX + rightDX)
                    displacementY = (event.rawY + rightDY)
                    // This delta is relative to the view's current position, so the swipe
                    // thresholds compare the total drag since ACTION_DOWN.
                    val fDeltaX = displacementX - v!!.x
                    val fDeltaY = displacementY - v.y

                    // Swipes are tested only before a pan direction is known. If any horizontal
                    // swipe command exists, vertical swipes are never tested for this frame.
                    if (iPanDirection == 0) {

                        // ************************************************************************
                        // ***********   HORIZONTAL SWIPE START *******************************
                        // ************************************************************************
                        if (sSwipeLeft.isNotEmpty() || sSwipeRight.isNotEmpty()) {
                            // A positive delta means the finger moved right, which runs
                            // sSwipeRight. On overlay frames only the command runs; desktops also
                            // slide.
                            if (!bSwipeStarted && (fDeltaX > iSwipeHorizontalThreshold)) {
                                bSwipeStarted = true
                                iSwipeDirection = cSWIPE_RIGHT // right
                                if ((iLayer == cFRAME_FRONT) || (iLayer == cFRAME_BACK)) {
                                    // Flips between the two desktops, for example from 0 to 26.
                                    iCurrentDesktopLayerID = if (iCurrentDesktopLayerID != cFRAME_FRONT) cFRAME_FRONT else cFRAME_BACK

                                    appContext.aShadows[iCurrentDesktopLayerID].alpha = 0f // make new frame transparent before new will be loaded
                                    appContext.aLayouts[iCurrentDesktopLayerID].alpha = 0f // make new frame transparent before new will be loaded

                                    // The command runs while the target desktop is still
                                    // transparent. The position set after it is where the target
                                    // starts its slide.
                                    fnCmdExecute(sSwipeRight)

                                    appContext.aShadows[iCurrentDesktopLayerID].x = -(fLeft + fWidth) // move new frame off screen to the left before animation
                                    appContext.aLayouts[iCurrentDesktopLayerID].x = -(fLeft + fWidth) // move new frame off screen to the left before animation

                                    // Opacity comes back in a posted task, after this event has
                                    // been handled and the target has been moved off screen.
                                    Handler(Looper.getMainLooper()).post {
                                        appContext.aShadows[iCurrentDesktopLayerID].alpha = 1f
                                        appContext.aLayouts[iCurrentDesktopLayerID].alpha = 1f
                                    }
                                } else {

                                    fnCmdExecute(sSwipeRight)
                                }
                                // Returning here skips panning and the pressed-element release for
                                // this event.
                                return@OnTouchListener true
                            }
                            else if (!bSwipeStarted && (fDeltaX < -iSwipeHorizontalThreshold)) {
                                bSwipeStarted = true
                                iSwipeDirection = cSWIPE_LEFT // left
                                if ((iLayer == cFRAME_FRONT) || (iLayer == cFRAME_BACK)) {
                                    iCurrentDesktopLayerID = if (iCurrentDesktopLayerID != cFRAME_FRONT) cFRAME_FRONT else cFRAME_BACK

                                    appContext.aShadows[iCurrentDesktopLayerID].alpha = 0f // make new frame transparent before new will be loaded
                                    appContext.aLayouts[iCurrentDesktopLayerID].alpha = 0f // make new frame transparent before new will be loaded

                                    fnCmdExecute(sSwipeLeft)

                                    appContext.aShadows[iCurrentDesktopLayerID].x = fLeft + fWidth // move new frame at right before animation
                                    appContext.aLayouts[iCurrentDesktopLayerID].x = fLeft + fWidth // move new frame at right before animation
                                    Handler(Looper.getMainLooper()).post {
                                        appContext.aShadows[iCurrentDesktopLayerID].alpha = 1f
                                        appContext.aLayouts[iCurrentDesktopLayerID].alpha = 1f
                                    }
                                } else {
                                    fnCmdExecute(sSwipeLeft)
                                }
                                return@OnTouchListener true
                            }
                            else if (bSwipeStarted) {
                                // While the swipe continues, the old desktop follows the finger
                                // and the new one stays one frame width (fLeft + fWidth) away on
                                // the side it came from. For example, with fLeft 0, fWidth 1080
                                // and displacement 300, the old desktop is at 300 and the new one
                                // at -780.
                                if ((iLayer == cFRAME_FRONT) || (iLayer == cFRAME_BACK)) {
                                    appContext.aShadows[iSavedDesktopLayerID].animate().x(displacementX).setDuration(0).start()
                                    appContext.aLayouts[iSavedDesktopLayerID].animate().x(displacementX).setDuration(0).start()
                                    if (iSwipeDirection == cSWIPE_RIGHT) {
                                        appContext.aShadows[iCurrentDesktopLayerID].animate().x(displacementX - (fLeft + fWidth)).setDuration(0).start()
                                        appContext.aLayouts[iCurrentDesktopLayerID].animate().x(displacementX - (fLeft + fWidth)).setDuration(0).start()
                                    }
                                    else if (iSwipeDirection == cSWIPE_LEFT) {
                                        appContext.aShadows[iCurrentDesktopLayerID].animate().x(displacementX + (fLeft + fWidth)).setDuration(0).start()
                                        appContext.aLayouts[iCurrentDesktopLayerID].animate().x(displacementX + (fLeft + fWidth)).setDuration(0).start()
                                    }
                                }
                            }
                        }
                        // ************************************************************************
                        // ***********   HORIZONTAL SWIPE END ****************************************
                        // ************************************************************************
                        // ***********   VERTICAL SWIPE START *****************************
                        // ************************************************************************
                        else if (sSwipeUp.isNotEmpty() || sSwipeDown.isNotEmpty()) {
                            // Vertical swipes mirror the horizontal ones. A positive delta means
                            // the finger moved down, which runs sSwipeDown and brings the new
                            // desktop in from above.
                            if (!bSwipeStarted && (fDeltaY > iSwipeVerticalThreshold)) {
                                bSwipeStarted = true
                                iSwipeDirection = cSWIPE_BOTTOM // down
                                if ((iLayer == cFRAME_FRONT) || (iLayer == cFRAME_BACK)) {
                                    iCurrentDesktopLayerID = if (iCurrentDesktopLayerID != cFRAME_FRONT) cFRAME_FRONT else cFRAME_BACK

                                    appContext.aShadows[iCurrentDesktopLayerID].alpha = 0f // make new frame transparent before new will be loaded
                                    appContext.aLayouts[iCurrentDesktopLayerID].alpha = 0f // make new frame transparent before new will be loaded

                                    fnCmdExecute(sSwipeDown)

                                    appContext.aShadows[iCurrentDesktopLayerID].y = -(fTop + fHeight) // move new frame above the screen before animation
                                    appContext.aLayouts[iCurrentDesktopLayerID].y = -(fTop + fHeight) // move new frame above the screen before animation
                                    Handler(Looper.getMainLooper()).post {
                                        appContext.aShadows[iCurrentDesktopLayerID].alpha = 1f
                                        appContext.aLayouts[iCurrentDesktopLayerID].alpha = 1f
                                    }
                                } else {
                                    fnCmdExecute(sSwipeDown)
                                }
                                return@OnTouchListener true
                            }
                            else if (!bSwipeStarted && (fDeltaY < -iSwipeVerticalThreshold)) {
                                bSwipeStarted = true
                                iSwipeDirection = cSWIPE_TOP // up
                                if ((iLayer == cFRAME_FRONT) || (iLayer == cFRAME_BACK)) {
                                    iCurrentDesktopLayerID = if (iCurrentDesktopLayerID != cFRAME_FRONT) cFRAME_FRONT else cFRAME_BACK

                                    appContext.aShadows[iCurrentDesktopLayerID].alpha = 0f // make new frame transparent before new will be loaded
                                    appContext.aLayouts[iCurrentDesktopLayerID].alpha = 0f // make new frame transparent before new will be loaded

                                    fnCmdExecute(sSwipeUp)

                                    appContext.aShadows[iCurrentDesktopLayerID].y = fTop + fHeight // move new frame below the screen before animation
                                    appContext.aLayouts[iCurrentDesktopLayerID].y = fTop + fHeight // move new frame below the screen before animation
                                    Handler(Looper.getMainLooper()).post {
                                        appContext.aShadows[iCurrentDesktopLayerID].alpha = 1f
                                        appContext.aLayouts[iCurrentDesktopLayerID].alpha = 1f
                                    }
                                } else {
                                    fnCmdExecute(sSwipeUp)
                                }
                                return@OnTouchListener true
                            }
                            else if (bSwipeStarted) {
                                // As in the horizontal case, the old desktop follows the finger
                                // and the new one stays one frame height (fTop + fHeight) away.
                                if ((iLayer == cFRAME_FRONT) || (iLayer == cFRAME_BACK)) {
                                    appContext.aShadows[iSavedDesktopLayerID].animate().y(displacementY).setDuration(0).start()
                                    appContext.aLayouts[iSavedDesktopLayerID].animate().y(displacementY).setDuration(0).start()
                                    if (iSwipeDirection == cSWIPE_TOP) {
                                        appContext.aShadows[iCurrentDesktopLayerID].animate().y(displacementY + (fTop + fHeight)).setDuration(0).start()
                                        appContext.aLayouts[iCurrentDesktopLayerID].animate().y(displacementY + (fTop + fHeight)).setDuration(0).start()
                                    }
                                    else if (iSwipeDirection == cSWIPE_BOTTOM) {
                                        appContext.aShadows[iCurrentDesktopLayerID].animate().y(displacementY - (fTop + fHeight)).setDuration(0).start()
                                        appContext.aLayouts[iCurrentDesktopLayerID].animate().y(displacementY - (fTop + fHeight)).setDuration(0).start()
                                    }
                                }
                            }
                        }
                    }

                    // ************************************************************************
                    // ***********  VERTICAL SWIPE END ********************************************
                    // ************************************************************************
                    // ***********  PAN START ********************************************
                    // ************************************************************************
                    if (!bSwipeStarted) {
                        // ************************************************************************
                        // ***********  DETECT PAN DIRECTION START ******************************
                        // ************************************************************************
                        if ((fWidth > iSystemScreenWidth) && (fHeight > iSystemScreenHeight)) {
                            if ((fDeltaX > fPanThreshold || fDeltaX < -fPanThreshold) && (fDeltaY > fPanThreshold || fDeltaY < -fPanThreshold)) {
                                iPanDirection = 3 // both axes
                            }
                            else if (fDeltaX > fPanThreshold || fDeltaX < -fPanThreshold) {
                                iPanDirection = cPAN_HORIZONTAL // horizontal
                            }
                            else if (fDeltaY > fPanThreshold || fDeltaY < -fPanThreshold) {
                                iPanDirection = cPAN_VERTICAL // vertical
                            }
                            v.animate().x(displacementX).y(displacementY).setDuration(0).start()
                        }
                        else if (fWidth > iSystemScreenWidth) {
                            if (fDeltaX > fPanThreshold || fDeltaX < -fPanThreshold) {
                                iPanDirection = cPAN_HORIZONTAL
                            }
                            v.animate().x(displacementX).setDuration(0).start()
                        }
                        else if (fHeight > iSystemScreenHeight) {
                            if (fDeltaY > fPanThreshold || fDeltaY < -fPanThreshold) {
                                iPanDirection = cPAN_VERTICAL
                            }
                            v.animate().y(displacementY).setDuration(0).withEndAction {
                            }.start()
                        }
                        // ************************************************************************
                        // ***********  DETECT PAN DIRECTION END ****************************************
                        // ************************************************************************
                    }
                    // ************************************************************************
                    // ***********  PAN END ****************************************
                    // ************************************************************************

                    // ************************************************************************
                    // ***********  STOP PRESSED OBJECTS START ********************************************
                    // ************************************************************************
                    if (fPressedXcoordinate == event.rawX && fPressedYcoordinate == event.rawY) {
                        bFrameMoved = false // if finger now in the place pressed before
                    }
                    // Any movement sends the touched element its release hook, so that a drag does
                    // not also act as a press.
                    if ((iPanDirection > 0) || bSwipeStarted || bFrameMoved) {
                        if ((iPicObjectTouched > -1) && (iPicObjectTouched < aPics.size)) {
                            aPics[iPicObjectTouched].fnRemoveCallBacks()
                        }
                        if ((iTxtObjectTouched > -1) && (iTxtObjectTouched < aTxts.size)) {
                            aTxts[iTxtObjectTouched].fnActionUp()
                        }
                        if ((iCamObjectTouched > -1) && (iCamObjectTouched < aCams.size)) {
                            aCams[iCamObjectTouched].fnActionUp()
                        }
                        if ((iListObjectTouched > -1) && (iListObjectTouched < aLists.size)) {
                            aLists[iListObjectTouched].fnActionUp()
                        }
                    }
                    // ************************************************************************
                    // ***********  STOP PRESSED OBJECTS END ********************************************
                    // ************************************************************************

                }
                MotionEvent.ACTION_UP -> {

                    val presentTime = System.currentTimeMillis()
                    // If the gesture had no move, lPanTime is 0 and this value is huge, which
                    // rules out inertia.
                    val lInertiaTime = presentTime - lPanTime
                    // This is the drag length. For example, saved x 0 and current x -120 give 120.
                    val fDeltaX = fSavedX - v!!.x
                    val fDeltaY = fSavedY - v.y
                    // A release within 10 dp of the press point, for example ±27.5 px at density
                    // 2.75, counts as a tap.
                    if (event!!.rawX <= (fPressedXcoordinate + (10f*fSystemDensityFactor)) && event.rawX >= (fPressedXcoordinate - (10f*fSystemDensityFactor)) && event.rawY <= (fPressedYcoordinate + (10f*fSystemDensityFactor)) && event.rawY >= (fPressedYcoordinate - (10f*fSystemDensityFactor))) {
                        bFrameMoved = false // for rare cases if user touch and hold finger at same place
                        Log.i("IPC ---", "FrameObject: ACTION_UP frame does not moved")
                    }

                    // Begin pan animation when touch released. Start "fnMoveBackToTheRightPosition" only at the end of view.animate().
                    Handler(Looper.getMainLooper()).post {
                        if ((fWidth > iSystemScreenWidth) && (fHeight > iSystemScreenHeight)) {
                            // Inertia adds the view width divided by 5 in the drag direction. It
                            // is used only for a drag of at least 50 px that took 200 ms or less,
                            // where no bounds correction is needed. For example, a 2000 px wide
                            // frame dragged left 120 px in 150 ms moves 400 px further over 200
                            // ms.
                            var fAnimationSector = 5f
                            if ((lInertiaTime > 50L) && (fDeltaX > -50f) && (fDeltaX < 50f)) {
                                fAnimationSector = 15f
                            }

                            val fAnimateByXDisp = if (v.x > fSavedX) {
                                (v.width/fAnimationSector)
                            } else {
                                -(v.width/fAnimationSector)
                            }
                            // The checkX call returns that axis's correction, or -1 when the X
                            // position is within bounds. If X is within bounds it falls through
                            // and may itself start a Y correction animation.
                            val fBoundaryX = fnMoveBackToTheRightPosition(v, true)
                            val fAnimateXDisp = if (bFrameMoved && !(lInertiaTime > 200L) && (!((fDeltaX > -50f) && (fDeltaX < 50f))) && (fBoundaryX == -1f)) { fAnimateByXDisp } else { 0f }
                            // -1 means keep the current position. Any other value is the corrected
                            // x that the animation starts from.
                            val fNewX = if (fBoundaryX == -1f) { v.x } else { fBoundaryX }

                            val fAnimationSectorY = if ((lInertiaTime > 50L) && (fDeltaY > -50f) && (fDeltaY < 50f)) {
                                15f
                            }
                            else {
                                5f
                            }

                            val fAnimateByYDisp = if (v.y > fSavedY) {
                                (v.height/fAnimationSectorY)
                            } else {
                                -(v.height/fAnimationSectorY)
                            }
                            val fBoundaryY = fnMoveBackToTheRightPosition(v, false, true)
                            val fAnimateYDisp = if (bFrameMoved && !(lInertiaTime > 200L) && (!((fDeltaY > -50f) && (fDeltaY < 50f))) && (fBoundaryY == -1f)) { fAnimateByYDisp } else { 0f }
                            val fNewY = if (fBoundaryY == -1f) { v.y } else { fBoundaryY }

                            // When the animation ends, a full bounds pass runs without axis flags.
                            // It animates any remaining correction and saves the scroll position.
                            v.animate().x(fNewX+fAnimateXDisp).y(fNewY+fAnimateYDisp).setDuration(200).withEndAction {
                                fnMoveBackToTheRightPosition(v)
                            }.start()
                        }
                        else if (fWidth > iSystemScreenWidth) {

                            var fAnimationSector = 5f
                            if ((lInertiaTime > 50L) && (fDeltaX > -50f) && (fDeltaX < 50f)) {
                                fAnimationSector = 15f
                            }

                            val fAnimateByXDisp = if (v.x > fSavedX)
                                (v.width/fAnimationSector) else -(v.width/fAnimationSector)
                            val fBoundaryX = fnMoveBackToTheRightPosition(v, true)
                            val fAnimateXDisp = if (bFrameMoved && !(lInertiaTime > 200L) && (!((fDeltaX > -50f) && (fDeltaX < 50f))) && (fBoundaryX == -1f)) { fAnimateByXDisp } else { 0f }
                            val fNewX = if (fBoundaryX == -1f) { v.x } else { fBoundaryX }

                            v.animate().x(fNewX+fAnimateXDisp).setDuration(200).withEndAction {
                                fnMoveBackToTheRightPosition(v)
                            }.start()
                        }
                        else if (fHeight > iSystemScreenHeight) {

                            var fAnimationSectorY = 5f
                            if ((lInertiaTime > 50L) && (fDeltaY > -50f) && (fDeltaY < 50f)) {
                                fAnimationSectorY = 15f
                            }

                            val fAnimateByYDisp = if (v.y > fSavedY)
                                (v.height/fAnimationSectorY) else -(v.height/fAnimationSectorY)
                            val fBoundaryY = fnMoveBackToTheRightPosition(v, false, true)
                            val fAnimateYDisp = if (bFrameMoved && !(lInertiaTime > 200L) && (!((fDeltaY > -50f) && (fDeltaY < 50f))) && (fBoundaryY == -1f)) { fAnimateByYDisp } else { 0f }
                            val fNewY = if (fBoundaryY == -1f) { v.y } else { fBoundaryY }

                            v.animate().y(fNewY+fAnimateYDisp).setDuration(200).withEndAction {
                                fnMoveBackToTheRightPosition(v)
                            }.start()
                        }
                    }

                    // ************************************************************************
                    // ***********  SEND TOUCH COORDINATES TO OBJECTS WHEN ACTION_UP HAPPENED **********
                    // ************************************************************************
                    try {
                        // A Pic always receives the up event so that it can end its press; the
                        // others receive it only on a tap.
                        if ((iPicObjectTouched > -1) && (iPicObjectTouched < aPics.size)) {
                            aPics[iPicObjectTouched].viewObj.dispatchTouchEvent(event)
                        }
                        if ((iTxtObjectTouched > -1) && (iTxtObjectTouched < aTxts.size) && !bFrameMoved) {
                            aTxts[iTxtObjectTouched].viewText.dispatchTouchEvent(event)
                        }
                        if ((iCamObjectTouched > -1) && (iCamObjectTouched < aCams.size) && !bFrameMoved) {
                            aCams[iCamObjectTouched].viewObj?.dispatchTouchEvent(event)
                        }
                        if ((iListObjectTouched > -1) && (iListObjectTouched < aLists.size) && !bFrameMoved) {
                            aLists[iListObjectTouched].viewList.dispatchTouchEvent(event)
                        }
                    }
                    catch (e: Exception) {
                        Log.e("IPC ---", "FrameObject: MotionEvent.ACTION_UP 1\n$e")
                    }

                    // ************************************************************************
                    // ***********  START SAVED DESKTOP MOVE FOR SWIPE BEGIN *****************
                    // ************************************************************************
                    if (bSwipeStarted) {
                        if ((iLayer == cFRAME_FRONT) || (iLayer == cFRAME_BACK)) {
                            when (iSwipeDirection) {
                                cSWIPE_RIGHT -> {
                                    Handler(Looper.getMainLooper()).post {
                                        appContext.aShadows[iSavedDesktopLayerID].animate().x(fLeft + fWidth).setDuration(300).start()
                                        appContext.aLayouts[iSavedDesktopLayerID].animate().x(fLeft + fWidth).setDuration(300).start()

                                        appContext.aShadows[iCurrentDesktopLayerID].animate().x(fLeft).setDuration(300).start()
                                        appContext.aLayouts[iCurrentDesktopLayerID].animate().x(fLeft).setDuration(300).withEndAction {
                                            bSwipeStarted = false
                                            Handler(Looper.getMainLooper()).postDelayed({
                                                aFrames[iSavedDesktopLayerID].destroyObjects()
                                            }, 50) // pause delay only after animation
                                        }.start()
                                    }
                                }
                                cSWIPE_LEFT -> {
                                    Handler(Looper.getMainLooper()).post {
                                        appContext.aShadows[iSavedDesktopLayerID].animate().x(0f - (fLeft + fWidth)).setDuration(300).start()
                                        appContext.aLayouts[iSavedDesktopLayerID].animate().x(0f - (fLeft + fWidth)).setDuration(300).start()

                                        appContext.aShadows[iCurrentDesktopLayerID].animate().x(fLeft).setDuration(300).start()
                                        appContext.aLayouts[iCurrentDesktopLayerID].animate().x(fLeft).setDuration(300).withEndAction {
                                            bSwipeStarted = false
                                            Handler(Looper.getMainLooper()).postDelayed({
                                                aFrames[iSavedDesktopLayerID].destroyObjects()
                                            }, 50) // pause delay only after animation
                                        }.start()
                                    }
                                }
                                cSWIPE_TOP -> {
                                    Handler(Looper.getMainLooper()).post {
                                        appContext.aShadows[iSavedDesktopLayerID].animate().y(0f - (fTop + fHeight)).setDuration(300).start()
                                        appContext.aLayouts[iSavedDesktopLayerID].animate().y(0f - (fTop + fHeight)).setDuration(300).start()

                                        appContext.aShadows[iCurrentDesktopLayerID].animate().y(fTop).setDuration(300).start()
                                        appContext.aLayouts[iCurrentDesktopLayerID].animate().y(fTop).setDuration(300).withEndAction {
                                            bSwipeStarted = false
                                            Handler(Looper.getMainLooper()).postDelayed({
                                                aFrames[iSavedDesktopLayerID].destroyObjects()
                                            }, 50) // pause delay only after animation
                                        }.start()
                                    }
                                }
                                cSWIPE_BOTTOM -> {
                                    Handler(Looper.getMainLooper()).post {
                                        appContext.aShadows[iSavedDesktopLayerID].animate().y(fTop + fHeight).setDuration(300).start()
                                        appContext.aLayouts[iSavedDesktopLayerID].animate().y(fTop + fHeight).setDuration(300).start()

                                        appContext.aShadows[iCurrentDesktopLayerID].animate().y(fTop).setDuration(300).start()
                                        appContext.aLayouts[iCurrentDesktopLayerID].animate().y(fTop).setDuration(300).withEndAction {
                                            bSwipeStarted = false
                                            Handler(Looper.getMainLooper()).postDelayed({
                                                aFrames[iSavedDesktopLayerID].destroyObjects()
                                            }, 50) // pause delay only after animation
                                        }.start()
                                    }
                                }
                            }
                        }
                    }
                    // ************************************************************************
                    // ***********  START SAVED DESKTOP MOVE FOR SWIPE END ********************
                    // ************************************************************************
                    fFramePosX = v.x
                    fFramePosY = v.y

                    // -1 asks for a check of the whole layer rather than of one camera.
                    fnCheckCamOnScreen(iLayer, -1)
                }
                // ************************************************************************
                // ***********  SEND TOUCH COORDINATES TO OBJECTS END **********************
                // ************************************************************************
                MotionEvent.ACTION_CANCEL -> {
                    Log.i("IPC ---", "FrameObject: ACTION_CANCEL")
                }
                MotionEvent.ACTION_OUTSIDE -> {
                    Log.i("IPC ---", "FrameObject: ACTION_OUTSIDE")
                }

                else -> {
                    Log.i("IPC ---", "FrameObject: else MotionEvent $event" +
                            " ======================================================")
                    return@OnTouchListener false
                }
            }
            true
        }

        // The listener is attached to the layout, so v in the listener is aLayouts[iLayer].
        appContext.aLayouts[iLayer].setOnTouchListener(touchListener)
        return true
    } // end buildFrame

    // Works out where a layout larger than the screen must move to stay in bounds, using -10000f
    // for no correction. With checkX or checkY it returns that axis's correction without
    // animating, if there is one. Otherwise it animates the needed corrections over 200 ms, stores
    // the final position when iScrollDirection is cFRAME_CURRENT, and returns -1.
    fun fnMoveBackToTheRightPosition(view: View, checkX: Boolean = false, checkY: Boolean = false): Float {

        val rect = Rect()
        appContext.aLayouts[iLayer].getGlobalVisibleRect(rect)

        var fXcorrected = -10000f
        // The unscaled width is compared, so at fit zoom a frame can be visually narrower than the
        // screen and still be checked here.
        if (view.width > iSystemScreenWidth) { // check X boundaries
            // This branch is taken only when the scale exactly equals the fit scale, for example
            // 0.5, as set by buildFrame or by the zoom-out clamp.
            if (view.scaleX == (if ((iSystemScreenWidth / fWidth) < (iSystemScreenHeight / fHeight)) iSystemScreenWidth/fWidth else iSystemScreenHeight/fHeight)) {
                if (view.scaleX < 1) {
                    // Below scale 1 the frame is re-centred at screenW/2 - width/2. For example, a
                    // 1080 screen and a 2160 frame give -540.
                    fXcorrected = if (view.x > ((iSystemScreenWidth/2)-(appContext.aLayouts[iLayer].width/2))) {
                        // left edge allowed to move wright only up to the center, same as right edge
                        ((iSystemScreenWidth/2)-(appContext.aLayouts[iLayer].width/2)).toFloat()
                    } else if (view.x < (appContext.aLayouts[iLayer].width/2)) {
                        // right edge allowed to move left only up to the center, same as left edge
                        ((iSystemScreenWidth/2)-(view.width/2)).toFloat()
                    } else {
                        -10000f
                    }
                } else if (view.scaleX >= 1) {
                    // At scale 1 or more, x is clamped to the range [screenW - width, fLeft].
                    fXcorrected = if (view.x > fLeft) {// left edge allowed to move wright only up to the center, same as right edge
                        fLeft
                    } else if (view.x < (iSystemScreenWidth-view.width)) {// right edge allowed to move left only up to the center, same as left edge
                        (iSystemScreenWidth-view.width).toFloat()
                    } else {
                        -10000f
                    }
                }
            } else {
                // At other zooms the on-screen rectangle is used. For example, view.x -1000 with
                // rect.right 900 on a 1080 screen gives -1000 + 1080 - 900 = -820, which puts the
                // right edge on the screen edge.
                fXcorrected = if (rect.left > fLeft) { // if left edge beyond right border of its own position
                    view.x-rect.left
                } else if (rect.right < iSystemScreenWidth){ // if right edge beyond right border of its own position
                    (view.x + iSystemScreenWidth)-rect.right
                } else { -10000f }
            }
        }

        var fYcorrected = -10000f
        if (view.height > iSystemScreenHeight) { // check Y boundaries
            if (view.scaleY == (if ((iSystemScreenWidth / fWidth) < (iSystemScreenHeight / fHeight)) iSystemScreenWidth/fWidth else iSystemScreenHeight/fHeight)) {
                if (view.scaleY < 1) {
                    fYcorrected = if (view.y > ((iSystemScreenHeight/2)-(appContext.aLayouts[iLayer].height/2))) {
                        // bottom edge allowed to move wright only up to the center, same as top edge
                        ((iSystemScreenHeight/2)-(appContext.aLayouts[iLayer].height/2)).toFloat()
                    } else if (view.y < (appContext.aLayouts[iLayer].height/2)) {
                        // top edge allowed to move top only up to the center, same as bottom edge
                        ((iSystemScreenHeight/2)-(view.height/2)).toFloat()
                    } else {
                        -10000f
                    }
                } else if (view.scaleY >= 1) {
                    // At fit scale 1 or more, no vertical correction is made.
                    fYcorrected = -10000f
                }
            } else {
                fYcorrected = if (rect.top > fTop) { // if top edge is below/right of its own position
                    view.y-rect.top
                } else if (rect.bottom < iSystemScreenHeight){ // if bottom edge is above/left of its own position
                    (view.y + iSystemScreenHeight)-rect.bottom
                } else { -10000f }
            }
        }

        // An axis flag returns only when that axis needs a correction. If not, the code falls
        // through to the animating branches below.
        if (checkX && (fXcorrected != -10000f)) {return fXcorrected}
        if (checkY && (fYcorrected != -10000f)) {return fYcorrected}

        // Corrections run on the view as 200 ms animations. The saved scroll position is written
        // in their end action so that it holds the final value.
        if ((fXcorrected != -10000f) && (fYcorrected != -10000f)) { // if both boundaries required correction
            view.animate().x(fXcorrected).y(fYcorrected).setDuration(200).withEndAction {
                if (iScrollDirection == cFRAME_CURRENT) { // save scrolling position
                    fPreviousDesktopScrollPositionX = view.x
                    fPreviousDesktopScrollPositionY = view.y
                }
            }.start()
        }
        else if (fXcorrected != -10000f) {
            view.animate().x(fXcorrected).setDuration(200).withEndAction {
                if (iScrollDirection == cFRAME_CURRENT) { // save scrolling position
                    fPreviousDesktopScrollPositionX = view.x
                }
            }.start()
        }
        else if (fYcorrected != -10000f) {
            view.animate().y(fYcorrected).setDuration(200).withEndAction {
                if (iScrollDirection == cFRAME_CURRENT) { // save scrolling position
                    fPreviousDesktopScrollPositionY = view.y
                }
            }.start()
        }
        else if (iScrollDirection == cFRAME_CURRENT) { // save scrolling position
            fPreviousDesktopScrollPositionX = view.x
            fPreviousDesktopScrollPositionY = view.y
        }

        return -1f // -1 mean check for boundaries was done
    }

    // Tears down the layer's content straight away. It releases the SIP video or preview frames
    // held by Pics and destroys Cams and Lists, then clears every element list and both view
    // groups. It finally resets the animation settings and bLoaded. The touch listener stays
    // attached to the layout but ignores events from now on, because bLoaded is false.
    fun destroyObjects() {
        bLocked = true
        try {
            if (oSipCore != null) {
                repeat(aPics.size) {
                    // Each Pic that is flagged triggers one release call on oSipCore.
                    if (aPics[it].bSipVideoFrame) { oSipCore?.fnDelVideoFrame() }
                    else if (aPics[it].bSipPreviewFrame) { oSipCore?.fnDelPreviewFrame() }
                }
            }
            aPics.removeAll { true }
            aTxts.removeAll { true }
            aSliders.removeAll { true }
            aRGBs.removeAll { true }

            aTPickers.removeAll { true }

            repeat(aCams.size) {
                aCams[it].destroy()
            }
            aCams.removeAll { true }
            repeat(aLists.size) {
                aLists[it].destroy()
            }
            aLists.removeAll { true }

            touchListener = null
            // The size checks allow a layer index with no matching view group.
            if (appContext.aShadows.size > iLayer) { appContext.aShadows[iLayer].removeAllViews() }
            if (appContext.aLayouts.size > iLayer) { appContext.aLayouts[iLayer].removeAllViews() }
            mVelocityTracker?.recycle()
            mVelocityTracker = null

            iAnimationDirection = 0
            fElementsAnimationSpeed = 0f
            fBackgroundAnimationSpeed = 0f
            bLoaded = false
            bLocked = false
        } catch (e : Exception) {
            Log.e("IPC ---", "FrameObject: destroy error1\n$e")
        }
    }

    // Fades a loaded layer out, or only restacks it when the layer is reused. The shadow fade is
    // delayed so both fades end together: with elements at 0.5 s and background at 0.3 s, the
    // shadow starts after 200 ms and runs 300 ms. At the end, layers with bCloseDontHide are
    // destroyed and the others made invisible, unless create set bLeaveAfterAnimation in the
    // meantime.
    fun destroy() {
        if (!bLoaded) { return }
        bLocked = true
        // Cleared here so that only a create started after this call can cancel the hide.
        bLeaveAfterAnimation = false
        appContext.runOnUiThread {
            if (fBackgroundAnimationSpeed > 0) {
                appContext.aShadows[iLayer].animate()
                    .alpha(0f)
                    .setStartDelay(((fElementsAnimationSpeed - fBackgroundAnimationSpeed) * 1000).toLong())
                    .setDuration((fBackgroundAnimationSpeed * 1000).toLong())
                    .withEndAction {
                        if (bLeaveAfterAnimation) {
                            appContext.aShadows[iLayer].alpha = 1f
                            appContext.aShadows[iLayer].visibility = View.VISIBLE
                        } else {
                            if (bCloseDontHide) {
                                appContext.aShadows[iLayer].removeAllViews()
                            }
                            appContext.aShadows[iLayer].alpha = 0f
                            appContext.aShadows[iLayer].visibility = View.INVISIBLE
                        }
                    }.start()
            }
            if (fElementsAnimationSpeed > 0) {
                appContext.aLayouts[iLayer].animate()
                    .alpha(0f)
                    .setDuration((fElementsAnimationSpeed * 1000).toLong())
                    .withEndAction {
                        if (bLeaveAfterAnimation) {
                            appContext.aLayouts[iLayer].alpha = 1f
                            appContext.aLayouts[iLayer].visibility = View.VISIBLE
                        } else {
                            if (bCloseDontHide) {
                                destroyObjects()
                            } else {
                                if (fBackgroundAnimationSpeed <= 0) {
                                    appContext.aShadows[iLayer].alpha = 0f
                                    appContext.aShadows[iLayer].visibility = View.INVISIBLE
                                }
                                appContext.aLayouts[iLayer].alpha = 0f
                                appContext.aLayouts[iLayer].visibility = View.INVISIBLE
                                bLocked = false
                            }
                        }
                        fnSortFramesByZorder()
                    }.start()
            } else {
                // With no element fade, the action happens at once. A create that has already
                // started makes this do nothing.
                if (bLeaveAfterAnimation) { return@runOnUiThread }
                if (bCloseDontHide) {
                    destroyObjects()
                } else {
                    appContext.aShadows[iLayer].alpha = 0f
                    appContext.aLayouts[iLayer].alpha = 0f
                    appContext.aShadows[iLayer].visibility = View.INVISIBLE
                    appContext.aLayouts[iLayer].visibility = View.INVISIBLE
                    bLocked = false
                }
                fnSortFramesByZorder()
            }
        }
    }

    // Queues the frame's Action when sVAR is empty or appears in it as {sVAR}. For example, "Temp"
    // queues an action containing "{Temp}". It then passes sVAR to every element. Sliders are
    // refreshed only on Android 10 and later.
    fun refresh(sVAR: String){
        if (sVAR.isNotEmpty()) {
            if (sIn.contains("{$sVAR}")) {
                aServerCommands.add(sIn)
                }
        }
        else {
            if (sIn.isNotEmpty()) {
                aServerCommands.add(sIn)
            }
        }
        repeat(aPics.size) {
            aPics[it].refresh(sVAR)
        }
        repeat(aTxts.size) {
            aTxts[it].refresh(sVAR)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            repeat (aSliders.size) {
                aSliders[it].refresh(sVAR)
            }
        }
        repeat(aRGBs.size) {
            aRGBs[it].refresh(sVAR)
        }
        repeat(aLists.size) {
            aLists[it].refresh(sVAR)
        }
        repeat (aTPickers.size) {
            aTPickers[it].refresh(sVAR)
        }
        repeat(aCams.size) {
            aCams[it].refresh(sVAR)
        }
    }

    // Delivers a new value for sElement. If that variable appears in this frame's IP or Port and
    // the resolved address changed, the shared socket is recreated. Every element then gets the
    // update, inside one task on the UI thread.
    fun update(sElement: String, sValue: String) {
        if (oIPCServer != null) {
            // update server IP&Port in case some of its elements equalle of requested element
            val sVar = sElement.removePrefix("VAR$sServerDelimiter")   // "VAR<delimiter>IP" names {IP}
            if ((sServerIP.contains("{$sVar}") && (oIPCServer?.sIP != fnGetVar(sServerIP))) ||
                    (sServerPort.contains("{$sVar}") && (oIPCServer?.sPort != fnGetVar(sServerPort)))) {
                oIPCServer?.destroy()
                oIPCServer = SocketObject(cSOCKET_SRV, sServerIP, sServerPort)
            }
        }
        appContext.runOnUiThread {
            if (aPics.isNotEmpty()) {
                repeat(aPics.size) {
                    aPics[it].update(sElement, sValue)
                }
            }
            if (aTxts.isNotEmpty()) {
                repeat(aTxts.size) {
                    aTxts[it].update(sElement, sValue)
                }
            }
            if (aSliders.isNotEmpty()) {
                repeat(aSliders.size) {
                    aSliders[it].update(sElement, sValue)
                }
            }
            if (aTPickers.isNotEmpty()) {
                repeat(aTPickers.size) {
                    aTPickers[it].update(sElement, sValue)
                }
            }
            if (aRGBs.isNotEmpty()) {
                repeat(aRGBs.size) {
                    aRGBs[it].update(sElement, sValue)
                }
            }
            if (aCams.isNotEmpty()) {
                repeat(aCams.size) {
                    aCams[it].update(sElement, sValue)
                }
            }
            if (aLists.isNotEmpty()) {
                repeat(aLists.size) {
                    aLists[it].update(sElement, sValue)
                }
            }
        }
    }

    // Slides the layer in or out along iAnimationDirection 1 to 4, over fElementsAnimationSpeed
    // seconds. If fBackgroundAnimationSpeed is above 0 the shadow fades separately; otherwise it
    // slides with the layout. Showing ends with a restack, unlock and value request. Hiding ends
    // invisible, and with bCloseDontHide it also destroys the content.
    fun move(iShow: Int) {
        bLocked = true
        bLeaveAfterAnimation = false
        // The layer is made visible but transparent right away, before the UI task sets its start
        // position, so it does not flash at the old spot.
        if (iShow == cFRAME_SHOW) {
            appContext.aShadows[iLayer].alpha = 0f
            appContext.aLayouts[iLayer].alpha = 0f
            appContext.aShadows[iLayer].visibility = View.VISIBLE
            appContext.aLayouts[iLayer].visibility = View.VISIBLE
        }
        appContext.runOnUiThread {
            // A one-element array shared by the layout and shadow end actions, so only the first
            // of them to finish schedules destroyObjects.
            val bFrameDeleteStarted = BooleanArray(1) // protect from double calls destroyObjects()
            if (fBackgroundAnimationSpeed > 0) {
                appContext.aShadows[iLayer].alpha = if (iShow == cFRAME_SHOW) 0f else 1f// set transparent before animation if show, keep value for hide
                appContext.aShadows[iLayer].animate()
                        .alpha(if (iShow == cFRAME_SHOW) 1f else 0f)
                        .setStartDelay(if (iShow == cFRAME_SHOW) 0 else ((fElementsAnimationSpeed-fBackgroundAnimationSpeed)*1000).toLong())
                        .setDuration((fBackgroundAnimationSpeed*1000).toLong())
                        .withEndAction {
                            if (bLeaveAfterAnimation) {
                                // constructor in Frame was called before this animation ends
                                appContext.aShadows[iLayer].alpha = 1f
                                appContext.aShadows[iLayer].visibility = View.VISIBLE
                            } else {
                                if (iShow == cFRAME_HIDE) { appContext.aShadows[iLayer].visibility = View.INVISIBLE }
                            }
                        }.start()
            }
            when (iAnimationDirection) { // 0 - fade, 1 - look into up, 2 - look into right, 3 - look into down, 4 - look into left
                1 -> { // look into up
                        var fy = 0f
                        if (iShow == cFRAME_HIDE) {
                            // For example, fTop 100 and fHeight 800 give -900, which puts the
                            // whole frame above the screen.
                            fy = 0 -(fTop+fHeight) //move out
                        }
                        else if (iShow == cFRAME_SHOW) {
                            appContext.aLayouts[iLayer].y = 0 -(fTop+fHeight) //move in
                            if (fBackgroundAnimationSpeed <= 0) {
                                appContext.aShadows[iLayer].y = 0 -(fTop+fHeight)// set out position before start animation
                            }
                            fy = fTop
                        }
                        // Opacity is restored because a show made the layout transparent at the
                        // start.
                        appContext.aLayouts[iLayer].alpha = 1f
                        appContext.aLayouts[iLayer].animate().y(fy).setDuration((fElementsAnimationSpeed*1000).toLong()).withEndAction {
                                moveLayoutEndAlongYUp(iShow, bFrameDeleteStarted)
                            }.start()
                        // With no separate fade, the shadow slides with the layout over the same
                        // duration.
                        if (fBackgroundAnimationSpeed <= 0) {
                            appContext.aShadows[iLayer].alpha = 1f // set opaque before animation because if fBackgroundAnimationSpeed set than it was transparent already
                            appContext.aShadows[iLayer].animate().y(fy).setDuration((fElementsAnimationSpeed*1000).toLong()).withEndAction {
                                    moveShadowEndAlongYUp(iShow, bFrameDeleteStarted)
                                }.start()
                        }
                    }
                2 -> { // look into right
                        var fx = 0f
                        if (iShow == cFRAME_HIDE) {
                            // For example, fLeft 0 and fWidth 1080 give 1080, which is just past
                            // the right edge of the screen.
                            fx = fLeft+fWidth //move out
                        }
                        else if (iShow == cFRAME_SHOW) {
                            appContext.aLayouts[iLayer].x = fLeft+fWidth //move in
                            if (fBackgroundAnimationSpeed <= 0) {
                                appContext.aShadows[iLayer].x = fLeft+fWidth// set out position before start animation
                            }
                            fx = fLeft
                        }
                        appContext.aLayouts[iLayer].alpha = 1f
                        appContext.aLayouts[iLayer].animate().x(fx).setDuration((fElementsAnimationSpeed*1000).toLong()).withEndAction {
                                moveLayoutEndAlongXRight(iShow, bFrameDeleteStarted)
                            }.start()
                        if (fBackgroundAnimationSpeed <= 0) {
                            appContext.aShadows[iLayer].alpha = 1f // set opaque before animation because if fBackgroundAnimationSpeed set than it was transparent already
                            appContext.aShadows[iLayer].animate().x(fx).setDuration((fElementsAnimationSpeed*1000).toLong()).withEndAction {
                                    moveShadowEndAlongXRight(iShow, bFrameDeleteStarted)
                                }.start()
                        }
                    }
                3 -> { // look into down
                        var fy = 0f
                        if (iShow == cFRAME_HIDE) {
                            // Moves out below its own bottom edge, at fTop + fHeight.
                            fy = fTop+fHeight //move out
                        }
                        else if (iShow == cFRAME_SHOW) {
                            appContext.aLayouts[iLayer].y = fTop+fHeight //move in
                            if (fBackgroundAnimationSpeed <= 0) {
                                appContext.aShadows[iLayer].y = fTop+fHeight// set out position before start animation
                            }
                            fy = fTop
                        }
                        appContext.aLayouts[iLayer].alpha = 1f
                        appContext.aLayouts[iLayer].animate().y(fy).setDuration((fElementsAnimationSpeed*1000).toLong()).withEndAction {
                                moveLayoutEndAlongYDown(iShow, bFrameDeleteStarted)
                            }.start()
                        if (fBackgroundAnimationSpeed <= 0) {
                            appContext.aShadows[iLayer].alpha = 1f // set opaque before animation because if fBackgroundAnimationSpeed set than it was transparent already
                            appContext.aShadows[iLayer].animate().y(fy).setDuration((fElementsAnimationSpeed*1000).toLong()).withEndAction {
                                    moveShadowEndAlongYDown(iShow, bFrameDeleteStarted)
                                }.start()
                        }
                    }
                4 -> { // look into left
                        var fx = 0f
                        if (iShow == cFRAME_HIDE) {
                            // Mirrors direction 2 and leaves past the left edge.
                            fx = 0 -(fLeft+fWidth)  //move out
                        }
                        else if (iShow == cFRAME_SHOW) {
                            appContext.aLayouts[iLayer].x = 0 -(fLeft+fWidth) //move in
                            if (fBackgroundAnimationSpeed <= 0) {
                                appContext.aShadows[iLayer].x = 0 -(fLeft+fWidth)// set out position before start animation
                            }
                            fx = fLeft
                        }
                        appContext.aLayouts[iLayer].alpha = 1f
                        appContext.aLayouts[iLayer].animate().x(fx).setDuration((fElementsAnimationSpeed*1000).toLong()).withEndAction {
                                moveLayoutEndAlongXLeft(iShow, bFrameDeleteStarted)
                            }.start()
                        if (fBackgroundAnimationSpeed <= 0) {
                            appContext.aShadows[iLayer].alpha = 1f // set opaque before animation because if fBackgroundAnimationSpeed set than it was transparent already
                            appContext.aShadows[iLayer].animate().x(fx).setDuration((fElementsAnimationSpeed*1000).toLong()).withEndAction {
                                    moveShadowEndAlongXLeft(iShow, bFrameDeleteStarted)
                                }.start()
                        }
                    }
            }
        }
    }

    // End action for the layout slide. If a create ran in the meantime, the layer is kept visible.
    // A hide makes it invisible, then either schedules destroyObjects 100 ms later, once per move
    // call, or unlocks. A show restacks, unlocks and requests fresh values.
    private fun moveLayoutEndAlongYUp(iShow: Int, frameDeleteStarted: BooleanArray) {
        if (bLeaveAfterAnimation) {
            // constructor in Frame was called before this animation ends
            appContext.aLayouts[iLayer].alpha = 1f
            appContext.aLayouts[iLayer].visibility = View.VISIBLE
        } else {
            when (iShow) {
                cFRAME_HIDE -> { // hide
                    appContext.aLayouts[iLayer].visibility = View.INVISIBLE
                    appContext.aLayouts[iLayer].alpha = 0f
                    if (bCloseDontHide && !frameDeleteStarted[0]) {
                        frameDeleteStarted[0] = true
                        Handler(Looper.getMainLooper()).postDelayed({ destroyObjects() }, 100) // pause delay only after animation only if we are removing frame
                    }
                    else { bLocked = false }
                }
                cFRAME_SHOW -> { // show
                    fnSortFramesByZorder()
                    bLocked = false
                    fnRequestValuesFromServer(iLayer)
                }
            }
        }
    }
    // End action for the shadow slide. A hide makes the shadow invisible and schedules
    // destroyObjects only if the layout's end action has not already done so. A show needs no step
    // here.
    private fun moveShadowEndAlongYUp(iShow: Int, frameDeleteStarted: BooleanArray) {
        if (bLeaveAfterAnimation) {
            // constructor in Frame was called before this animation ends
            appContext.aShadows[iLayer].alpha = 1f
            appContext.aShadows[iLayer].visibility = View.VISIBLE
        } else {
            when (iShow) {
                cFRAME_HIDE -> { // hide
                    appContext.aShadows[iLayer].alpha = 0f
                    appContext.aShadows[iLayer].visibility = View.INVISIBLE
                    if (bCloseDontHide && !frameDeleteStarted[0]) {
                        frameDeleteStarted[0] = true
                        Handler(Looper.getMainLooper()).postDelayed({ destroyObjects() }, 100) // pause delay only after animation only if we are removing frame
                    }
                }
            }
        }
    }
    // The same steps as moveLayoutEndAlongYUp, for a horizontal slide to the right.
    private fun moveLayoutEndAlongXRight(iShow: Int, frameDeleteStarted: BooleanArray) {
        if (bLeaveAfterAnimation) {
            // constructor in Frame was called before this animation ends
            appContext.aLayouts[iLayer].alpha = 1f
            appContext.aLayouts[iLayer].visibility = View.VISIBLE
        } else {
            when (iShow) {
                cFRAME_HIDE -> { // hide
                    appContext.aLayouts[iLayer].visibility = View.INVISIBLE
                    appContext.aLayouts[iLayer].alpha = 0f
                    if (bCloseDontHide && !frameDeleteStarted[0]) {
                        frameDeleteStarted[0] = true
                        Handler(Looper.getMainLooper()).postDelayed({ destroyObjects() }, 100) // pause delay only after animation only if we are removing frame
                    }
                    else { bLocked = false }
                }
                cFRAME_SHOW -> { // show
                    fnSortFramesByZorder()
                    bLocked = false
                    fnRequestValuesFromServer(iLayer)
                }
            }
        }
    }
    // The same steps as moveShadowEndAlongYUp, for the shadow's slide to the right.
    private fun moveShadowEndAlongXRight(iShow: Int, frameDeleteStarted: BooleanArray) {
        if (bLeaveAfterAnimation) {
            // constructor in Frame was called before this animation ends
            appContext.aShadows[iLayer].alpha = 1f
            appContext.aShadows[iLayer].visibility = View.VISIBLE
        } else {
            when (iShow) {
                cFRAME_HIDE -> { // hide
                    appContext.aShadows[iLayer].alpha = 0f
                    appContext.aShadows[iLayer].visibility = View.INVISIBLE
                    if (bCloseDontHide && !frameDeleteStarted[0]) {
                        frameDeleteStarted[0] = true
                        Handler(Looper.getMainLooper()).postDelayed({ destroyObjects() }, 100) // pause delay only after animation only if we are removing frame
                    }
                }
            }
        }
    }
    // The same steps as moveLayoutEndAlongYUp, for a slide downwards.
    private fun moveLayoutEndAlongYDown(iShow: Int, frameDeleteStarted: BooleanArray) {
        if (bLeaveAfterAnimation) {
            // constructor in Frame was called before this animation ends
            appContext.aLayouts[iLayer].alpha = 1f
            appContext.aLayouts[iLayer].visibility = View.VISIBLE
        } else {
            when (iShow) {
                cFRAME_HIDE -> { // hide
                    appContext.aLayouts[iLayer].visibility = View.INVISIBLE
                    appContext.aLayouts[iLayer].alpha = 0f
                    if (bCloseDontHide && !frameDeleteStarted[0]) {
                        frameDeleteStarted[0] = true
                        Handler(Looper.getMainLooper()).postDelayed({ destroyObjects() }, 100) // pause delay only after animation only if we are removing frame
                    }
                    else { bLocked = false }
                }
                cFRAME_SHOW -> { // show
                    fnSortFramesByZorder()
                    bLocked = false
                    fnRequestValuesFromServer(iLayer)
                }
            }
        }
    }
    // The same steps as moveShadowEndAlongYUp, for the shadow's slide downwards.
    private fun moveShadowEndAlongYDown(iShow: Int, frameDeleteStarted: BooleanArray) {
        if (bLeaveAfterAnimation) {
            // constructor in Frame was called before this animation ends
            appContext.aShadows[iLayer].alpha = 1f
            appContext.aShadows[iLayer].visibility = View.VISIBLE
        } else {
            when (iShow) {
                cFRAME_HIDE -> { // hide
                    appContext.aShadows[iLayer].alpha = 0f
                    appContext.aShadows[iLayer].visibility = View.INVISIBLE
                    if (bCloseDontHide && !frameDeleteStarted[0]) {
                        frameDeleteStarted[0] = true
                        Handler(Looper.getMainLooper()).postDelayed({ destroyObjects() }, 100) // pause delay only after animation only if we are removing frame
                    }
                }
            }
        }
    }
    // The same steps as moveLayoutEndAlongYUp, for a slide to the left.
    private fun moveLayoutEndAlongXLeft(iShow: Int, frameDeleteStarted: BooleanArray) {
        if (bLeaveAfterAnimation) {
            // constructor in Frame was called before this animation ends
            appContext.aLayouts[iLayer].alpha = 1f
            appContext.aLayouts[iLayer].visibility = View.VISIBLE
        } else {
            when (iShow) {
                cFRAME_HIDE -> { // hide
                    appContext.aLayouts[iLayer].visibility = View.INVISIBLE
                    appContext.aLayouts[iLayer].alpha = 0f
                    if (bCloseDontHide && !frameDeleteStarted[0]) {
                        frameDeleteStarted[0] = true
                        Handler(Looper.getMainLooper()).postDelayed({ destroyObjects() }, 100) // pause delay only after animation only if we are removing frame
                    }
                    else { bLocked = false }
                }
                cFRAME_SHOW -> { // show
                    fnSortFramesByZorder()
                    bLocked = false
                    fnRequestValuesFromServer(iLayer)
                }
            }
        }
    }
    // The same steps as moveShadowEndAlongYUp, for the shadow's slide to the left.
    private fun moveShadowEndAlongXLeft(iShow: Int, frameDeleteStarted: BooleanArray) {
        if (bLeaveAfterAnimation) {
            // constructor in Frame was called before this animation ends
            appContext.aShadows[iLayer].alpha = 1f
            appContext.aShadows[iLayer].visibility = View.VISIBLE
        } else {
            when (iShow) {
                cFRAME_HIDE -> { // hide
                    appContext.aShadows[iLayer].alpha = 0f
                    appContext.aShadows[iLayer].visibility = View.INVISIBLE
                    if (bCloseDontHide && !frameDeleteStarted[0]) {
                        frameDeleteStarted[0] = true
                        Handler(Looper.getMainLooper()).postDelayed({ destroyObjects() }, 100) // pause delay only after animation only if we are removing frame
                    }
                }
            }
        }
    }

    // Pinch zoom for frames larger than the screen on both axes. Zooming out stops at the fit
    // scale min(screenW/fWidth, screenH/fHeight). Zooming in is applied only while both scales are
    // below 1. The last scale is kept for the next buildFrame.
    inner class FrameOnScaleGestureListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
                val zoom = detector.scaleFactor
                val rect = Rect() // check coordinates before zoom start
                appContext.aLayouts[iLayer].getGlobalVisibleRect(rect)

                // For example, with a 1080x1920 screen and a 2160x2400 frame the fit scale is 0.5.
                // A scale of 0.48 during zoom-out is set back to 0.5.
                if ((zoom < 1) && ((appContext.aLayouts[iLayer].scaleX < (if ((iSystemScreenWidth / fWidth) < (iSystemScreenHeight / fHeight)) iSystemScreenWidth/fWidth else iSystemScreenHeight/fHeight))   )) {
                    appContext.aLayouts[iLayer].scaleX = (if ((iSystemScreenWidth / fWidth) < (iSystemScreenHeight / fHeight)) iSystemScreenWidth/fWidth else iSystemScreenHeight/fHeight)// do not allow to much scale out
                    appContext.aLayouts[iLayer].scaleY = (if ((iSystemScreenWidth / fWidth) < (iSystemScreenHeight / fHeight)) iSystemScreenWidth/fWidth else iSystemScreenHeight/fHeight)// do not allow to much scale out
                    return false
                }
                else if ((zoom < 1) && (appContext.aLayouts[iLayer].scaleX > (if ((iSystemScreenWidth / fWidth) < (iSystemScreenHeight / fHeight)) iSystemScreenWidth/fWidth else iSystemScreenHeight/fHeight))){ }
                else if (!((zoom > 1) && (appContext.aLayouts[iLayer].scaleX < 1) && (appContext.aLayouts[iLayer].scaleY < 1))) { return true } // zoom in only while current scale is smaller than 1

                appContext.aLayouts[iLayer].scaleX *= zoom
                appContext.aLayouts[iLayer].scaleY *= zoom

                return false
        }
        override fun onScaleEnd(detector: ScaleGestureDetector) {
            // buildFrame uses this when {ScaleLevel} is empty.
            fPreviousDesktopZoom = appContext.aLayouts[iLayer].scaleX
        }
        override fun onScaleBegin(detector: ScaleGestureDetector) : Boolean {
            return true
        }
    }
}
