/*
 * Tests the first start with no saved interface: the activity builds its frame layouts and asks
 * for an interface name, and a blank name keeps the dialog open without starting a download.
 */
package ru.draneren.ipccontrol

import android.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startWithoutInterfaceAsksForItsNameAndBlankDownloadKeepsTheDialog() {
        val oActivity = AppRunner.fnStart()
        // lAppLayout holds two children per frame.
        assertEquals(cFRAME_COUNT * 2, oActivity.lAppLayout.childCount)
        val oDialog = AppRunner.fnDialog()!!
        assertEquals("Enter interface name or use Demo", shadowOf(oDialog).message)
        assertEquals("Demo", oActivity.edMessageBoxEditText.text.toString())
        assertEquals("Download", oDialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertEquals("Cancel", oDialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        assertEquals("Exit", oDialog.getButton(AlertDialog.BUTTON_NEUTRAL).text)

        // A name made only of spaces counts as blank: Download leaves the dialog showing and
        // bDownloadInterfaceStarted stays false.
        oActivity.edMessageBoxEditText.setText("  ")
        oDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppRunner.fnIdle(300)
        assertTrue(oDialog.isShowing)
        assertEquals(false, bDownloadInterfaceStarted)
    }
}
