/*
 * Drives a Robolectric MainActivity from a prepared start state and reports what it shows. fnStart
 * clears the process-wide download flags, writes the saved strings to the app's preferences and
 * can copy the Demo tree into filesDir/IPC. It then builds and sets up the activity and waits
 * until the Demo frame is loaded or, without Demo, until a dialog shows. fnIdle and fnIdleUntil
 * advance the main looper in steps while also sleeping real time, so work on other threads can
 * post back. oController holds the last started activity, and fnScreen reads it as text.
 */
package ru.draneren.ipccontrol

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Starts the app as the host would and reads its screen; shared by the tests and RunApp. */
object AppRunner {
    /**
     * Set by fnStart; reading it before any fnStart throws, as with any unset lateinit.
     */
    lateinit var oController: ActivityController<MainActivity>

    /** Starts MainActivity, with the Demo interface installed as a download leaves it when bDemo (less the aDrop paths under IPC/). */
    fun fnStart(bDemo: Boolean = false, aSaved: Map<String, String> = mapOf(), aDrop: List<String> = listOf()): MainActivity {
        // Cleared before each start so that values left by an earlier test do not carry into this
        // one.
        bShouldSwitchToMainAppLayout = false
        bDownloadInterfaceStarted = false
        bDownloadInterfaceProcessCancelled = false
        bDoNotLoadInterfaceFiles = false
        sClientNameForDownload = ""
        val oApp = RuntimeEnvironment.getApplication()
        val oPrefs = oApp.getSharedPreferences(cPREFS_NAME, 0).edit()
        for ((sName, sValue) in aSaved) oPrefs.putString(sName, sValue)
        if (bDemo) {
            // Existing files of the same name are overwritten; the aDrop paths are then removed
            // relative to IPC/.
            File("stubs/site/Demo").copyRecursively(File(oApp.filesDir, "IPC"), true)
            for (sPath in aDrop) File(oApp.filesDir, "IPC/$sPath").deleteRecursively()
            oPrefs.putString(cSAVED_CLIENT_NAME, "Demo")
        }
        // commit writes synchronously, so the values are in place when setup starts the activity.
        oPrefs.commit()
        oController = Robolectric.buildActivity(MainActivity::class.java).setup()
        // fnIdleUntil gives up after its default 20000 ms without failing, so a start that never
        // loads still returns; 500 ms more of idling follows in both cases.
        fnIdleUntil { if (bDemo) aFrames[iCurrentDesktopLayerID].bLoaded else fnDialog() != null }
        fnIdle(500)
        return oController.get()
    }

    /** Runs the main looper for iMillis, letting background threads work meanwhile. */
    fun fnIdle(iMillis: Long) {
        var iLeft = iMillis
        while (iLeft > 0) {
            // Main clock and wall clock each move 50 ms per step; iMillis rounds up to a multiple
            // of 50, e.g. 120 runs three steps, 150 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            iLeft -= 50
        }
    }

    /** Runs the main looper until bDone holds, at most iMaxMillis. */
    fun fnIdleUntil(iMaxMillis: Long = 20000, bDone: () -> Boolean) {
        var iLeft = iMaxMillis
        // The condition is checked before each step, so one already true costs no idling; at most
        // iMaxMillis/100 steps run, 200 for the default.
        while (!bDone() && iLeft > 0) {
            fnIdle(100)
            iLeft -= 100
        }
    }

    /**
     * Only the latest dialog counts, and only while it shows; a dismissed one gives null.
     */
    fun fnDialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    /** The open dialog and every visible view, as text. */
    fun fnScreen(): String {
        val sb = StringBuilder()
        fnDialog()?.let { oDialog ->
            val oShadow = shadowOf(oDialog)
            sb.append("DIALOG title=\"${oShadow.title}\" message=\"${oShadow.message}\"")
            // Lists the dialog's EditText contents in view-tree order, then the label of each
            // visible standard button.
            fnViews(oDialog.window!!.decorView).filterIsInstance<EditText>().forEach { sb.append(" edit=\"${it.text}\"") }
            for (iButton in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)) {
                oDialog.getButton(iButton)?.takeIf { it.visibility == View.VISIBLE }?.let { sb.append(" button=\"${it.text}\"") }
            }
            sb.append('\n')
        }
        for (v in fnViews(oController.get().window.decorView)) {
            // Only shown leaf views are listed, with screen position and size; TextView subclasses
            // also get their text.
            if (!v.isShown || v is ViewGroup) continue
            val aLocation = IntArray(2).also { v.getLocationOnScreen(it) }
            sb.append("${v.javaClass.simpleName} id=${v.id} x=${aLocation[0]} y=${aLocation[1]} w=${v.width} h=${v.height}")
            if (v is TextView) sb.append(" text=\"${v.text}\"")
            sb.append('\n')
        }
        return sb.toString()
    }

    /**
     * Depth-first pre-order: a parent comes before its children, and children keep index order.
     */
    fun fnViews(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { fnViews(v.getChildAt(it)) } else listOf()
}
