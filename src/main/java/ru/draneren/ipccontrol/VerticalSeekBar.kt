package ru.draneren.ipccontrol

import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.view.MotionEvent
import android.widget.SeekBar
import kotlin.math.roundToInt

/**
 * A SeekBar standing on end: it lays out and draws as a horizontal SeekBar turned by -90 degrees,
 * so min is at the bottom and max at the top. Drawables, thumb and paddings are given as for a
 * horizontal bar: left/right paddings are the bottom/top ends of the track. A touch sets the
 * progress from its height; the listener gets fromUser true for it.
 * (com.h6ah4i...verticalseekbar needs appcompat's resources, which the aapt1 build does not have.)
 */
class VerticalSeekBar(context: Context) : SeekBar(context) {

    private var oListener: OnSeekBarChangeListener? = null
    private var bTracking = false

    override fun setOnSeekBarChangeListener(l: OnSeekBarChangeListener?) {
        oListener = l
        super.setOnSeekBarChangeListener(l)
    }

    // The bar inside sees width and height swapped
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(h, w, oldh, oldw)
    }

    @Synchronized
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec)
        setMeasuredDimension(measuredHeight, measuredWidth)
    }

    override fun onDraw(canvas: Canvas) {
        // Progress, thumb and drawable changes place the thumb and track by the real width; put
        // them back in the turned frame before drawing.
        if (width > 0 && height > 0) super.onSizeChanged(height, width, 0, 0)
        canvas.save()
        canvas.rotate(-90F)
        canvas.translate(-height.toFloat(), 0F)
        super.onDraw(canvas)
        canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                bTracking = true
                isPressed = true
                parent?.requestDisallowInterceptTouchEvent(true)
                oListener?.onStartTrackingTouch(this)
                fnTrackTouch(event.y)
            }
            MotionEvent.ACTION_MOVE -> if (bTracking) fnTrackTouch(event.y)
            MotionEvent.ACTION_UP -> if (bTracking) {
                fnTrackTouch(event.y)
                fnStopTracking()
            }
            MotionEvent.ACTION_CANCEL -> if (bTracking) fnStopTracking()
        }
        return true
    }

    private fun fnStopTracking() {
        bTracking = false
        isPressed = false
        parent?.requestDisallowInterceptTouchEvent(false)
        oListener?.onStopTrackingTouch(this)
    }

    // Height of the touch, from the bottom end of the track (paddingLeft) to the top (paddingRight)
    private fun fnTrackTouch(fY: Float) {
        val iAvailable = height - paddingLeft - paddingRight
        if (iAvailable <= 0) return
        val fScale = ((height - fY - paddingLeft) / iAvailable).coerceIn(0F, 1F)
        val iMin = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) min else 0
        fnSetProgressFromUser(iMin + (fScale * (max - iMin)).roundToInt())
    }

    // setProgress tells the listener fromUser false: it is kept away for that call and told here.
    private fun fnSetProgressFromUser(iProgress: Int) {
        val iOld = progress
        super.setOnSeekBarChangeListener(null)
        progress = iProgress
        super.setOnSeekBarChangeListener(oListener)
        if (progress != iOld) oListener?.onProgressChanged(this, progress, true)
    }
}
