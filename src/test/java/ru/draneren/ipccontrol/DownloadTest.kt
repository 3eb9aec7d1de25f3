/*
 * Serves a copy of the Demo site tree from a temp folder through TestSite and points the app at it
 * with the saved SITE value. fnDownload types a name into the open dialog and presses its positive
 * button; fnMessage reads the showing dialog's text, or "" when none shows. The tests check the
 * messages, the files under filesDir/IPC and the loaded frame after a download, an unknown name,
 * an unsafe zip entry, a cancel and a version change. After each test the site is closed and its
 * copy removed.
 */
package ru.draneren.ipccontrol

import android.app.AlertDialog
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Interface download and the new-version check, against the site served from the JVM. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * Creating and then deleting a temp file gives a free unique path, used as a folder that holds
     * Demo.
     */
    private val fSiteRoot = File.createTempFile("site", "").also { it.delete(); File("stubs/site/Demo").copyRecursively(File(it, "Demo")) }
    private val oSite = TestSite(fSiteRoot)
    private val fIPC get() = File(RuntimeEnvironment.getApplication().filesDir, "IPC")

    @After
    fun stop() {
        oSite.close()
        fSiteRoot.deleteRecursively()
    }

    private fun fnDownload(sName: String) {
        // A dialog must already be open; !! fails the test otherwise.
        AppRunner.fnDialog()!!.let { oDialog ->
            appContext.edMessageBoxEditText.setText(sName)
            oDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        AppRunner.fnIdle(200)
    }

    private fun fnMessage() = AppRunner.fnDialog()?.let { shadowOf(it).message.toString() } ?: ""

    @Test
    fun downloadShowsTheLoadingDialogThenTheDemoDesktop() {
        AppRunner.fnStart(aSaved = mapOf("SITE" to oSite.sUrl))
        // The delay keeps the loading message up long enough to be read.
        oSite.iDelayMillis = 500
        fnDownload("Demo")
        AppRunner.fnIdleUntil { fnMessage().startsWith("Loading") }
        assertEquals("Loading interface Demo", fnMessage())
        AppRunner.fnIdleUntil { aFrames[0].bLoaded && appContext.aLayouts[0].childCount > 0 && AppRunner.fnDialog() == null }
        assertTrue(File(fIPC, "Settings.json").isFile)
        assertTrue(aFrames[0].bLoaded)
        assertTrue(appContext.aLayouts[0].childCount > 0)
        assertEquals(null, AppRunner.fnDialog())
        assertEquals("Demo", sSettingsClientName)
    }

    @Test
    fun unknownNameShowsTheErrorAndKeepsTheOldInterface() {
        AppRunner.fnStart(bDemo = true, aSaved = mapOf("SITE" to oSite.sUrl))
        fnCmdExecute("LOCAL:START_DOWNLOAD")
        AppRunner.fnIdleUntil { AppRunner.fnDialog() != null }
        fnDownload("Nothing")
        AppRunner.fnIdleUntil { fnMessage().contains("error") }
        assertEquals("Interface Nothing download error", fnMessage())
        AppRunner.fnDialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        AppRunner.fnIdleUntil { fnMessage().startsWith("Enter") }
        assertEquals("Enter interface name or use Demo", fnMessage())
        assertTrue(File(fIPC, "Demo/320x470/Portrait/Main.json").isFile)
    }

    @Test
    fun zipEntryLeavingTheFolderIsRefused() {
        AppRunner.fnStart(aSaved = mapOf("SITE" to oSite.sUrl))
        // An entry named "../escaped.txt" must make the download fail, writing neither that file
        // beside IPC nor Settings.json.
        oSite.aExtraEntries = mapOf("../escaped.txt" to "x")
        fnDownload("Demo")
        AppRunner.fnIdleUntil { fnMessage().contains("error") }
        assertEquals("Interface Demo download error", fnMessage())
        assertFalse(File(fIPC.parentFile, "escaped.txt").exists())
        assertFalse(File(fIPC, "Settings.json").exists())
    }

    @Test
    fun cancelDuringTheDownloadChangesNothing() {
        AppRunner.fnStart(aSaved = mapOf("SITE" to oSite.sUrl))
        oSite.iDelayMillis = 1000
        fnDownload("Demo")
        // Cancel is pressed while the 1000 ms delay holds the response; 2000 ms later nothing may
        // be written and the started flag must be clear.
        AppRunner.fnDialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        AppRunner.fnIdle(2000)
        assertFalse(File(fIPC, "Settings.json").exists())
        assertFalse(aFrames[0].bLoaded)
        assertFalse(bDownloadInterfaceStarted)
    }

    @Test
    fun newVersionIsAskedAfterPauseAndDownloadInstallsIt() {
        AppRunner.fnStart(bDemo = true, aSaved = mapOf("SITE" to oSite.sUrl))
        val fSettings = File(fSiteRoot, "Demo/Settings.json")
        // Version 1 becomes 2 in the served Settings.json; the check runs after pause and sets
        // bShouldAskForInterfaceUpdate, and the question shows once the activity resumes.
        fSettings.writeText(fSettings.readText().replace("\"Version\": \"1\"", "\"Version\": \"2\""))
        AppRunner.oController.pause()
        AppRunner.fnIdleUntil { bShouldAskForInterfaceUpdate }
        AppRunner.oController.resume()
        AppRunner.fnIdleUntil { fnMessage().startsWith("A new version") }
        assertEquals("A new version of the interface is available.\nDownload?", fnMessage())
        AppRunner.fnDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppRunner.fnIdleUntil { sSettingsVersion == "2" && aFrames[0].bLoaded }
        assertEquals("2", sSettingsVersion)
        assertTrue(aFrames[0].bLoaded)
    }
}
