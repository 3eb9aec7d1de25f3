package ru.draneren.ipccontrol

var iLastTouchedRGBobject = 0
const val cRGB_RED	= 0
const val cRGB_GREEN = 1
const val cRGB_BLUE	= 2
const val cRGB_DIM	= 3
const val cRGB_PUSH	= 2
const val cRGB_SHOW	= 1
