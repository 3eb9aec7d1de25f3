/*
 * Holds the interface's shared state: the variable table, the protocol delimiters and timings, the
 * replace, scale and list rules, all filled from IPC/Settings.json by fnSetSystemVariables and
 * emptied by fnCleanSystemVariables. Interface text goes through fnGetVar to resolve {NAME}
 * placeholders, through fnParseFunc for EVAL(...) and through the fnReplaceIn* tables. fnStoreVar
 * writes one variable, then refreshes the frames bound to it, and fnRunFrameCommands runs the
 * server commands those frames queue. fnDownloadInterface and fnCheckVersionFile reach the
 * interface site on worker threads. A download is unpacked into a side folder and replaces IPC/
 * only once it holds Settings.json.
 */
package ru.draneren.ipccontrol

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.util.Log
import java.io.File
import java.io.InputStream
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

// Variables of the interface and the settings that the interface package sets

const val cPREFS_NAME = "IPC"                 // SharedPreferences file of the saved variables
const val cSAVED_CLIENT_NAME = "CLIENT_NAME"  // saved name of the installed interface

val aVARsRO: MutableMap<String, String> = ConcurrentHashMap()  // variable name (no braces) -> value
var bSetVarRunning = false
var bGetVarRunning = false

/**
 * These defaults hold until fnSetSystemVariables reads {SERVER_DELIMITER} and the rest. The same
 * values are passed there as fallbacks, so an interface that leaves a variable undefined keeps the
 * default.
 */
var sServerDelimiter = ":"
var sListDelimiter = "|"
var sSettingsIfDelimiter = "|"
var sServerBeginSymbol = "&"
var sServerEndSymbol = "\r"
var sListBeginSymbol = "&"
var sListEndSymbol = "\r"
/**
 * Overwritten from {LONG_PRESS_TIME} and {REPEAT_CMD_TIME}. A value that is not a whole number
 * falls back to 800 or 300.
 */
var iLongPressTime: Long = 800
var iRepeatCmdTime: Long = 300
var sSettingsStatusBarStyle = ""
var bSettingsEnablePUSH = false
var sSettingsDeviceToken = ""
var sSettingsPortraitCommand = ""
var sSettingsLandscapeCommand = ""
var sSettingsClientName = ""        // installed interface name
var sSettingsVersion = ""           // installed interface version
var iSystemStatusBarHeight = 0
var sGlobalCPUname = "CPU1"
var sCurrentScen = ""
var sPendingCommand = ""

val aPicStorage = mutableListOf<PicsArray>()
/**
 * fnSetSystemVariables only appends to these lists, and fnCleanSystemVariables is what empties
 * them. A reload without a clean first therefore adds every rule a second time. aPicStorage is not
 * emptied by the clean.
 */
val oScaleRules = mutableListOf<ScaleStruct>()
val oScaleVars: MutableMap<String, String> = mutableMapOf()
val oListObjects = mutableListOf<ListStruct>()
val aReplaceXML = mutableListOf<ReplaceStruct>()
val aReplaceText = mutableListOf<ReplaceStruct>()
val aReplaceServer = mutableListOf<ReplaceStruct>()
val aReplaceList = mutableListOf<ReplaceStruct>()
/**
 * Keyed by the exact path or URL string passed to fnRegisterFont.
 */
private val aFonts = mutableMapOf<String, Typeface>()

var bDownloadInterfaceStarted = false
var bDownloadInterfaceProcessCancelled = false
var bShouldAskForInterfaceUpdate = false

/**
 * Matches one {NAME} that has no braces inside it, with group 1 as the name. In "{A{B}}" only
 * "{B}" matches on the first pass.
 */
private val cVarPattern = Regex("\\{([^{}]+)\\}")

/**
 * Replaces each defined {NAME} of sText, again for values that hold further {...}. When a
 * placeholder stays undefined, sDefault is returned (by default the text itself).
 */
fun fnGetVar(sText: String, sDefault: String = sText): String {
    if (!sText.contains('{')) return sText
    var sResult = sText
    // At most 10 passes. A self-reference such as A={A} gives the same text on the first pass, so
    // the loop stops at once. A pair that points back and forth, A={B} and B={A}, keeps changing
    // until the limit and ends with sDefault.
    var iDepth = 10
    while (iDepth-- > 0) {
        // An undefined name is put back as it was, so the final check still sees it. With X=1 and
        // Y undefined, "{X}-{Y}" becomes "1-{Y}".
        val sNew = cVarPattern.replace(sResult) { m -> aVARsRO[m.groupValues[1]] ?: m.value }
        if (sNew == sResult) break
        sResult = sNew
    }
    if (cDEEP_LOG_DataHandling) Log.i("IPC ---", "fnGetVar: $sText -> $sResult")
    // Any braces left over, whether from an undefined name or from literal text, make the result
    // sDefault. fnGetVar("{SERVER_DELIMITER}", ":") therefore gives ":" while that variable is
    // unset.
    return if (cVarPattern.containsMatchIn(sResult)) sDefault else sResult
}

/**
 * Stores "NAME=VALUE" and updates what is bound to the variable in the loaded frames, the
 * sockets whose address holds {NAME} included (with the value resolved, "" while undefined).
 */
fun fnStoreVar(sNameValue: String) {
    // Text with no '=' is ignored. The split is at the first '=', so "A=b=c" stores A as "b=c".
    if (!sNameValue.contains("=")) return
    val sName = sNameValue.substringBefore("=")
    val sValue = sNameValue.substringAfter("=")
    bSetVarRunning = true
    aVARsRO[sName] = sValue
    bSetVarRunning = false
    // runOnUiThread runs the refresh at once when called on the UI thread and posts it otherwise,
    // so the element update below may run first.
    appContext.runOnUiThread { fnRunFrameCommands(cFRAME_ALL, sName) }
    // Elements are keyed "VAR<delimiter><name>". The value given to them is resolved, and it is ""
    // while any placeholder in it stays undefined.
    fnUpdateElements("VAR$sServerDelimiter$sName", fnGetVar(sValue, ""))
}

/**
 * Persists a variable; saved values are laid over the interface's variables at each settings load.
 */
fun fnSaveVar(sName: String, sValue: String) {
    // apply() writes in the background. fnSetSystemVariables lays every saved entry over the
    // variables, turning each value into text with toString().
    appContext.getSharedPreferences(cPREFS_NAME, Context.MODE_PRIVATE).edit().putString(sName, sValue).apply()
}

/**
 * Asks a loaded frame (or all for -1) for its source commands and runs them.
 */
fun fnRequestValuesFromServer(iLayer: Int) {
    fnRunFrameCommands(iLayer, "")
}

private fun fnRunFrameCommands(iLayer: Int, sVAR: String) {
    // The queue is cleared first, so only commands added by this refresh are run.
    aServerCommands.clear()
    for (i in aFrames.indices) {
        // cFRAME_ALL selects every loaded frame. Any other index selects that one frame, whether
        // it is loaded or not.
        if ((iLayer == cFRAME_ALL && aFrames[i].bLoaded) || i == iLayer) aFrames[i].refresh(sVAR)
    }
    // The queue is copied and then cleared, so fnCmdExecute runs over a fixed snapshot.
    // bServerCommandsActive is true for exactly that span.
    val aCommands = aServerCommands.filter { it != "VAR$sServerDelimiter$sVAR" }   // fnStoreVar hands that one on itself
    aServerCommands.clear()
    bServerCommandsActive = true
    for (sCommand in aCommands) fnCmdExecute(sCommand)
    bServerCommandsActive = false
}

/**
 * Puts the integer value of each EVAL(expression) in its place; a bad expression stays as it is.
 */
fun fnParseFunc(s: String): String {
    var sResult = s
    var iStart = sResult.indexOf("EVAL(")
    while (iStart >= 0) {
        var iDepth = 0
        var iEnd = -1
        // The scan starts at the '(' of "EVAL(", so the depth reaches 1 there and iEnd lands on
        // the matching ')'. For "EVAL((1+2)*3)" the expression is "(1+2)*3".
        for (i in iStart + 4 until sResult.length) {
            if (sResult[i] == '(') iDepth++
            if (sResult[i] == ')' && --iDepth == 0) { iEnd = i; break }
        }
        // If the parentheses never balance, the loop stops and this EVAL and any after it stay as
        // they are.
        if (iEnd < 0) break
        val sExpression = sResult.substring(iStart + 5, iEnd)
        try {
            val sValue = EvaluateString.evaluate(sExpression).toString()
            sResult = sResult.substring(0, iStart) + sValue + sResult.substring(iEnd + 1)
            // The search resumes after the inserted value, so a value is never scanned again as
            // input.
            iStart = sResult.indexOf("EVAL(", iStart + sValue.length)
        } catch (e: Exception) {
            Log.e("IPC ---", "fnParseFunc: error in EVAL($sExpression)\n$e")
            // A failed expression is stepped over past its closing ')' and keeps its original
            // text.
            iStart = sResult.indexOf("EVAL(", iEnd + 1)
        }
    }
    return sResult
}

/**
 * With bIn true each sSrc is replaced by sDst; with bIn false the direction is reversed. Pairs
 * apply in list order, each one on the result of the one before. A pair whose search side is empty
 * is skipped.
 */
private fun fnReplace(aPairs: List<ReplaceStruct>, s: String, bIn: Boolean): String {
    var sResult = s
    for (oPair in aPairs) {
        if (bIn && oPair.sSrc.isNotEmpty()) sResult = sResult.replace(oPair.sSrc, oPair.sDst)
        else if (!bIn && oPair.sDst.isNotEmpty()) sResult = sResult.replace(oPair.sDst, oPair.sSrc)
    }
    return sResult
}

/**
 * XML text is only ever converted in the forward direction.
 */
fun fnReplaceInXML(s: String): String = fnReplace(aReplaceXML, s, true)
fun fnReplaceInText(s: String, bIn: Boolean = true): String = fnReplace(aReplaceText, s, bIn)
fun fnReplaceInServer(s: String, bIn: Boolean): String = fnReplace(aReplaceServer, s, bIn)
fun fnReplaceInList(s: String, bIn: Boolean): String = fnReplace(aReplaceList, s, bIn)

/**
 * A font file (or an http URL fetched into the cache dir), loaded once; Typeface.DEFAULT when it fails.
 */
fun fnRegisterFont(sPathOrUrl: String): Typeface {
    // A missing or empty file still caches Typeface.DEFAULT, so that path is not tried again. An
    // exception caches nothing, so the next call retries.
    aFonts[sPathOrUrl]?.let { return it }
    var oTypeface = Typeface.DEFAULT
    try {
        var fFont = File(sPathOrUrl)
        if (sPathOrUrl.startsWith("http")) {
            // The cache file is named after the last URL segment, so two URLs that end in the same
            // name share one file.
            fFont = File(appContext.cacheDir, sPathOrUrl.substringAfterLast("/"))
            // The download runs on a new thread, but join() blocks the caller until that thread
            // finishes.
            thread { URL(sPathOrUrl).openStream().use { oIn -> fFont.outputStream().use { oIn.copyTo(it) } } }.join()
        }
        if (fFont.isFile && fFont.length() > 0) oTypeface = Typeface.createFromFile(fFont)
        aFonts[sPathOrUrl] = oTypeface
    } catch (e: Exception) {
        Log.e("IPC ---", "fnRegisterFont: $sPathOrUrl\n$e")
    }
    return oTypeface
}

private fun fnIPCDir(): File = File(appContext.filesDir, "IPC")

/**
 * A null array gives an empty list. getJSONObject throws for any element that is not an object.
 */
private fun fnObjects(oArray: JSONArray?): List<JSONObject> =
    if (oArray == null) listOf() else List(oArray.length()) { oArray.getJSONObject(it) }

/**
 * Loads IPC/Settings.json: "Error" when missing or unreadable, "OK" when a resolution matches the
 * screen, else "<width>x<height>".
 */
fun fnSetSystemVariables(bReload: Boolean): String {
    Log.i("IPC ---", "fnSetSystemVariables: bReload $bReload")
    val oPrefs = appContext.getSharedPreferences(cPREFS_NAME, Context.MODE_PRIVATE)
    // Read before Settings.json is opened, so the client name is set even when the file is
    // missing.
    sSettingsClientName = oPrefs.getString(cSAVED_CLIENT_NAME, "") ?: ""
    val oSettings = try {
        JSONObject(File(fnIPCDir(), "Settings.json").readText())
    } catch (e: Exception) {
        Log.e("IPC ---", "fnSetSystemVariables: no settings\n$e")
        null
    }
    // Interface variables are set first and saved preferences second, so saved values win. Every
    // preference becomes a variable, CLIENT_NAME and DesktopX included, even when Settings.json is
    // missing.
    oSettings?.optJSONObject("Variables")?.let { o -> for (sName in o.keys()) aVARsRO[sName] = o.getString(sName) }
    for ((sName, oValue) in oPrefs.all) aVARsRO[sName] = oValue.toString()
    if (oSettings == null) return "Error"
    sSettingsVersion = oSettings.optString("Version")
    sCurrentUserObject = oSettings.optString("Object")
    sPermittedScreenOrientation = oSettings.optString("Orientation")
    // These are stored as strings. A missing or unparsable entry gives -10000f.
    fPreviousDesktopScrollPositionX = oPrefs.getString("DesktopX", null)?.toFloatOrNull() ?: -10000f
    fPreviousDesktopScrollPositionY = oPrefs.getString("DesktopY", null)?.toFloatOrNull() ?: -10000f
    fPreviousDesktopZoom = oPrefs.getString("DesktopZ", null)?.toFloatOrNull() ?: -10000f

    // These reads come after the merge above, so a saved value can override the interface's
    // delimiters.
    sServerDelimiter = fnGetVar("{SERVER_DELIMITER}", ":")
    sListDelimiter = fnGetVar("{LIST_DELIMITER}", "|")
    sSettingsIfDelimiter = fnGetVar("{IF_DELIMITER}", "|")
    sServerBeginSymbol = fnGetVar("{SERVER_BEGIN}", "&")
    sServerEndSymbol = fnGetVar("{SERVER_END}", "\r")
    sListBeginSymbol = fnGetVar("{LIST_BEGIN}", "&")
    sListEndSymbol = fnGetVar("{LIST_END}", "\r")
    iLongPressTime = fnGetVar("{LONG_PRESS_TIME}", "800").toLongOrNull() ?: 800
    iRepeatCmdTime = fnGetVar("{REPEAT_CMD_TIME}", "300").toLongOrNull() ?: 300
    iXML_SCREENHIDETIME = fnGetVar("{SCREEN_HIDE_TIME}", "0").toIntOrNull() ?: 0
    iSecondsToHideScreen = iXML_SCREENHIDETIME
    // A positive hide time starts the brightness timer; zero or an invalid value cancels it.
    if (iXML_SCREENHIDETIME > 0) fnSetBrightnessTimer() else tBrightnessTimer.cancel()
    sXML_MSG_ON_TOUCH = fnGetVar("{MSG_ON_TOUCH}", "")
    sSettingsStatusBarStyle = fnGetVar("{STATUS_BAR}", "")
    // Push is enabled only when the variable is "1" and fnCheckGooglePlayServices also returns
    // true.
    bSettingsEnablePUSH = fnGetVar("{ENABLE_PUSH}", "0") == "1" && fnCheckGooglePlayServices()
    IWATCHDOG_SERVER_SEND_INT = fnGetVar("{WATCHDOG_SERVER_SEND_INT}", "0").toIntOrNull() ?: 0
    IWATCHDOG_SERVER_RECEIVE_INT = fnGetVar("{WATCHDOG_SERVER_RECEIVE_INT}", "0").toIntOrNull() ?: 0
    IWATCHDOG_LIST_SEND_INT = fnGetVar("{WATCHDOG_LIST_SEND_INT}", "0").toIntOrNull() ?: 0
    IWATCHDOG_LIST_RECEIVE_INT = fnGetVar("{WATCHDOG_LIST_RECEIVE_INT}", "0").toIntOrNull() ?: 0

    for (o in fnObjects(oSettings.optJSONArray("Scale"))) {
        oScaleRules.add(ScaleStruct(o.optString("Name"), o.optString("Type"), o.optString("Object"),
            o.optString("Condition"), o.optString("Command")))
    }
    oSettings.optJSONObject("ScaleVars")?.let { o -> for (sName in o.keys()) oScaleVars[sName] = o.getString(sName) }
    oSettings.optJSONObject("Replace")?.let { o ->
        for ((sKey, aList) in listOf("XML" to aReplaceXML, "Text" to aReplaceText, "Server" to aReplaceServer, "List" to aReplaceList)) {
            // A missing key is skipped. Each pair is an array [source, target], and getString
            // throws out of this function if an element is absent.
            val aPairs = o.optJSONArray(sKey) ?: continue
            for (i in 0 until aPairs.length()) {
                val aPair = aPairs.getJSONArray(i)
                aList.add(ReplaceStruct(aPair.getString(0), aPair.getString(1)))
            }
        }
    }
    for (o in fnObjects(oSettings.optJSONArray("Lists"))) {
        val sPic = o.optString("Pic")
        // decodeFile gives null for an unreadable picture. The last ListStruct argument records
        // whether a bitmap was actually loaded.
        val bmpPic = if (sPic.isEmpty()) null else BitmapFactory.decodeFile(File(fnIPCDir(), sPic).path)
        oListObjects.add(ListStruct(o.optInt("Group"), o.optString("Name"), o.optString("Select"), o.optString("Text"),
            o.optString("Detail"), sPic, o.optString("Command"), bmpPic, bmpPic != null))
    }
    sSipCommandLine = fnGetVar("{SIP}", "")
    if (sSipCommandLine.isNotEmpty()) fnSipInit(sSipCommandLine)

    for (o in fnObjects(oSettings.optJSONArray("Resolutions"))) {
        val iWidth = o.optInt("Width")
        val iHeight = o.optInt("Height")
        // Either orientation matches, so a 1080x1920 entry fits a 1920x1080 screen. The first
        // match sets ResolutionDir and ends the load.
        if ((iWidth == iSystemScreenWidth && iHeight == iSystemScreenHeight) ||
            (iWidth == iSystemScreenHeight && iHeight == iSystemScreenWidth)) {
            aVARsRO["ResolutionDir"] = o.optString("Dir")
            return "OK"
        }
    }
    // With no matching entry the caller gets the screen size, such as "1080x1920", and
    // ResolutionDir is not set by this load.
    return "${iSystemScreenWidth}x$iSystemScreenHeight"
}

/**
 * Destroys the loaded frames' objects, the sockets and the SIP core, and empties the variables,
 * rules, lists and queues.
 */
fun fnCleanSystemVariables() {
    // Only loaded frames own objects to destroy.
    for (oFrame in aFrames) if (oFrame.bLoaded) oFrame.destroyObjects()
    oIPCServer?.destroy()
    oIPCServer = null
    for (oSocket in aListSockets) oSocket.destroy()
    aListSockets.clear()
    oSipCore?.destroy()
    oSipCore = null
    // ResolutionDir and the merged preferences are dropped too, so a fresh fnSetSystemVariables is
    // needed before any variable is read.
    aVARsRO.clear()
    oScaleRules.clear()
    oScaleVars.clear()
    oListObjects.clear()
    aReplaceXML.clear()
    aReplaceText.clear()
    aReplaceServer.clear()
    aReplaceList.clear()
    aServerCommands.clear()
    sPendingCommand = ""
}

/**
 * Keeps in sPermittedScreenOrientation only the orientations whose folder exists.
 */
fun fnCheckOrientationDirsAvailability() {
    // The folders checked are IPC/<Object>/<ResolutionDir>/Portrait and
    // IPC/<Object>/<ResolutionDir>/Landscape.
    val sBase = fnIPCDir().path + "/" + sCurrentUserObject + "/" + fnGetVar("{ResolutionDir}", "") + "/"
    bPortraitDirectoryAvailable = File(sBase + "Portrait").isDirectory
    bLandscapeDirectoryAvailable = File(sBase + "Landscape").isDirectory
    val sOrientations = sPermittedScreenOrientation.ifEmpty { "1,2" }
    // Codes 1 and 3 need the Portrait folder, and codes 2 and 4 need the Landscape folder. With
    // only Landscape present, "1,2,3" becomes "2", and with neither folder present the result is
    // "".
    sPermittedScreenOrientation = sOrientations.split(",").map { it.trim() }.filter {
        ((it == "1" || it == "3") && bPortraitDirectoryAvailable) || ((it == "2" || it == "4") && bLandscapeDirectoryAvailable)
    }.joinToString(",")
}

private fun fnSiteAddress(): String = fnGetVar("{SITE}", appContext.getString(R.string.interface_site))

/**
 * Unpacks a zip into fTarget; an entry that would leave the folder throws.
 */
fun fnUnzip(oStream: InputStream, fTarget: File) {
    // The trailing separator stops a sibling folder such as "IPC.new2" from passing the prefix
    // test for "IPC.new".
    val sBase = fTarget.canonicalPath + File.separator
    ZipInputStream(oStream).use { oZip ->
        var oEntry = oZip.nextEntry
        while (oEntry != null) {
            val fOut = File(fTarget, oEntry.name)
            // An entry such as "../x" resolves outside the folder and throws before it is written.
            // Entries written before it stay on disk.
            if (!fOut.canonicalPath.startsWith(sBase)) throw SecurityException("Zip entry outside the folder: ${oEntry.name}")
            if (oEntry.isDirectory) fOut.mkdirs()
            else {
                fOut.parentFile?.mkdirs()
                // copyTo reads the zip stream only up to the end of the current entry.
                fOut.outputStream().use { oZip.copyTo(it) }
            }
            oEntry = oZip.nextEntry
        }
    }
}

/**
 * Fetches <SITE><name>.zip off the UI thread and, when it holds Settings.json, installs it as IPC/
 * and restarts the app; otherwise shows the download error and keeps the old interface.
 */
fun fnDownloadInterface(sName: String) {
    bDownloadInterfaceStarted = true
    bDownloadInterfaceProcessCancelled = false
    fnMessageBox(fnGetVar("{MSG_DOWNLOAD}", if (sDeviceLocale == "Rus") "Загрузка интерфейса $sName" else "Loading interface $sName"),
        cDIALOG_DOWNLOAD_START)
    val sUrl = fnSiteAddress() + sName + ".zip"
    thread {
        // The interface is unpacked beside the current one, and IPC/ is touched only after
        // Settings.json is found in the new files.
        val fNew = File(appContext.filesDir, "IPC.new")
        var bInstalled = false
        try {
            fNew.deleteRecursively()
            URL(sUrl).openStream().use { fnUnzip(it, fNew) }
            if (!bDownloadInterfaceProcessCancelled && File(fNew, "Settings.json").isFile) {
                fnIPCDir().deleteRecursively()
                // bInstalled is the result of the rename, so a failed rename takes the error
                // branch below.
                bInstalled = fNew.renameTo(fnIPCDir())
            }
        } catch (e: Exception) {
            Log.e("IPC ---", "fnDownloadInterface: $sUrl\n$e")
        }
        // The side folder is removed in every case; after a successful rename it is already gone.
        fNew.deleteRecursively()
        // After a cancel no message is shown and bDownloadInterfaceStarted stays true.
        if (bDownloadInterfaceProcessCancelled) return@thread
        bDownloadInterfaceStarted = false
        if (!bInstalled) {
            fnMessageBox(if (sDeviceLocale == "Rus") "Ошибка загрузки интерфейса $sName" else "Interface $sName download error",
                cDIALOG_DOWNLOAD_ERROR)
            return@thread
        }
        sSettingsClientName = sName
        fnSaveVar(cSAVED_CLIENT_NAME, sName)
        bDoNotLoadInterfaceFiles = false  // an earlier download error no longer holds
        // Stored pictures are cleared so the images of the new interface are loaded fresh.
        aPicStorage.clear()
        try { ClearGlideDiskCache() } catch (e: Exception) { Log.e("IPC ---", "fnDownloadInterface: Glide cache\n$e") }
        appContext.runOnUiThread {
            fnMessageBox("CLOSE", "CLOSE")
            appContext.fnStartApp()
        }
    }
}

/**
 * Reads <SITE><name>.ver off the UI thread; a version other than the installed one asks at once
 * (bAsk) or at the next resume.
 */
fun fnCheckVersionFile(bAsk: Boolean) {
    // With no installed interface there is no version file to read.
    if (sSettingsClientName.isEmpty()) return
    val sUrl = fnSiteAddress() + sSettingsClientName + ".ver"
    thread {
        try {
            val sVersion = URL(sUrl).readText().trim()
            // Any non-empty text that differs counts as an update, even one that is older: an
            // installed "1.2" against a file with "1.1" still triggers the prompt.
            if (sVersion.isNotEmpty() && sVersion != sSettingsVersion) {
                if (bAsk) fnMessageBox(fnGetVar("{MSG_ASK_UPDATE}", "На сайте доступна новая версия интерфейса.\nЗагрузить?"), cDIALOG_NEW_INTERFACE)
                else bShouldAskForInterfaceUpdate = true
            }
        } catch (e: Exception) {
            Log.e("IPC ---", "fnCheckVersionFile: $sUrl\n$e")
        }
    }
}
