package ru.draneren.ipccontrol

import android.view.VelocityTracker

const val cFRAME_ALL     = -1
const val cFRAME_SHOW    =  1
const val cFRAME_HIDE    =  0

const val cBGIMG_ID      = 999
const val cBG_ALPHA_ID   = 9999

var oIPCServer           : SocketObject ?    = null
var bServerCommandsActive: Boolean           = false

const val cPAN_HORIZONTAL      = 1
const val cPAN_VERTICAL        = 2

const val cSWIPE_RIGHT         = 1
const val cSWIPE_LEFT          = 2
const val cSWIPE_TOP           = 3
const val cSWIPE_BOTTOM        = 4

var iSwipeDirection            : Int         = 0

var mVelocityTracker           : VelocityTracker? = null

const val cFRAME_FRONT         = 0
/**
 * Shares index 0 with cFRAME_FRONT, so both name the same slot in aFrames.
 */
const val cFRAME_TOPLEFT      = cFRAME_FRONT
const val cFRAME_TOPRIGHT     = cFRAME_FRONT + 1
const val cFRAME_BOTTOMLEFT   = cFRAME_FRONT + 2
const val cFRAME_BOTTOMRIGHT  = cFRAME_FRONT + 3
const val cFRAME_CENTER       = cFRAME_FRONT + 4
const val cFRAME_CURRENT      = cFRAME_FRONT + 5
const val cFRAME_LAST         = cFRAME_FRONT + 25
const val cFRAME_BACK         = cFRAME_FRONT + 26
/**
 * Sizes aFrames to 27 slots (0 to 26), so cFRAME_BACK is the last valid index.
 */
const val cFRAME_COUNT        = cFRAME_FRONT + 27
/**
 * Same value as cFRAME_BACK, so the two cannot be told apart by number.
 */
const val cALL_LAYERS         = cFRAME_BACK

var iCurrentFrameLayerID       : Int     = cFRAME_FRONT
var iCurrentDesktopLayerID     : Int       = cFRAME_FRONT

val aFrames     : List<FrameObject> = List(cFRAME_COUNT) { FrameObject() }
val aServerCommands = mutableSetOf<String>()

val aListSockets = mutableListOf<SocketObject>()
