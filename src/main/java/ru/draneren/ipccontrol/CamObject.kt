package ru.draneren.ipccontrol

import java.util.Timer

/**
 * Camera source kinds; each value must stay distinct from the others.
 */
const val cCAM_FILE = 0
const val cCAM_HTTP = 1
const val cCAM_RTSP = 2

val aStreamSOI = byteArrayOf(0xFF.toByte(), 0xD8.toByte())
val aStreamEOF = byteArrayOf(0xFF.toByte(), 0xD9.toByte())

var bSwitchFromCamTimerSet = false

var iSwitchFromCamTime: Int = 0

var tSwitchFromCamTimer: Timer = Timer()
