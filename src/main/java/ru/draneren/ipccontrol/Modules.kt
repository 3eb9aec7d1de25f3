/*
 * Shared helpers that read and change the app's global state: appContext, the aFrames array, the
 * brightness timer and the variable store. fnSearchForServerIPandPort builds its subnet from
 * fnGetIpv4HostAddress, probes each host for a port and saves the first match through fnStoreVar
 * and fnSaveVar, while an open dialog lets the user cancel the scan. The frame helpers set each
 * camera's visibility flag and find a free frame slot. The brightness timer counts seconds and
 * dims the screen. Top-level properties here are set when the file class first loads, so
 * appContext must be ready before any member here is first used.
 */
package ru.draneren.ipccontrol

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.io.IOException
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.thread

var iNetworkConnectionMode = 0

//Finds IP address of the device
fun fnGetIpv4HostAddress(): String {
    // Returns the first non-loopback IPv4 address found, in the order interfaces and addresses are
    // listed. It returns an empty string if there is none or if enumeration throws.
    try {
        val interfs = NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) }
        interfs?.forEach { intf ->
            val addresses = intf.inetAddresses?.let { Collections.list(it) }
            addresses?.forEach { addr ->
                if (!addr.isLoopbackAddress && addr is Inet4Address) {
                    return addr.hostAddress ?: ""
                }
            }
        }
    } catch (e: Exception) {
        Log.e("IPC ---", "fnGetIpv4HostAddress: error")
    }

    return ""
}

/**
 * Only ConnectionResult.SUCCESS gives true. Every other result code, including one that asks for
 * an update, gives false.
 */
fun fnCheckGooglePlayServices():Boolean{

    var availability = GoogleApiAvailability.getInstance()
    var resultCode = availability.isGooglePlayServicesAvailable(appContext)

    return if (resultCode != ConnectionResult.SUCCESS){
        Log.d("IPC ---", "Your device doesn't have google play services. Push notifications unavailable ---")
        false
    } else {
        Log.d("IPC ---", "Google play services updated")
        true
    }
}

fun fnSearchForServerIPandPort(sCmdLine:String) {

    var sNetwork = fnGetIpv4HostAddress().substringBeforeLast(".")

    var sCPUscUrls = sCmdLine.split("|")

    if (sCPUscUrls.isEmpty()) {
        return
    }

    appContext.runOnUiThread {
        fnMessageBox(fnGetVar("{MSG_SEARCH_IP}", "Looking for network socket ..."), "IPC Control", cDIALOG_RETURN_CANCEL)
    }

    for (i in 0 until sCPUscUrls.size) {

        var iStartTime = System.currentTimeMillis()

        lateinit var sockets: Array<Socket>

        // One socket per host number, indexed by n. Index 0 is never used.
        sockets = Array(255) { Socket() }

        var sNameAndPort = sCPUscUrls[i].split("-")

        // An entry without exactly one '-' is skipped.
        if (sNameAndPort.size != 2) {
            continue
        }

        // wait until the search dialog is shown; after the first entry a closed dialog cancels below
        while (i == 0 && !appContext.dialogShortcutToClose.isShowing) {
            Thread.sleep(100)
        }

        Log.d("IPC ---", "SearchForIP: Looking for socket ${i+1} of ${sCPUscUrls.size} Network: $sNetwork.0 Port: ${sNameAndPort[1]}")

        var bFound = false
        var iFound = 0

        // Hosts are tried one after another with a 300 ms connect timeout each. An entry with no
        // answer can take about 254 × 0.3 s ≈ 76 s. Closing the dialog ends the whole search.
        for (n in 1 until 255) {
            if (appContext.dialogShortcutToClose.isShowing) {

                try {
                    Log.d("IPC ---", "SearchForIP: Looking for IP = $sNetwork.$n ...")
                    sockets[n].connect(InetSocketAddress("$sNetwork.$n", sNameAndPort[1].toInt()), 300)
                    if (!sockets[n].isConnected) {
                        continue
                    }
                    Log.d("IPC ---", "SearchForIP: IP = $sNetwork.$n connected")
                    // The first host that connects wins and the scan for this entry stops. A
                    // non-numeric port throws NumberFormatException, which these catches do not
                    // handle.
                    if (!bFound) {
                        bFound = true
                        iFound = n
                        sockets[n].close()
                        break
                    }
                } catch (e: UnknownHostException){
                    Log.e("IPC ---", "SearchForIP: UnknownHostException. ip: $sNetwork.$n port: ${sNameAndPort[1]}\n$e")
                    continue
                } catch (e: SocketTimeoutException){
                    Log.e("IPC ---", "SearchForIP: SocketTimeoutException. ip: $sNetwork.$n port: ${sNameAndPort[1]}\n$e")
                    continue
                } catch (e: IOException){
                    Log.e("IPC ---", "SearchForIP: IOException. ip: $sNetwork.$n port: ${sNameAndPort[1]}\n$e")
                    continue
                }
            } else {
                Log.d("IPC ---", "SearchForIP: Cancel pressed")
                return
            }
        }

        // Host numbers start at 1, so iFound 0 means no host was found.
        if (iFound > 0) {
            Log.d("IPC ---", "SearchForIP: Server IP ${i+1} of ${sCPUscUrls.size} Saving var ${sNameAndPort[0]} with address $sNetwork.$iFound ...")
            fnStoreVar("${sNameAndPort[0]}=$sNetwork.$iFound")
            fnSaveVar(sNameAndPort[0], "$sNetwork.$iFound")
        }
    }

    if (appContext.dialogShortcutToClose.isShowing) {
        fnMessageBox("CLOSE", "CLOSE")
    }

    Log.d("IPC ---", "SearchForIP: finished")

}

//populate bCamOnScreen flag of the camera element
fun fnCheckCamOnScreen(iFrameNum: Int, iCamNum: Int = -1) {

    // Runs an overlap test between the camera's screen rectangle (frame offset plus camera offset)
    // and the screen. Example: fFramePosX -100, fLeft 50, fWidth 40 gives a right edge of -10,
    // which is not > 0, so the camera is off screen. Cameras that are not loaded keep their old
    // flag.
    for (i in 0 until aFrames[iFrameNum].aCams.count()) {
        if (iCamNum == -1 || i == iCamNum) {     //check all cams or the cam in question
            if (aFrames[iFrameNum].aCams[i].bLoaded) {
                aFrames[iFrameNum].aCams[i].bCamOnScreen = ((aFrames[iFrameNum].fFramePosX + aFrames[iFrameNum].aCams[i].fLeft + aFrames[iFrameNum].aCams[i].fWidth > 0) && (aFrames[iFrameNum].fFramePosX + aFrames[iFrameNum].aCams[i].fLeft < iSystemScreenWidth) &&
                        (aFrames[iFrameNum].fFramePosY + aFrames[iFrameNum].aCams[i].fTop + aFrames[iFrameNum].aCams[i].fHeight > 0) && (aFrames[iFrameNum].fFramePosY + aFrames[iFrameNum].aCams[i].fTop < iSystemScreenHeight))
                Log.i("IPC ---", "fnCheckCamOnScreen CamNum: $i bCamOnScreen ${aFrames[iFrameNum].aCams[i].bCamOnScreen} 1 - ${(aFrames[iFrameNum].fFramePosX + aFrames[iFrameNum].aCams[i].fLeft + aFrames[iFrameNum].aCams[i].fWidth)} 2 - ${aFrames[iFrameNum].fFramePosX + aFrames[iFrameNum].aCams[i].fLeft} 3 - ${(aFrames[iFrameNum].fFramePosY + aFrames[iFrameNum].aCams[i].fTop + aFrames[iFrameNum].aCams[i].fHeight)} 4 - ${(aFrames[iFrameNum].fFramePosY + aFrames[iFrameNum].aCams[i].fTop)} iSystemScreenHeight $iSystemScreenHeight")
            }
            // When one camera was asked for, the function stops after checking it.
            if (iCamNum!=-1) {
                return
            }
        }
    }
}

/**
 * Each call cancels the old timer and starts a fresh one with the countdown reset. The task first
 * runs at once, then once a second on the timer thread. With iXML_SCREENHIDETIME = 3, the ticks at
 * 0, 1 and 2 s count 3→2→1→0, and the tick at 3 s dims the screen.
 */
fun fnSetBrightnessTimer() {
    try {
        tBrightnessTimer.cancel()
        tBrightnessTimer.purge()
        tBrightnessTimer = Timer()
        iSecondsToHideScreen = iXML_SCREENHIDETIME

        tBrightnessTimer.schedule(object : TimerTask() {
            override fun run() {

                if (bAppOnScreen && !bDownloadInterfaceStarted) {
                    if (iSecondsToHideScreen == 0) {
                        // Setting -1 makes the dim action run once, until fnSetBrightnessTimer is
                        // called again.
                        iSecondsToHideScreen = -1  //stop timer
                        appContext.runOnUiThread {
                            // Writing system brightness needs the WRITE_SETTINGS grant. Without it
                            // only the {TS_OFF} step runs.
                            if (Settings.System.canWrite(appContext)){
                                Settings.System.putInt(appContext.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 0)
                            }
                            //Screensaver time out
                            if (!fnGetVar("{TS_OFF}","").isBlank()) {
                                // The command runs off the UI thread. bScreensaverOnScreen is set
                                // only after fnCmdExecute returns.
                                thread { fnCmdExecute("{TS_OFF}"); bScreensaverOnScreen = true }
                            }
                        }
                    } else if (iSecondsToHideScreen>0 && bSystemScreenAutoHide) {
                        // The countdown only moves while auto-hide is on. Otherwise it holds its
                        // value.
                        iSecondsToHideScreen--
                    }
                }

            }
        }, 0, 1000)
    } catch(e: Exception) {
        Log.e("IPC ---", "fnStoreVar: ScreenHideTime error\n$e")
    }
}


// Get first frame element that is not used
fun fnGetFreeLayer(): Int {
    // Slot 0 is never returned. When every slot from 1 to cFRAME_LAST-1 is loaded, the result is
    // cFRAME_LAST itself, so callers must treat that value as "no free slot".
    for (i in 1 until cFRAME_LAST) {
        if (!aFrames[i].bLoaded) {
            return i
        }
    }
    return cFRAME_LAST
}


/**
 * level is the vibration length in milliseconds. VibrationEffect exists from API 26 (O).
 */
fun fnVibrateDevice(level:Long) {
    val vibrator = appContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createOneShot(level, VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
        //deprecated in API 26
        @Suppress("DEPRECATION")
        vibrator.vibrate(level)
    }
}

/**
 * Splits the value on commas and puts the CPU name and sServerDelimiter before each argument that
 * contains '#', does not start with '{' and has no delimiter yet. With CPU "A", "#5,{V#1}" becomes
 * "A" + delimiter + "#5,{V#1}". All other arguments pass through unchanged.
 */
fun fnFillWithCPU(sValue: String) : String {
    if (sValue.isEmpty()) {
        return sValue
    } else {
        var sResult = ""
        var sArg = sValue.split(",")
        try {
            // A loaded current frame with a non-empty sCPUprefix takes precedence over
            // sGlobalCPUname.
            var sCPUname = if (aFrames[iCurrentFrameLayerID].bLoaded && aFrames[iCurrentFrameLayerID].sCPUprefix.length > 0) {
                aFrames[iCurrentFrameLayerID].sCPUprefix
            } else {
                sGlobalCPUname
            }

            for (i in 0 until sArg.size) {

                if (i > 0) {
                    sResult += ","
                }

                if (sArg[i].contains(sServerDelimiter)) {
                    sResult += sArg[i]
                } else {
                    if (!sArg[i].startsWith("{") && sArg[i].length > 0 && sArg[i].contains('#')) {
                        sResult += "$sCPUname$sServerDelimiter${sArg[i]}"
                    } else {
                        sResult += sArg[i]
                    }
                }

        }
        } catch (e: Exception) {
            Log.e("IPC ---", "fnFillWithCPU exception\n$e")
        }

        // An empty result falls back to the input. After an exception, whatever was built so far
        // is returned.
        return if (sResult.length != 0) sResult else sValue
    }
}



fun fnGetResizedBitmap(bitmap: Bitmap, newWidth: Float, newHeight: Float): Bitmap {

    var newWidth = newWidth
    // A width of 0 keeps the aspect ratio. A 200×100 bitmap with newHeight 50 gets newWidth
    // 50/100×200 = 100, and both scale ratios are 0.5.
    if (newWidth == 0f) newWidth = newHeight / bitmap.height * bitmap.width
    // Target sizes are truncated by toInt, so fractional pixels are dropped.
    val resizedBitmap = Bitmap.createBitmap(newWidth.toInt(), newHeight.toInt(), Bitmap.Config.ARGB_8888)
    val ratioX = newWidth / bitmap.width
    val ratioY = newHeight / bitmap.height

    val scaleMatrix = Matrix()
    scaleMatrix.setScale(1f, 1f, 0f, 0f)
    scaleMatrix.setScale(ratioX, ratioY, 0f, 0f)

    val canvas = Canvas(resizedBitmap)
    canvas.setMatrix(scaleMatrix)
    canvas.drawBitmap(bitmap, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))

    return resizedBitmap
}

/**
 * Holds the version code as text, read from longVersionCode on API 28 (P) and later and from
 * versionCode before that.
 */
val sAppVersionName:String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        appContext.packageManager.getPackageInfo(appContext.packageName, 0).longVersionCode.toString()
    } else {
        appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionCode.toString()
    }

var sDeviceID = ""
var sDeviceModel = ""
