/*
 * Mutable data class holding one entry's group number, several strings, an optional bitmap and a
 * loaded flag.
 */
package ru.draneren.ipccontrol

import android.graphics.Bitmap

/**
 * Every field is var, and nothing keeps the nullable bmpPic consistent with bPicLoaded.
 */
data class ListStruct(
    var iGroup: Int,
    var sName: String,
    var sSelect: String,
    var sText: String,
    var sDetail: String,
    var sPath: String,
    var sCommand: String,
    var bmpPic: Bitmap?,
    var bPicLoaded: Boolean
) {}
