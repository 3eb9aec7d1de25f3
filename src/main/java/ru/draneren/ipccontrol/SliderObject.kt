package ru.draneren.ipccontrol

import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log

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
fun Bitmap.rotate(degrees: Number):Bitmap  {

    Log.i("IPC ---", "SliderObject rotate")

    val width = this.width
    val height = this.height

    val matrix = Matrix()

    matrix.postRotate(degrees.toFloat())

    // Returns a new bitmap sized to the rotated bounds, so 200x100 turned 90 degrees gives
    // 100x200; the true flag smooths the edges.
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}
