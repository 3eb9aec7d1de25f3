/*
 * Groups a picture set's path, size and Pic0-loaded flag with nullable bitmaps for numbered, N and
 * disabled pictures, the underscore-suffixed fields holding alternate versions; as a data class it
 * gets equals, copy and componentN.
 */
package ru.draneren.ipccontrol

import android.graphics.Bitmap

data class PicsArray(var sPath: String,
                     var fHeight: Float,
                     var fWidth: Float,
                     var bLoadedPic0: Boolean,

                     var bmpPic0: Bitmap?,	// normal 
                     var bmpPic1: Bitmap?,	// long touch
                     var bmpPic2: Bitmap?,	// repetitive
                     var bmpPic3: Bitmap?,
                     var bmpPicN: Bitmap?,	// next page 
                     var bmpPicDis: Bitmap?,
                     var bmpPic0_: Bitmap?,
                     var bmpPic1_: Bitmap?,
                     var bmpPic2_: Bitmap?,
                     var bmpPic3_: Bitmap?,
                     var bmpPicN_: Bitmap?
)
