package ru.draneren.ipccontrol.NumberPicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.widget.EditText
import android.widget.NumberPicker as AndroidNumberPicker

import ru.draneren.ipccontrol.TimePickerParams

/**
 * A wheel of values on top of the platform NumberPicker, with what TPickerObject sets on it: text
 * colours of the selected and the other rows, a divider colour, the typeface, its own value
 * listener and smoothScrollToValue. The platform wheel shows three rows; the selected one is its
 * EditText child, the others are drawn with its wheel paint.
 */
class NumberPickerView : AndroidNumberPicker {

    /** Told of every value change, from the user's scroll or from smoothScrollToValue. */
    fun interface OnValueChangeListener {
        fun onValueChange(picker: NumberPickerView?, oldVal: Int, newVal: Int)
    }

    private var oValueListener: OnValueChangeListener? = null
    private var bOwnDividers = false
    private val pDivider = Paint()
    private val fDensity = context.resources.displayMetrics.density

    constructor(context: Context, params: TimePickerParams) : super(context) {
        fnApplyParams(params)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /** Colour of the rows above and below the selected one. */
    var normalTextColor: Int = fnInputText()?.currentTextColor ?: Color.BLACK
        set(value) {
            field = value
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Sets the wheel paint and the EditText: the selected colour is put back below
                setTextColor(value)
            } else {
                fnWheelPaint()?.color = value
            }
            fnInputText()?.setTextColor(selectedTextColor)
            invalidate()
        }

    /** Colour of the selected row. */
    var selectedTextColor: Int = fnInputText()?.currentTextColor ?: Color.BLACK
        set(value) {
            field = value
            fnInputText()?.setTextColor(value)
            invalidate()
        }

    /** Colour of the two lines around the selected row; setting it replaces the platform's lines. */
    var dividerColor: Int = 0
        set(value) {
            field = value
            pDivider.color = value
            if (!bOwnDividers) {
                bOwnDividers = true
                fnHidePlatformDividers()
            }
            invalidate()
        }

    /** Typeface of all rows. */
    fun setContentTextTypeface(typeface: Typeface?) {
        fnInputText()?.typeface = typeface
        fnWheelPaint()?.typeface = typeface
        invalidate()
    }

    /** Value listener of this view; wraps the platform listener. */
    fun setOnValueChangedListener(listener: OnValueChangeListener?) {
        oValueListener = listener
        if (listener == null) {
            super.setOnValueChangedListener(null)
        } else {
            super.setOnValueChangedListener(AndroidNumberPicker.OnValueChangeListener { _, iOld, iNew ->
                oValueListener?.onValueChange(this, iOld, iNew)
            })
        }
    }

    // Robolectric's NumberPicker keeps displayed values from the wheel, which then shows bare numbers
    override fun setDisplayedValues(displayedValues: Array<String>?) {
        super.setDisplayedValues(displayedValues)
        setFormatter(displayedValues?.let { aValues -> Formatter { aValues.getOrNull(it - minValue) ?: it.toString() } })
    }

    /**
     * Moves the wheel to iValue (clamped to minValue..maxValue) and, when that changed the value,
     * tells the listener, as a scroll by the user would.
     */
    fun smoothScrollToValue(iValue: Int) {
        val iOld = value
        value = iValue
        val iNew = value
        if (iNew != iOld) oValueListener?.onValueChange(this, iOld, iNew)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (bOwnDividers) {
            // The platform wheel has three rows: the selected one spans the middle third
            val fRow = height / 3F
            val fTop = (height - fRow) / 2F
            val fThickness = 2F * fDensity
            canvas.drawRect(0F, fTop - fThickness, width.toFloat(), fTop, pDivider)
            canvas.drawRect(0F, fTop + fRow, width.toFloat(), fTop + fRow + fThickness, pDivider)
        }
    }

    // Text sizes are in pixels: the selected row (EditText) and the other rows (wheel paint).
    private fun fnApplyParams(params: TimePickerParams) {
        if (params.iOtherTextSize > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) setTextSize(params.iOtherTextSize.toFloat())
            else fnWheelPaint()?.textSize = params.iOtherTextSize.toFloat()
        }
        if (params.iSelectedTextSize > 0) {
            fnInputText()?.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.iSelectedTextSize.toFloat())
        }
        if (params.iRowCount != 3) Log.i("IPC ---", "NumberPickerView: the wheel shows 3 rows, not ${params.iRowCount}")
    }

    private fun fnHidePlatformDividers() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            selectionDividerHeight = 0
            return
        }
        try {
            val oField = AndroidNumberPicker::class.java.getDeclaredField("mSelectionDividerHeight")
            oField.isAccessible = true
            oField.setInt(this, 0)
        } catch (e: Exception) {
            Log.e("IPC ---", "NumberPickerView: no divider height field\n$e")
        }
    }

    private fun fnInputText(): EditText? {
        for (i in 0 until childCount) {
            val oChild = getChildAt(i)
            if (oChild is EditText) return oChild
        }
        return null
    }

    // The platform has no public access to the paint of the unselected rows.
    private fun fnWheelPaint(): Paint? {
        return try {
            val oField = AndroidNumberPicker::class.java.getDeclaredField("mSelectorWheelPaint")
            oField.isAccessible = true
            oField.get(this) as Paint
        } catch (e: Exception) {
            Log.e("IPC ---", "NumberPickerView: no wheel paint\n$e")
            null
        }
    }
}
