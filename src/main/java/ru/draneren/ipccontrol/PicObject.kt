/*
 * Turns one JSON element of a frame into a touchable picture. init parses the position, the In,
 * Vis and Dis bindings and the Dn commands; create() adds an ImageView to the frame's layout; a
 * worker thread then loads the picture set. Pictures live in two parallel lists, aPics for normal
 * and aPicsH for highlighted, and show() picks between them by index, with highlighted indexes
 * offset by cPicH. A press locks the frame's touch slot, highlights the picture and starts repeat
 * or long-press runnables on the main looper, and fnActionUp undoes this and fires the click.
 * Server values arrive through update(), which routes them to updateVis, updateDis or updateIn,
 * and each of these paths ends in updateIn choosing the picture; refresh() queues the bound
 * expressions into aServerCommands.
 */
package ru.draneren.ipccontrol

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.toBitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.io.File
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import org.json.JSONObject
import org.linphone.mediastream.video.capture.CaptureTextureView

/**
 * Picture indexes used by the comparisons in updateIn: cPic0 is shown when the condition fails or
 * no value is known, and cPic1 when it holds.
 */
const val cPic0 = 0						
const val cPic1 = 1
/**
 * Offset that show() subtracts to read from aPicsH instead of aPics; for example, 10003 shows
 * highlighted picture 3.
 */
const val cPicH = 10000
/**
 * Press types kept in iPressType and passed to clicked(). cNONE means no press is active, and both
 * runnables stop re-posting once they see it.
 */
const val cNONE = -1
const val cDN = 0
const val cREP = 2
const val cLONG = 1

//*************************************************************************************
//                                                                                    *
//  PicObject class                                                                   *
//                                                                                    *
//*************************************************************************************

class PicObject (iLayer: Int, oElement: JSONObject, iPicObjNum: Int) {

    /**
     * Used as the view id and stored in the frame's iPicObjectTouched while this object is
     * pressed; stays -1 when Pic is empty.
     */
    private var iPicObjectNumber    = -1
    /**
     * Makes fnRemoveCallBacks act only once per press; ACTION_DOWN clears it again.
     */
    private var bCallBacksRemoved   = false

    private var sLeft               = ""
    private var sTop                = ""
    private var sHeight             = ""
    private var sWidth              = ""
    /**
     * In, Vis and Dis are each a triple from the JSON: the source expression, a comparison code
     * (E, N, L or G) and the comparison values. The matching *Val field holds the last value
     * received.
     */
    private var sIn                 = ""
    private var sInVal              = ""
    private var sInEq               = ""
    /**
     * Commands for click, long press and repeat, taken from the Dn array; an empty string means
     * that kind of press does nothing.
     */
    var sDn                         = ""
    var sLong                       = ""
    var sRep                        = ""
    private var sVis                = ""
    private var sVisVal             = ""
    private var sVisEq              = ""
    private var sDis                = ""
    private var sDisVal             = ""
    private var sDisEq              = ""

    var iPressType                  = 0  // values: -1 = released; 0 = click; 1 = long press; 2 = first repeat
    /**
     * Set on ACTION_DOWN; the long-press runnable measures elapsed time from it.
     */
    var lPressedEventTime           = 0L

    var bSipVideoFrame              = false
    var bSipPreviewFrame            = false

    private val hPicRepHandler      = Handler(Looper.getMainLooper())       //for repeatable actions
    /**
     * Runs the repeat command and re-posts itself every iRepeatCmdTime ms until fnActionUp sets
     * iPressType to cNONE or fnRemoveCallBacks removes it.
     */
    private val rPicRepRunnable: Runnable = Runnable {                                //repeatable action
        clicked(cREP)
        if (iPressType != cNONE) {
            hPicRepHandler.postDelayed(rPicRepRunnable, iRepeatCmdTime)
        }
    }

    private val hPicLongHandler     = Handler(Looper.getMainLooper())       //for long press actions
    /**
     * Polls every 100 ms after the press. Once iLongPressTime has passed it switches iPressType to
     * cLONG, so fnActionUp no longer fires the plain click, and it runs the long command once
     * without re-posting.
     */
    private val rPicLongRunnable: Runnable = Runnable {                               //long press action
        if (System.currentTimeMillis() - lPressedEventTime >= iLongPressTime) {
            iPressType = cLONG                                              //long press event
            clicked(cLONG)
        }
        else if (iPressType != cNONE) {
            hPicLongHandler.postDelayed(rPicLongRunnable, 100)
        }
    }

    /**
     * Assigned in create(), which init calls only when Pic is not empty.
     */
    lateinit var viewObj: ImageView

    var sPic                        = ""                                    //path to the Pic0 file in the initial frame folder

    /**
     * Slot 0 holds Pic0, then come the _1.._9 pictures, then the optional N and D pictures.
     * Entries stay null until Glide delivers them.
     */
    var aPics: MutableList<Bitmap?> = mutableListOf()                       //picture array
    var aPicsH: MutableList<Bitmap?> = mutableListOf()                      //highlighted picture array

    /**
     * True once create() returned true; the pictures may still be loading.
     */
    var bLoaded: Boolean            = false
    /**
     * Starts true whenever a Dis expression exists, until updateDis evaluates it.
     */
    private var bDisabled: Boolean  = false
    /**
     * Starts true only when there is no Vis expression; updateVis decides after that.
     */
    private var bVisible: Boolean   = false

    private var iFrameLayer         = 0
    private var fHeightCoeff        = 0f
    private var fWidthCoeff         = 0f

    /**
     * Rounded to whole pixels in init. A width or height of 0 makes create() use Pic0's own size.
     */
    var fLeft                       = 0f //pixels
    var fTop                        = 0f //pixels
    var fWidth                      = 0f //pixels
    var fHeight                     = 0f //pixels

    /**
     * Filled by splitting the comma-separated JSON text, so an empty text gives a one-element list
     * holding "", never null after a successful init.
     */
    private var aInEqVal            : List<String>? = null    //array with values for comparison with the LVIn value
    private var aVisEqVal           : List<String>? = null    //array with values for comparison with the LVVis value
    private var aDisEqVal           : List<String>? = null    //array with values for comparison with the LVDis value

    private var bVibroDn            = false //Vibro on touch action Dn
    private var bVibroLong          = false //Vibro on touch action Long
    private var bVibroRep           = false //Vibro on touch action Rep

    //picture index: below 10000 - png file number index starting from 0
    //10000 and greater - png_ file (highlighted on touch version).

    private var iPicN               = 0                 //Not available picture number
    /**
     * init sets this to -1; it stays -1 without a D picture, and updateIn then shows Pic0 for a
     * disabled object.
     */
    private var iPicD               = 0                 //Disabled picture number
    private var iPicOnScreen        = 0

    /**
     * Loads one picture file with Glide and stores it at the slot given by iPicType. Indexes below
     * cPicH go to aPics and the rest go to aPicsH at iPicType - cPicH, so the slot must already
     * exist, which fnLoadImages ensures. submit().get() blocks until the load ends, which is why
     * the calls run on the worker thread started in init, one picture after another.
     */
    private fun fnLoadImage (sPath: String, iPicType: Int) {
        try {
            val oImage = File (appContext.filesDir.toString()+"/IPC/"+sPath)

            // A missing file is skipped without a message; its slot stays null, and show() then
            // falls back to the N picture.
            if (!oImage.exists()) {
                return
            }

            val sImageFile = appContext.filesDir.toString()+"/IPC/"+sPath
            Glide.with(appContext.applicationContext)
                .load (sImageFile)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed (e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                        Log.e("IPC ---", "PicObject error fnLoadImage " + sPath)
                        fnMessageBox("Picture object: error loading Pic "+sPath, cDIALOG_DOWNLOAD_RETRY)
                        // Returning true tells Glide the failure is already handled here.
                        return true //failure is handled here
                    }

                    override fun onResourceReady (   resource: Drawable,
                                                     model: Any,
                                                     target: Target<Drawable>?,
                                                     dataSource: DataSource,
                                                     isFirstResource: Boolean) : Boolean {

                        // Only the first resource of the request is stored; later ones are left to
                        // Glide's default handling.
                        if (!isFirstResource) return false

                        try {
                            when {
                                iPicType == cPic0 -> {
                                    //initial fnLoadImage is called with PicType == 0
                                    aPics [cPic0] = resource.toBitmap()
                                    // updateIn changes the view, so it is posted to the main
                                    // looper rather than run on the listener's thread; this makes
                                    // Pic0 appear before the other pictures are loaded.
                                    val hHandler = Handler(Looper.getMainLooper())
                                    hHandler.post {
                                        updateIn("")
                                    }
                                }
                                iPicType < cPicH ->
                                    aPics [iPicType] = resource.toBitmap()                  //Normal picture
                                else ->
                                    aPicsH [iPicType - cPicH] = resource.toBitmap()         //Highlighted picture
                            }
                        }
                        catch (e:Exception) {
                            Log.e("IPC ---", "PicObject error fnLoadImage " + sPath + " iPicType = " + iPicType + "\n" + e)
                        }

                        // The bitmap is already stored in the list, so returning true keeps Glide
                        // from passing it to the target.
                        return true
                    }
                }).submit().get()
        }
        catch (e:Exception) {
            Log.e("IPC ---", "PicObject error fnLoadImage Exception\n" + e)
        }

        return
        //end fnLoadImage
    }

    /**
     * Builds the picture lists from the Pic0 path. Only a path ending in _0.png gets companions,
     * all named from the same prefix: _0_.png is the highlighted Pic0, _1.png to _9.png are
     * further pictures with optional _1_.png highlights, and N.png and D.png are the not-available
     * and disabled pictures.
     */
    private fun fnLoadImages () {

        try {
            // Without the Pic0 file, nothing is loaded and both lists stay empty.
            if (!File (appContext.filesDir.toString()+"/IPC/"+sPic).exists()) {
                fnMessageBox("PicObject: Pic0 field is empty. PicObject In: "+sIn+" Dn: "+sDn, cDIALOG_DOWNLOAD_RETRY)
                return
                }

            // Reserves slot 0 in both lists before loading, because fnLoadImage assigns by index.
            aPics.add(null)
            aPicsH.add(null)

          fnLoadImage (sPic, cPic0)                //initial Pic

            // Runs after the blocking Pic0 load, so aPics[0] is already set if it loaded; a
            // _0_.png file found next overwrites this copy.
            aPicsH [cPic0] = aPics [cPic0]              //initial highlight is the same as normal

            // For example, "R_0.png" gives the prefix "R_", and the files looked for become
            // "R_0_.png", "R_1.png", "R_N.png" and so on.
            val sPicPart = if (sPic.endsWith("_0.png")) sPic.substringBefore("0.png") else ""

            // Without the _0.png suffix only slot 0 exists, iPicN keeps its starting value 0 and
            // iPicD stays -1.
            if (sPicPart.isNotEmpty()) {

                if (File(appContext.filesDir.toString() + "/IPC/" + sPicPart + "0_.png").exists()) {
                    fnLoadImage(sPicPart + "0_.png", cPicH)     //"+0" image is highlighted
                }

                // Each file found adds one slot to both lists before loading into slot iPicNum;
                // without a highlight file the normal bitmap is reused.
                for (iPicNum in 1..9) {
                    if (File(appContext.filesDir.toString() + "/IPC/" + sPicPart + iPicNum.toString() + ".png").exists()) {

                        aPics.add(null)
                        aPicsH.add(null)

                        fnLoadImage (sPicPart + iPicNum.toString() + ".png", iPicNum)

                        if (File(appContext.filesDir.toString() + "/IPC/" + sPicPart + iPicNum.toString() + "_.png").exists())
                            fnLoadImage (sPicPart + iPicNum.toString() + "_.png", iPicNum+cPicH)
                        else
                            aPicsH [iPicNum] = aPics [iPicNum]
                    }
                }
                //R_N is the 'not available' picture; without it the last loaded picture is used
                if (File(appContext.filesDir.toString() + "/IPC/" + sPicPart + "N" + ".png").exists()) {

                    aPics.add(null)
                    aPicsH.add(null)
                    // The N picture takes the next free slot; for example, with R_0 to R_2 loaded
                    // it becomes index 3.
                    iPicN = aPics.size - 1
                    fnLoadImage(sPicPart + "N.png", iPicN)
                    if (File(appContext.filesDir.toString() + "/IPC/" + sPicPart + "N_" + ".png").exists())
                        fnLoadImage(sPicPart + "N_.png", iPicN + cPicH)
                    else
                        aPicsH [iPicN] = aPics [iPicN]
                }
                else {
                    iPicN = aPics.size - 1
                }

                //R_D is optional
                if (File(appContext.filesDir.toString() + "/IPC/" + sPicPart + "D" + ".png").exists()) {
                    // The D picture is added to aPics only, because updateIn shows it through the
                    // normal, non-highlighted path.
                    aPics.add(null)
                    iPicD = aPics.size - 1
                    fnLoadImage(sPicPart + "D.png", iPicD)
                }
            }
        }
        catch (e:Exception) {
            Log.e("IPC ---", "PicObject error fnLoadImages " + appContext.filesDir.toString() + "/IPC/" + sPic + "\n" + e)
        }

        return
    }

    /**
     * Builds the ImageView, sizes and places it, installs the touch listener, and queues adding it
     * (plus any SIP video surface) to the frame's layout on the UI thread. It returns false only
     * when an exception is thrown before that. The picture itself is set later, through updateIn.
     */
    private fun create() : Boolean {
        try {

            // When the JSON gave no size, Pic0's own pixel size is used.
            if (fWidth==0f || fHeight==0f) {
                val bitmapFactoryOptions = BitmapFactory.Options()
                bitmapFactoryOptions.inJustDecodeBounds = true
                //only the bounds are decoded into the options, no bitmap is returned
                BitmapFactory.decodeFile(appContext.filesDir.toString() + "/IPC/" + sPic, bitmapFactoryOptions)
                fWidth = bitmapFactoryOptions.outWidth.toFloat()
                fHeight = bitmapFactoryOptions.outHeight.toFloat()
            }

            viewObj = ImageView(appContext)

            viewObj.id = iPicObjectNumber

            viewObj.x = fLeft
            viewObj.y = fTop

            // INVISIBLE, not GONE, so a hidden picture still keeps its place in the layout.
            viewObj.visibility = if (bVisible) View.VISIBLE else View.INVISIBLE

            viewObj.isEnabled = true

            // FIT_XY stretches every picture to exactly this box, whatever its aspect ratio.
            val layoutParams = ConstraintLayout.LayoutParams(fWidth.toInt(), fHeight.toInt())
            viewObj.layoutParams = layoutParams

            viewObj.scaleType = ImageView.ScaleType.FIT_XY
            viewObj.adjustViewBounds = false

            if (bVibroDn || bVibroLong || bVibroRep) {
                viewObj.isHapticFeedbackEnabled  = true
            }

            // Keeps the system's force-dark mode from recoloring the pictures on Android 10 and
            // later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                viewObj.isForceDarkAllowed = false
            }

            // Only ACTION_UP and the overlap case below return true; every other event returns
            // false and is not consumed by this view.
            viewObj.setOnTouchListener { _, event ->
                when(event.action){

                    // The frame's touched-object fields act as one touch lock per layer, so a
                    // press starts only when the object is enabled and no picture, text, camera,
                    // list or RGB object of the frame is held.
                    MotionEvent.ACTION_DOWN -> {
                        //only when no other object of the frame is being touched
                        if (!bDisabled &&
                            !(aFrames[iFrameLayer].iPicObjectTouched != -1
                                    ||  aFrames[iFrameLayer].iTxtObjectTouched  != -1
                                    ||  aFrames[iFrameLayer].iCamObjectTouched  != -1
                                    ||  aFrames[iFrameLayer].iListObjectTouched != -1
                                    ||  aFrames[iFrameLayer].iRgbObjectTouched  != -1)
                            ) {

                            // An object without commands never takes the lock or highlights.
                            if (sDn.isNotEmpty() || sLong.isNotEmpty() || sRep.isNotEmpty()) { //if there is at least one command to be populated

                                Log.i("IPC ---", "PicObject: ACTION_DOWN")
                                // Takes the frame's touch lock; fnActionUp releases it.
                                aFrames[iFrameLayer].iPicObjectTouched = iPicObjectNumber

                                bCallBacksRemoved = false

                                lPressedEventTime = System.currentTimeMillis()

                                // Shows the highlighted version of the current picture, or the N
                                // picture when that version does not exist.
                                fnSetStateToHighlight()

                                if (sDn.isNotEmpty()) {
                                    iPressType = cDN
                                }

                                // Repeat takes precedence over long press: when sRep is set, the
                                // long-press runnable is never started, and the first repeat fires
                                // right away on DOWN.
                                if (sRep.isNotEmpty()) {
                                    iPressType = cREP
                                    clicked(cREP) //first repeatable action
                                    // Pending runs are removed before posting, so a new press
                                    // never leaves two repeat loops running.
                                    hPicRepHandler.removeCallbacks(rPicRepRunnable)
                                    hPicRepHandler.postDelayed(rPicRepRunnable, iRepeatCmdTime)
                                }
                                else
                                if (sLong.isNotEmpty()) {
                                    if (iPressType == cNONE) iPressType = cLONG
                                    hPicLongHandler.removeCallbacks(rPicLongRunnable)

                                    // A delay of 0 starts the polling at once; the runnable itself
                                    // waits for iLongPressTime in 100 ms steps.
                                    hPicLongHandler.postDelayed(rPicLongRunnable, 0)
                                }

                                //a list or a circular seek bar under this picture keeps the touch
                                for (i in 0 until (viewObj.parent as ViewGroup).childCount){
                                    val childView = (viewObj.parent as ViewGroup).getChildAt(i)
                                    // Matching is done on the class name text, so any view class
                                    // whose name contains either word counts.
                                    if (childView.javaClass.name.contains("RecyclerView", ignoreCase = true) ||
                                        childView.javaClass.name.contains("CircularSeekBar", ignoreCase = true)
                                        ) {

                                        // The overlap is tested in screen coordinates; consuming
                                        // the DOWN here keeps the event from going on.
                                        if (isViewOverlapping(childView, viewObj)) {
                                            return@setOnTouchListener true //means that original Touch event must stop
                                        }
                                    }
                                }
                            }
                        }
                    }
                    MotionEvent.ACTION_UP -> {

                        Log.i("IPC ---", "PicObject: ACTION_UP returned from FrameObject. PicObject number: "+iPicObjectNumber+" DN: "+sDn+" iFrameLayer "+iFrameLayer)
                        fnActionUp()
                        return@setOnTouchListener true //means that original Touch event must stop
                        }
                    }

                false
                //end setOnTouchListener
            }

            // The layout changes are posted to the UI thread, so create() returns true before the
            // view is actually added.
            appContext.runOnUiThread {

                appContext.aLayouts [iFrameLayer].addView(viewObj)

                // For the two LOCAL:SIP inputs, a texture view of the same position and size is
                // added after the picture, so it is drawn above it. It is handed to the SIP core
                // as the remote video window or as the camera preview window, and the flags record
                // that this frame has one.
                if (oSipCore!=null) {
                    if (sIn == "LOCAL:SIPVIDEO") {

                        bSipVideoFrame = true
                        oSipCore?.bVideoFrameExist = true
                        oSipCore?.oTextureView = TextureView(appContext)
                        oSipCore?.oTextureView?.x = fLeft
                        oSipCore?.oTextureView?.y = fTop
                        appContext.aLayouts [iFrameLayer].addView(oSipCore?.oTextureView, fWidth.toInt(), fHeight.toInt())
                        oSipCore?.oCore?.setNativeVideoWindowId(oSipCore?.oTextureView)
                    }

                    else if (sIn == "LOCAL:SIPPREVIEW") {

                        bSipPreviewFrame = true
                        oSipCore?.bPreviewFrameExist = true
                        oSipCore?.oCaptureTextureView = CaptureTextureView(appContext)
                        oSipCore?.oCaptureTextureView?.x = fLeft
                        oSipCore?.oCaptureTextureView?.y = fTop
                        appContext.aLayouts [iFrameLayer].addView(oSipCore?.oCaptureTextureView, fWidth.toInt(), fHeight.toInt())
                        oSipCore?.oCore?.setNativePreviewWindowId(oSipCore?.oCaptureTextureView)
                        }
                    }
                }

                return true

            } catch (e: Exception) {
            Log.e("IPC ---", "PicObject: Exception\n" + e)
            return false
        }

        //end create
    }

    /**
     * Ends a press. It restores the normal picture and runs the Dn command only if the press is
     * still a plain click and the frame was not moved, so long presses, repeats and drags do not
     * also click. It then sets cNONE, which stops both runnables from re-posting, and frees the
     * frame's touch lock.
     */
    private fun fnActionUp() {

        Log.i("IPC ---", "PicObject: fnActionUp iPicObjectNumber "+ iPicObjectNumber)

        fnSetStateToNormal()

        if (iPressType == cDN && !aFrames[iFrameLayer].bFrameMoved) clicked(cDN)

        iPressType = cNONE

        aFrames[iFrameLayer].iPicObjectTouched = -1

    }

    /**
     * Position is required: its getJSONArray call is outside the try, so a missing key throws from
     * the constructor. A missing In, Vis, Dis or Dn array is caught instead, and every field after
     * it keeps its default.
     */
    init {

        sLeft               = ""
        sTop                = ""
        sHeight             = ""
        sWidth              = ""
        sIn                 = ""
        sInVal              = ""
        sInEq               = ""
        sDn                 = ""
        sLong               = ""
        sRep                = ""
        sVis                = ""
        sVisVal             = ""
        sVisEq              = ""
        sDis                = ""
        sDisVal             = ""
        sDisEq              = ""

        sPic                = ""
        aPics               = mutableListOf()
        aPicsH              = mutableListOf()
        // -1 marks no disabled picture and nothing shown yet.
        iPicD               = -1
        iPicOnScreen        = -1
        bLoaded             = false
        bDisabled           = false
        bVisible            = false

        iFrameLayer         = iLayer
        sPic                = ""                                    //path to the Pic0 file in the initial frame folder
        fHeightCoeff        = 0.0f
        fWidthCoeff         = 0.0f

        var sTmp: String

        val aPos            = oElement.getJSONArray("Position")
        try {
            sLeft   = aPos.optString(0)
            // Values are rounded, so "12.6" becomes 13.0. Negative sizes are clamped to 0, which
            // create() then replaces with the picture's own size. Non-numeric text throws and is
            // caught below.
            if (sLeft.isNotEmpty()) fLeft          = sLeft.toFloat().roundToInt().toFloat()
            sTop    = aPos.optString(1)
            if (sTop.isNotEmpty())  fTop           = sTop.toFloat().roundToInt().toFloat()
            sWidth  = aPos.optString(2)
            if (sWidth.isNotEmpty()) {
                fWidth         = sWidth.toFloat().roundToInt().toFloat()
                if (fWidth < 0) fWidth = 0.0f
            }
            sHeight = aPos.optString(3)
            if (sHeight.isNotEmpty()) {
                fHeight        = sHeight.toFloat().roundToInt().toFloat()
                if (fHeight < 0) fHeight = 0.0f
            }

            val aIn = oElement.getJSONArray("In")
            sTmp        = aIn.optString(0)
            sIn         = fnFillWithCPU(sTmp)
            sInEq       = aIn.optString(1)
            sTmp        = aIn.optString(2)
            // For example, "1,3" gives ["1", "3"].
            aInEqVal    = sTmp.split(",")

            val aVis = oElement.getJSONArray("Vis")
            sTmp        = aVis.optString(0)
            sVis        = fnFillWithCPU(sTmp)
            sVisEq      = aVis.optString(1)
            sTmp        = aVis.optString(2)
            aVisEqVal   = sTmp.split(",")

            val aDis = oElement.getJSONArray("Dis")
            sTmp        = aDis.optString(0)
            sDis        = fnFillWithCPU(sTmp)
            sDisEq      = aDis.optString(1)
            sTmp        = aDis.optString(2)
            aDisEqVal   = sTmp.split(",")

            val aDn  = oElement.getJSONArray("Dn")
            sTmp    = aDn.optString(0)
            sDn     = fnFillWithCPU(sTmp)

            sTmp        = aDn.optString(1)
            sLong       = fnFillWithCPU(sTmp)

            sTmp        = aDn.optString(2)
            sRep        = fnFillWithCPU(sTmp)

            // Vibration flags are read from slots 3 to 5 and compared with the string "1", so only
            // a JSON string "1" turns them on; a JSON number 1 compares unequal.
            if (aDn.length () > 3) {
                bVibroDn    = aDn.get(3) == "1"
            }
            if (aDn.length () > 4) {
                bVibroLong  = aDn.get(4) == "1"
            }
            if (aDn.length () > 5) {
                bVibroRep   = aDn.get(5) == "1"
            }

            // These starting states hold until the first updateDis or updateVis call evaluates the
            // expression.
            bDisabled   = sDis.isNotEmpty()
            bVisible    = sVis.isEmpty()

            sTmp                = oElement.optString("Pic")
            sPic                = fnGetVar(sTmp)
            // Backslashes are turned into forward slashes because the path is appended to the
            // app's files directory.
            sPic                = sPic.replace("\\", "/")
        }
        catch (e: Exception) {
            Log.e("IPC ---", "PicObject: init error.\n" + e)
        }

        // With an empty Pic, no view is created, bLoaded stays false and iPicObjectNumber stays
        // -1.
        if (sPic.isEmpty()) {
            fnMessageBox("PicObject: Pic0 field is empty. PicObject In: "+sIn+" Dn: "+sDn, cDIALOG_DOWNLOAD_RETRY)
        }

        else {
            iPicObjectNumber    = iPicObjNum

            bLoaded = create()

            if (bLoaded) {
                // The pictures load on a separate thread because each fnLoadImage call blocks
                // until its picture is decoded.
                thread {
                    fnLoadImages()
                    // A value that came while the pictures loaded is drawn again with all of them
                    Handler(Looper.getMainLooper()).post { updateIn("") }
                }
            }
        }

        //end init
    }

    /**
     * Stops the pending repeat or long-press runnable, choosing between them the same way
     * ACTION_DOWN did. It acts at most once until the next ACTION_DOWN and does not change
     * iPressType.
     */
    fun fnRemoveCallBacks() {
        if (bCallBacksRemoved) return
        bCallBacksRemoved = true

        Log.i("IPC ---", "PicObject: fnRemoveCallBacks")

        // if there is a repeat command
        if (sRep.isNotEmpty()) {
            hPicRepHandler.removeCallbacks(rPicRepRunnable)
        }
        else {
            // if there is a long press command
            if (sLong.isNotEmpty()) {
                hPicLongHandler.removeCallbacks(rPicLongRunnable)
            }
        }
    }

    /**
     * Both views are measured with UNSPECIFIED, so their desired sizes are compared, not their
     * laid-out sizes. The test is a strict rectangle intersection on screen; for example, a view
     * at x 0 to 100 and one starting at x 100 do not overlap.
     */
    private fun isViewOverlapping(firstView: View, secondView: View): Boolean {

        val location1 = IntArray(2)
        val location2 = IntArray(2)
        firstView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        firstView.getLocationOnScreen(location1)
        secondView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        secondView.getLocationOnScreen(location2)
        return (location1[0] < location2[0] + secondView.measuredWidth &&
                location1[0] + firstView.measuredWidth > location2[0] &&
                location1[1] < location2[1] + secondView.measuredHeight &&
                location1[1] + firstView.measuredHeight > location2[1])
    }

    /**
     * For example, with picture 1 on screen this shows index 10001, which is aPicsH[1].
     */
    private fun fnSetStateToHighlight() {
        show (iPicOnScreen+cPicH)
    }

    private fun fnSetStateToNormal() {
        show(iPicOnScreen)
    }

    /**
     * The runnables call this too, so the bDisabled check also stops repeats and long presses that
     * began before the object was disabled.
     */
    fun clicked(iClickType: Int) {
        //Execute the command that belongs to the click type

        if (bDisabled) {
            return
        }

        when (iClickType) {
            cDN// click event
            -> {
                if (bVibroDn) viewObj.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                fnCmdExecute(sDn)
            }
            cLONG // long press event
            -> {
                if (bVibroLong) viewObj.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                fnCmdExecute(sLong)
            }
            cREP // first repeat
            -> {
                if (bVibroRep) viewObj.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                fnCmdExecute(sRep)
            }
        }
    }

    /**
     * Always runs on the UI thread. A missing or null normal picture shows the N picture and
     * records iPicN as on screen. A missing highlighted picture shows aPicsH[iPicN] but leaves
     * iPicOnScreen unchanged, so releasing goes back to the earlier normal picture. Index errors,
     * for example on empty lists, are logged.
     */
    private fun show(iPicIdx: Int) {

        appContext.runOnUiThread {
            try {
                if (iPicIdx < cPicH) {
                    if (iPicIdx > aPics.size - 1 || aPics[iPicIdx] == null) {
                        iPicOnScreen = iPicN //show 'n/a' image
                        viewObj.setImageBitmap(aPics[iPicOnScreen])
                    } else {
                        iPicOnScreen = iPicIdx
                        viewObj.setImageBitmap(aPics[iPicOnScreen])
                    }
                } else {
                    val i = iPicIdx - cPicH
                    if (i > aPicsH.size - 1 || aPicsH[i] == null) {
                        viewObj.setImageBitmap(aPicsH[iPicN]) //show 'n/a' image
                    } else viewObj.setImageBitmap(aPicsH[i])

                }
            } catch (e: Exception) {
                Log.e("IPC ---", "PicObject: show Exception\n" + e)
            }
        }

    }

    /**
     * With an empty name, every non-empty binding is queued. Otherwise only bindings that equal
     * "VAR" + sServerDelimiter + name, or contain "{name}", are queued; for example, the name
     * "temp" matches an expression containing "{temp}".
     */
    fun refresh(sVAR: String) {

        if (sVAR.isNotEmpty()) {
            if (sVis == "VAR" + sServerDelimiter + sVAR || sVis.contains("{" + sVAR + "}")) {
                aServerCommands.add(sVis) // for use update
            }

            if (sDis == "VAR" + sServerDelimiter + sVAR || sDis.contains("{" + sVAR + "}")) {
                aServerCommands.add(sDis) // for use update
            }

            if (sIn == "VAR" + sServerDelimiter + sVAR || sIn.contains("{" + sVAR + "}")) {
                aServerCommands.add(sIn) // for use update
            }
        }
        else { //refreshAll
            if (sVis.isNotEmpty()) {
                aServerCommands.add(sVis) // for use update
            }

            if (sDis.isNotEmpty()) {
                aServerCommands.add(sDis) // for use update
            }

            if (sIn.isNotEmpty()) {
                aServerCommands.add(sIn) // for use update
            }
        }
    }

    /**
     * Separate checks let one element drive several bindings; they run in the order Vis, Dis, In,
     * and each of them ends up in updateIn.
     */
    fun update(sElement: String, sValue: String) {
        when {
            sVis.isNotEmpty() && fnGetVar(sVis) == sElement -> updateVis(sValue)
        }
        when {
            sDis.isNotEmpty() && fnGetVar(sDis) == sElement -> updateDis(sValue)
        }
        when {
            sIn.isNotEmpty()  && fnGetVar(sIn) == sElement -> updateIn(sValue)
        }
    }

    /**
     * An empty value keeps the previous sInVal, which is how redraw calls work. Without a
     * comparison code the value is a picture index: "3" shows picture 3, and 10 or more shows the
     * N picture. E shows Pic1 when the value equals any listed value. N shows Pic1 when the value
     * differs from the first listed value. L and G compare numbers against the first value, and
     * leave the picture as it is when either side is not numeric.
     */
    fun updateIn(sValue: String) {
        try {
            if (sValue.isNotEmpty()) {
                sInVal = fnGetVar(sValue) //update "sInVal" var
            }

            // A hidden object keeps its picture; updateVis calls this again once it becomes
            // visible.
            if (!bVisible) return

            if (bDisabled) { //show the disabled picture
                // iPicD is 0 only when no D picture was found, so any positive index means one
                // exists.
                if (iPicD > 0) show(iPicD) else show(cPic0) // show non-highlighted image
            } else if (sInVal.isEmpty()) {
                show(cPic0)
            } else {
                if (sInEq.isNotEmpty()) {
                    if (sInEq == "E") {
                        var bFlag = false
                        for (sEqValue in aInEqVal!!) {
                            if (sInVal == sEqValue) bFlag = true
                        }
                        if (bFlag) {
                            show(cPic1)
                        } else {
                            show(cPic0)
                        }
                    }

                    if (sInEq == "N") {
                        if (sInVal != aInEqVal!![0]) show(cPic1) else show(cPic0)
                    }

                    if (sInEq == "L") {
                        if (aInEqVal!![0].isNotEmpty()) {
                            val fInVal = sInVal.toFloatOrNull()
                            val fEqValue = aInEqVal!![0].toFloatOrNull()
                            if (fInVal != null && fEqValue != null) {
                                if (fInVal < fEqValue) show(cPic1) else show(cPic0)
                            }
                        }
                    }

                    if (sInEq == "G") {
                        if (aInEqVal!![0].isNotEmpty()) {
                            val fInVal = sInVal.toFloatOrNull()
                            val fEqValue = aInEqVal!![0].toFloatOrNull()
                            if (fInVal != null && fEqValue != null) {
                                if (fInVal > fEqValue) show(cPic1) else show(cPic0)
                            }
                        }
                    }
                } else {
                    // A non-numeric value without a comparison code leaves the picture unchanged.
                    val iInVal = sInVal.toIntOrNull()
                    if (iInVal != null)
                        if (iInVal < 10) show(iInVal) else show(iPicN)
                }
            }

        }
        catch (e: Exception) {
            Log.e("IPC ---", "PicObject: updateIn error\n" + e)
        }
    }

    /**
     * Sets bVisible from the received value using the Vis comparison code, applies it to the view,
     * then redraws through updateIn. Without a code, or when L or G meet a non-numeric side,
     * visibility keeps its current value.
     */
    private fun updateVis(sValue: String) {
        sVisVal = fnGetVar(sValue)

        if (sVis.isNotEmpty() && sVisEq.isNotEmpty() && aVisEqVal != null) {

            try {
                if (sVisEq == "E") {

                    // Ends true at the first matching value; for example, with the values "1,3" a
                    // value of "3" makes the object visible and "2" hides it.
                    for (idx in aVisEqVal!!.indices) {
                        if (sVisVal == aVisEqVal!![idx]) {
                            bVisible = true //control changed
                            break
                        } else {
                            bVisible = false
                        }
                    }
                } else
                {
                    if (sVisEq == "N") {
                        bVisible = sVisVal != aVisEqVal!![0]
                    } else {
                        // L makes the object visible when the value is below the first listed
                        // value, for example 5 against "10"; G does the opposite.
                        if (sVisEq == "L" && aVisEqVal!![0].isNotEmpty()) {

                            val fVisVal = sVisVal.toFloatOrNull()
                            val fEqValue = aVisEqVal!![0].toFloatOrNull()
                            if (fVisVal!=null && fEqValue!=null) bVisible = fVisVal < fEqValue
                        }
                        else {
                            if (sVisEq == "G" && aVisEqVal!![0].isNotEmpty()) {

                                val fVisVal = sVisVal.toFloatOrNull()
                                val fEqValue = aVisEqVal!![0].toFloatOrNull()
                                if (fVisVal!=null && fEqValue!=null) bVisible = fVisVal > fEqValue
                            }

                        }
                    }
                }
            }
            catch (e:Exception) {
                Log.e("IPC ---", "PicObject: updateVis error\n" + e)
            }

        }
        // Set directly on the view from whatever thread delivered the update.
        viewObj.visibility = if (bVisible) View.VISIBLE else View.INVISIBLE

        updateIn(sInVal) // refresh the shown picture
    }

    /**
     * Same comparison rules as updateVis, but a true result disables the object, which makes
     * clicked() and ACTION_DOWN ignore it and makes updateIn show the D picture.
     */
    private fun updateDis(sValue: String) {

        sDisVal = fnGetVar(sValue)

        if (sDis.isNotEmpty() && sDisEq.isNotEmpty() && aDisEqVal != null) {
            try {
                if (sDisEq == "E") {
                    for (idx in aDisEqVal!!.indices) {
                        if (sDisVal == aDisEqVal!![idx]) {
                            bDisabled = true //control disabled
                            break
                        } else {
                            bDisabled = false
                        }
                    }
                } else
                if (sDisEq == "N") {
                    bDisabled = sDisVal != aDisEqVal!![0]
                } else {
                    if (sDisEq == "L" && aDisEqVal!![0].isNotEmpty()) {

                        val fDisVal = sDisVal.toFloatOrNull()
                        val fEqValue = aDisEqVal!![0].toFloatOrNull()
                        if (fDisVal!=null && fEqValue!=null) bDisabled = fDisVal < fEqValue
                    }
                    else {
                        if (sDisEq == "G" && aDisEqVal!![0].isNotEmpty()) {

                            val fDisVal = sDisVal.toFloatOrNull()
                            val fEqValue = aDisEqVal!![0].toFloatOrNull()
                            if (fDisVal!=null && fEqValue!=null) bDisabled = fDisVal > fEqValue
                        }
                    }
                }
            }
            catch (e:Exception) {
                Log.e("IPC ---", "PicObject: updateDis error\n" + e)
            }
        }
        viewObj.isEnabled = true

        updateIn(sInVal) // refresh the shown picture
    }

}
