package ru.draneren.ipccontrol

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.Log
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min

/**
 * A round slider: a ring from startAngle clockwise to endAngle (degrees, 0 at three o'clock as
 * Canvas counts them), the part up to the progress drawn over it in another colour, and a round
 * pointer at the progress. A drag along the ring sets the progress from the angle of the touch.
 */
class CircularSeekBar(context: Context) : View(context) {

    interface OnCircularSeekBarChangeListener {
        fun onProgressChanged(circularSeekBar: CircularSeekBar?, progress: Float, fromUser: Boolean)
        fun onStartTrackingTouch(seekBar: CircularSeekBar?)
        fun onStopTrackingTouch(seekBar: CircularSeekBar?)
    }

    private val fDensity = context.resources.displayMetrics.density
    private var fCircleStrokeWidth = 5F * fDensity
    private var fPointerStrokeWidth = 14F * fDensity
    private var oListener: OnCircularSeekBarChangeListener? = null
    private var bTracking = false

    private val pCircle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = fCircleStrokeWidth
        color = Color.DKGRAY
    }
    private val pProgress = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = fCircleStrokeWidth
        color = Color.CYAN
    }
    private val pPointer = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.WHITE
    }
    private val rCircle = RectF()
    private var fProgress = 0F

    /** Largest progress; progress runs over 0..max. A new max clamps the progress. */
    var max: Float = 100F
        set(value) {
            field = if (value > 0F) value else 0F
            if (progress > field) progress = field
            invalidate()
        }

    /** Set from code: clamped to 0..max, and a change is told to the listener with fromUser false. */
    var progress: Float
        get() = fProgress
        set(value) {
            fnSetProgress(value, false)
        }

    /** Where the ring starts, in degrees (-90 is twelve o'clock). */
    var startAngle: Float = 270F
        set(value) {
            field = fnNormalizeAngle(value)
            invalidate()
        }

    /** Where the ring ends, going clockwise from startAngle; equal to it means a full circle. */
    var endAngle: Float = 270F
        set(value) {
            field = fnNormalizeAngle(value)
            invalidate()
        }

    fun setOnSeekBarChangeListener(listener: OnCircularSeekBarChangeListener?) {
        oListener = listener
    }

    fun setCircleColor(iColor: Int) {
        pCircle.color = iColor
        invalidate()
    }

    fun setCircleProgressColor(iColor: Int) {
        pProgress.color = iColor
        invalidate()
    }

    fun setPointerColor(iColor: Int) {
        pPointer.color = iColor
        invalidate()
    }

    /** Width of the ring in pixels. */
    fun setCircleStrokeWidth(fWidth: Float) {
        fCircleStrokeWidth = max(fWidth, 0F)
        pCircle.strokeWidth = fCircleStrokeWidth
        pProgress.strokeWidth = fCircleStrokeWidth
        invalidate()
    }

    /** Diameter of the pointer in pixels; 0 draws no pointer. */
    fun setPointerStrokeWidth(fWidth: Float) {
        fPointerStrokeWidth = max(fWidth, 0F)
        invalidate()
    }

    // Span of the ring in degrees, 0 < span <= 360.
    private fun fnTotalDegrees(): Float {
        val fSpan = fnNormalizeAngle(endAngle - startAngle)
        return if (fSpan == 0F) 360F else fSpan
    }

    private fun fnNormalizeAngle(fAngle: Float): Float {
        var fResult = fAngle % 360F
        if (fResult < 0F) fResult += 360F
        return fResult
    }

    private fun fnSetProgress(fValue: Float, bFromUser: Boolean) {
        val fNew = min(max(fValue, 0F), max)
        if (fNew == fProgress) return
        fProgress = fNew
        invalidate()
        oListener?.onProgressChanged(this, fNew, bFromUser)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val fInset = max(fCircleStrokeWidth, fPointerStrokeWidth) / 2F
        val fLeft = paddingLeft + fInset
        val fTop = paddingTop + fInset
        val fRight = width - paddingRight - fInset
        val fBottom = height - paddingBottom - fInset
        val fDiameter = min(fRight - fLeft, fBottom - fTop)
        if (fDiameter <= 0F) return
        val fCx = (fLeft + fRight) / 2F
        val fCy = (fTop + fBottom) / 2F
        rCircle.set(fCx - fDiameter / 2F, fCy - fDiameter / 2F, fCx + fDiameter / 2F, fCy + fDiameter / 2F)

        val fTotal = fnTotalDegrees()
        val fSweep = if (max > 0F) fTotal * fProgress / max else 0F
        if (fCircleStrokeWidth > 0F) {
            canvas.drawArc(rCircle, startAngle, fTotal, false, pCircle)
            if (fSweep > 0F) canvas.drawArc(rCircle, startAngle, fSweep, false, pProgress)
        }
        if (fPointerStrokeWidth > 0F) {
            val dRad = Math.toRadians((startAngle + fSweep).toDouble())
            val fPx = fCx + (fDiameter / 2F) * Math.cos(dRad).toFloat()
            val fPy = fCy + (fDiameter / 2F) * Math.sin(dRad).toFloat()
            canvas.drawCircle(fPx, fPy, fPointerStrokeWidth / 2F, pPointer)
        }
    }

    /** Progress for a touch at (fX, fY): its angle from the centre, mapped over the ring onto 0..max. */
    private fun fnProgressFromTouch(fX: Float, fY: Float): Float {
        val fCx = width / 2F
        val fCy = height / 2F
        // y grows downwards, so atan2 gives degrees clockwise from three o'clock, as drawArc counts
        val fTouchAngle = Math.toDegrees(atan2((fY - fCy).toDouble(), (fX - fCx).toDouble())).toFloat()
        val fTotal = fnTotalDegrees()
        val fFromStart = fnNormalizeAngle(fTouchAngle - startAngle)
        val fOld = fProgress
        val fNew = if (fFromStart <= fTotal) {
            max * fFromStart / fTotal
        } else {
            // In the gap between end and start: the nearer end
            if (fFromStart - fTotal < 360F - fFromStart) max else 0F
        }
        // A drag does not jump across the joint from one end to the other: it stops at the end
        if (fOld > max * 0.75F && fNew < max * 0.25F) return max
        if (fOld < max * 0.25F && fNew > max * 0.75F) return 0F
        return fNew
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                bTracking = true
                parent?.requestDisallowInterceptTouchEvent(true)
                isPressed = true
                oListener?.onStartTrackingTouch(this)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!bTracking) return false
                fnSetProgress(fnProgressFromTouch(event.x, event.y), true)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!bTracking) return false
                bTracking = false
                isPressed = false
                parent?.requestDisallowInterceptTouchEvent(false)
                Log.i("IPC ---", "CircularSeekBar: stop touch at progress $fProgress")
                oListener?.onStopTrackingTouch(this)
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
