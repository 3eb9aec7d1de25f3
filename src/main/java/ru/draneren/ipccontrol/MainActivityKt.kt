@file:JvmName("MainActivityKt")

package ru.draneren.ipccontrol

/**
 * Reading this before it is assigned throws UninitializedPropertyAccessException.
 */
lateinit var appContext    : MainActivity

// Conditional compilation for debug messages
const val cDEEP_LOG_Interface    = false  // Interface messages
const val cDEEP_LOG_DataHandling = false  // Data handling messages
const val cDEEP_LOG_Modules      = false  // Other modules messages

// Conditional compilation for object messages
const val cDEEP_LOG_CamObject    = false
const val cDEEP_LOG_FrameObject  = false
const val cDEEP_LOG_PicObject    = false
const val cDEEP_LOG_RgbObject    = false
const val cDEEP_LOG_TextObject   = false
const val cDEEP_LOG_TPickerObject= false
/**
 * Only slider object messages are switched on here.
 */
const val cDEEP_LOG_SliderObject = true
const val cDEEP_LOG_ListObject   = false
const val cDEEP_LOG_SocketObject = false

var bShouldSwitchToMainAppLayout: Boolean = false

var bYandexMusicTokenCanStart: Boolean = true

/**
 * Starts at 1000; being top-level, one counter is shared process-wide.
 */
var iUniqueListObjectID = 1000

var sDeviceLocale : String = ""

// Application common names
const val cAPP_NAME = "IPC Control"
