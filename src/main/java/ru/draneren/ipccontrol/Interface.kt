/*
 * Turns textual commands from the interface, the server connection and dialogs into actions.
 * fnCmdExecute resolves IF/IIF conditions, a PENDING tail, comma-separated lists and leading
 * {variable} references, then hands each single command on the UI thread to fnCmdExecuteSub, which
 * dispatches on the target before the delimiter (LOCAL, LIST, VAR or a server port). Dialogs here
 * are built by fnMessageBox, which keeps one tracked dialog and one shared edit field in
 * appContext; confirming a dialog stores a variable, answers a list socket or the server, and runs
 * the command parked in sPendingCommand. Further helpers measure the display, choose and lock the
 * screen orientation and start the matching {Portrait} or {Landscape} command, rescale object
 * geometry from scale rules with exp4j, and draw rounded bitmaps. State is kept in top-level vars,
 * so the CPU dialog flags, the pending command and aInterfaceFieldValues each hold one flow at a
 * time.
 */
package ru.draneren.ipccontrol

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import java.io.File
import java.util.Locale
import java.util.Timer
import kotlin.concurrent.thread
import kotlin.math.hypot
import kotlin.system.exitProcess
import net.objecthunter.exp4j.ExpressionBuilder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Set to true while a download error or retry dialog is being built, and back to false when the
 * user confirms a name in the client code dialog.
 */
var bDoNotLoadInterfaceFiles = false  // загрузка не удалась, на выходе из диалогового окна остановиться
/**
 * Cleared only by Save in a CPU dialog; while it is true, a reply whose target and key match
 * sValueSavedForCPUdialog is copied into the dialog's edit field.
 */
var bCPUdialogOpened = false  // для CpuText и CpuInt одновременное открытие диалогового окна и передача команды CPU
/**
 * Emptied after the first matching reply, so later replies to the same request go to the elements
 * and do not overwrite what the user is typing.
 */
var sValueSavedForCPUdialog = ""  // команда CPU, ответ на которую подставляется в эдит диалогового окна
var bLandscapeDirectoryAvailable = false
var bPortraitDirectoryAvailable = false
var sCurrentOrientationDir = ""  // "Landscape" or "Portrait"
var fPreviousDesktopZoom = 0F
var fPreviousDesktopScrollPositionX = 0F
var fPreviousDesktopScrollPositionY = 0F
var sCurrentUserObject = ""
/**
 * Cleared and refilled for each object by fnRecalculateObjectsSize; fnRecalculateScaleVars looks
 * up operand names such as Width or Size here before oScaleVars, so an expression sees the current
 * object's values.
 */
val aInterfaceFieldValues: MutableMap<String, String> = mutableMapOf()  // значения полей объекта для пересчета масштаба
/**
 * Hide delay from the interface; fnRestoreScreenBrightness copies it into iSecondsToHideScreen to
 * restart the countdown.
 */
var iXML_SCREENHIDETIME = 0
/**
 * Text that fnRestoreScreenBrightness sends to the server after passing it through fnGetVar, but
 * only when it is not empty and a server object exists.
 */
var sXML_MSG_ON_TOUCH = ""
var iSecondsToHideScreen = 0
var tBrightnessTimer = Timer()
/**
 * Brightness that fnRestoreScreenBrightness writes back to the system setting, which it does only
 * when the app may write system settings.
 */
var savedScreenBrightness = 0
var fPreviousDesktopWidth = 0F
var fPreviousDesktopHeight = 0F
/**
 * Holds the whole value after DESKTOP=, options included, so DESKTOP=RELOAD replays the same file,
 * scale and position.
 */
var sLastDesktopLoaded = ""
var sLastSubMenuLoaded = ""
var sLastMenuLoaded = ""
var bScreensaverOnScreen = false
var bAppOnScreen = false
/**
 * Digits of the permitted orientations as read by fnRotateScreenToAppropriateOrientation: 1 or 3
 * allow portrait, 2 or 4 allow landscape. With none of them present, no orientation is requested
 * and sCurrentOrientationDir keeps its value.
 */
var sPermittedScreenOrientation = ""
var iSystemScreenWidth = 0
var iSystemScreenHeight = 0
var fScreenDensity = 0F
/**
 * false means phone and true means tablet, the same values as cTYPE_DEVICE_PHONE and
 * cTYPE_DEVICE_TABLET; fnGetDisplayMetrics sets it from the configuration's screen size class.
 */
var bSystemDeviceType = cTYPE_DEVICE_PHONE
/**
 * Changed by the LOCAL AUTOHIDE command together with the keep-screen-on window flag: AUTOHIDE=0
 * turns it off and keeps the screen on.
 */
var bSystemScreenAutoHide = true
/**
 * Screen diagonal in inches, one decimal with a dot, for example 6.6, written by
 * fnGetDisplayMetrics.
 */
var sSystemScreenInInches = ""
var bSystemDeviceFoldable = false
/**
 * Frame layer chosen by GETPHOTO; the layer numbers 0 and 10 are replaced by the current desktop
 * layer before they are stored here.
 */
var iLayerToSetBackgroundPictureFromDialog = 0
/**
 * Holds cIMAGE_PICK_SAVE_TO_FRAME or cIMAGE_PICK_SAVE_TO_PIC; pickImageFromGallery passes it as
 * the request code, so the gallery result tells which kind of pick it answers.
 */
var iTypeOfPickImageFromGallery = 0
/**
 * Target path, relative to the interface folder, that a PIC command ending in PHOTO wants the
 * picked image saved to.
 */
var sSavePickImageFromGalleryTo = ""
/**
 * Density factor from DisplayMetrics, for example 2.0 where one dip covers two pixels.
 */
var fSystemDensityFactor = 0F

/**
 * Request codes for startActivityForResult and requestPermissions; the two pick codes also serve
 * as the pick mode stored in iTypeOfPickImageFromGallery.
 */
const val cIMAGE_PICK_SAVE_TO_FRAME = 2000
const val cIMAGE_PICK_SAVE_TO_PIC = 3000
const val cPERMISSION_CODE_READ = 1001
const val cPERMISSION_CODE_WRITE = 1002

// стартовые диалоговые окна
const val cDIALOG_RETURN = 0
/**
 * Dialog modes for fnMessageBox: each value selects the buttons and what they do; these first
 * modes serve interface loading and download.
 */
const val cDIALOG_STOP = 1
const val cDIALOG_CLIENTCODE = 2
const val cDIALOG_DOWNLOAD_START = 3
const val cDIALOG_DOWNLOAD_ERROR = 4
const val cDIALOG_DOWNLOAD_RETRY = 5

// проектные диалоговые окна
const val cDIALOG_EDIT = 7
/**
 * Modes used by interface commands; the input, list edit and yes/no modes among them do not show
 * sMessage as the dialog text, because there it carries data.
 */
const val cDIALOG_YESNO = 8
const val cDIALOG_VARTEXT = 9
const val cDIALOG_VARINT = 10
const val cDIALOG_VARIP = 11
const val cDIALOG_VARPASS = 12
const val cDIALOG_WRITEACCESS = 13
const val cDIALOG_VARMAC = 14
const val cDIALOG_VARGET = 15
const val cDIALOG_NEW_INTERFACE = 16
const val cDIALOG_RETURN_CANCEL = 17
const val cDIALOG_TSPASS = 18
const val cDIALOG_POP_YESNO = 19
const val cDIALOG_POP_OK = 20
const val cDIALOG_CPUTEXT = 21
const val cDIALOG_CPUINT = 22
const val cDIALOG_CHKPASS = 23

/**
 * Prefilled into the client code dialog ahead of the saved client name and Demo, so after a failed
 * download the dialog shows the name typed last.
 */
var sClientNameForDownload = ""    // имя интерфейса, введенное юзером для загрузки
const val cTYPE_VAR = false
const val cTYPE_FIELD = true

/**
 * Values of bSystemDeviceType; isTablet returns true for the large and extra-large screen size
 * classes.
 */
const val cTYPE_DEVICE_PHONE = false
const val cTYPE_DEVICE_TABLET = true

/**
 * Restarts the hide countdown, puts the saved system brightness back and notifies the server. The
 * settings write runs on the UI thread and only when Settings.System.canWrite is true; the
 * cDIALOG_WRITEACCESS dialog opens the system screen where that permission is granted.
 */
fun fnRestoreScreenBrightness() {
    iSecondsToHideScreen = iXML_SCREENHIDETIME
    appContext.runOnUiThread {
        // Восстановление общесистемной яркости экрана:
        if (Settings.System.canWrite(appContext)) {
            Settings.System.putInt(
                appContext.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS,
                savedScreenBrightness
            )
        }
    }
    // The message goes through fnGetVar before sending, so {name} references in it are filled with
    // current values.
    if (sXML_MSG_ON_TOUCH.isNotEmpty() && oIPCServer != null) { oIPCServer?.send(fnGetVar(sXML_MSG_ON_TOUCH)) }
}

/**
 * Entry point for command lines. At most one leading IF or IIF condition is resolved first, then
 * the line is split at PENDING into a part run now and a part parked in sPendingCommand, and the
 * part run now is cut at commas into single commands. Each command either resolves a leading
 * {variable} and recurses, recurses for a nested condition, or is posted to the UI thread for
 * fnCmdExecuteSub. An exception raised here is logged and stops the commands of the line not yet
 * reached.
 */
fun fnCmdExecute(sCmdLine: String, bFromSocket: Boolean=false) {
    if (sCmdLine.isEmpty()) { return }
    try {
        var sCommandLineForCheckVar: String
        // The separator between condition parts defaults to | when the setting is empty; it is
        // distinct from the comma that separates commands.
        val sIfDelimiter = if (sSettingsIfDelimiter.isNotEmpty()) sSettingsIfDelimiter else "|"
        // Trace with ':' as sServerDelimiter and {MODE} = 1:
        // IF:MODE=1|LOCAL:REFRESH,LOCAL:REFRESH=2 yields the name MODE, the condition
        // 1|LOCAL:REFRESH and the else-command LOCAL:REFRESH=2; the match picks LOCAL:REFRESH.
        // Text2 cannot contain a comma, because the condition ends at the first comma.
        sCommandLineForCheckVar = if (sCmdLine.startsWith("IF$sServerDelimiter")) {
            // формат IF:VarName=Text1|Text2,Cmd сравнивает Text1 с переменной {VarName}, при совпадении выполняется Text2, иначе Cmd
            val sTmp = sCmdLine.substringAfter("IF$sServerDelimiter")
            val sVarName = sTmp.substringBefore("=")
            val sVarValue = sTmp.substring(sTmp.indexOf("=") + 1, sTmp.indexOf(","))
            // Everything after the first comma is kept, so the else-branch may hold several
            // commands; they are cut at commas further down like any other line.
            var sNewCmd = sTmp.substringAfter(",")  // нежадный поиск, can be cmd with , inside
            val aConditionValue = sVarValue.split(sIfDelimiter)
            // Exactly one separator must stand between Text1 and Text2; otherwise the original
            // line goes on unchanged, and its first comma piece, still starting with IF, is passed
            // back into this function.
            if (aConditionValue.size != 2) {
                sCmdLine  // условие с ошибкой в формате, выполняется вся строка
            } else {
                // если найден восклицательный знак в имени переменной, проверяем на не равно
                if (sVarName.endsWith("!")) {
                    // A trailing ! on the name inverts the test: IF:MODE!=1|A,B runs A when {MODE}
                    // is anything other than 1, and B when it is 1.
                    if (fnGetVar("{" + sVarName.substringBefore("!") + "}", "") != aConditionValue[0]) {sNewCmd = aConditionValue[1]}
                } else {
                    if (fnGetVar("{" + sVarName + "}", "") == aConditionValue[0]) {sNewCmd = aConditionValue[1]}
                }
                sNewCmd
            }
        } else {
            // формат IIF:VarName=Text|Cmd1|Cmd2 сравнивает Text с переменной {VarName}, при совпадении Cmd1, иначе Cmd2
            if (sCmdLine.startsWith("IIF$sServerDelimiter")) {
                // The text after the first = must split into exactly three parts: the compared
                // text, the command on match and the command otherwise. IIF:MODE=1|A|B runs A when
                // {MODE} is 1 and B otherwise; the chosen command may contain commas, which later
                // split it into several commands.
                val sPartLeft = sCmdLine.substringAfter("IIF$sServerDelimiter")
                val sVarName = sPartLeft.substringBefore("=")
                val aConditionValueFull = sPartLeft.substringAfter("=").split(sIfDelimiter)
                if (aConditionValueFull.size != 3) {sCmdLine}  // условие с ошибкой в формате, выполняется вся строка
                else {
                    // если найден восклицательный знак в имени переменной, проверяем на не равно
                    if (sVarName.endsWith("!")) {if (fnGetVar("{" + sVarName.substringBefore("!") + "}", "") != aConditionValueFull[0]) {aConditionValueFull[1]} else {aConditionValueFull[2]}}
                    else {if (fnGetVar("{" + sVarName + "}", "") == aConditionValueFull[0]) aConditionValueFull[1] else aConditionValueFull[2]}
                }
            } else sCmdLine
        }
        // Only a line with exactly one PENDING marker is split. The tail is stored, replacing any
        // earlier pending command, and runs later when a dialog is confirmed or CHECKPASS=0000
        // arrives; a line with two markers runs as it is.
        val aPendingCommand = sCommandLineForCheckVar.split("PENDING$sServerDelimiter")
        if (aPendingCommand.size == 2) {
            sCommandLineForCheckVar = aPendingCommand[0]
            sPendingCommand = aPendingCommand[1]
        }
        // Cutting at every comma means a single command cannot carry a comma in its value; each
        // non-empty piece is handled on its own, in order.
        val aCmdLineSplit = sCommandLineForCheckVar.split(",")  // множественные команды через запятую
        for (sCmdLineSplit in aCmdLineSplit) {
            if (sCmdLineSplit.isNotEmpty()) {
                // Если команда начинается с {, то возможно это переменная (поиск в массиве aVARsRO)
                if (sCmdLineSplit.startsWith('{')) {
                    // Waits at most 1000 rounds of 10 ms, about 10 seconds, for a variable write
                    // in progress, then reads anyway; the wait blocks whichever thread called this
                    // function.
                    var iLoop = 1000
                    while (bSetVarRunning && iLoop-- > 0) {
                        Log.i("IPC ---", "fnCmdExecute: sCmd $sCmdLineSplit bSetVarRunning && iLoop $iLoop")
                        // пока переменные записываются, ждем
                        Thread.sleep(10)
                    }
                    bGetVarRunning = true
                    // переменные, имена которых встречаются в команде
                    val mapKeyValue = aVARsRO.filterKeys { sCmdLineSplit.contains("{" + it + "}") }
                    bGetVarRunning = false
                    // Only names that appear as {name} in the piece are kept, and a piece that
                    // names no known entry is dropped without running.
                    if (mapKeyValue.isNotEmpty()) {
                        // Only the first match is substituted per call and the result runs
                        // recursively, so a piece with two known variables is resolved over two
                        // calls. Example: with aVARsRO entry Portrait = LOCAL:DESKTOP=Main, the
                        // piece {Portrait} becomes that DESKTOP command.
                        val sNewCmdLineSplit = sCmdLineSplit.replace("{" + mapKeyValue.keys.first() + "}", mapKeyValue.values.first())
                        fnCmdExecute(sNewCmdLineSplit, bFromSocket)
                    }
                    continue  // переходим к следующей команде в массиве
                }
                // Если команда начинается с IF, то проверяем переменные для новой команды
                if (sCmdLineSplit.startsWith("IF$sServerDelimiter") || sCmdLineSplit.startsWith("IIF$sServerDelimiter")) {
                    // A piece that is itself a condition goes through condition parsing again,
                    // which is how a condition found in a chosen branch or a variable's value is
                    // evaluated.
                    fnCmdExecute(sCmdLineSplit, bFromSocket)
                } else {
                    appContext.runOnUiThread {
                        // VAR commands skip substitution so that VAR:name=value stores the text as
                        // written, braces included; every other command has its {name} references
                        // filled by fnGetVar before it runs.
                        if (sCmdLineSplit.startsWith("VAR$sServerDelimiter")) {
                            fnCmdExecuteSub(sCmdLineSplit, bFromSocket)
                        } else {
                            // подставляем значения переменных в команду
                            val sCmdLineSplitSocketVar = fnGetVar(sCmdLineSplit)
                            fnCmdExecuteSub(sCmdLineSplitSocketVar, bFromSocket)
                        }
                    }
                }
            }
        }
    } catch (e: Exception) { Log.e("IPC ---", "fnCmdExecute: error" + "\nsCmdLine: $sCmdLine" + "\n$e")
    }
}
/**
 * Runs one command of the form target, delimiter, key=value. The target before the first delimiter
 * picks the handler: LOCAL for app actions, LIST for list sockets, VAR for interface variables,
 * and any other target is a reply from or a request to a server port. The remainder passes through
 * fnParseFunc and is split at its first =, so values may contain further = signs. Several branches
 * touch views and the window directly, and fnCmdExecute calls this on the UI thread.
 */
fun fnCmdExecuteSub(sCmdLine: String, bFromSocket: Boolean=true) {
    if (sCmdLine.isEmpty()) { return }

    val sPortNum =sCmdLine.substringBefore(sServerDelimiter)
    val sCmdLineClear =sCmdLine.substringAfter(sServerDelimiter)
    var sCmdLineClearForVar = ""
    val sCmdLineClearParsed = fnParseFunc(sCmdLineClear)
    val sCmdLineClearKey: String
    val sCmdLineClearValue: String
    if (sCmdLineClearParsed.contains("=")) {
        sCmdLineClearKey = sCmdLineClearParsed.substringBefore("=")
        sCmdLineClearValue = sCmdLineClearParsed.substringAfter("=")
    } else {
        sCmdLineClearKey = sCmdLineClearParsed
        sCmdLineClearValue = ""
    }
    when (sPortNum) {
        "LOCAL" -> {  // локальные команды приложения
            // FRAME=file|Layer=n|Scale=s|Speed=f|Trans=f|Dir=d|Pos=p. Pieces are read left to
            // right, and Speed, Trans, Dir and Pos write straight into the frame selected so far,
            // so Layer must come before them or they land on the free layer from fnGetFreeLayer. A
            // Layer value that is not an integer ends the whole command.
            if (sCmdLineClearKey == "FRAME") {
                var iFreeLayerIdToLoad = fnGetFreeLayer()
                var sPictureFile = ""
                var sFrameScale = "0"  // параметр масштабирования фрейма
                val aCmdLineClearItems = sCmdLineClearParsed.split("|")
                for (i in aCmdLineClearItems.indices) {
                    // A piece counts only when it splits into exactly two parts, so a value that
                    // itself contains = is ignored.
                    val aKeyValue = aCmdLineClearItems[i].split("=")
                    if (aKeyValue.size == 2) {
                        when (aKeyValue[0]) {
                            "Layer" -> iFreeLayerIdToLoad = aKeyValue[1].toIntOrNull() ?: return
                            "Scale" -> sFrameScale = aKeyValue[1]
                            "FRAME" -> sPictureFile = aKeyValue[1]
                            "Speed" -> aFrames[iFreeLayerIdToLoad].fElementsAnimationSpeed = aKeyValue[1].toFloat()
                            "Trans" -> aFrames[iFreeLayerIdToLoad].fBackgroundAnimationSpeed = aKeyValue[1].toFloat()
                            "Dir" -> {
                                // Direction codes are TOP 1, RIGHT 2, BOTTOM 3 and LEFT 4; any
                                // code above zero makes a later hide animated, and an unknown word
                                // keeps the previous code.
                                when (aKeyValue[1]) {
                                    "LEFT" -> aFrames[iFreeLayerIdToLoad].iAnimationDirection = 4
                                    "RIGHT" -> aFrames[iFreeLayerIdToLoad].iAnimationDirection = 2
                                    "TOP" -> aFrames[iFreeLayerIdToLoad].iAnimationDirection = 1
                                    "BOTTOM" -> aFrames[iFreeLayerIdToLoad].iAnimationDirection = 3
                                }
                            }
                            "Pos" -> {
                                when (aKeyValue[1]) {
                                    "TOPLEFT" -> aFrames[iFreeLayerIdToLoad].iScrollDirection = cFRAME_TOPLEFT
                                    "TOPRIGHT" -> aFrames[iFreeLayerIdToLoad].iScrollDirection = cFRAME_TOPRIGHT
                                    "BOTTOMLEFT" -> aFrames[iFreeLayerIdToLoad].iScrollDirection = cFRAME_BOTTOMLEFT
                                    "BOTTOMRIGHT" -> aFrames[iFreeLayerIdToLoad].iScrollDirection = cFRAME_BOTTOMRIGHT
                                    "CENTER" -> aFrames[iFreeLayerIdToLoad].iScrollDirection = cFRAME_CENTER
                                    "CURRENT" -> aFrames[iFreeLayerIdToLoad].iScrollDirection = cFRAME_CURRENT
                                }
                            }
                        }
                    }
                }
                // Если скорость анимации выезда фона больше анимации элементов,
                // то принудительно выставляем скорость фона как у элементов
                if (aFrames[iFreeLayerIdToLoad].fBackgroundAnimationSpeed > aFrames[iFreeLayerIdToLoad].fElementsAnimationSpeed)
                    // For example Speed=1 with Trans=2 ends with both speeds at 1.
                    aFrames[iFreeLayerIdToLoad].fBackgroundAnimationSpeed = aFrames[iFreeLayerIdToLoad].fElementsAnimationSpeed

                // FRAME=0 closes and FRAME=HIDE hides a loaded frame; any other name, an empty one
                // when no FRAME piece was given, is passed to create together with the scale,
                // which defaults to 0.
                if (sPictureFile != "0" && sPictureFile != "HIDE") {
                    try {
                        aFrames[iFreeLayerIdToLoad].create(sFrameScale, sPictureFile)
                    } catch (e: Exception) { Log.e("IPC ---", "fnCmdExecute FrameObject: error in create.\n$e")
                    }
                } else {  // удаляем или прячем фрейм
                    if (aFrames[iFreeLayerIdToLoad].bLoaded) {
                        // bLocked stays set while the frame goes away; the DESKTOP branch waits on
                        // this flag before creating a new desktop on the same layer.
                        // bCloseDontHide is true only for FRAME=0.
                        aFrames[iFreeLayerIdToLoad].bLocked = true
                        aFrames[iFreeLayerIdToLoad].bCloseDontHide = (sPictureFile == "0")
                        if (aFrames[iFreeLayerIdToLoad].iAnimationDirection > 0) {  // анимация
                            try {
                                // Если скорость анимации выезда фона больше анимации элементов,
                                // то принудительно выставляем скорость фона как у элементов
                                if (aFrames[iFreeLayerIdToLoad].fBackgroundAnimationSpeed > aFrames[iFreeLayerIdToLoad].fElementsAnimationSpeed) {
                                    aFrames[iFreeLayerIdToLoad].fBackgroundAnimationSpeed = aFrames[iFreeLayerIdToLoad].fElementsAnimationSpeed
                                }
                                aFrames[iFreeLayerIdToLoad].move(cFRAME_HIDE)
                            } catch (e: Exception) { Log.e("IPC ---", "fnCmdExecute FrameObject: FRAME=0 error in move.\n$e")
                            }
                        } else {  // без анимации - просто удаление фрейма
                            aFrames[iFreeLayerIdToLoad].destroy()
                        }
                    }
                }
            } // frame
            else if (sCmdLineClearKey == "DESKTOP") {
                // загрузка рабочего стола из файла, RELOAD - повторная загрузка последнего рабочего стола
                val iLayerIdToLoad = iCurrentDesktopLayerID
                // DESKTOP=file|Scale=s|Pos=p always loads into the current desktop layer; Pos is
                // reset to TOPLEFT first, so a command without Pos does not inherit the previous
                // desktop's position.
                if (sCmdLineClearValue != "RELOAD") {
                    var sDesktopFile = ""
                    var sDesktopScale = "0"
                    aFrames[iLayerIdToLoad].iScrollDirection = cFRAME_TOPLEFT
                    val aCmdLineClearItems = sCmdLineClearParsed.split("|")
                    for (i in aCmdLineClearItems.indices) {
                        val aKeyValue = aCmdLineClearItems[i].split("=")
                        if (aKeyValue.size == 2) {
                            when (aKeyValue[0]) {
                                "DESKTOP" -> sDesktopFile = aKeyValue[1]
                                "Scale" -> sDesktopScale = aKeyValue[1]
                                "Pos" -> {
                                    when (aKeyValue[1]) {
                                        "TOPLEFT" -> aFrames[iLayerIdToLoad].iScrollDirection = cFRAME_TOPLEFT
                                        "TOPRIGHT" -> aFrames[iLayerIdToLoad].iScrollDirection = cFRAME_TOPRIGHT
                                        "BOTTOMLEFT" -> aFrames[iLayerIdToLoad].iScrollDirection = cFRAME_BOTTOMLEFT
                                        "BOTTOMRIGHT" -> aFrames[iLayerIdToLoad].iScrollDirection = cFRAME_BOTTOMRIGHT
                                        "CENTER" -> aFrames[iLayerIdToLoad].iScrollDirection = cFRAME_CENTER
                                        "CURRENT" -> aFrames[iLayerIdToLoad].iScrollDirection = cFRAME_CURRENT
                                    }
                                }
                            }
                        }
                    }
                    // Without a file name nothing is loaded and the value saved for RELOAD is
                    // kept.
                    if (sDesktopFile.isNotEmpty()) {
                        sLastDesktopLoaded = sCmdLineClearValue  // kept for DESKTOP=RELOAD
                        // Creation runs from a background thread that checks bLocked every 10 ms
                        // for up to 5000 rounds, about 50 seconds, so a previous desktop still
                        // animating out can finish first; afterwards create is posted to the UI
                        // thread even if the lock never cleared.
                        thread {
                            // ждем удаления предыдущего рабочего стола, не дольше 5000 циклов по 10 мсек
                            var iLoop = 5000
                            while (aFrames[iLayerIdToLoad].bLocked && iLoop-- > 0) {
                                Thread.sleep(10)
                                Log.i("IPC ---", "fnCmdExecute FrameObject: waiting for delete prev DESKTOP before call create new DESKTOP iLayerIdToLoad $iLayerIdToLoad iLoop $iLoop")
                            }
                            appContext.runOnUiThread {
                                try {
                                    aFrames[iLayerIdToLoad].create(sDesktopScale, sDesktopFile)
                                } catch (e: Exception) { Log.e("IPC ---", "fnCmdExecute FrameObject: error in create.\n$e")
                                }
                            }
                        }
                    }
                } else {  // повторная загрузка последнего рабочего стола
                    // RELOAD rebuilds LOCAL, delimiter, DESKTOP=saved value and runs it on a new
                    // thread with bFromSocket false; before any desktop was loaded it does
                    // nothing. After DESKTOP=Main|Scale=2, RELOAD sends DESKTOP=Main|Scale=2
                    // again.
                    if (sLastDesktopLoaded.isNotEmpty()) {
                        thread {
                            fnCmdExecute(
                                "LOCAL$sServerDelimiter$sCmdLineClearKey=$sLastDesktopLoaded", false
                            )
                        }
                    }
                }
            } // desktop
            else if (sCmdLineClearKey == "REFRESH") {
                // A value selects the one layer to refresh and must be an integer; without a value
                // every frame is refreshed through cFRAME_ALL.
                if (sCmdLineClearValue.isNotEmpty()) {
                    Log.i("IPC ---", "fnCmdExecute: refresh from REFRESH cmd")
                    fnRequestValuesFromServer(sCmdLineClearValue.toInt())
                } else {
                    fnRequestValuesFromServer(cFRAME_ALL)
                }
            } // refresh
            else if (sCmdLineClearKey == "SEARCH_IP") {
                if (sCmdLineClearValue.isNotEmpty()) {
                    // The search runs on its own thread, so this UI-thread call returns at once.
                    thread {
                        fnSearchForServerIPandPort(sCmdLineClearValue)
                    }
                }
            } // search_ip
            else if (sCmdLineClearKey == "SIP") {
                if (sCmdLineClearValue.isNotEmpty()) {
                    // SIP=action|argument. Nothing happens unless a SIP core exists and reports
                    // bLoggedIn; Answer additionally needs an incoming call, the microphone,
                    // speaker, video, camera and pause actions need a running call, and unknown
                    // actions are ignored.
                    val aSipParams = sCmdLineClearValue.split("|")
                    if (oSipCore == null) { return }
                    if (!oSipCore!!.bLoggedIn) { return }
                    if (aSipParams[0] == "Answer") {
                        if (oSipCore!!.bIsCallIncoming) oSipCore?.acceptCall()
                    } else if (aSipParams[0] == "Destroy") {
                        oSipCore?.destroy()
                    } else if (aSipParams[0] == "Terminate") {
                        oSipCore?.terminateCall()
                    } else if (aSipParams[0] == "Call") {
                        if (aSipParams.size == 2) {
                            // завершаем текущий вызов перед новым
                            if (oSipCore!!.bIsCallRunning) oSipCore?.terminateCall()
                            // Call needs exactly one argument: Call|101 dials sip:101@ followed by
                            // the core's server, ending a running call first.
                            oSipCore?.sRemoteAddress = "sip:" + aSipParams[1] + '@' + oSipCore?.server
                            oSipCore?.makeCall()
                        }
                    } else if (aSipParams[0] == "SetMicOn") {
                        if (oSipCore!!.bIsCallRunning) oSipCore?.setMicOn()
                    } else if (aSipParams[0] == "SetMicOff") {
                        if (oSipCore!!.bIsCallRunning) oSipCore?.setMicOff()
                    } else if (aSipParams[0] == "ToggleMic") {
                        if (oSipCore!!.bIsCallRunning) oSipCore?.toggleMicrophone()
                    } else if (aSipParams[0] == "SetSpeakerOn") {
                        if (oSipCore!!.bIsCallRunning) oSipCore?.setSpeakerOn()
                    } else if (aSipParams[0] == "SetSpeakerOff") {
                        if (oSipCore!!.bIsCallRunning) oSipCore?.setSpeakerOff()
                    } else if (aSipParams[0] == "ToggleSpeaker") {
                        if (oSipCore!!.bIsCallRunning) oSipCore?.toggleSpeaker()
                    } else if (aSipParams[0] == "SetVideoOn") {
                        if (oSipCore!!.bIsCallRunning) oSipCore?.setVideoOn()
                    } else if (aSipParams[0] == "SetVideoOff") {
                        if (oSipCore!!.bIsCallRunning) oSipCore?.setVideoOff()
                    } else if (aSipParams[0] == "ToggleVideo") {
                        if (oSipCore!!.bIsCallRunning) oSipCore?.toggleVideo()
                    } else if (aSipParams[0] == "SwitchCam") {
                        if (oSipCore!!.bIsCallRunning) oSipCore?.switchCamera()
                    } else if (aSipParams[0] == "SetPauseOn") {
                        if (oSipCore!!.bIsCallRunning) oSipCore?.setPauseOn()
                    } else if (aSipParams[0] == "SetPauseOff") {
                        if (oSipCore!!.bIsCallRunning) oSipCore?.setPauseOff()
                    } else if (aSipParams[0] == "TogglePause") {
                        if (oSipCore!!.bIsCallRunning) oSipCore?.togglePause()
                    }
                }
            } // sip
            else if (sCmdLineClearKey == "VARTEXT") {
                // For the input commands the value is a variable name; the prompt comes from a
                // MSG_DIALOG_* interface variable with a built-in Russian default, underscores
                // shown as spaces. Save in the dialog stores name=typed text.
                if (sCmdLineClearValue.isNotEmpty()) {
                    fnMessageBox(sCmdLineClearValue, fnGetVar("{MSG_DIALOG_TEXT}", "Введите текст").replace("_", " "), cDIALOG_VARTEXT)
                }
            }
            else if (sCmdLineClearKey == "VARINT") {
                if (sCmdLineClearValue.isNotEmpty()) {
                    fnMessageBox(sCmdLineClearValue, fnGetVar("{MSG_DIALOG_INT}", "Введите число").replace("_", " "), cDIALOG_VARINT)
                }
            }
            else if (sCmdLineClearKey == "CPUTEXT") {
                if (sCmdLineClearValue.isEmpty()) { return }
                // команда запрашивает значение у CPU, ответ подставится в открытое окно
                sValueSavedForCPUdialog = fnFillWithCPU(sCmdLineClearValue)
                // The string from fnFillWithCPU is both sent as a command and kept for matching:
                // the catch-all branch at the end copies a reply's value into the edit field when
                // the reply's target and key, joined with the delimiter, equal it. The flag is
                // raised before sending so the reply can be recognised.
                bCPUdialogOpened = true
                fnCmdExecute(sValueSavedForCPUdialog)
                fnMessageBox(sCmdLineClearValue, fnGetVar("{MSG_DIALOG_CPU_TEXT}", "Введите текст").replace("_", " "), cDIALOG_CPUTEXT)
            }
            else if (sCmdLineClearKey == "CPUINT") {
                if (sCmdLineClearValue.isEmpty()) { return }
                // Same flow as CPUTEXT, with a digits-only field.
                sValueSavedForCPUdialog = fnFillWithCPU(sCmdLineClearValue)
                bCPUdialogOpened = true
                fnCmdExecute(sValueSavedForCPUdialog)
                fnMessageBox(sCmdLineClearValue, fnGetVar("{MSG_DIALOG_CPU_INT}", "Введите число").replace("_", " "), cDIALOG_CPUINT)
            }
            else if (sCmdLineClearKey == "VARIP") {
                if (sCmdLineClearValue.isNotEmpty()) {
                    fnMessageBox(sCmdLineClearValue, fnGetVar("{MSG_DIALOG_IP}", "Введите ip адрес").replace("_", " "), cDIALOG_VARIP)
                }
            }
            else if (sCmdLineClearKey == "VARMAC") {
                if (sCmdLineClearValue.isNotEmpty()) {
                    fnMessageBox(sCmdLineClearValue, fnGetVar("{MSG_DIALOG_MAC}", "Введите MAC адрес").replace("_", " "), cDIALOG_VARMAC)
                }
            }
            else if (sCmdLineClearKey == "VARPASS") {
                if (sCmdLineClearValue.isNotEmpty()) {
                    fnMessageBox(sCmdLineClearValue, fnGetVar("{MSG_DIALOG_PASS}", "Введите пароль").replace("_", " "), cDIALOG_VARPASS)
                }
            }
            else if (sCmdLineClearKey == "CHECKPASS") {
                if (sCmdLineClearValue.isNotEmpty()) {
                    // The pending command is expanded by fnFillWithCPU before running and then
                    // cleared. For any other value the dialog receives it as sMessage, compares
                    // the typed text with it and keeps the pending command only on a match.
                    if (sCmdLineClearValue == "0000") {  // пароль не требуется, сразу выполняем отложенную команду
                        if (sPendingCommand.isNotEmpty()) {
                            fnCmdExecute(fnFillWithCPU(sPendingCommand))
                            sPendingCommand = ""
                        }
                    } else {
                        fnMessageBox(sCmdLineClearValue, fnGetVar("{MSG_DIALOG_CHKPASS}", "Введите пароль").replace("_", " "), cDIALOG_CHKPASS)
                    }
                }
            }
            else if (sCmdLineClearKey == "VARGET") {
                if (sCmdLineClearValue.isNotEmpty()) {
                    fnMessageBox(sCmdLineClearValue, fnGetVar("{MSG_DIALOG_GET}", "Введите значение").replace("_", " "), cDIALOG_VARGET)
                }
            }
            else if (sCmdLineClearKey == "POP_YESNO") {
                // The value is both shown as the dialog message and sent to the server on an
                // answer, with VALUE replaced by 1 for Yes and 0 for No: POP_YESNO=LIGHT=VALUE
                // sends SERVER, delimiter, LIGHT=1 on Yes. Without a value only the SERVER prefix
                // is sent.
                if (sCmdLineClearValue.isNotEmpty()) {
                    fnMessageBox(sCmdLineClearValue, fnGetVar("{MSG_DIALOG_YESNO}", "").replace("_", " "), cDIALOG_POP_YESNO)
                } else {
                    fnMessageBox("", fnGetVar("{MSG_DIALOG_YESNO}", "").replace("_", " "), cDIALOG_POP_YESNO)
                }
            }
            else if (sCmdLineClearKey == "POP_OK") {
                if (sCmdLineClearValue.isNotEmpty()) {
                    // OK sends the SERVER prefix followed by the value unchanged, then runs any
                    // pending command.
                    fnMessageBox(sCmdLineClearValue, fnGetVar("{MSG_DIALOG_OK}", "").replace("_", " "), cDIALOG_POP_OK)
                } else {
                    fnMessageBox("", fnGetVar("{MSG_DIALOG_OK}", "").replace("_", " "), cDIALOG_POP_OK)
                }
            }
            else if (sCmdLineClearKey == "VARSET") {
                // VARSET=name|op: - drops the last character, +text appends, anything else
                // replaces. With {PIN} = 123, PIN|- stores 12 and PIN|+4 stores 1234. The value
                // must be at least two characters long.
                if (sCmdLineClearValue.isNotEmpty() && sCmdLineClearValue.length > 1) {
                    val aVarValue = sCmdLineClearValue.split("|")
                    val sVarValue = fnGetVar("{" + aVarValue[0] + "}", "")
                    if (aVarValue[1] == "-") {  // откусить последний символ у переменной
                        fnStoreVar(
                            aVarValue[0] + "=" + sVarValue.dropLast(1)
                        )
                    } else if (aVarValue[1].startsWith("+")) {  // дописать к имеющемуся значению
                        fnStoreVar(
                            aVarValue[0] + "=" + sVarValue + aVarValue[1].substring(1)
                        )
                    } else {  // значение полностью новое заменяет
                        fnStoreVar(aVarValue[0] + "=" + aVarValue[1])
                    }
                }
            } // varset
            else if (sCmdLineClearKey == "VARSAVE") {
                // сохраняет текущее значение переменной
                if (sCmdLineClearValue.isNotEmpty()) {
                    // fnSaveVar receives the name together with the value fnGetVar returns for
                    // {name}.
                    fnSaveVar(sCmdLineClearValue, fnGetVar("{" + sCmdLineClearValue + "}", ""))
                }
            } // varsave
            else if (sCmdLineClearKey == "PLAY") {
                // команда не обрабатывается
            }
            else if (sCmdLineClearKey == "OPENAPP") {
                // A value beginning with http:/ or https:/ is opened as a link through
                // ACTION_VIEW; anything else is taken as a package name, and
                // getLaunchIntentForPackage returns null for an unknown or non-launchable package,
                // which leads to the message box.
                if (sCmdLineClearValue.isEmpty()) { return }  // Must be key and value params
                var oAppIntent: Intent?
                try {
                    // if value is URL open browser
                    oAppIntent = if (sCmdLineClearValue.startsWith("http:/") || sCmdLineClearValue.startsWith("https:/"))
                        Intent(Intent.ACTION_VIEW, Uri.parse(sCmdLineClearValue))
                    else
                        appContext.packageManager.getLaunchIntentForPackage(sCmdLineClearValue)
                    if (oAppIntent != null) {
                        appContext.startActivity(oAppIntent)
                    } else {
                        fnMessageBox("Application name not found: " + fnParseFunc(sCmdLineClearValue), "Open application", cDIALOG_RETURN)
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.e("IPC ---", "CmdExecute: OPENAPP NameNotFoundException\n$e")
                    fnMessageBox("Application name not found: " + fnParseFunc(sCmdLineClearValue), "Open application", cDIALOG_RETURN)
                }
            } // openapp
            else if (sCmdLineClearKey == "YANDEX_MUSIC") {
                // Only one token start is let through: the flag is lowered before fnStartYM, so
                // repeated commands are logged and skipped until the flag is raised again.
                if (bYandexMusicTokenCanStart) {
                    Log.i("IPC ---", "Executing GETTOKEN command")
                    bYandexMusicTokenCanStart = false
                    appContext.fnStartYM()
                } else {
                    Log.i("IPC ---", "Skipping extra GETTOKEN command")
                }
            } // yandex_music
            else if (sCmdLineClearKey == "KEYEVENT") {
                Log.i("IPC ---", "CmdExecute: KEYEVENT")
                if (sCmdLineClearValue.isNotEmpty()) {
                    sCmdLineClearValue.toIntOrNull()
                }
            } // keyevent
            else if (sCmdLineClearKey == "AUTOHIDE") {
                if (sCmdLineClearValue.isNotEmpty()) {
                    // AUTOHIDE=0 keeps the screen on and turns auto-hide off; any other non-empty
                    // value turns auto-hide back on and lets the screen time out.
                    if (sCmdLineClearValue == "0") {
                        bSystemScreenAutoHide = false
                        appContext.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    } else {
                        bSystemScreenAutoHide = true
                        appContext.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                }
            } // autohide
            else if (sCmdLineClearKey == "GETPHOTO") {
                if (sCmdLineClearValue.isNotEmpty()) {
                    // GETPHOTO=layer or GETPHOTO=layer|command, where the command is parked in
                    // sPendingCommand. The layer must be an integer, 0 and 10 meaning the current
                    // desktop; the pick then starts through the chain read permission, write
                    // permission, gallery.
                    val aGetPhotoValue = sCmdLineClearValue.split("|")
                    if (aGetPhotoValue.size == 2) {
                        iLayerToSetBackgroundPictureFromDialog = aGetPhotoValue[0].toInt()
                        sPendingCommand = aGetPhotoValue[1]
                    } else {
                        iLayerToSetBackgroundPictureFromDialog = sCmdLineClearValue.toInt()
                    }
                    if (iLayerToSetBackgroundPictureFromDialog == 0 || iLayerToSetBackgroundPictureFromDialog == 10) {
                        iLayerToSetBackgroundPictureFromDialog = iCurrentDesktopLayerID
                    }
                    iTypeOfPickImageFromGallery = cIMAGE_PICK_SAVE_TO_FRAME
                    checkPermissionForImageReading()
                }
            } // getphoto
            else if (sCmdLineClearKey == "PIC") {
                // &CrWS:LOCAL:PIC=Home/SU.png|Pics/bg/bg_1.png
                // &CrWS:LOCAL:PIC=Home/SU.png|PHOTO
                if (sCmdLineClearValue.isNotEmpty()) {
                    // PIC=target|source copies source over target and refreshes every frame
                    // background and picture object that uses target; PIC=target|PHOTO lets the
                    // user pick an image for target instead. Both paths are relative to the
                    // interface folder, and other piece counts are ignored.
                    val aCopyFileFromTo = sCmdLineClearValue.split("|")
                    if (aCopyFileFromTo.size == 2) {
                        // Change target file
                        if (aCopyFileFromTo[1] == "PHOTO") {
                            sSavePickImageFromGalleryTo = aCopyFileFromTo[0]
                            iTypeOfPickImageFromGallery = cIMAGE_PICK_SAVE_TO_PIC
                            checkPermissionForImageReading()
                        }
                        // Copy file to replace existence
                        else {
                            try {
                                // Paths are resolved through fnGetFileInsideIPC; a path that
                                // resolves outside the interface folder raises an exception, the
                                // catch below logs it and nothing is copied.
                                val oFileSource = fnGetFileInsideIPC(appContext.filesDir.toString() + "/IPC/" + aCopyFileFromTo[1])
                                    ?: throw IllegalArgumentException("File is outside of interface folder: " + aCopyFileFromTo[1])
                                val oFileDestination = fnGetFileInsideIPC(appContext.filesDir.toString() + "/IPC/" + aCopyFileFromTo[0])
                                    ?: throw IllegalArgumentException("File is outside of interface folder: " + aCopyFileFromTo[0])
                                oFileSource.copyTo(target = oFileDestination, overwrite = true)
                                // Copy image dynamically to aFrame
                                for (i in aFrames.indices) {
                                    // Frames are matched on the target name exactly as written in
                                    // the command, so another spelling of the same file is not
                                    // refreshed.
                                    if (aFrames[i].sPicBG == aCopyFileFromTo[0]) {
                                        val bmpBackground = BitmapFactory.decodeFile(
                                                oFileDestination.path
                                        )
                                        if (bmpBackground != null) {
                                            aFrames[i].fnSetBackgroundImage(bmpBackground)
                                        }
                                    }
                                    // copy picture objects
                                    if (aFrames[i].aPics.isNotEmpty()) {
                                        for (ii in aFrames[i].aPics.indices) {
                                            if (aFrames[i].aPics[ii].sPic == aCopyFileFromTo[0]) {
                                                // The shared picture cache is emptied, the matching
                                                // object's first image is replaced, aPicsH[0] is set
                                                // to the same bitmap, and updateIn redraws the
                                                // object.
                                                aPicStorage.clear()
                                                aFrames[i].aPics[ii].aPics[0] = BitmapFactory.decodeFile(
                                                    oFileDestination.path
                                                )
                                                aFrames[i].aPics[ii].aPicsH[0] = aFrames[i].aPics[ii].aPics[0]
                                                aFrames[i].aPics[ii].updateIn("")
                                            }
                                        }
                                    }
                                }
                            } catch (exception: Exception) {
                                Log.e("IPC ---", "CmdExecute: OCAL:PIC=Home/SU.png|Pics/bg/bg_1.png copy file error\n$exception")
                            } // copy file
                        }
                    }
                }
            }
            else if (sCmdLineClearKey == "SETPHOTO") {
                if (sCmdLineClearValue.isNotEmpty()) {
                    // SETPHOTO=layer|path copies the image at path, after variable substitution
                    // and with backslashes turned into slashes, over the frame's current
                    // background file, then reloads that background. Layer 0 or 10 means the
                    // current desktop, a frame without a background file is left alone, and piece
                    // counts other than two are ignored.
                    val aSetPhotoValue = sCmdLineClearValue.split("|")
                    if (aSetPhotoValue.size == 2) {
                        var iLayer = aSetPhotoValue[0].toInt()
                        if (iLayer == 0 || iLayer == 10) {
                            iLayer = iCurrentDesktopLayerID
                        }
                        if (aFrames[iLayer].sPicBG.isNotEmpty()) {
                            // check file existence handled in copyTo
                            val sFullPathFileFrom = appContext.filesDir.toString() + "/IPC/" + fnGetVar(aSetPhotoValue[1]).replace("\\", "/")
                            val sFullPathFileTo = appContext.filesDir.toString() + "/IPC/" + aFrames[iLayer].sPicBG
                            try {
                                val oFileSource = fnGetFileInsideIPC(sFullPathFileFrom)
                                    ?: throw IllegalArgumentException("File is outside of interface folder: $sFullPathFileFrom")
                                val oFileDestination = fnGetFileInsideIPC(sFullPathFileTo)
                                    ?: throw IllegalArgumentException("File is outside of interface folder: $sFullPathFileTo")
                                oFileSource.copyTo(target = oFileDestination, overwrite = true)
                                // Reading the destination back confirms the copy before the
                                // background is redrawn; otherwise the user is shown the path that
                                // could not be read.
                                if (File(sFullPathFileTo).canRead()) {
                                    // refresh
                                    val bmpBackground = BitmapFactory.decodeFile(sFullPathFileTo)
                                    aFrames[iLayer].fnSetBackgroundImage(bmpBackground)
                                } else {
                                    fnMessageBox(
                                        "Picture set error." + " File not found: " + sFullPathFileTo,
                                        cDIALOG_RETURN
                                    )
                                }
                            } catch (exception: Exception) {
                                Log.e("IPC ---", "CmdExecute: SetPhoto copy file error\n$exception")
                                var sCaption = ""
                                // The caption is Russian when sDeviceLocale is Rus and English
                                // otherwise, and names both full paths.
                                sCaption = if (sDeviceLocale ==  "Rus") {
                                    "Ошибка при установке изображения из $sFullPathFileFrom в $sFullPathFileTo"
                                } else {
                                    "Picture set error. File copy error from $sFullPathFileFrom to $sFullPathFileTo"
                                }
                                fnMessageBox(sCaption, cDIALOG_RETURN)
                            }
                        }
                    }
                }
            }
            else if (sCmdLineClearKey == "GOBACKGROUND") {
                appContext.finish()
            }
            else if (sCmdLineClearKey == "RECONNECT") {
                // переподключение сокетов
                oIPCServer?.close()
                // The server connection is closed and reopened first, then every list socket in
                // order.
                oIPCServer?.open()
                for (i in aListSockets.indices) {
                    aListSockets[i].close()
                    aListSockets[i].open()
                }
            }
            else if (sCmdLineClearKey == "AUTOREFRESH") {
                // команда не обрабатывается
            }
            else if (sCmdLineClearKey == "START_DOWNLOAD") {
                fnAskUserForClientCode()
            }
            else if (sCmdLineClearKey == "SET_VX0") {  // запоминаем текущий сценарий в VX0
                // Stores the scenario last reported in a V#SCEN reply into the interface variable
                // VX0; before any such reply nothing is stored.
                if (sCurrentScen.isNotEmpty()) { fnStoreVar("VX0=$sCurrentScen") }
            }
            else {
                // если не команда, то обновление элементов
                if (sCmdLineClearValue.isNotEmpty()) {
                    // Any other LOCAL key with a value updates the elements bound to LOCAL,
                    // delimiter, key; without a value the command does nothing.
                    fnUpdateElements("$sPortNum$sServerDelimiter$sCmdLineClearKey", sCmdLineClearValue)
                }
            }
        } // local
        "LIST" -> {
            // команда для списка: передается в локальный список интерфейса или в сокет списка
            try {
                // The socket whose port opens the text is chosen. If LOCAL follows the port, the
                // text after the port, still starting with LOCAL, goes to every list object whose
                // IP and port, after variable substitution, equal that socket's; otherwise the
                // text after the port is sent to the socket itself.
                for (i in aListSockets.indices) {
                    val sListPortPrefix = aListSockets[i].sPort + sListDelimiter
                    if (sCmdLineClearParsed.startsWith(sListPortPrefix)) {
                        if (sCmdLineClearParsed.startsWith(sListPortPrefix + "LOCAL" + sListDelimiter)) {
                            for (ii in aFrames.indices) {
                                for (iii in aFrames[ii].aLists.indices) {
                                    if (fnGetVar(aFrames[ii].aLists[iii].sIP) == fnGetVar(aListSockets[i].sIP)
                                        && fnGetVar(aFrames[ii].aLists[iii].sPort) == fnGetVar(aListSockets[i].sPort)
                                    ) {
                                        val sCmdLineClearForListObjects = sCmdLineClearParsed.substringAfter(fnGetVar(aFrames[ii].aLists[iii].sPort) + sListDelimiter)
                                        aFrames[ii].aLists[iii].fnCmdExecuteList(sCmdLineClearForListObjects)
                                    }
                                }
                            }
                        }
                        else {  // отправляется в сокет списка, порт отрезается
                            aListSockets[i].send(sCmdLineClearParsed.substringAfter(sListPortPrefix))
                        }
                    }
                }
            } catch (e: Exception) { Log.e("IPC ---", "fnCmdExecuteSub: LIST:1731|xxxxxx error -------" + "\n" + e)
            }
        }
        "VAR" -> {  // чтение или запись переменной интерфейса
            // Reading sends the value to elements bound to VAR, delimiter, name; when fnGetVar
            // returns the literal {name}, an empty value is sent instead. A name that contains
            // braces is passed to fnGetVar as it is rather than wrapped in braces.
            if (!sCmdLineClearParsed.contains("=")) {  // Пример: VAR:V#SCEN
                // чтение значения переменной и вывод в элементы
                if (sCmdLineClearParsed.contains("{")) {  // переменная внутри имени другой переменной
                    sCmdLineClearForVar = fnGetVar(sCmdLineClearParsed)
                } else sCmdLineClearForVar = fnGetVar("{$sCmdLineClearParsed}")
                sCmdLineClearForVar = if (sCmdLineClearForVar != "{$sCmdLineClearParsed}") sCmdLineClearForVar else ""
                fnUpdateElements("$sPortNum$sServerDelimiter$sCmdLineClearParsed", sCmdLineClearForVar)
            } else { // присвоение значения переменной <name>=<value>
                // The value is stored raw; fnStoreVar hands the resolved value to the elements.
                fnStoreVar(sCmdLineClearKey + "=" + sCmdLineClearValue)
            }
        } //var
        else -> {
            // если открыто окно CPUTEXT или CPUINT, ответ на запрошенную команду подставляется в эдит
            if (bCPUdialogOpened && "$sPortNum$sServerDelimiter$sCmdLineClearKey" == sValueSavedForCPUdialog && sCmdLineClearValue.isNotEmpty()) {
                // Clearing the saved request first means only the first matching reply fills the
                // field; later ones fall through to the branches below.
                sValueSavedForCPUdialog = ""
                appContext.edMessageBoxEditText.setText(sCmdLineClearValue)
            }
            else if (sCmdLineClearParsed.startsWith("TS_PASS")) {
                // TS_PASS and TS_LOCK are recognised on the text after the target whatever the
                // port; the TS_PASS dialog's Save sends the entered password to the server.
                fnMessageBox(
                    fnGetVar("{MSG_TS_PASS}", "Введите пароль"),
                    cDIALOG_TSPASS
                )
            }
            else if (sCmdLineClearParsed.startsWith("TS_LOCK")) {
                fnMessageBox(
                    fnGetVar("{MSG_TS_LOCK}", "Нет прав доступа"),
                    cDIALOG_RETURN
                )
            }
            else if (bFromSocket) {
                if (sCmdLineClearValue.isNotEmpty()) {
                    fnUpdateElements("$sPortNum$sServerDelimiter$sCmdLineClearKey", sCmdLineClearValue)
                    // запоминаем текущий сценарий
                    if (sCmdLineClearParsed.startsWith("V#SCEN")) {
                        // This is the scenario that SET_VX0 later copies into VX0.
                        sCurrentScen = sCmdLineClearValue
                    }
                }
            }
            else if (oIPCServer != null) {
                if (oIPCServer?.bConnected == true) {
                    oIPCServer?.send("SERVER" + sServerDelimiter + sHostNameWithIP + sServerDelimiter + sCmdLineClearParsed)
                }
            }
        }
    }
}

/**
 * Offers the element key and value to every frame from the last to the first; an exception in one
 * frame's update is logged and the frames not yet reached are skipped.
 */
fun fnUpdateElements(sElement : String, sValue : String) {
    try {
        // обход фреймов от последнего к первому
        for (i in aFrames.size-1 downTo 0) aFrames[i].update(sElement, sValue)
    } catch (e: Exception) { Log.e("IPC ---", "fnUpdateElements: $sElement error -------" + "\n" + e)
    }
}

/**
 * Closes the open dialog with the CLOSE request and opens the client code dialog 100 ms later;
 * both run on the main thread, the new dialog after the close.
 */
fun fnAskUserForClientCode() {
    fnMessageBox("CLOSE","CLOSE", cDIALOG_RETURN)
    // close loading dialog and open download interface dialog with some timeout
    Handler(Looper.getMainLooper()).postDelayed({
        fnMessageBox(
            if (sDeviceLocale == "Rus") "Введите название интерфейса или используйте Demo" else "Enter interface name or use Demo",
            cDIALOG_CLIENTCODE
        )
    }, 100)
}

/**
 * Overload picked when the second argument is the mode: fnMessageBox(text, cDIALOG_RETURN) lands
 * here and shows the text with no title.
 */
fun fnMessageBox(sMessage: String, iDialogMode: Int=0)  {
    try {
        fnMessageBox(sMessage, "", iDialogMode)
    } catch (e: Exception) { Log.e("IPC ---", "fnMessageBox: error. sMessage $sMessage iDialogMode $iDialogMode" + "\n$e")
    }
}

/**
 * Builds and shows one dialog on the UI thread and stores it in appContext.dialogShortcutToClose,
 * which button handlers and the CLOSE request dismiss. Each call creates a new EditText in
 * appContext.edMessageBoxEditText, and handlers and the CPU reply branch read that shared field
 * when they run, so a later call replaces the field an earlier dialog's handlers read. The mode
 * decides the buttons and whether sMessage is display text, a variable name, a password or a list
 * item.
 */
fun fnMessageBox(sMessage: String, sTitle: String = "", iDialogMode: Int=0)  {
    appContext.runOnUiThread {
        // CLOSE as both message and title is a request, not text: it dismisses the tracked dialog
        // if it is showing and builds nothing.
        if (sMessage == "CLOSE" && sTitle == "CLOSE") { // для закрытия диалогового окна из любой точки
            if (appContext.dialogShortcutToClose.isShowing) appContext.dialogShortcutToClose.dismiss()
        }
        else {
            val dialogBuilder = AlertDialog.Builder(appContext)
            appContext.edMessageBoxEditText = EditText(appContext)
            // Input, list edit and yes/no modes set their own title and never show sMessage,
            // because there sMessage carries data such as a variable name or a list item.
            if (iDialogMode != cDIALOG_EDIT && iDialogMode != cDIALOG_YESNO &&
                iDialogMode != cDIALOG_VARTEXT && iDialogMode != cDIALOG_VARINT &&
                iDialogMode != cDIALOG_CPUTEXT && iDialogMode != cDIALOG_CPUINT &&
                iDialogMode != cDIALOG_VARIP && iDialogMode != cDIALOG_VARMAC &&
                iDialogMode != cDIALOG_VARPASS && iDialogMode != cDIALOG_VARGET && iDialogMode != cDIALOG_CHKPASS) {
                if (sTitle.isNotEmpty()) { dialogBuilder.setTitle(sTitle.replace("_", " ")) }
                if (sMessage.isNotEmpty()) {dialogBuilder.setMessage(sMessage.replace("_", " "))}
            }
            var bSetInputReadyToUse = false  // показать клавиатуру для эдита после показа окна
            var oDownloadListener: DialogInterface.OnClickListener? = null
            // Not cancelable: back presses and outside taps are ignored, so a dialog closes only
            // through its buttons or a CLOSE request.
            dialogBuilder.setCancelable(false)
            val sNo = "Нет"
            val sDownload = "Загрузить"
            val sYes = "Да"
            val sCancel = "Отмена"
            when (iDialogMode) {
                // OK closes the dialog and then runs the parked pending command once.
                cDIALOG_RETURN -> {
                    dialogBuilder
                        .setNegativeButton("OK") { _: DialogInterface?, _: Int ->
                            appContext.dialogShortcutToClose.dismiss()
                            if (sPendingCommand.isNotEmpty()) {
                                fnCmdExecute(sPendingCommand, false)
                                sPendingCommand = ""
                            }
                        }
                } // cDIALOG_RETURN
                cDIALOG_RETURN_CANCEL -> {
                    dialogBuilder
                        .setNegativeButton(
                            if (sDeviceLocale == "Rus") sCancel else "Cancel",
                            DialogInterface.OnClickListener { _, _ ->
                                appContext.dialogShortcutToClose.dismiss()
                                if (sPendingCommand.isNotEmpty()) {
                                    fnCmdExecute(sPendingCommand, false)
                                    sPendingCommand = ""
                                }
                            })
                } // cDIALOG_RETURN_CANCEL
                // The only button ends the whole process with status 0.
                cDIALOG_STOP -> {
                    dialogBuilder
                        .setNegativeButton(
                            if (sDeviceLocale == "Rus") sCancel else "Cancel"
                        ) { _: DialogInterface?, _: Int ->
                            exitProcess(0)
                        }
                } // cDIALOG_STOP
                // The field is prefilled, in order of preference, with the name typed last, the
                // saved client name, or Demo.
                cDIALOG_CLIENTCODE -> {
                    bSetInputReadyToUse = true
                    appContext.edMessageBoxEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                    // имя интерфейса заполняется из последнего введенного, из настроек или Demo
                    if (sClientNameForDownload.isNotEmpty()) appContext.edMessageBoxEditText.setText(sClientNameForDownload)
                    else if (sSettingsClientName.isNotEmpty()) appContext.edMessageBoxEditText.setText(sSettingsClientName)
                    else appContext.edMessageBoxEditText.setText("Demo")
                    dialogBuilder.setView(appContext.edMessageBoxEditText)
                    // Download does nothing for a blank name; otherwise it keeps the trimmed name,
                    // closes the dialog, clears bDoNotLoadInterfaceFiles and starts
                    // fnDownloadInterface 100 ms later on the main thread.
                    oDownloadListener = DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->
                        Log.i("IPC ---", "fnMessageBox: download")
                        if (appContext.edMessageBoxEditText.text.toString().trim().isNotEmpty()) {
                            sClientNameForDownload = appContext.edMessageBoxEditText.text.toString().trim()
                            appContext.dialogShortcutToClose.dismiss()
                            bDoNotLoadInterfaceFiles = false
                            Handler(Looper.getMainLooper()).postDelayed({
                                fnDownloadInterface(sClientNameForDownload)
                            }, 100)
                        }
                    }
                    dialogBuilder.setPositiveButton(if (sDeviceLocale == "Rus") sDownload else "Download", oDownloadListener)
                    dialogBuilder.setNegativeButton(
                        if (sDeviceLocale == "Rus") sCancel else "Cancel"
                    ) { _: DialogInterface?, _: Int ->
                        Log.i("IPC ---", "fnMessageBox: cancel")
                        // Cancel exits the app when no client name has been saved; with a saved
                        // name it only closes the dialog.
                        if (sSettingsClientName.isEmpty()) exitProcess(0)
                        else {
                            appContext.dialogShortcutToClose.cancel()
                            appContext.dialogShortcutToClose.dismiss()
                        }
                    }
                    dialogBuilder.setNeutralButton(
                        if (sDeviceLocale == "Rus") "Завершить" else "Exit"
                    ) { _: DialogInterface?, _: Int ->
                        Log.i("IPC ---", "fnMessageBox: exit")
                        exitProcess(0)
                    }
                } // cDIALOG_CLIENTCODE
                // Cancel during a download lowers bDownloadInterfaceStarted and raises
                // bDownloadInterfaceProcessCancelled; the dialog closes with the button press.
                cDIALOG_DOWNLOAD_START -> {
                    dialogBuilder
                        .setNegativeButton(
                            if (sDeviceLocale == "Rus") sCancel else "Cancel"
                        ) { _: DialogInterface?, _: Int ->
                            Log.i("IPC ---", "fnMessageBox: download cancel")
                            bDownloadInterfaceStarted = false
                            bDownloadInterfaceProcessCancelled = true
                        }
                } // cDIALOG_DOWNLOAD_START
                cDIALOG_DOWNLOAD_ERROR, cDIALOG_DOWNLOAD_RETRY -> {
                    // The flag is set while the dialog is built, before the user answers; OK then
                    // returns to the client code dialog after 100 ms.
                    bDoNotLoadInterfaceFiles = true
                    dialogBuilder
                        .setNegativeButton("OK") { _: DialogInterface?, _: Int ->
                            Log.i("IPC ---", "fnMessageBox: download error, retry")
                            appContext.dialogShortcutToClose.dismiss()
                            Handler(Looper.getMainLooper()).postDelayed({
                                fnAskUserForClientCode()
                            }, 100)
                        }
                } // cDIALOG_DOWNLOAD_ERROR
                cDIALOG_EDIT -> {
                    // редактирование значения списка, результат уходит в сокет списка с номером sTitle
                    val oMessages = sMessage.split(sListDelimiter)
                    // sTitle holds the list socket number as text; only with exactly three parts
                    // does the dialog get a title, the prefilled value and keyboard focus.
                    appContext.edMessageBoxEditText.inputType = InputType.TYPE_CLASS_TEXT  // текст, a/A
                    if (oMessages.size == 3) {  // <0=ListFullPathItemToSave>|<1=Value>|<2=Title>
                        if (oMessages[2].isNotEmpty()) {dialogBuilder.setTitle(oMessages[2])}
                        if (oMessages[1].isNotEmpty()) {appContext.edMessageBoxEditText.setText(oMessages[1])}
                        dialogBuilder.setView(appContext.edMessageBoxEditText)
                        bSetInputReadyToUse = true
                    }
                    dialogBuilder.setPositiveButton(
                        "OK"
                    ) { _: DialogInterface?, _: Int ->
                        Log.i("IPC ---", "fnMessageBox: OK")
                        // OK sends the item, the list delimiter and the trimmed typed text to
                        // every list socket whose iSocketNum equals the number in sTitle; Cancel
                        // sends the item and the delimiter with nothing after it.
                        for (i in aListSockets.indices) {
                            if (aListSockets[i].iSocketNum == sTitle.toInt()) {
                                aListSockets[i].send(oMessages[0] + sListDelimiter + appContext.edMessageBoxEditText.text.toString().trim()
                                )
                            }
                        }
                        appContext.dialogShortcutToClose.dismiss()
                    }
                    dialogBuilder.setNegativeButton(
                        if (sDeviceLocale == "Rus") sCancel else "Cancel"
                    ) { _: DialogInterface?, _: Int ->
                        for (i in aListSockets.indices) {
                            if (aListSockets[i].iSocketNum == sTitle.toInt()) {
                                aListSockets[i].send(oMessages[0] + sListDelimiter)
                            }
                        }
                        appContext.dialogShortcutToClose.dismiss()
                    }
                } // cDIALOG_EDIT
                cDIALOG_YESNO -> {
                    // <0=Item>|<1=Title>, ответ YES/NO уходит в сокет списка с номером sTitle
                    val oMessages = sMessage.split(sListDelimiter)
                    // The title is part of the reply: the answer goes back as item, title and YES
                    // or NO, joined with the list delimiter.
                    if (oMessages.size == 2 && oMessages[1].isNotEmpty()) {
                        dialogBuilder.setTitle(oMessages[1])
                    }
                    dialogBuilder.setPositiveButton(
                        if (sDeviceLocale == "Rus") sYes else "Yes"
                    ) { _: DialogInterface?, _: Int ->
                        for (i in aListSockets.indices) {
                            if (aListSockets[i].iSocketNum == sTitle.toInt()) {
                                aListSockets[i].send(
                                   oMessages[0] + sListDelimiter + oMessages[1] + sListDelimiter + "YES"
                                )
                            }
                        }
                        appContext.dialogShortcutToClose.dismiss()
                    }
                    dialogBuilder.setNegativeButton(
                        if (sDeviceLocale == "Rus") sNo else "No"
                    ) { _: DialogInterface?, _: Int ->
                        for (i in aListSockets.indices) {
                            if (aListSockets[i].iSocketNum == sTitle.toInt()) {
                                aListSockets[i].send(
                                    oMessages[0] + sListDelimiter + oMessages[1] + sListDelimiter + "NO"
                                )
                            }
                        }
                        appContext.dialogShortcutToClose.dismiss()
                    }
                } // cDIALOG_YESNO
                cDIALOG_VARTEXT, cDIALOG_VARINT, cDIALOG_VARIP, cDIALOG_VARPASS, cDIALOG_VARMAC,
                cDIALOG_VARGET, cDIALOG_TSPASS, cDIALOG_CPUTEXT, cDIALOG_CPUINT, cDIALOG_CHKPASS -> {
                    when (iDialogMode) {
                        // Each input mode picks a keyboard class, and CPUTEXT, IP and MAC also
                        // install an input filter that checks every edit before it reaches the
                        // field.
                        cDIALOG_VARTEXT -> appContext.edMessageBoxEditText.inputType = InputType.TYPE_CLASS_TEXT  // текст, a/A
                        cDIALOG_CPUTEXT -> {
                            appContext.edMessageBoxEditText.inputType = InputType.TYPE_CLASS_TEXT   // текст, a/A
                            val inputFilters = arrayOfNulls<InputFilter>(1)
                            // The filter returns an empty string for an inserted chunk that equals
                            // a colon or a double quote, and null for anything else, which keeps
                            // the input as typed.
                            inputFilters[0] = InputFilter { source, _, _, _, _, _
                                -> if (source == ":" || source == "\"") "" // не разрешаем двоеточие и кавычки
                                else null
                            }
                            appContext.edMessageBoxEditText.setFilters(inputFilters)
                        }
                        cDIALOG_CPUINT -> appContext.edMessageBoxEditText.inputType = InputType.TYPE_CLASS_NUMBER   // цифры
                        cDIALOG_VARINT -> appContext.edMessageBoxEditText.inputType = InputType.TYPE_CLASS_NUMBER   // цифры
                        cDIALOG_VARIP -> {
                            appContext.edMessageBoxEditText.inputType = InputType.TYPE_CLASS_TEXT
                            val filter = InputFilter { source, start, end, dest, dstart, dend ->
                                if (end > start) {
                                    val sNewText = dest.substring(0, dstart) +
                                    source.subSequence(start, end).toString() + dest.substring(dend)
                                    if (!sNewText.matches("^\\d{1,3}(.(\\d{1,3}(.(\\d{1,3}(.(\\d{1,3})?)?)?)?)?)?".toRegex())) return@InputFilter ""
                                    else {
                                        val aNewTextSplit = sNewText.split(".")
                                        for (i in aNewTextSplit.indices) {
                                            try {
                                                if (Integer.parseInt(if (aNewTextSplit[i] != "") aNewTextSplit[i] else "0") > 255) return@InputFilter ""
                                            } catch (_: Exception) {
                                                return@InputFilter ""
                                            }
                                        }
                                        return@InputFilter null  // всё прошло проверки
                                    }
                                } else return@InputFilter null
                            }
                            appContext.edMessageBoxEditText.setFilters(arrayOf<InputFilter>(filter))
                        }
                        cDIALOG_VARMAC -> {
                            appContext.edMessageBoxEditText.inputType = InputType.TYPE_CLASS_TEXT
                            // The filter accepts hex pairs joined by colons and adds the colons
                            // itself: after 00:1, typing D makes 00:1D, which matches the second
                            // pattern, so D followed by a colon is inserted instead. A sixth
                            // complete pair gets no colon, and any other result is refused.
                            val filter = InputFilter { source, start, end, dest, dstart, dend ->
                                if (end > start) {
                                    val sNewText = dest.substring(0, dstart)+source.subSequence(start, end).toString()+ dest.substring(dend)
                                    when {
                                        // OK 00:10:C0:6D:D9:0C
                                        sNewText.matches("([0-9a-fA-F][0-9a-fA-F]:){0,5}[0-9a-fA-F]".toRegex())  -> {
                                            Log.i("IPC ---", "fnMessageBox: cDIALOG_VARMAC 1 --- $dest --- $sNewText")
                                        }
                                        sNewText.matches("([0-9a-fA-F][0-9a-fA-F]:){0,4}[0-9a-fA-F][0-9a-fA-F]".toRegex()) -> {
                                            Log.i("IPC ---", "fnMessageBox: cDIALOG_VARMAC 2 --- $dest --- $sNewText")
                                            // после второй цифры байта добавляем двоеточие
                                            return@InputFilter (source.toString()+":").subSequence(start, end+1)
                                        }
                                        sNewText.matches("([0-9a-fA-F][0-9a-fA-F]:){0,5}[0-9a-fA-F][0-9a-fA-F]".toRegex())  -> {
                                            Log.i("IPC ---", "fnMessageBox: cDIALOG_VARMAC 3 --- $dest --- $sNewText")
                                        }
                                        else -> {  // return "" if not good symbols added
                                            Log.i("IPC ---", "fnMessageBox: cDIALOG_VARMAC 4 --- $dest --- $sNewText")
                                            return@InputFilter ""
                                        }
                                    }
                                }
                               null  // ввод допустим
                            }
                            appContext.edMessageBoxEditText.setFilters(arrayOf<InputFilter>(filter))
                        }
                        cDIALOG_VARGET -> appContext.edMessageBoxEditText.inputType = InputType.TYPE_CLASS_TEXT
                        cDIALOG_VARPASS, cDIALOG_TSPASS, cDIALOG_CHKPASS -> appContext.edMessageBoxEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD  // пароль, a/A and hide
                    }
                    if (sTitle.isNotEmpty()) {
                        dialogBuilder.setTitle(sTitle)
                    }
                    // если переменная уже имеет значение, подставляем его, иначе показываем подсказку
                    val sSourceValue = fnGetVar("{$sMessage}", "")
                    // The field is prefilled with the variable's current value passed through
                    // fnReplaceInText with true, and Save reads it back through fnReplaceInText
                    // with false; when there is no value, the title appears as a hint.
                    if (sSourceValue.isNotEmpty()) {
                        appContext.edMessageBoxEditText.setText(fnReplaceInText(sSourceValue, true))
                    } else appContext.edMessageBoxEditText.hint = sTitle
                    dialogBuilder.setView(appContext.edMessageBoxEditText)
                    bSetInputReadyToUse = true
                    // Save dismisses the dialog and does its work 100 ms later. CPU and CHKPASS
                    // modes do not store a variable (CHKPASS's sMessage is the password). TSPASS
                    // sends "SERVER<d>TS_PASS<d>client|model id|value" to the server.
                    dialogBuilder.setPositiveButton(
                        if (sDeviceLocale == "Rus") "Сохранить" else "Save"
                    ) { _: DialogInterface?, _: Int ->
                        appContext.dialogShortcutToClose.dismiss()
                        Handler(Looper.getMainLooper()).postDelayed({
                            val sRedirectValue = fnReplaceInText(appContext.edMessageBoxEditText.text.toString(), false)
                            // plain store value entered
                            if (iDialogMode != cDIALOG_CPUTEXT && iDialogMode != cDIALOG_CPUINT && iDialogMode != cDIALOG_CHKPASS) {
                                fnStoreVar("$sMessage=$sRedirectValue")
                            }
                            if (iDialogMode == cDIALOG_TSPASS) {
                                oIPCServer?.send("SERVER" + sServerDelimiter + "TS_PASS" + sServerDelimiter + sSettingsClientName + "|" + sDeviceModel + " " + sDeviceID + "|" + sRedirectValue)
                            } else {
                                if (iDialogMode == cDIALOG_CPUTEXT || iDialogMode == cDIALOG_CPUINT) {
                                    bCPUdialogOpened = false
                                } else if (iDialogMode == cDIALOG_CHKPASS) {
                                    // пароль не совпал, сбрасываем отложенную команду
                                    if (sRedirectValue != sMessage) sPendingCommand = ""
                                }
                            }
                            // send pending command that waiting for var input
                            if (sPendingCommand.isNotEmpty()) {
                                // For CPU modes with a non-empty entry, the pending command is
                                // first expanded by fnFillWithCPU and every VALUE in it replaced
                                // by the entry, so a pending text ending in =VALUE with 25 typed
                                // runs ending in =25. In every mode the pending command then runs
                                // and is cleared.
                                if (sRedirectValue.isNotEmpty() && (iDialogMode == cDIALOG_CPUTEXT || iDialogMode == cDIALOG_CPUINT)) {
                                    sPendingCommand = fnFillWithCPU(sPendingCommand).replace("VALUE", sRedirectValue)
                                }
                                fnCmdExecute(sPendingCommand, false)
                                sPendingCommand = ""
                            }
                        }, 100)
                    }
                    dialogBuilder.setNegativeButton(
                        if (sDeviceLocale == "Rus") sCancel else "Cancel"
                    ) { _: DialogInterface?, _: Int ->
                        appContext.dialogShortcutToClose.dismiss()
                        // Cancel drops the pending command, so an action waiting for this input
                        // never runs.
                        sPendingCommand = ""
                    }
                } // cDIALOG_VARTEXT, cDIALOG_VARINT, cDIALOG_VARIP, cDIALOG_VARPASS, cDIALOG_VARMAC
                // OK opens the system screen for modifying system settings, the permission
                // fnRestoreScreenBrightness checks with Settings.System.canWrite before writing
                // brightness.
                cDIALOG_WRITEACCESS -> {
                    dialogBuilder
                        .setPositiveButton(
                            "OK"
                        ) { _: DialogInterface?, _: Int ->
                            appContext.dialogShortcutToClose.dismiss()
                            val intent: Intent =
                                Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                            appContext.startActivity(intent)
                        }
                    dialogBuilder
                        .setNegativeButton(
                            if (sDeviceLocale == "Rus") sCancel else "Cancel"
                        ) { _: DialogInterface?, _: Int ->
                            Log.i("IPC ---", "fnMessageBox: cancel")
                            appContext.dialogShortcutToClose.cancel()
                            appContext.dialogShortcutToClose.dismiss()
                        }
                } // cDIALOG_WRITEACCESS
                cDIALOG_NEW_INTERFACE -> {
                    dialogBuilder
                        .setNegativeButton(
                            if (sDeviceLocale == "Rus") sCancel else "Cancel"
                        ) { _: DialogInterface?, _: Int ->
                            appContext.dialogShortcutToClose.dismiss()
                        }
                    // Download reloads the saved client's interface directly; without a saved name
                    // the user is asked for one first.
                    dialogBuilder.setPositiveButton(
                        if (sDeviceLocale == "Rus") sDownload else "Download"
                    ) { _: DialogInterface?, _: Int ->
                        appContext.dialogShortcutToClose.dismiss()
                        if (sSettingsClientName.isNotEmpty()) {
                            fnDownloadInterface(sSettingsClientName)
                        } else {
                            fnAskUserForClientCode()
                        }
                    }
                } // cDIALOG_NEW_INTERFACE
                cDIALOG_POP_YESNO -> {
                    // ответ уходит на сервер, VALUE заменяется на 1 или 0
                    dialogBuilder.setPositiveButton(
                        if (sDeviceLocale ==  "Rus") sYes else "Yes"
                    ) { _: DialogInterface?, _: Int ->
                        oIPCServer?.send("SERVER" + sServerDelimiter + sMessage.replace("VALUE","1"))
                        // Both answers send their reply and then run the pending command, so the
                        // parked action follows either answer.
                        if (sPendingCommand.isNotEmpty()) {
                            fnCmdExecute(sPendingCommand, false)
                            sPendingCommand = ""
                        }
                        appContext.dialogShortcutToClose.dismiss()
                    }
                    dialogBuilder.setNegativeButton(
                        if (sDeviceLocale ==  "Rus") sNo else "No"
                    ) { _: DialogInterface?, _: Int ->
                        oIPCServer?.send("SERVER" + sServerDelimiter + sMessage.replace("VALUE","0"))
                        if (sPendingCommand.isNotEmpty()) {
                            fnCmdExecute(sPendingCommand, false)
                            sPendingCommand = ""
                        }
                        appContext.dialogShortcutToClose.dismiss()
                    }
                } // cDIALOG_POP_YESNO
                cDIALOG_POP_OK -> {
                    dialogBuilder
                        .setPositiveButton(
                            "OK"
                        ) { _: DialogInterface?, _: Int ->
                            oIPCServer?.send("SERVER" + sServerDelimiter + sMessage)
                            if (sPendingCommand.isNotEmpty()) {
                                fnCmdExecute(sPendingCommand, false)
                                sPendingCommand = ""
                            }
                            appContext.dialogShortcutToClose.dismiss()
                        }
                } // cDIALOG_POP_OK
            }
            // create and show the alert dialog
            appContext.dialogShortcutToClose = dialogBuilder.create()
            // The new dialog replaces the reference in appContext before it is shown, so later
            // CLOSE requests and button handlers act on this dialog.
            appContext.dialogShortcutToClose.window?.decorView?.setBackgroundResource(R.drawable.corner_dialog)
            appContext.dialogShortcutToClose.show()
            // Download is handled without the dialog's own dismiss, so a blank name keeps it open
            oDownloadListener?.let { oListener ->
                appContext.dialogShortcutToClose.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    oListener.onClick(appContext.dialogShortcutToClose, AlertDialog.BUTTON_POSITIVE)
                }
            }
            // set focus for edit to show system keyboard
            if (bSetInputReadyToUse) {
                // Focus is requested at once; the soft keyboard is shown from a post to the field
                // after it is attached, and the cursor moves to the end of any prefilled text.
                if (!appContext.edMessageBoxEditText.isFocused) appContext.edMessageBoxEditText.requestFocus()
                appContext.edMessageBoxEditText.post {
                    val imm = appContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(appContext.edMessageBoxEditText, InputMethodManager.SHOW_IMPLICIT)
                    appContext.edMessageBoxEditText.setSelection(appContext.edMessageBoxEditText.length()) // set cursor to the end of text
                }
            }
        } // close dialog else
    }
}

// файл по полному пути, если он лежит внутри папки интерфейса, иначе null
private fun fnGetFileInsideIPC(sFullPath: String): File? {
    // Both paths are made canonical, which resolves .. and symbolic links, before comparing:
    // IPC/sub/../a.png resolves into the folder and is returned, while IPC/../x.png resolves
    // outside and gives null.
    val oBase = File(appContext.filesDir.toString() + "/IPC/").canonicalFile
    val oFile = File(sFullPath).canonicalFile
    // The separator is appended so that the folder itself and a sibling such as IPC2 do not count
    // as inside.
    return if (oFile.path.startsWith(oBase.path + File.separator)) oFile else null
}

/**
 * First link of the chain read permission, write permission, gallery pick; when a permission is
 * not granted the chain stops at the request, and the answer comes back with cPERMISSION_CODE_READ
 * or cPERMISSION_CODE_WRITE.
 */
private fun checkPermissionForImageReading() {
    if (appContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
        val aPermissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        appContext.requestPermissions(aPermissions, cPERMISSION_CODE_READ)
    } else {  // permission already granted
        checkPermissionForImageWriting()
    }
}

/**
 * Second link: with write access already granted it opens the gallery, otherwise it asks with
 * cPERMISSION_CODE_WRITE.
 */
private fun checkPermissionForImageWriting() {
    if (appContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
        val aPermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        appContext.requestPermissions(aPermissions, cPERMISSION_CODE_WRITE)
    } else { // permission already granted
        Log.i("IPC ---", "checkPermissionForImageWriting: pickImageFromGallery started")
        pickImageFromGallery()
    }
}

/**
 * Opens the system picker for any image type; the request code is the pick mode set by GETPHOTO or
 * PIC, which separates a frame background pick from a picture file pick in the result.
 */
fun pickImageFromGallery() {
    //intent to pick image
    val intent = Intent(Intent.ACTION_PICK)
    intent.type = "image/*"
    appContext.startActivityForResult(intent, iTypeOfPickImageFromGallery)
}

/**
 * Measures the whole display, fills the system globals and publishes the figures as the interface
 * variable DISPLAYMETRICS. The diagonal divides pixels by physical dots per inch on each axis:
 * 1080 by 2400 pixels at 400 dpi give 2.7 by 6.0 inches, hypot gives about 6.58, stored as 6.6.
 */
fun fnGetDisplayMetrics() {
    val oDisplayMetrics = appContext.resources.getDisplayMetrics()
    val oWindowManager = appContext.windowManager
    val (iRealWidth, iRealHeight) = oWindowManager.currentDeviceRealSize()
    val fWidthInInches = iRealWidth / oDisplayMetrics.xdpi
    val fHeightInInches = iRealHeight / oDisplayMetrics.ydpi
    val fInches = hypot(fWidthInInches.toDouble(), fHeightInInches.toDouble())
    // init system variables
    sSystemScreenInInches = String.format(Locale.US, "%.1f", fInches)
    fSystemDensityFactor = oDisplayMetrics.density
    iSystemScreenWidth = iRealWidth
    iSystemScreenHeight = iRealHeight
    bSystemDeviceType = isTablet(appContext)
    // The hinge angle sensor feature is queried only on API 30 and later; on older versions the
    // flag stays false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        bSystemDeviceFoldable = appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE)
    }
    // log result
    val sSizesInfo =
        "width=" + iSystemScreenWidth + " height=" + iSystemScreenHeight + " density=" + oDisplayMetrics.density + " inches=" + sSystemScreenInInches + " dpi=" + oDisplayMetrics.xdpi + " isTablet=" + bSystemDeviceType + " Foldable=" + bSystemDeviceFoldable
    fnStoreVar("DISPLAYMETRICS=$sSizesInfo")
    Log.i("IPC ---", "fnGetDisplayMetrics: $sSizesInfo")
}

/**
 * Only the size class bits of screenLayout are compared, so LARGE and XLARGE count as tablet
 * whatever the pixel count.
 */
private fun isTablet(context: Context): Boolean {
    return (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
}

/**
 * Width and height in pixels of the whole display: on API 30 and later from the
 * maximumWindowMetrics bounds, before that from the deprecated getRealSize.
 */
@Suppress("deprecation")
fun WindowManager.currentDeviceRealSize(): Pair<Int, Int> {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // API 30+
        return with(this.maximumWindowMetrics) {
            Pair(bounds.width(), bounds.height())
        }
    }
    // before API 30
    val realSize = Point()
    @Suppress("DEPRECATION")
    defaultDisplay.getRealSize(realSize)
    return Pair(realSize.x, realSize.y)
}

/**
 * Keeps or switches the orientation according to sPermittedScreenOrientation, records Portrait or
 * Landscape in sCurrentOrientationDir and starts the matching command on a background thread,
 * locking rotation when the other orientation is not permitted. Trace: permitted 13 while in
 * landscape requests portrait, records Portrait, runs {Portrait} and calls
 * setLockScreenOrientation(true), which keeps the fixed portrait request.
 */
fun fnRotateScreenToAppropriateOrientation() {
    // выбираем ориентацию по разрешенным ориентациям интерфейса: 1,3 - портретная, 2,4 - ландшафтная
    var iCurrentOrientation = appContext.getResources().getConfiguration().orientation
    Log.i("IPC ---", "fnRotateScreenToAppropriateOrientation: start. iCurrentOrientation = $iCurrentOrientation sPermittedScreenOrientation = $sPermittedScreenOrientation")
    when (iCurrentOrientation) {
        // An undefined orientation is treated as portrait; when neither group of digits is
        // permitted, nothing is requested and the recorded directory stays as it was.
        Configuration.ORIENTATION_UNDEFINED, Configuration.ORIENTATION_PORTRAIT -> {  // Configuration.ORIENTATION_UNDEFINED, Configuration.ORIENTATION_PORTRAIT
            if (sPermittedScreenOrientation.contains("1") || sPermittedScreenOrientation.contains("3")) {
                sCurrentOrientationDir = "Portrait"  // current orientation it's ok
            } else if (sPermittedScreenOrientation.contains("2") || sPermittedScreenOrientation.contains("4")) {
                appContext.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                sCurrentOrientationDir = "Landscape"
            }
        }
        Configuration.ORIENTATION_LANDSCAPE -> {  // Configuration.ORIENTATION_LANDSCAPE
            if (sPermittedScreenOrientation.contains("2") || sPermittedScreenOrientation.contains("4")) {
                sCurrentOrientationDir = "Landscape"  // current orientation it's ok
            } else if (sPermittedScreenOrientation.contains("1") || sPermittedScreenOrientation.contains("3")) {
                appContext.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                sCurrentOrientationDir = "Portrait"
            }
        }
    }
    // Both commands are variable references: fnCmdExecute looks up Portrait or Landscape in
    // aVARsRO and runs the value it finds.
    sSettingsPortraitCommand = "{Portrait}"
    sSettingsLandscapeCommand = "{Landscape}"
    if (sSettingsPortraitCommand.isEmpty() && sSettingsLandscapeCommand.isEmpty()) {
        fnMessageBox("There is no command to start", "Interface error", cDIALOG_DOWNLOAD_ERROR)
        return
    }
    if (sCurrentOrientationDir == "Portrait") {
        if (sSettingsPortraitCommand.isNotEmpty()) thread { fnCmdExecute(sSettingsPortraitCommand) }
        else fnMessageBox("Portrait command is empty", cDIALOG_DOWNLOAD_RETRY)
        // если ландшафтная ориентация не разрешена, блокируем поворот
        if (!sPermittedScreenOrientation.contains("2") && !sPermittedScreenOrientation.contains("4")) setLockScreenOrientation(true)
    } else if (sCurrentOrientationDir == "Landscape") {
        if (sSettingsLandscapeCommand.isNotEmpty()) thread { fnCmdExecute(sSettingsLandscapeCommand) }
        else fnMessageBox("Landscape command is empty", cDIALOG_DOWNLOAD_RETRY)
        if (!sPermittedScreenOrientation.contains("1") && !sPermittedScreenOrientation.contains("3")) setLockScreenOrientation(true)
    }
}
/**
 * Unlocking allows every sensor orientation. Locking keeps a rotation just requested to a fixed
 * orientation, which LOCKED would turn back to the current one.
 */
fun setLockScreenOrientation(lock: Boolean) {
    if (lock && (appContext.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || appContext.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)) return
    appContext.requestedOrientation =
        if (lock) ActivityInfo.SCREEN_ORIENTATION_LOCKED
        else ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
}

/**
 * Evaluates one scale assignment name=expression and returns the result as text with four
 * decimals, or an empty string on any failure. The expression is cut at + - * /; each operand is
 * kept when numeric, otherwise looked up first in aInterfaceFieldValues and then in oScaleVars,
 * and is rewritten with %1.4f before exp4j evaluates the whole. Trace: Width=Width*1.5 with field
 * Width 200 builds 200.0000*1.5000 and returns 300.0000.
 */
fun fnRecalculateScaleVars(sExpr: String): String {
    try {
        val sVar = sExpr.split("=")
        // Input without = or with more than one = is returned unchanged, not evaluated.
        if (sVar.size!=2) return sExpr
        val sVarName = sVar[0]
        val sVarValue = sVar[1]
        var sSymbolBuffer = ""
        var sVarValueNew = ""
        for (i in sVarValue.indices) {
            val c = sVarValue[i]
            // An operator ends the current operand, and on the last character that character is
            // added to the buffer first, so the final operand is flushed too.
            if (i + 1 == sVarValue.length || c in charArrayOf('+', '-', '*', '/')) {
                if (i + 1 == sVarValue.length)
                    sSymbolBuffer += c
                if (sSymbolBuffer.isNotEmpty()) {
                    val f: Float? = sSymbolBuffer.toFloatOrNull()
                    if (f == null) {
                        var bReplaceSuccessful = false
                        var sSymbolBufferNew = aInterfaceFieldValues[sSymbolBuffer]
                        if (sSymbolBufferNew != null) {
                            // An operand naming a field with an empty value aborts the whole
                            // expression with an empty result.
                            if (sSymbolBufferNew.isNotEmpty()) sSymbolBuffer = sSymbolBufferNew
                            else {
                                Log.e("IPC ---", "fnRecalculateScaleVars error. Var $sVarName value from aInterfaceFieldValues is empty in expression: $sExpr")
                                return ""  // значение пустое, дальше вычислять нет смысла
                            }
                            bReplaceSuccessful = true
                        }
                        // проверяем на наличие в массиве переменных масштаба
                        if (!bReplaceSuccessful && oScaleVars.containsKey(sSymbolBuffer)) {
                            sSymbolBufferNew = oScaleVars[sSymbolBuffer]
                            if (sSymbolBufferNew != null) {
                                if (sSymbolBufferNew.isNotEmpty()) sSymbolBuffer = sSymbolBufferNew
                                else {
                                    Log.e("IPC ---", "fnRecalculateScaleVars error. Var $sVarName value from oScaleVars is empty in expression: $sExpr")
                                    return ""  // значение пустое, дальше вычислять нет смысла
                                }
                                bReplaceSuccessful = true
                            }
                        }
                        // An operand found in neither map empties the buffer; converting it to a
                        // number below then throws, and the catch returns an empty result for the
                        // whole expression.
                        if (!bReplaceSuccessful) {
                            Log.e("IPC ---", "fnRecalculateScaleVars error. Var $sVarName not found in both var arrays. May be error if left side of expression contains var name. Expression: $sExpr")
                            sSymbolBuffer = ""
                        }
                    }
                    // Locale.ENGLISH keeps a dot as the decimal separator so exp4j can parse the
                    // text; 12 becomes 12.0000.
                    sVarValueNew += String.format(Locale.ENGLISH, "%1.4f", sSymbolBuffer.toFloat())
                    sSymbolBuffer = ""
                }
                if (i + 1 != sVarValue.length) {
                    // An operator at the very start makes the left-hand name's current value the
                    // first operand, taken from oScaleVars before the field values: Size=*1.5 with
                    // Size 20 builds 20*1.5000 and gives 30.0000. This also makes Name=-5 a
                    // subtraction from Name, not a negative literal, and without a current value
                    // the result is empty.
                    if (i == 0) {
                        // выражение начинается со знака: подставляем текущее значение левой части
                        var bLeftSideFound = false
                        val sScaleVarsFound = oScaleVars[sVarName]
                        if (sScaleVarsFound != null && sScaleVarsFound.isNotEmpty()) {
                            sVarValueNew = sScaleVarsFound
                            bLeftSideFound = true
                        }
                        if (!bLeftSideFound) {
                            val sFieldValueFound = aInterfaceFieldValues[sVarName]
                            if (sFieldValueFound != null && sFieldValueFound.isNotEmpty()) {
                                sVarValueNew = sFieldValueFound
                                bLeftSideFound = true
                            }
                        }
                        if (!bLeftSideFound) return ""
                    }
                    sVarValueNew += c
                }
            }
            else  // буфер собирает значение или имя переменной
            {
                sSymbolBuffer += c
            }
        }
        // если был знак арифм, то вычисляем
        if (sVarValueNew.isNotEmpty() && sVarValueNew.indexOfAny(charArrayOf('+', '-', '*', '/')) >= 0) {
            // exp4j applies the usual precedence, so 2+3*4 gives 14.0000.
            val result = ExpressionBuilder(sVarValueNew).build().evaluate()
            sVarValueNew = String.format(Locale.ENGLISH, "%1.4f", result.toFloat())
        }
        // A single operand skips exp4j and is returned already formatted, so Size=12 gives
        // 12.0000.
        if (sVarValueNew.isNotEmpty())
            return sVarValueNew
        else
            return ""
    } catch (ex: Exception) { Log.e("IPC ---", "fnRecalculateScaleVars: IOException" + "\n" + ex)
        return ""
    }
}

/**
 * Applies the scale rules named sScaleNameParam to one object and returns its JSON, changed in
 * place. Position holds Left, Top, Width and Height, and each font array's second entry is a size;
 * these and the type's extra fields go into aInterfaceFieldValues for rule expressions. Rules
 * whose Object matches case-insensitively run in list order: an else rule always applies its
 * commands, an if rule only when all its conditions hold, and then ends the call. A failure inside
 * a rule returns an empty JSONObject; an object without a required Font array throws JSONException
 * to the caller.
 */
@Throws(JSONException::class)
fun fnRecalculateObjectsSize(sScaleNameParam: String, oXMLRowParam: JSONObject): JSONObject {
    // sScaleNameParam - имя правил масштабирования
    // oXMLRowParam - описание объекта с Position и параметрами по типу объекта

    val aRecalculatedPosition = oXMLRowParam.getJSONArray("Position")
    aInterfaceFieldValues.clear()  // значения полей заполняются заново для каждого объекта
    // optString gives an empty string for an absent entry, which later makes any expression using
    // that field return empty.
    aInterfaceFieldValues["Left"] = aRecalculatedPosition.optString(0)
    aInterfaceFieldValues["Top"] = aRecalculatedPosition.optString(1)
    aInterfaceFieldValues["Width"] = aRecalculatedPosition.optString(2)
    aInterfaceFieldValues["Height"] = aRecalculatedPosition.optString(3)
    var aRecalculatedFont : JSONArray? = null
    var aRecalculatedFontDetail : JSONArray? = null
    var aRecalculatedFontTitle : JSONArray? = null
    // поля, зависящие от типа объекта
    when (oXMLRowParam.optString("Object")) {
        "Txt" -> {
            aRecalculatedFont = oXMLRowParam.getJSONArray("Font")
            aInterfaceFieldValues["Size"] = aRecalculatedFont.optString(1)
        }
        "List" -> {
            aRecalculatedFont = oXMLRowParam.getJSONArray("Font")
            aInterfaceFieldValues["Size"] = aRecalculatedFont.optString(1)
            aRecalculatedFontDetail = oXMLRowParam.getJSONArray("FontDetail")
            aInterfaceFieldValues["FontDetail"] = aRecalculatedFontDetail.optString(1)
            if (oXMLRowParam.has("FontTitle")) {
                aRecalculatedFontTitle = oXMLRowParam.getJSONArray("FontTitle")
                aInterfaceFieldValues["FontTitle"] = aRecalculatedFontTitle.optString(1)
            }
            // A List's row height, row width and padding come from the object's own Height, Width
            // and Padding keys, not from Position, and are written back there when Size is
            // rescaled.
            aInterfaceFieldValues["RowHeight"] = oXMLRowParam.optString("Height")
            aInterfaceFieldValues["RowWidth"] = oXMLRowParam.optString("Width")
            aInterfaceFieldValues["Padding"] = oXMLRowParam.optString("Padding")
        }
        "Cam" -> {
            aInterfaceFieldValues["BorderWidth"] = oXMLRowParam.optString("Border")
            aInterfaceFieldValues["CornerRadius"] = oXMLRowParam.optString("Radius")
        }
        "Circle" -> {
            aInterfaceFieldValues["CircleWidth"] = oXMLRowParam.optString("CircleWidth")
        }
        "Slider" -> {
            aInterfaceFieldValues["Padding"] = oXMLRowParam.optString("Padding")
            aInterfaceFieldValues["ThumbSize"] = oXMLRowParam.optString("Thumb")
        }
        "Time" -> {
            aRecalculatedFont = oXMLRowParam.getJSONArray("Font")
            aInterfaceFieldValues["Size"] = aRecalculatedFont.optString(1)
            aInterfaceFieldValues["RowHeight"] = oXMLRowParam.optString("Height")
            aInterfaceFieldValues["CornerRadius"] = oXMLRowParam.optString("Radius")
        }
    }
    // Filter rows from oScaleRules by ScaleName
    val aFilteredScaleArray = oScaleRules.filter { it.sName == sScaleNameParam }
    // Without a rule for this scale name the object is returned untouched.
    if (aFilteredScaleArray.isEmpty()) return oXMLRowParam  // if no rows with specified scale name
    else {
        for (i in aFilteredScaleArray.indices) {
            if (aFilteredScaleArray[i].sObject.equals(oXMLRowParam.optString("Object"), true)) {
                if (aFilteredScaleArray[i].sType == "else") {
                    try {
                        // Commands are comma-separated Key=expression pairs: a key already in
                        // oScaleVars updates that variable, geometry keys update Position, Size
                        // rescales the font and type-specific fields, and any other key creates a
                        // new scale variable. Commands run in order, so a later one sees values
                        // set by earlier ones.
                        for (sElementToChange in aFilteredScaleArray[i].sCommand.split(",")) {
                            // пример команды: Size=10+4
                            val sElement = sElementToChange.split("=")
                            if (sElement.size != 2) {
                                Log.e("IPC ---", "fnRecalculateObjectsSize: else. aEq.size != 2")
                            } else {
                                val sRule = sElement[0]
                                val sValue0 = sElement[1]
                                val sValue = fnRecalculateScaleVars(sElementToChange)
                                // oScaleVars is checked first, so a scale variable named like a
                                // field, for example Width, takes the value instead of Position.
                                if (oScaleVars.containsKey(sRule)) {
                                    oScaleVars[sRule] = sValue
                                }
                                else when (sRule) {
                                        "Left" -> {
                                            aInterfaceFieldValues[sRule] = sValue
                                            aRecalculatedPosition.put(0, sValue)

                                        }
                                        "Top" -> {
                                            aInterfaceFieldValues[sRule] = sValue
                                            aRecalculatedPosition.put(1, sValue)
                                        }
                                        "Width" -> {
                                            aInterfaceFieldValues[sRule] = sValue
                                            aRecalculatedPosition.put(2, sValue)
                                        }
                                        "Height" -> {
                                            aInterfaceFieldValues[sRule] = sValue
                                            aRecalculatedPosition.put(3, sValue)
                                        }
                                        "Size" -> {
                                            // остальные параметры объекта пересчитываются по той же формуле
                                            if (oXMLRowParam.optString("Object") == "Txt") {
                                                aInterfaceFieldValues["Size"] = sValue
                                                aRecalculatedFont?.put(1, sValue)
                                            }
                                            else if (oXMLRowParam.optString("Object") == "List") {
                                                aInterfaceFieldValues["Size"] = sValue
                                                aRecalculatedFont?.put(1, sValue)
                                                // Dependent fields reuse the right-hand side of the
                                                // Size command under their own names, which matters
                                                // when it starts with an operator: with no scale
                                                // variables of those names, Size=*1.5 with Size 20
                                                // and FontDetail 14 gives 30.0000 and 21.0000, each
                                                // scaled from its own value. With a plain value such
                                                // as Size=18, all of them become 18.0000.
                                                val sRuleFontDetail = fnRecalculateScaleVars("FontDetail=" + sValue0)
                                                aInterfaceFieldValues["FontDetail"] = sRuleFontDetail
                                                aRecalculatedFontDetail?.put(1, aInterfaceFieldValues["FontDetail"])
                                                if (oXMLRowParam.has("FontTitle")) {
                                                    val sRuleFontTitle = fnRecalculateScaleVars("FontTitle=" + sValue0)
                                                    aInterfaceFieldValues["FontTitle"] = sRuleFontTitle
                                                    aRecalculatedFontTitle?.put(1, aInterfaceFieldValues["FontTitle"])
                                                }
                                                val sRuleRowHeight = fnRecalculateScaleVars("RowHeight=" + sValue0)
                                                // обратное присвоение нового значения в описание объекта
                                                aInterfaceFieldValues["RowHeight"] = sRuleRowHeight
                                                oXMLRowParam.put("Height", aInterfaceFieldValues["RowHeight"])
                                                val sRuleRowWidth =
                                                    fnRecalculateScaleVars("RowWidth=" + sValue0)
                                                aInterfaceFieldValues["RowWidth"] = sRuleRowWidth
                                                oXMLRowParam.put("Width", aInterfaceFieldValues["RowWidth"])
                                                val sRulePadding =
                                                    fnRecalculateScaleVars("Padding=" + sValue0)
                                                aInterfaceFieldValues["Padding"] = sRulePadding
                                                oXMLRowParam.put("Padding", aInterfaceFieldValues["Padding"])
                                            } else if (oXMLRowParam.optString("Object") == "Cam") {
                                                // Cam, Circle and Slider objects have no font array
                                                // here, so Size only rescales their own fields:
                                                // border and radius, circle width, or padding and
                                                // thumb.
                                                val sRuleBorder = fnRecalculateScaleVars("BorderWidth=" + sValue0)
                                                aInterfaceFieldValues["BorderWidth"] = sRuleBorder
                                                oXMLRowParam.put("Border", aInterfaceFieldValues["BorderWidth"])
                                                val sRuleRadius = fnRecalculateScaleVars("CornerRadius=" + sValue0)
                                                aInterfaceFieldValues["CornerRadius"] = sRuleRadius
                                                oXMLRowParam.put("Radius", aInterfaceFieldValues["CornerRadius"])
                                            } else if (oXMLRowParam.optString("Object") == "Circle") {
                                                val sRuleWidth = fnRecalculateScaleVars("CircleWidth=" + sValue0)
                                                aInterfaceFieldValues["CircleWidth"] = sRuleWidth
                                                val fTestValue: Float? = aInterfaceFieldValues["CircleWidth"]?.toFloatOrNull()
                                                // Circle width never drops below 1: an empty or
                                                // unreadable result, or one such as 0.5000, is
                                                // stored as 1.
                                                if (fTestValue == null || fTestValue < 1F) aInterfaceFieldValues["CircleWidth"] = "1"
                                                oXMLRowParam.put("CircleWidth", aInterfaceFieldValues["CircleWidth"])
                                            } else if (oXMLRowParam.optString("Object") == "Slider") {
                                                val sRulePadding = fnRecalculateScaleVars("Padding=" + sValue0)
                                                aInterfaceFieldValues["Padding"] = sRulePadding
                                                oXMLRowParam.put("Padding", aInterfaceFieldValues["Padding"])
                                                val sRuleSize = fnRecalculateScaleVars("ThumbSize=" + sValue0)
                                                aInterfaceFieldValues["ThumbSize"] = sRuleSize
                                                oXMLRowParam.put("Thumb", aInterfaceFieldValues["ThumbSize"])
                                            } else if (oXMLRowParam.optString("Object") == "Time") {
                                                aInterfaceFieldValues["Size"] = sValue
                                                aRecalculatedFont?.put(1, sValue)
                                                val sRuleRowHeight = fnRecalculateScaleVars("RowHeight=" + sValue0)
                                                aInterfaceFieldValues["RowHeight"] = sRuleRowHeight
                                                oXMLRowParam.put("Height", aInterfaceFieldValues["RowHeight"])
                                                val sRuleRowCornerRadius =
                                                    fnRecalculateScaleVars("CornerRadius=" + sValue0)
                                                aInterfaceFieldValues["CornerRadius"] = sRuleRowCornerRadius
                                                oXMLRowParam.put("Radius", aInterfaceFieldValues["CornerRadius"])
                                            }
                                        } // case Size
                                        else -> oScaleVars[sRule] = sValue  // новая переменная масштаба
                                    } // case
                            } // aEq.size == 2
                        }
                    } catch (ex: Exception) {
                        Log.e("IPC ---", "fnRecalculateObjectsSize: else IOException" + "\n" + ex)
                        // Any exception in an else rule discards the object: the caller gets an
                        // empty JSONObject instead of the partly changed one.
                        return JSONObject()
                    }
                } // else
                else if (aFilteredScaleArray[i].sType == "if") {
                    try {
                        var bConditionSatisfied = false
                        // все условия должны выполниться
                        val aIfRule = aFilteredScaleArray[i].sCondition.split(",")
                        // Conditions are Key=value pairs compared as text with the current
                        // Position entry or font size, so after a rule rewrote Width to 100.0000 a
                        // condition Width=100 no longer matches. Malformed pairs are skipped, any
                        // key other than Left, Top, Width, Height or Size fails the rule, and a
                        // rule whose pairs are all malformed never fires.
                        for (ii in aIfRule.indices) {
                            val aConditionKeyVal = aIfRule[ii].split("=")
                            if (aConditionKeyVal.size != 2) {
                                continue
                            }
                            val sConditionValue = aConditionKeyVal[1]
                            when (aConditionKeyVal[0]) {
                                "Left" -> {
                                    if (aRecalculatedPosition.optString(0) == sConditionValue) bConditionSatisfied = true
                                    else {
                                        bConditionSatisfied = false
                                        break
                                    }
                                }
                                "Top" -> {
                                    if (aRecalculatedPosition.optString(1) == sConditionValue) bConditionSatisfied = true
                                    else {
                                        bConditionSatisfied = false
                                        break
                                    }
                                }
                                "Width" -> {
                                    if (aRecalculatedPosition.optString(2) == sConditionValue) bConditionSatisfied = true
                                    else {
                                        bConditionSatisfied = false
                                        break
                                    }
                                }
                                "Height" -> {
                                    if (aRecalculatedPosition.optString(3) == sConditionValue) bConditionSatisfied = true
                                    else {
                                        bConditionSatisfied = false
                                        break
                                    }
                                }
                                "Size" -> {
                                    // An object without a font array fails a Size condition,
                                    // because its null size never equals the text.
                                    if (aRecalculatedFont?.optString(1) == sConditionValue) bConditionSatisfied = true
                                    else {
                                        bConditionSatisfied = false
                                        break
                                    }
                                }
                                else -> {
                                    bConditionSatisfied = false
                                    break
                                }
                            }
                        }
                        // A satisfied if rule applies its commands exactly as an else rule does,
                        // then returns, so no later rule is looked at.
                        if (bConditionSatisfied) {
                            for (sElementToChange in aFilteredScaleArray[i].sCommand.split(",")) {
                                // пример команды: Size=10+4
                                val sElementToChangeAsArray = sElementToChange.split("=")
                                if (sElementToChangeAsArray.size != 2) {
                                    Log.e("IPC ---", "fnRecalculateObjectsSize: if. aEq.size != 2")
                                    continue
                                }
                                val sElementVariable = sElementToChangeAsArray[0]
                                val sElementValue0 = sElementToChangeAsArray[1]
                                val sElementValue = fnRecalculateScaleVars(sElementToChange)  // обработка переменных
                                if (oScaleVars.containsKey(sElementVariable)) {
                                    oScaleVars[sElementVariable] = sElementValue
                                } else {
                                    when (sElementVariable) {
                                        "Left" -> {
                                            aInterfaceFieldValues[sElementVariable] = sElementValue
                                            aRecalculatedPosition.put(0, sElementValue)
                                        }
                                        "Top" -> {
                                            aInterfaceFieldValues[sElementVariable] = sElementValue
                                            aRecalculatedPosition.put(1, sElementValue)
                                        }
                                        "Width" -> {
                                            aInterfaceFieldValues[sElementVariable] = sElementValue
                                            aRecalculatedPosition.put(2, sElementValue)
                                        }
                                        "Height" -> {
                                            aInterfaceFieldValues[sElementVariable] = sElementValue
                                            aRecalculatedPosition.put(3, sElementValue)
                                        }
                                        "Size" -> {
                                            // остальные параметры объекта пересчитываются по той же формуле
                                            if (oXMLRowParam.optString("Object") == "Txt") {
                                                aInterfaceFieldValues["Size"] = sElementValue
                                                aRecalculatedFont?.put(1, sElementValue)
                                            }
                                            else if (oXMLRowParam.optString("Object") == "List") {
                                                aInterfaceFieldValues["Size"] = sElementValue
                                                aRecalculatedFont?.put(1, sElementValue)

                                                val sRuleFontDetail = fnRecalculateScaleVars("FontDetail=$sElementValue0")
                                                aInterfaceFieldValues["FontDetail"] = sRuleFontDetail
                                                aRecalculatedFontDetail?.put(1, aInterfaceFieldValues["FontDetail"])

                                                if (oXMLRowParam.has("FontTitle")) {
                                                    val sRuleFontTitle = fnRecalculateScaleVars("FontTitle=$sElementValue0")
                                                    aInterfaceFieldValues["FontTitle"] = sRuleFontTitle
                                                    aRecalculatedFontTitle?.put(1, aInterfaceFieldValues["FontTitle"])
                                                }

                                                val sRuleRowHeight = fnRecalculateScaleVars("RowHeight=$sElementValue0")
                                                // обратное присвоение нового значения в описание объекта
                                                aInterfaceFieldValues["RowHeight"] = sRuleRowHeight
                                                oXMLRowParam.put("Height", aInterfaceFieldValues["RowHeight"])

                                                val sRuleRowWidth = fnRecalculateScaleVars("RowWidth=$sElementValue0")
                                                aInterfaceFieldValues["RowWidth"] = sRuleRowWidth
                                                oXMLRowParam.put("Width", aInterfaceFieldValues["RowWidth"])

                                                val sRulePadding = fnRecalculateScaleVars("Padding=$sElementValue0")
                                                aInterfaceFieldValues["Padding"] = sRulePadding
                                                oXMLRowParam.put("Padding", aInterfaceFieldValues["Padding"])
                                            } else if (oXMLRowParam.optString("Object") == "Cam") {
                                                val sRuleBorder = fnRecalculateScaleVars("BorderWidth=$sElementValue0")
                                                aInterfaceFieldValues["BorderWidth"] = sRuleBorder
                                                oXMLRowParam.put("Border", aInterfaceFieldValues["BorderWidth"])

                                                val sRuleRadius = fnRecalculateScaleVars("CornerRadius=$sElementValue0")
                                                aInterfaceFieldValues["CornerRadius"] = sRuleRadius
                                                oXMLRowParam.put("Radius", aInterfaceFieldValues["CornerRadius"])
                                            } else if (oXMLRowParam.optString("Object") == "Circle") {
                                                val sRuleWidth = fnRecalculateScaleVars("CircleWidth=$sElementValue0")
                                                aInterfaceFieldValues["CircleWidth"] = sRuleWidth

                                                val fTestValue: Float? = aInterfaceFieldValues["CircleWidth"]?.toFloatOrNull()
                                                if (fTestValue == null || fTestValue < 1F) aInterfaceFieldValues["CircleWidth"] = "1"
                                                oXMLRowParam.put("CircleWidth", aInterfaceFieldValues["CircleWidth"])
                                            } else if (oXMLRowParam.optString("Object") == "Slider") {
                                                val sRulePadding = fnRecalculateScaleVars("Padding=$sElementValue0")
                                                aInterfaceFieldValues["Padding"] = sRulePadding
                                                oXMLRowParam.put("Padding", aInterfaceFieldValues["Padding"])

                                                val sRuleSize = fnRecalculateScaleVars("ThumbSize=$sElementValue0")
                                                aInterfaceFieldValues["ThumbSize"] = sRuleSize
                                                oXMLRowParam.put("Thumb", aInterfaceFieldValues["ThumbSize"])
                                            } else if (oXMLRowParam.optString("Object") == "Time") {
                                                aInterfaceFieldValues["Size"] = sElementValue
                                                aRecalculatedFont?.put(1, sElementValue)

                                                val sRuleRowHeight = fnRecalculateScaleVars("RowHeight=$sElementValue0")
                                                aInterfaceFieldValues["RowHeight"] = sRuleRowHeight
                                                oXMLRowParam.put("Height", aInterfaceFieldValues["RowHeight"])

                                                val sRuleRowCornerRadius = fnRecalculateScaleVars("CornerRadius=$sElementValue0")
                                                aInterfaceFieldValues["CornerRadius"] = sRuleRowCornerRadius
                                                oXMLRowParam.put("Radius", aInterfaceFieldValues["CornerRadius"])
                                            }
                                        } // case Size
                                        else -> oScaleVars[sElementVariable] = sElementValue  // новая переменная масштаба
                                    } // case
                                } // else
                            }
                            return oXMLRowParam
                        }
                    } catch (ex: Exception) {
                        Log.e("IPC ---", "fnRecalculateObjectsSize: if IOException" + "\n" + ex)
                        // An exception in an if rule also returns an empty JSONObject.
                        return JSONObject()
                    }
                } // else if
            }
        }
    }
    return oXMLRowParam
}

/**
 * Get the rounded corner bitmap image with specified corner and border.
 * @param bitmapParam source bitmap to draw rounded corner
 * @param width width of the scaled bitmap
 * @param height height of the scaled bitmap
 * @param filter whether to filter when scaling
 * @param cornerDips corner radius, uses dip unit
 * @param borderDips border size, uses dip unit
 * @param color border color
 * @return rounded bitmap
 */
fun getRoundedCornerBitmap(bitmapParam: Bitmap, width: Int, height: Int, filter: Boolean,
                           cornerDips: Int, borderDips: Int,
                           color: Int,
                           context: Context
): Bitmap {
    // The source is scaled to the target size first, so the corner and border sizes below are in
    // output pixels.
    val bitmap = Bitmap.createScaledBitmap(bitmapParam, width, height, filter)
    val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)

    // Dip values are converted with the display density and truncated: 8 dip at density 2.0 give
    // 16 pixels, 3 dip at 1.5 give 4.
    val borderPx = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        borderDips.toFloat(),
        context.resources.displayMetrics).toInt()
    val cornerPx = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        cornerDips.toFloat(),
        context.resources.displayMetrics).toInt()

    val paint =  Paint()
    val rect = Rect(0, 0, bitmap.width, bitmap.height)
    val rectF = RectF(rect)

    paint.isAntiAlias = true
    paint.color = Color.WHITE
    paint.style = Paint.Style.FILL
    // The output starts fully transparent, and the white rounded rectangle then marks where the
    // image may show.
    canvas.drawARGB(0, 0, 0, 0)
    canvas.drawRoundRect(rectF, cornerPx.toFloat(), cornerPx.toFloat(), paint)

    // SRC_IN keeps the image's pixels only where the mask was painted, which cuts the corners
    // away.
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(bitmap, rect, rect, paint)

    // The border colour takes the lowest byte as red and bits 16 to 23 as blue and is always
    // opaque, so 0x0000FF gives pure red.
    if (borderDips > 0) {
        // цвет задан с порядком байтов BGR
        paint.color = Color.rgb(color and 0xff, (color shr 8) and 0xff, (color shr 16) and 0xff)
        paint.style = Paint.Style.STROKE
        // The stroke is centred on the bitmap edge, so only its inner half shows, for example 2 of
        // 4 pixels.
        paint.strokeWidth = borderPx.toFloat()
        canvas.drawRoundRect(rectF, cornerPx.toFloat(), cornerPx.toFloat(), paint)
    }
    return output
}
