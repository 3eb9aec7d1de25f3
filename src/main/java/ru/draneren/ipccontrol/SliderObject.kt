/*
 * Builds one slider control from a JSON element and keeps it in step with server variables. The
 * init block parses position, bindings and range, then create() loads the track and thumb pictures
 * from the app's IPC folder and adds a horizontal SeekBar, a VerticalSeekBar or a CircularSeekBar
 * to the frame's layout. User movement goes from the listeners into action(), which turns progress
 * into a server value and sends the Dn command with VALUE replaced; with Release set to "1",
 * fnOnStopTrackingTouch sends instead. Incoming data flows through refresh(), which queues the
 * bound expressions, and update(), which dispatches to updateVis, updateDis and updateIn.
 */
package ru.draneren.ipccontrol

import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import java.io.File
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONObject

/** The slider is standard. */
const val cSLIDER_STANDART = 1
/** The slider is extended. */
const val cSLIDER_EXTENDED = 2
/** The slider is circle. */
const val cSLIDER_CIRCLE = 3

/** The slider is horizontal. */
const val cSLIDER_HORIZONTAL = 1
/** The slider is vertical. */
const val cSLIDER_VERTICAL = 2

/* Rotate image */
fun rotate(bmpSource: Bitmap, degrees: Number):Bitmap  {

    // Returns a new rotated copy drawn through a Matrix with filtering on; the source bitmap is
    // left as it was.
    Log.i("IPC ---", "SliderObject rotate")

    val width = bmpSource.width
    val height = bmpSource.height

    val matrix = Matrix()

    // For 90 degrees the copy's width and height are swapped, which is how the vertical mode turns
    // the track, fill and thumb pictures on their side.
    matrix.postRotate(degrees.toFloat())

    return Bitmap.createBitmap(bmpSource, 0, 0, width, height, matrix, true)
}

/**
 * iLayer selects both the layout in appContext.aLayouts that receives the view and the entry in
 * aFrames whose iPicObjectTouched gates the linear listeners; bLoaded tells the caller whether a
 * view was actually added.
 */
class SliderObject (iLayer: Int, oElement: JSONObject) {
    /**
     * Box of the control in layout pixels, rounded to whole numbers in init; negative width or
     * height is clamped to zero there.
     */
    private var fLeft = 0F
    private var fTop = 0F
    private var fWidth = 0F
    private var fHeight = 0F
    /**
     * Holds cSLIDER_HORIZONTAL, cSLIDER_VERTICAL or cSLIDER_CIRCLE; the values 1, 2 and 3 are
     * distinct even though the constants come from two groups, so each when on iMode can tell them
     * apart.
     */
    private var iMode = cSLIDER_HORIZONTAL             // 1 - horizontal, 2 - vertical, 3 - circle
    private var sPic = ""
    private var sPicDis = ""
    /**
     * bmpPic0 is the filled part of the track (the Pic file, ending in 0.png), bmpPic1 the
     * background track and bmpPic2 the thumb; each *Dis twin is an optional disabled picture
     * loaded from the same base name with a D suffix.
     */
    private var bmpPic0: Bitmap? = null
    private var bmpPic0Dis: Bitmap? = null
    /**
     * Used only in circle mode: the base name plus D.png, shown in viewObj while the slider is
     * disabled.
     */
    private var bmpPicDis: Bitmap? = null // Выключенная картинка
    private var bmpPic1: Bitmap? = null
    private var bmpPic1Dis: Bitmap? = null
    private var bmpPic2: Bitmap? = null
    private var bmpPic2Dis: Bitmap? = null
    /**
     * Only the bar that matches iMode is ever created, so reading another of these lateinit fields
     * throws; the methods below branch on iMode before touching them.
     */
    private lateinit var sbHor: SeekBar
    private lateinit var sbVert: VerticalSeekBar
    private lateinit var sbCircle: CircularSeekBar
    private lateinit var viewObj: ImageView
    /**
     * Set by each progress callback and cleared when a touch starts and ends.
     */
    private var bProgressChangedOccurs = false
    /**
     * True from touch start until 300 ms after release; while set, action() may send and
     * updateIn() leaves the thumb where the user holds it.
     */
    private var bIsTouched = false
    private var wSliderMinImg: Drawable? = null
    private var wSliderMaxImg: Drawable? = null
    private var wSliderDisMinImg: Drawable? = null
    private var wSliderDisMaxImg: Drawable? = null
    private var wSliderThumbImg: Drawable? = null
    private var wSliderDisThumbImg: Drawable? = null
    /**
     * fRealPosition is the raw progress last handled by action(); iServerPosition is the value in
     * server units last produced or received, and is compared against to skip repeats.
     */
    private var fRealPosition = 0F
    private var iServerPosition = 0
    /**
     * For numeric sliders these are ordered so that fMinValue is not above fMaxValue even when Min
     * is greater than Max; for list sliders they are 0 and the last index.
     */
    private var fMinValue = 0F
    private var fMaxValue = 0F
    private var iType = 1  // 1 - min+шаг....max, 2 - выбор значений из aValues
    /**
     * Set in create(); in this class only the vertical bar reacts to it, by a 180 degree rotation.
     */
    private var bRotated = false // Min больше Max - значения в обратном порядке

    /**
     * The Min string split on commas: one item means a numeric range, more than one means a list
     * whose progress index picks the item.
     */
    private lateinit var aValues: List<String>

    private var sLeft = ""
    private var sTop = ""
    private var sWidth = ""
    private var sHeight = ""
    /**
     * sIn, sVis and sDis are the bound expressions after fnFillWithCPU; refresh() queues them to
     * the server and update() matches incoming element names against fnGetVar of them, while the
     * *Val fields keep the last resolved values.
     */
    private var sIn = ""
    private var sInVal = ""
    /**
     * Comparison lists for the E, N, L and G rules, split on commas from the third item of the In,
     * Vis and Dis arrays.
     */
    private var aInEqVal: List<String>? = null
    private var sInEq = ""
    private var sVis = ""
    private var sVisVal = ""
    private var bVisible = false
    private var aVisEqVal: List<String>? = null
    private var sVisEq = ""
    private var sDis = ""
    private var sDisVal = ""
    private var bDisabled = false
    private var aDisEqVal: List<String>? = null
    private var sDisEq = ""
    /**
     * sDn is the command template sent with each new value; its VALUE text is replaced by
     * iServerPosition.
     */
    private var sDn = ""
    private var sLong = ""
    private var sMin = ""
    private var sMax = ""
    private var sSendVolumeToDevice = ""
    /**
     * False only when Release is "1": then values go out once on release instead of on every
     * change during a drag.
     */
    private var bSendEverytime = true

    // Круговой слайдер
    private var fCircleWidth = 0F           // CircleWidth
    /**
     * Colours are packed with red in the low byte, green in the next and blue in the third, as
     * create() unpacks them; 0x123456 gives red 0x56, green 0x34, blue 0x12.
     */
    private var iColorBack = 0xD5D5D5       // Цвет фона    Color[0][0]
    private var iColorFront = 0x0000FF      // Цвет бегунка Color[0][1]
    private var iColorHandle = 0            // Цвет ползунка Color[0][2]
    private var iFrameLayer = 0
    private var bVibroDn = false
    private var bVibroLong = false
    private var bFloatSlider = false        // слайдер с дробной частью
    private var fStepBy = 0F                // Шаг смены значений
    private var iPadding = 0                // Padding - доп. отступ по высоте
    private var iThumbLength = 0            // Length of thumb
    /**
     * Both angles are whole degrees and feed the start and end angle computed in create().
     */
    private var iMaximumAngle = 0           // Для кругового слайдера градусы
    private var iRotationAngle = 0          // Для кругового слайдера смещение
    /**
     * 0 hides the pointer dot, 1 and 2 give it two or four times CircleWidth; other values leave
     * the CircularSeekBar default.
     */
    private var iHandleSize = 0             // Для кругового слайдера размер ползунка
    /**
     * True only when create() returned true; any exception in init leaves it false and no view is
     * added by this object.
     */
    var bLoaded = false                     // Признак корректно созданного слайдера

    init {
        Log.i("IPC ---", "SliderObject init")
        iFrameLayer = iLayer
        try {
            // getJSONArray throws when Position, In, Vis, Dis, Dn or, for circles, Color is
            // missing; the catch at the end of init then logs it and create() is never reached.
            var aItem = oElement.getJSONArray("Position")
            sLeft = aItem.optString(0)
            if (sLeft.isNotEmpty()) {
                // Rounded to whole pixels, so "12.6" becomes 13.0; a non-numeric entry throws and
                // aborts init.
                fLeft = sLeft.toFloat().roundToInt().toFloat()
            }
            sTop = aItem.optString(1)
            if (sTop.isNotEmpty()) {
                fTop = sTop.toFloat().roundToInt().toFloat()
            }
            sWidth = aItem.optString(2)
            if (sWidth.isNotEmpty()) {
                fWidth = sWidth.toFloat().roundToInt().toFloat()
                if (fWidth < 0F) fWidth = 0F
            }
            sHeight = aItem.optString(3)
            if (sHeight.isNotEmpty()) {
                fHeight = sHeight.toFloat().roundToInt().toFloat()
                if (fHeight < 0F) fHeight = 0F
            }

            aItem = oElement.getJSONArray("In")
            sIn = aItem.optString(0)
            sIn = fnFillWithCPU(sIn)
            sInEq = aItem.optString(1)
            // optString gives an empty string for a missing item, and splitting it yields a
            // one-element list holding an empty string rather than null.
            aInEqVal = aItem.optString(2).split(",")

            aItem = oElement.getJSONArray("Vis")
            sVis = aItem.optString(0)
            sVis = fnFillWithCPU(sVis)
            sVisEq = aItem.optString(1)
            aVisEqVal = aItem.optString(2).split(",")

            aItem = oElement.getJSONArray("Dis")
            sDis = aItem.optString(0)
            sDis = fnFillWithCPU(sDis)
            sDisEq = aItem.optString(1)
            aDisEqVal = aItem.optString(2).split(",")

            aItem = oElement.getJSONArray("Dn")
            sDn = aItem.optString(0)
            sDn = fnFillWithCPU(sDn)
            sLong = aItem.optString(1)
            sLong = fnFillWithCPU(sLong)
            // JSONArray get returns the stored element itself, so only the JSON string "1" turns
            // vibration on; a numeric 1 compares unequal to the string.
            if (aItem.length() > 3) bVibroDn = (aItem[3] == "1")
            if (aItem.length() > 4) bVibroLong = (aItem[4] == "1")

            sMin = oElement.optString("Min")
            sMax = oElement.optString("Max")

            // A dot in Min, Max or Step marks the slider as fractional through bFloatSlider.
            if ((sMin.contains(".")) || (sMax.contains("."))) {
                bFloatSlider = true
            }
            val sStep = oElement.optString("Step")
            if (sStep.contains(".")) bFloatSlider = true

            if (sStep.isNotEmpty()) {
                // A Step that is not a number is ignored, leaving fStepBy at 0, which means no
                // step rounding.
                if (sStep.toFloatOrNull() != null) {
                    fStepBy = oElement.optString("Step").toFloat()
                }
            }

            val sSend = oElement.optString("Release")
            // Any Release value other than "1", including a missing one, keeps sending on every
            // change.
            bSendEverytime = (sSend != "1")

// Padding - extra height of the horizontal slider
            val sPadding = oElement.optString("Padding")
            if (sPadding.isNotEmpty()) {
                // Parsed as a float and truncated, so "12.7" gives 12; text that is not a number
                // throws and aborts init.
                iPadding = sPadding.toFloat().toInt()
            } else {
                iPadding = 0
            }

// Thumb - length of thumb
            val sThumb = oElement.optString("Thumb")
            if (sThumb.isNotEmpty()) {
                iThumbLength = sThumb.toFloat().toInt()
            } else {
                iThumbLength = 0
            }

// Slider Object
            val sObj = oElement.optString("Object")
            // Circle settings are read only when Object is exactly "Circle"; a positive
            // CircleWidth is what later switches create() into circle mode, so a Circle element
            // without it becomes a linear slider.
            if ((sObj.isNotEmpty()) && (sObj == "Circle")) {
                // Maximum Angle - whole number
                val sMaxAngle = oElement.optString("MaxAngle")
                if (sMaxAngle.isNotEmpty()) {
                    // toInt accepts only whole numbers, so "270.5" throws and aborts init.
                    iMaximumAngle = sMaxAngle.toInt()
                }

                // Rotation Angle - whole number
                val sRotAngle = oElement.optString("RotationAngle")
                if (sRotAngle.isNotEmpty()) {
                    iRotationAngle = sRotAngle.toInt()
                }

//HandleSize: {0, 1, 2}
                val sHSize = oElement.optString("HandleSize")
                if (sHSize.isNotEmpty()) {
                    iHandleSize = sHSize.toInt()
                }

                // fill - толщина круга
                val sCircleWidth = oElement.optString("CircleWidth")
                if (sCircleWidth.isNotEmpty()) {
                    // An unparseable CircleWidth becomes 0, which keeps the slider out of circle
                    // mode.
                    fCircleWidth = sCircleWidth.toFloatOrNull() ?: 0F
                }

                // Color:
                aItem = oElement.getJSONArray("Color")
                // The three colours come from the first row of the Color array, in the order
                // background, progress arc, pointer.
                val aColors =  aItem.getJSONArray(0)
                val sColorBack = aColors.optString(0) // основной фон
                if (sColorBack.isNotEmpty()) {
                    iColorBack = sColorBack.toInt()
                }

                val sColorFront = aColors.optString(1) // бегунок
                if (sColorFront.isNotEmpty()) {
                    iColorFront = sColorFront.toInt()
                }

                val sColorHandle = aColors.optString(2) // ползунок, точка
                if (sColorHandle.isNotEmpty()) {
                    iColorHandle = sColorHandle.toInt()
                }
            }

            // картинка
            sPic = oElement.optString("Pic")
            // Backslashes become forward slashes so the name can be appended to the files
            // directory path.
            sPic = sPic.replace("\\", "/")
            if (sPic.isEmpty()) {
                fnMessageBox("Slider object: Pic0 is empty", cDIALOG_DOWNLOAD_RETRY)
            } else {
                // create() adds the view to the layout itself; bLoaded records whether it got that
                // far.
                bLoaded = create()
            }
        } catch (e: Exception) {
            Log.e("IPC ---", "SliderObject: showSlider init Exception\n" + e)
        }
    }

    /**
     * Works in four steps: range from Min and Max, mode from the box shape and CircleWidth,
     * pictures, then the seek bar with its listener. Returns false when Min is empty or a picture
     * fails to load; a bad Max throws out of here into the catch in init.
     */
    private fun create() : Boolean {
        Log.i("IPC ---", "SliderObject "+sIn+" create")
        if (sMin.isNotEmpty()) {
            // Min "10,20,30" gives a list slider with fMaxValue 2; Min "0" with Max "100" gives a
            // numeric slider over 0..100.
            aValues = sMin.split(",")
            if (aValues.size == 1) { // значит числовое значение
                iType = 1
                // min max
                // Если пользователь указал в поле Min 1000, а поле Мax 0 - выстраиваем значения в обратном порядке 1000...0
                if (sMin.toFloat() > sMax.toFloat()) {
                    // Example: Min "1000" and Max "0" store the range as 0..1000 and mark it
                    // reversed.
                    bRotated = true
                    fMinValue = sMax.toFloat()
                    fMaxValue = sMin.toFloat()
                } else {
                    fMinValue = sMin.toFloat()
                    fMaxValue = sMax.toFloat()
                }
            } else if (aValues.size > 1) { // Строка со значениями для выбора из списка
                iType = 2
                fStepBy = 0F
                fMinValue = 0F
                fMaxValue = aValues.size-1F
            }

            // Starting state: visible only when there is no Vis binding and disabled whenever a
            // Dis binding exists; updateVis and updateDis correct both once values arrive.
            bVisible = (sVis.isEmpty())
            bDisabled = (sDis.isNotEmpty())
            // Taller than wide gives a vertical bar; equal width and height give a horizontal one.
            if (fHeight > fWidth) {
                iMode = cSLIDER_VERTICAL // Vertical
            } else {
                iMode = cSLIDER_HORIZONTAL // Horizontal
            }
            if (fCircleWidth > 0F) { // Пользователь указал толщину круга
                iMode = cSLIDER_CIRCLE // Круговой слайдер
            }

            try {
                // Base for the sibling pictures: Pic "knob0.png" gives ".../IPC/knob", from which
                // knob1.png, knob2.png, knob0D.png, knob1D.png, knob2D.png and knobD.png are
                // looked up.
                var sFileName = appContext.filesDir.toString() + "/IPC/" + sPic.substringBefore("0.png")
                // Pic0 is scaled to the slider box through fnGetResizedBitmap and is required in
                // every mode.
                bmpPic0 = fnGetResizedBitmap(BitmapFactory.decodeFile(appContext.filesDir.toString() + "/IPC/" + sPic), fWidth, fHeight)
                if (bmpPic0 == null) {
                    fnMessageBox("Slider object: error loading Pic0.\n" + sPic, cDIALOG_DOWNLOAD_RETRY)
                    return false
                }
                // A circle uses only Pic0 and the optional D picture; they sit in an ImageView
                // added to the layout before the seek bar.
                if (iMode == cSLIDER_CIRCLE) { // круговой слайдер
                    if (File(sFileName+"D.png").exists()) {
                        bmpPicDis = fnGetResizedBitmap(BitmapFactory.decodeFile(sFileName+"D.png"), fWidth, fHeight)
                        if (bmpPicDis == null) {
                            fnMessageBox("Slider object: error loading PicD.\n"+sFileName+"D.png", cDIALOG_DOWNLOAD_RETRY)
                            return false
                        }
                    }
                    // круг снизу
                    viewObj = ImageView(appContext)
                    // isForceDarkAllowed exists from Android Q and stops system force-dark from
                    // recolouring the pictures.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        viewObj.isForceDarkAllowed = false
                    }
                    viewObj.x = fLeft
                    viewObj.y = fTop
                    viewObj.visibility = if (bVisible) View.VISIBLE else View.INVISIBLE
                    viewObj.isEnabled = !bDisabled
                    viewObj.setImageBitmap(bmpPic0)
                    val layer = appContext.aLayouts[iFrameLayer]
                    layer.addView(viewObj, fWidth.toInt(), fHeight.toInt())
                } else {
                    // обрезка краев ползунка
                    if (iMode == cSLIDER_VERTICAL) { // Vertical
                        // обрезка краев ползунка снизу и сверху
                        bmpPic0 = Bitmap.createBitmap(bmpPic0!!, 0, 10, bmpPic0!!.width, bmpPic0!!.height - 20)
                    } else { // обрезка краев ползунка справа и слева
                        // Cuts 10 px off the left and right edges, so a 200 px wide picture
                        // becomes 180 px; the vertical branch above cuts the top and bottom the
                        // same way. A picture 20 px or less along that side throws, and the catch
                        // below returns false.
                        bmpPic0 = Bitmap.createBitmap(bmpPic0!!, 10, 0, bmpPic0!!.width - 20, bmpPic0!!.height)
                    }
                    val resources: Resources = appContext.getResources()
                    val bmpSliderMin = if (iMode == cSLIDER_VERTICAL) { // Vertical
                        bmpPic0?.let { rotate(it, 90) }
                    } else {
                        bmpPic0
                    }
                    // wSliderMinImg - картинка заполненной части
                    wSliderMinImg = BitmapDrawable(resources, bmpSliderMin)

                    // The background track is decoded at its own size, not resized, then gets the
                    // same crop and rotation as the fill.
                    bmpPic1 = BitmapFactory.decodeFile(sFileName + "1.png")
                    // Pic1 and Pic2 are required for linear sliders, while the D variants below
                    // are optional.
                    if (bmpPic1 == null) {
                        fnMessageBox("Slider object: error loading Pic1.\n" + sFileName + "1.png", cDIALOG_DOWNLOAD_RETRY)
                        return false
                    }
                    // обрезка краев ползунка
                    if (iMode == cSLIDER_VERTICAL) { // Vertical
                        // обрезка краев ползунка снизу и сверху
                        bmpPic1 = Bitmap.createBitmap(bmpPic1!!, 0, 10, bmpPic1!!.width, bmpPic1!!.height - 20)
                    } else { // обрезка краев ползунка справа и слева
                        bmpPic1 = Bitmap.createBitmap(bmpPic1!!, 10, 0, bmpPic1!!.width - 20, bmpPic1!!.height)
                    }
                    val bmpSliderMax = if (iMode == cSLIDER_VERTICAL) { // Vertical
                        bmpPic1?.let { rotate(it, 90) }
                    } else {
                        bmpPic1
                    }
                    // wSliderMaxImg - картинка фона
                    wSliderMaxImg = BitmapDrawable(resources, bmpSliderMax)

                    bmpPic2 = BitmapFactory.decodeFile(sFileName + "2.png")
                    if (bmpPic2 == null) {
                        fnMessageBox("Slider object: error loading Pic2.\n" + sFileName + "2.png", cDIALOG_DOWNLOAD_RETRY)
                        return false
                    }
                    if (iMode == cSLIDER_VERTICAL) {
                        // A square thumb becomes a slider-width square; a non-square one passes
                        // its own pixel height as the first size and the slider width as the
                        // second before being rotated.
                        if (bmpPic2!!.width == bmpPic2!!.height) {
                            // если W = L то масштабируем в квадрат
                            bmpPic2 = bmpPic2?.let { fnGetResizedBitmap(it, fWidth, fWidth) }
                        } else {
                            bmpPic2 = bmpPic2?.let { fnGetResizedBitmap(it, bmpPic2!!.height.toFloat(), fWidth) }
                        }
                    } else {
                        // Horizontal counterpart: a square thumb becomes a slider-height square,
                        // otherwise its own width and the slider height are passed.
                        if (bmpPic2!!.width == bmpPic2!!.height) {
                            // если W = L то масштабируем в квадрат
                            bmpPic2 = bmpPic2?.let { fnGetResizedBitmap(it, fHeight, fHeight) }
                        } else {
                            bmpPic2 = bmpPic2?.let { fnGetResizedBitmap(it, bmpPic2!!.width.toFloat(), fHeight) }
                        }
                    }
                    val bmpSliderThumb = if (iMode == cSLIDER_VERTICAL) { // Vertical
                        bmpPic2?.let { rotate(it, 90) }
                    } else {
                        bmpPic2
                    }
                    wSliderThumbImg = BitmapDrawable(resources, bmpSliderThumb)

                    // на выключенном слайдере другое описание картинки
                    if (File(sFileName + "0D.png").exists()) {
                        // Loaded only when the file exists; an existing file that cannot be
                        // decoded aborts creation.
                        bmpPic0Dis = fnGetResizedBitmap(BitmapFactory.decodeFile(sFileName+"0D.png"), fWidth, fHeight)
                        if (bmpPic0Dis == null) {
                            fnMessageBox("Slider object: error loading Pic0D.\n"+sFileName+"0D.png", cDIALOG_DOWNLOAD_RETRY)
                            return false
                        }
                        val bmpSliderDisMin = if (iMode == cSLIDER_VERTICAL) { // Vertical
                            bmpPic0Dis?.let { rotate(it, 90) }
                        } else {
                            bmpPic0Dis
                        }
                        wSliderDisMinImg = BitmapDrawable(resources, bmpSliderDisMin)
                    }
                    // Without a 0D file the disabled fill reuses the enabled picture, so disabling
                    // leaves this layer unchanged.
                    if (wSliderDisMinImg == null) wSliderDisMinImg = BitmapDrawable(resources, if (iMode == cSLIDER_VERTICAL) bmpPic0?.let { rotate(it, 90) } else bmpPic0)

                    if (File(sFileName + "1D.png").exists()) {
                        bmpPic1Dis = fnGetResizedBitmap(BitmapFactory.decodeFile(sFileName+"1D.png"), fWidth, fHeight)
                        if (bmpPic1Dis == null) {
                            fnMessageBox("Slider object: error loading Pic1D.\n"+sFileName+"1D.png", cDIALOG_DOWNLOAD_RETRY)
                            return false
                        }
                        val bmpSliderDisMax = if (iMode == cSLIDER_VERTICAL) { // Vertical
                            bmpPic1Dis?.let { rotate(it, 90) }
                        } else {
                            bmpPic1Dis
                        }
                        wSliderDisMaxImg = BitmapDrawable(resources, bmpSliderDisMax)
                    }
                    if (wSliderDisMaxImg == null) wSliderDisMaxImg = BitmapDrawable(resources, if (iMode == cSLIDER_VERTICAL) bmpPic1?.let { rotate(it, 90) } else bmpPic1)

                    if (File(sFileName + "2D.png").exists()) {
                        // The disabled thumb is resized to the whole slider box, unlike the
                        // enabled thumb whose size follows its own proportions.
                        bmpPic2Dis = fnGetResizedBitmap(BitmapFactory.decodeFile(sFileName+"2D.png"), fWidth, fHeight)
                        if (bmpPic2Dis == null) {
                            fnMessageBox("Slider object: error loading Pic2D.\n"+sFileName+"2D.png", cDIALOG_DOWNLOAD_RETRY)
                            return false
                        }
                        val bmpSliderDisThumb = if (iMode == cSLIDER_VERTICAL) { // Vertical
                            bmpPic2Dis?.let { rotate(it, 90) }
                        } else {
                            bmpPic2Dis
                        }
                        wSliderDisThumbImg = BitmapDrawable(resources, bmpSliderDisThumb)
                    }
                    if (wSliderDisThumbImg == null) wSliderDisThumbImg = BitmapDrawable(resources, if (iMode == cSLIDER_VERTICAL) bmpPic2?.let { rotate(it, 90) } else bmpPic2)
                }
            } catch (e : Exception) {
                // Any exception while loading returns false before a seek bar is created.
                Log.e("IPC ---", "SliderObject: IOException\n"+e)
                return false
            }

            if (iMode == cSLIDER_HORIZONTAL) { // Horizontal
                sbHor = SeekBar(appContext)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    sbHor.isForceDarkAllowed = false
                }
                sbHor.x = fLeft
                // Example: fTop 100 with Padding 20 puts the bar at y 90, and it is added 20 px
                // taller, so the track stays centred on the described box.
                sbHor.y = fTop - iPadding / 2 // Сместили на половину паддинга вверх
                if ((bVibroDn) || (bVibroLong)) {
                    sbHor.isHapticFeedbackEnabled = true
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // min exists from Android O; before that a SeekBar starts at 0 anyway.
                    sbHor.min = 0
                }
                // The bar counts from 0 to the range width: Min 10 and Max 50 give max 40, and
                // action() maps progress 0..40 back to 10..50.
                sbHor.max = if (fMaxValue < fMinValue) (fMinValue - fMaxValue).toInt() else (fMaxValue - fMinValue).toInt()
                sbHor.progress = 0
                sbHor.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekbar: SeekBar, progress: Int, touched: Boolean) {
                        // Forwarded only while no picture object on this frame is marked touched.
                        // setProgress calls from updateIn also arrive here and go through
                        // action(), which sends only while bIsTouched is set.
                        if (aFrames[iFrameLayer].iPicObjectTouched == -1) {
                            // Текущий слайдер на который нажимает пользователь
                            bProgressChangedOccurs = true
                            action(progress.toFloat())
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                        if (aFrames[iFrameLayer].iPicObjectTouched == -1) { // нажали не на кнопку
                            bIsTouched = true
                        }
                        bProgressChangedOccurs = false
                        fnRestoreScreenBrightness()
                        // Marks this frame as the one being operated, after restoring screen
                        // brightness for the touch.
                        iCurrentFrameLayerID = iFrameLayer
                        Log.i("IPC ---", "SliderObject: startTrackingTouch")
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        bProgressChangedOccurs = false
                        if (aFrames[iFrameLayer].iPicObjectTouched == -1) { // нажали не на кнопку
                            // The flag stays set 300 ms after release, so callbacks arriving just
                            // after the finger lifts still count as user moves and a server value
                            // cannot jump the thumb during that time.
                            Handler(Looper.getMainLooper()).postDelayed({
                                bIsTouched = false
                            }, 300)

                            Log.i("IPC ---", "SliderObject: stopTrackingTouch")
                            // Sends the value here only in release mode; see
                            // fnOnStopTrackingTouch.
                            fnOnStopTrackingTouch()
                        }
                    }
                })
                sbHor.visibility = if (bVisible) View.VISIBLE else View.INVISIBLE
                sbHor.isEnabled = !bDisabled
                // Installs the enabled or disabled drawables according to the state just set.
                showSlider((sbHor.isEnabled))

                val layer = appContext.aLayouts[iFrameLayer]
                // The view gets the padded height from the y shift above.
                layer.addView(sbHor, fWidth.toInt(), fHeight.toInt() + iPadding)
            } else if (iMode == cSLIDER_VERTICAL) {
                sbVert = VerticalSeekBar(appContext)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    sbVert.isForceDarkAllowed = false
                }
                sbVert.x = fLeft
                sbVert.y = fTop
                if ((bVibroDn) || (bVibroLong)) {
                    sbVert.isHapticFeedbackEnabled = true
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    sbVert.min = 0
                }
                sbVert.max = if (fMaxValue < fMinValue) (fMinValue - fMaxValue).toInt() else (fMaxValue - fMinValue).toInt()
                sbVert.progress = 0
                // The 180 degree turn reverses the direction in which progress grows for a
                // Min-above-Max range.
                if (bRotated) sbVert.rotation = 180F
                sbVert.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        if (aFrames[iFrameLayer].iPicObjectTouched == -1) {
                            // Текущий слайдер на который нажимает пользователь
                            bProgressChangedOccurs = true
                            action(progress.toFloat())
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                        if (aFrames[iFrameLayer].iPicObjectTouched == -1) { // нажали не на кнопку
                            bIsTouched = true
                        }
                        bProgressChangedOccurs = false
                        fnRestoreScreenBrightness()
                        iCurrentFrameLayerID = iFrameLayer
                        Log.i("IPC ---", "SliderObject: start touch")
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        bProgressChangedOccurs = false
                        if (aFrames[iFrameLayer].iPicObjectTouched == -1) { // нажали не на кнопку
                            Handler(Looper.getMainLooper()).postDelayed({
                                bIsTouched = false
                            }, 300)

                            Log.i("IPC ---", "SliderObject: stop touch")
                            fnOnStopTrackingTouch()
                        }
                    }
                })

                sbVert.visibility = if (bVisible) View.VISIBLE else View.INVISIBLE
                sbVert.isEnabled = !bDisabled
                showSlider((sbVert.isEnabled))
                val layer = appContext.aLayouts[iFrameLayer]
                layer.addView(sbVert, fWidth.toInt(), fHeight.toInt())
            } else if (iMode == cSLIDER_CIRCLE) {
                // Круговой слайдер
                sbCircle = CircularSeekBar(appContext)
                sbCircle.x = fLeft
                sbCircle.y = fTop
                if ((bVibroDn) || (bVibroLong)) {
                    sbCircle.isHapticFeedbackEnabled = true
                }

                // Unlike the linear bars, the circle listener does not check iPicObjectTouched,
                // and its float progress goes to action() unchanged.
                sbCircle.setOnSeekBarChangeListener(object : CircularSeekBar.OnCircularSeekBarChangeListener {
                    override fun onProgressChanged(circularSeekBar: CircularSeekBar?, progress: Float, fromUser: Boolean) {
                        Log.i("IPC ---", "SliderObject: sbCircle onProgressChanged")
                        bProgressChangedOccurs = true
                        action(progress)
                    }
                    override fun onStartTrackingTouch(seekBar: CircularSeekBar?) {
                        Log.i("IPC ---", "SliderObject: sbCircle start touch")
                        bIsTouched = true
                        bProgressChangedOccurs = false
                        fnRestoreScreenBrightness()
                        iCurrentFrameLayerID = iFrameLayer
                    }
                    override fun onStopTrackingTouch(seekBar: CircularSeekBar?) {
                        Log.i("IPC ---", "SliderObject: sbCircle onStopTrackingTouch")
                        bProgressChangedOccurs = false
                        Handler(Looper.getMainLooper()).postDelayed({
                            bIsTouched = false
                        }, 300)
                        fnOnStopTrackingTouch()
                    }
                })
                sbCircle.setCircleColor(Color.rgb(iColorBack and 0xff, iColorBack shr 8 and 0xff, iColorBack shr 16 and 0xff))
                sbCircle.setCircleProgressColor(Color.rgb(iColorFront and 0xff, iColorFront shr 8 and 0xff, iColorFront shr 16 and 0xff))
                sbCircle.setPointerColor(Color.rgb(iColorHandle and 0xff, iColorHandle shr 8 and 0xff, iColorHandle shr 16 and 0xff))
                // The circle stroke is CircleWidth, and the pointer sizes below are multiples of
                // it.
                sbCircle.setCircleStrokeWidth(fCircleWidth)
                // The circle counts from 0 to the range width as a float, so Min 0 and Max 100
                // give 100.
                sbCircle.max = fMaxValue - fMinValue
                sbCircle.progress = 0F
                when (iHandleSize) {
                    0 -> sbCircle.setPointerStrokeWidth(0F) // без точки
                    1 -> sbCircle.setPointerStrokeWidth(fCircleWidth * 2) // базовый размер точки
                    2 -> sbCircle.setPointerStrokeWidth(fCircleWidth * 4) // увеличенный размер
                }
                // Example: RotationAngle 135 and MaxAngle 270 give start 45 and end (270 - 225) -
                // 90 = -45, wrapped to 315; RotationAngle 0 and MaxAngle 270 give start -90 and
                // end 180.
                sbCircle.startAngle = iRotationAngle - 90F
                var endAng = (iMaximumAngle - (360F - iRotationAngle)) - 90F
                if (endAng < 0) endAng = 360F+endAng
                sbCircle.endAngle = endAng // -90 смещение градусов для базовой цифры 0
                Log.i("IPC ---", "SliderObject: sbCircle.endAngle "+sbCircle.endAngle+" -------------------------------------------------")
                sbCircle.visibility = if (bVisible) View.VISIBLE else View.INVISIBLE
                sbCircle.isEnabled = !bDisabled

                val layer = appContext.aLayouts[iFrameLayer]
                layer.addView(sbCircle, fWidth.toInt(), fHeight.toInt())
            }
            return true
        } else {
            // An empty Min ends creation here with a message and no view added.
            fnMessageBox("Slider object: Text0 is empty", cDIALOG_DOWNLOAD_RETRY)
        }
        return false
    }

    /**
     * Called only from the horizontal and vertical paths, so any mode other than horizontal
     * reaches the vertical branch. bShow chooses the enabled or disabled set of pictures.
     */
    private fun showSlider(bShow: Boolean) {
        try {
            // Фон и обрезаемая по прогрессу заполненная часть
            val progressImages = arrayOf<Drawable>(InsetDrawable(if (bShow) wSliderMaxImg else wSliderDisMaxImg, 0, 0, 0, 0),
                ClipDrawable(if (bShow) wSliderMinImg else wSliderDisMinImg, Gravity.START, ClipDrawable.HORIZONTAL)
            )
            // Background sits in the lower layer and the fill in the upper; the level the seek bar
            // sets from progress makes the ClipDrawable show the fill from the start edge up to
            // the thumb.
            val progressLayers = LayerDrawable(progressImages)

            if (iMode == cSLIDER_HORIZONTAL) { // Horizontal
                sbHor.progressDrawable = progressLayers
                sbHor.thumb = if (bShow) wSliderThumbImg else wSliderDisThumbImg // Объект, по которому гуляет пользователь

                sbHor.setPadding(10, 0, 10, 0)
                // splitTrack false draws the track continuously under the thumb instead of leaving
                // a gap around it.
                sbHor.splitTrack = false

            } else {
                sbVert.progressDrawable = progressLayers
                sbVert.thumb = if (bShow) wSliderThumbImg else wSliderDisThumbImg
                sbVert.setPadding(20, 0, 20, 0)
                sbVert.splitTrack = false
            }
        } catch (e: Exception) {
            Log.e("IPC ---", "SliderObject: showSlider Exception\n" + e)
        }
    }

    /**
     * Turns a progress position into a server value and sends it. Progress is clamped, floored,
     * step-rounded and offset by fMinValue for numeric sliders or used as an index into aValues
     * for list sliders, then compared with iServerPosition so repeats are dropped.
     */
    fun action(fPositionToSet: Float) {
        Log.i("IPC ---", "SliderObject: action")
        try {
            fRealPosition = fPositionToSet
// отрицательная позиция - сбрасываем ползунок в начало
            if (fPositionToSet < 0.0F) {
                // A negative position snaps the bar to its start and sets the value to fMinValue;
                // the computation below then yields that same value, so the method returns before
                // the send step.
                when (iMode) {
                    cSLIDER_HORIZONTAL -> sbHor.progress = 0
                    cSLIDER_VERTICAL -> sbVert.progress = 0
                    else -> sbCircle.progress = 0F
                }
                fRealPosition = 0F
                iServerPosition = fMinValue.toInt()
            }
// Если коснулись дальше чем позволено, сдвигаем до крайнего возможного значения
            if (iType == 1) { // Число от 0 до ...
                // A numeric position beyond the range width is pulled back to the bar's max, and
                // the value becomes fMaxValue.
                if (fRealPosition > (fMaxValue - fMinValue)) { // if out of range
                    when (iMode) {
                        cSLIDER_HORIZONTAL -> {
                            sbHor.progress = sbHor.max
                            fRealPosition = sbHor.max.toFloat()
                        }
                        cSLIDER_VERTICAL -> {
                            sbVert.progress = sbVert.max
                            fRealPosition = sbVert.max.toFloat()
                        }
                        else -> {
                            sbCircle.progress = sbCircle.max
                            fRealPosition = sbCircle.max
                        }
                    }
                    iServerPosition = fMaxValue.toInt()
                }
            } else if (iType == 2) {
                // A list position beyond the last index is clamped to that index.
                if (fRealPosition > fMaxValue) {
                    fRealPosition = fMaxValue
                    iServerPosition = fMaxValue.toInt()// if out of range
                    when (iMode) {
                        cSLIDER_HORIZONTAL -> sbHor.progress = fMaxValue.toInt()
                        cSLIDER_VERTICAL -> sbVert.progress = fMaxValue.toInt()
                        else -> sbCircle.progress = fMaxValue
                    }
                }
            }
// Получение значения
            var index = iServerPosition
            // The circle passes fractional progress, which is floored here, so 12.7 counts as 12.
            val iProgress = Math.floor(fRealPosition.toDouble()).toInt()
            if (iType == 1) { // Числовая диаграмма значений
                if (fStepBy == 0F) {
                    index = iProgress + fMinValue.toInt()
                } else {
                    // Example: Min 10, Step 5 and progress 13 give 13 / 5 = 2.6, rounded to 3, so
                    // 15 + 10 = 25. rint rounds halves to even: Step 2 and progress 5 give 2.5,
                    // rounded to 2, so 4 + Min.
                    index = (Math.rint(iProgress.toDouble() / fStepBy) * fStepBy).toInt() + fMinValue.toInt()
                }
            } else if (iType == 2) { // Способ 2 - выбор значения из массива значений
                // Example: Min "10,20,30" at progress 1 yields the value 20, not the index.
                index = aValues[iProgress].toInt()
            }

            if (index == iServerPosition) return // значение не изменилось

            iServerPosition = index
        } catch (e: Exception) {
            Log.e("IPC ---", "SliderObject: "+sIn+" action. sbVert.progress "+(if (::sbVert.isInitialized) sbVert.progress else "-")+" serverPos: " + iServerPosition + "\n" + e)
        }

        // A drag sends each new value only in every-change mode and only while a touch is active,
        // so progress set by updateIn is never echoed back.
        if (bSendEverytime && bIsTouched) {
            if (bVibroDn) {
                when (iMode) {
                    cSLIDER_HORIZONTAL -> sbHor.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    cSLIDER_VERTICAL -> sbVert.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    cSLIDER_CIRCLE -> sbCircle.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                }
            }
            if (iType == 1) {
                // The decimal value replaces every VALUE in the template, for example 25.
                fnCmdExecute(sDn.replace("VALUE", (iServerPosition).toString()))
            } else if (iType == 2) {
                fnCmdExecute(sDn.replace("VALUE", iServerPosition.toString()))
            }
        }
    }

    /**
     * Release-mode send of the value action() last stored. The listeners clear
     * bProgressChangedOccurs just before calling this, so on those paths only bSendEverytime
     * decides.
     */
    fun fnOnStopTrackingTouch() {
        if (!bProgressChangedOccurs && !bSendEverytime) { // Передавать значение только при отпускании ползунка
            if (bVibroDn) {
                when (iMode) {
                    cSLIDER_HORIZONTAL -> sbHor.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    cSLIDER_VERTICAL -> sbVert.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    cSLIDER_CIRCLE -> sbCircle.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                }
            }
            if (iType == 1) {
                fnCmdExecute(sDn.replace("VALUE", (iServerPosition).toString()))
            } else if (iType == 2) {
                fnCmdExecute(sDn.replace("VALUE", iServerPosition.toString()))
            }
        }
    }

    /**
     * Queues the bound expressions into aServerCommands in the order Vis, Dis, In. An empty sVAR
     * queues every non-empty one; otherwise an expression qualifies when it equals VAR, the server
     * delimiter and sVAR, or contains sVAR in braces, such as {TEMP} for sVAR "TEMP".
     */
    fun refresh(sVAR: String) {
        Log.i("IPC ---", "SliderObject refresh: sVAR "+sVAR+" sIn "+sIn)
        if (sVAR.isNotEmpty()) {
            if ((sVis == "VAR$sServerDelimiter$sVAR") || (sVis.contains("{$sVAR}"))) aServerCommands.add(sVis)
            if ((sDis == "VAR$sServerDelimiter$sVAR") || (sDis.contains("{$sVAR}"))) aServerCommands.add(sDis)
            if ((sIn == "VAR$sServerDelimiter$sVAR") || (sIn.contains("{$sVAR}"))) aServerCommands.add(sIn)
        } else {
            if (sVis.isNotEmpty()) aServerCommands.add(sVis)
            if (sDis.isNotEmpty()) aServerCommands.add(sDis)
            if (sIn.isNotEmpty()) aServerCommands.add(sIn)
        }
    }

    /**
     * Each binding is resolved with fnGetVar and compared with the element name, so one incoming
     * element can drive several of them. updateVis and updateDis each finish by calling updateIn.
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
    }

    private fun updateIn(sValueParam: String) {
        if (iMode == cSLIDER_HORIZONTAL) { // Horizontal
            Log.i("IPC ---", "SliderObject "+sIn+" updateIn Value: "+sValueParam+" sbHor.progress "+sbHor.progress+" serverPos: " + iServerPosition)
        } else if (iMode == cSLIDER_VERTICAL) { // Vertical
            Log.i("IPC ---", "SliderObject "+sIn+" updateIn Value: "+sValueParam+" sbVert.progress "+sbVert.progress+" serverPos: " + iServerPosition)
        } else if (iMode == cSLIDER_CIRCLE) {
            Log.i("IPC ---", "SliderObject "+sIn+" updateIn Value: "+sValueParam+" sbCircle.progress "+sbCircle.progress +" serverPos: " + iServerPosition)
        }
        try {
            // The value is resolved twice through fnGetVar, here and after the empty-to-"0"
            // default; text that is not an integer ends up as 0.
            sInVal = fnGetVar(sValueParam)
            var sVal = "0"
            if (sInVal.isNotEmpty())
                sVal = sInVal
            var index = iServerPosition
            val iInVal = fnGetVar(sVal).toIntOrNull() ?: 0
            var currentProgress = 0

            if (iType == 1) { // Числовая диаграмма значений
                if (fStepBy != 0F) { // Округление до шага смещения
                    // Example: Step 5 and incoming 23 give 23 / 5 = 4.6, rounded to 5, so 25.
                    // Unlike action(), no fMinValue offset is applied, so rounding is to absolute
                    // multiples of the step.
                    index = (Math.rint(iInVal.toDouble() / fStepBy) * fStepBy).toInt()
                } else {
                    index = iInVal
                }
            } else if (iType == 2) {
                // Ищем среди значений ближайшее
                try {
                    // Nearest-value search: the strict comparison keeps the earlier item on ties.
                    // For 10,20,30, an incoming 24 gives 20 at progress 1, and 15 gives 10 at
                    // progress 0. A non-integer item throws, and the value then stays at
                    // iServerPosition.
                    var iBest = aValues[0].toInt()
                    for (iIndex in aValues.indices) {
                        if (abs(iInVal - aValues[iIndex].toInt()) < abs(iInVal - iBest)) {
                            iBest = aValues[iIndex].toInt()
                            currentProgress = iIndex
                        }
                    }
                    index = iBest
                } catch (e: Exception) {
                    Log.e("IPC ---", "SliderObject: updateIn\n" + e)
                }
            }

            // The update is skipped only for an unchanged non-zero value, so a zero is always
            // applied again.
            if (!((index == iServerPosition) && (iServerPosition != 0))) {
                // The stored value changes even while the user holds the thumb, so the next
                // action() compares against what the server sent.
                iServerPosition = index
                // Пока пользователь держит ползунок, его не двигаем
                if (!bIsTouched) {
                    if (iType == 1) { // Числовая диаграмма значений
                        if (iMode == cSLIDER_HORIZONTAL) { // Horizontal
                            // Progress is the value minus fMinValue: Min 10 and value 25 give
                            // progress 15. This fires onProgressChanged, whose action() call does
                            // not send because no touch is active.
                            sbHor.progress = iServerPosition - fMinValue.toInt()
                        } else if (iMode == cSLIDER_VERTICAL) { // Vertical
                            // The vertical bar gets its progress through the view's message queue,
                            // and fRealPosition is copied from the resulting progress once that
                            // runs.
                            sbVert.post {
                                sbVert.setProgress(iServerPosition - fMinValue.toInt())
                                fRealPosition = sbVert.progress.toFloat()
                            }
                        } else { // Circle
                            sbCircle.progress = iServerPosition - fMinValue
                        }
                    }

                    if (iType == 2) { // Выбор значения из списка
                        if (iMode == cSLIDER_HORIZONTAL) { // Horizontal
                            sbHor.progress = currentProgress
                        } else if (iMode == cSLIDER_VERTICAL) { // Vertical
                            sbVert.progress = currentProgress
                        } else { // Circle
                            sbCircle.progress = currentProgress.toFloat()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("IPC ---", "SliderObject: updateIn error\n"+e)
        }
    }

    /**
     * Visibility rules use the first Vis item as the comparison: E makes the slider visible if the
     * value equals any listed item (value "3" with list "1,3"), N if it differs from the first, L
     * and G if it is numerically less or greater than the first.
     */
    private fun updateVis(sValue: String) {
        Log.i("IPC ---", "SliderObject updateVis")
        sVisVal = fnGetVar(sValue)
        if ((sVis.isNotEmpty()) && (sVisEq.isNotEmpty()) && (aVisEqVal != null)) {
            try {
                if (sVisEq == "E") { // =
                    for (i in 0 until aVisEqVal!!.size) {
                        // Each pass overwrites the flag and the loop stops at the first match, so
                        // the result is true exactly when some listed item matches.
                        bVisible = (sVisVal == aVisEqVal?.get(i))
                        if (bVisible) break
                    }
                } else if (sVisEq == "N") { // != не равно
                    bVisible = (sVisVal != aVisEqVal?.get(0))
                } else if ((sVisEq == "L") && (aVisEqVal!![0].isNotEmpty())) {
                    val fCurrent = sVisVal.toFloatOrNull()
                    val fLimit = aVisEqVal?.get(0)?.toFloatOrNull()
                    // When either side is not a number, the L and G rules leave the previous
                    // visibility unchanged.
                    if ((fCurrent != null) && (fLimit != null)) {
                        bVisible = (fCurrent < fLimit)
                    }
                } else if ((sVisEq == "G") && (aVisEqVal!![0].isNotEmpty())) {
                    val fCurrent = sVisVal.toFloatOrNull()
                    val fLimit = aVisEqVal?.get(0)?.toFloatOrNull()
                    if ((fCurrent != null) && (fLimit != null)) {
                        bVisible = (fCurrent > fLimit)
                    }
                }
            } catch (e: Exception) {
                Log.e("IPC ---", "SliderObject: updateVis error\n" + e)
            }
        }
        // Both visibility and alpha are set, and in circle mode the picture under the circle
        // follows too.
        when (iMode) {
            cSLIDER_HORIZONTAL -> {
                sbHor.visibility = if (bVisible) View.VISIBLE else View.INVISIBLE
                sbHor.alpha = if (bVisible) 1f else 0f
            }
            cSLIDER_VERTICAL -> {
                sbVert.visibility = if (bVisible) View.VISIBLE else View.INVISIBLE
                sbVert.alpha = if (bVisible) 1f else 0f
            }
            else -> {
                sbCircle.visibility = if (bVisible) View.VISIBLE else View.INVISIBLE
                sbCircle.alpha = if (bVisible) 1f else 0f
                viewObj.visibility = if (bVisible) View.VISIBLE else View.INVISIBLE
            }
        }
        // Reapplies the last input value after the change; an unchanged non-zero value leaves the
        // progress alone.
        updateIn(sInVal)
    }

    /**
     * Applies the same E, N, L and G rules as updateVis to the enabled state, for example an L
     * rule with limit "10" disables the slider for the value "5". Pictures are swapped only when
     * the state actually flips, and the last input value is then reapplied.
     */
    private fun updateDis(sValue: String) {
        Log.i("IPC ---", "SliderObject updateDis sValue $sValue")
        sDisVal = fnGetVar(sValue)
        val bDisabledBefore = bDisabled
        if ((sDis.isNotEmpty()) && (sDisEq.isNotEmpty())  && (aDisEqVal != null)) {
            try {
                if (sDisEq == "E") { // =
                    for (i in 0 until aDisEqVal!!.size) {
                        bDisabled = (sDisVal == aDisEqVal!![i])
                        if (bDisabled) break
                    }
                } else if (sDisEq == "N") { // != не равно
                    bDisabled = (sDisVal != aDisEqVal?.get(0))
                } else if ((sDisEq == "L") && (aDisEqVal!![0].isNotEmpty())) {
                    val fCurrent = sDisVal.toFloatOrNull()
                    val fLimit = aDisEqVal?.get(0)?.toFloatOrNull()
                    if ((fCurrent != null) && (fLimit != null)) {
                        bDisabled = (fCurrent < fLimit)
                    }
                } else if ((sDisEq == "G") && (aDisEqVal!![0].isNotEmpty())) {
                    val fCurrent = sDisVal.toFloatOrNull()
                    val fLimit = aDisEqVal?.get(0)?.toFloatOrNull()
                    if ((fCurrent != null) && (fLimit != null)) {
                        bDisabled = (fCurrent > fLimit)
                    }
                }
            } catch (e: Exception) {
                Log.e("IPC ---", "SliderObject: updateDis error\n"+e)
            }
        }
        when (iMode) {
            cSLIDER_HORIZONTAL -> sbHor.isEnabled = !bDisabled
            cSLIDER_VERTICAL -> sbVert.isEnabled = !bDisabled
            else -> sbCircle.isEnabled = !bDisabled
        }

        // Comparing with the state saved at entry keeps repeated identical values from rebuilding
        // the drawables.
        if (bDisabled != bDisabledBefore) {
            if (bDisabled) {
                if (iMode == cSLIDER_CIRCLE) {
                    // A disabled circle hides its seek bar and shows the D picture, but only when
                    // that picture was loaded; otherwise the enabled look stays.
                    if (bmpPicDis != null) {
                        sbCircle.visibility = View.INVISIBLE
                        viewObj.setImageBitmap(fnGetResizedBitmap(bmpPicDis!!, fWidth, fHeight))
                    }
                } else {
                    if (bmpPicDis != null) {
                        showSlider(false)
                    }
                }
            } else { // Возобновляем показ включенного
                if (iMode == cSLIDER_CIRCLE) {
                    // Re-enabling a circle puts Pic0 back under the seek bar and shows the bar
                    // again.
                    viewObj.setImageBitmap(fnGetResizedBitmap(bmpPic0!!, fWidth, fHeight))
                    sbCircle.visibility = View.VISIBLE
                } else {
                    showSlider(true)
                }
            }
        }
        updateIn(sInVal)
    }
}
