/*
 * Robolectric tests that start MainActivity through AppRunner in demo mode and drive it the way a
 * user or the server would: commands go in through fnCmdExecute, touches through
 * dispatchTouchEvent, and typing and button presses go into the open AlertDialog. Results are read
 * back from the global aFrames list, from oActivity.aLayouts indexed by layer number, and from
 * variables through fnGetVar. Each test calls fnStartDemo first, because oActivity and the loaded
 * demo desktop exist only after it. Every action is followed by fnIdle or fnIdleUntil, since frame
 * loads and view changes show up only once the main looper has run. @After destroys the activity
 * and resets the top-level desktop layer, so each test begins from the same state.
 */
package ru.draneren.ipccontrol

import android.app.AlertDialog
import android.graphics.Typeface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Demo interface from the app's start: its frames, objects and the LOCAL commands they run. */
@RunWith(RobolectricTestRunner::class)
class FramesTest {
    /**
     * Assigned by fnStartDemo. Every helper reads layers and the message edit box through this
     * field, so fnStartDemo must run before them in each test.
     */
    private lateinit var oActivity: MainActivity

    /** Ends the activity; the next start begins on desktop layer 0 as a new process would. */
    @After
    fun fnStop() {
        // Takes the activity down through its lifecycle to destroyed, so the next
        // AppRunner.fnStart builds a new activity.
        AppRunner.oController.pause().stop().destroy()
        // iCurrentDesktopLayerID is top-level state that outlives the activity. Destroying the
        // activity alone would leave, for example, 26 in place after the swipe test.
        iCurrentDesktopLayerID = cFRAME_FRONT
    }

    /**
     * aSaved goes to AppRunner.fnStart as saved settings, for example IP and PORT in the server
     * test. The 1000 ms idle lets the demo desktop load before the first assertion.
     */
    private fun fnStartDemo(aSaved: Map<String, String> = mapOf()) {
        oActivity = AppRunner.fnStart(bDemo = true, aSaved = aSaved)
        AppRunner.fnIdle(1000)
    }

    /**
     * Runs the command directly rather than through a view. The 500 ms idle gives its effects time
     * to reach the views before the caller checks them.
     */
    private fun fnRun(sCmd: String) {
        fnCmdExecute(sCmd)
        AppRunner.fnIdle(500)
    }

    /** The texts of the Txt objects on a layer. */
    private fun fnTexts(iLayer: Int): List<TextView> {
        // The aLayouts index is the layer number: 0 is the first desktop, 1 is where the overlay
        // frame loads, and 26 is where the swiped-to desktop loads.
        val l = oActivity.aLayouts[iLayer]
        // The exact-class test drops TextView subclasses such as Button and EditText, so only
        // plain Txt objects are counted.
        return (0 until l.childCount).map { l.getChildAt(it) }.filterIsInstance<TextView>().filter { it.javaClass == TextView::class.java }
    }

    /**
     * single() throws if the current desktop has zero or several plain TextViews, so every label
     * check also asserts that exactly one Txt is shown.
     */
    private fun fnLabel() = fnTexts(iCurrentDesktopLayerID).single().text.toString()

    private fun fnTouch(iAction: Int, fX: Float, fY: Float) {
        val lNow = SystemClock.uptimeMillis()
        // Uses the same down time and event time with meta state 0. Dispatching to the activity
        // sends the event through the whole view tree, as a real touch would.
        val ev = MotionEvent.obtain(lNow, lNow, iAction, fX, fY, 0)
        oActivity.dispatchTouchEvent(ev)
        ev.recycle()
    }

    /** Runs a command that opens an edit dialog, types sText key by key, returns what the edit holds, and presses Save. */
    private fun fnTypeAndSave(sCmd: String, sText: String): String {
        fnRun(sCmd)
        val oDialog = AppRunner.fnDialog()!!
        // Appends one character at a time, so any input filter or watcher on the edit sees each
        // keystroke. That is how the IP edit gets the chance to refuse a digit.
        for (c in sText) oActivity.edMessageBoxEditText.text.append(c)
        // Read before Save so the caller can compare what the edit kept after its filters with
        // what was stored in the variable.
        val sShown = oActivity.edMessageBoxEditText.text.toString()
        oDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Saving stores the variable and may run a pending command; both show only after idling.
        AppRunner.fnIdle(400)
        return sShown
    }

    @Test
    @Config(qualifiers = "w400dp-h600dp")
    fun screenNotInResolutionsGetsTheMessageAndNoDesktop() {
        fnStartDemo()
        // The demo's device list has no 400x600 entry, so the start shows this message, leaves
        // frame 0 unloaded and puts no views on layer 0.
        assertTrue(shadowOf(AppRunner.fnDialog()!!).message.toString()
            .endsWith("screen resolution 400x600 is not in defined device list"))
        assertFalse(aFrames[0].bLoaded)
        assertEquals(0, oActivity.aLayouts[0].childCount)
    }

    @Test
    fun frameOpensTheOverlayAndFrameZeroWithItsLayerClosesIt() {
        fnStartDemo()
        // The overlay loads onto layer 1 while the desktop stays on layer 0.
        fnRun("LOCAL:FRAME=Overlay.xml")
        AppRunner.fnIdleUntil { aFrames[1].bLoaded && fnTexts(1).singleOrNull()?.text?.toString() == "Overlay Hello" }
        assertTrue(aFrames[1].bLoaded)
        assertEquals(View.VISIBLE, oActivity.aLayouts[1].visibility)
        assertEquals("Overlay Hello", fnTexts(1).single().text.toString())
        // FRAME=0 alone closes the free layer fnGetFreeLayer picks (2), not the overlay
        fnRun("LOCAL:FRAME=0")
        assertTrue(aFrames[1].bLoaded)
        // Naming Layer=1 targets the overlay itself; the wait below ends only when its flag is
        // cleared and its views are removed.
        fnRun("LOCAL:FRAME=0|Layer=1")
        AppRunner.fnIdleUntil { !aFrames[1].bLoaded && oActivity.aLayouts[1].childCount == 0 }
        assertFalse(aFrames[1].bLoaded)
        assertEquals(0, oActivity.aLayouts[1].childCount)
        // Closing the overlay leaves the desktop on layer 0 loaded.
        assertTrue(aFrames[0].bLoaded)
    }

    @Test
    fun desktopReloadLoadsTheLastDesktopAgain() {
        fnStartDemo()
        // Unloads the desktop, so the reload that follows has to load it again from scratch.
        fnRun("LOCAL:FRAME=0|Layer=0")
        AppRunner.fnIdleUntil { !aFrames[0].bLoaded }
        assertFalse(aFrames[0].bLoaded)
        // DESKTOP=RELOAD brings back the desktop that was last shown, which is recognised by its
        // Hello label.
        fnRun("LOCAL:DESKTOP=RELOAD")
        AppRunner.fnIdleUntil { aFrames[0].bLoaded && fnTexts(0).singleOrNull()?.text?.toString() == "Hello" }
        assertTrue(aFrames[0].bLoaded)
        assertEquals("Hello", fnLabel())
    }

    @Test
    fun swipeLeftRunsSwipeLAndTheSecondDesktopShows() {
        fnStartDemo()
        // A down at x=160 followed by a move to x=100 on the same y is a 60 px leftward drag. The
        // wait below shows that this alone starts loading the next desktop onto layer 26.
        fnTouch(MotionEvent.ACTION_DOWN, 160f, 420f)
        fnTouch(MotionEvent.ACTION_MOVE, 100f, 420f)
        // A finger lifts after the next desktop has loaded (one loading later replaces the slide-in)
        AppRunner.fnIdleUntil { aFrames[26].bLoaded }
        fnTouch(MotionEvent.ACTION_MOVE, 60f, 420f)
        fnTouch(MotionEvent.ACTION_UP, 60f, 420f)
        // The swipe is done only when layer 26 is current, has slid back to x=0, shows its Second
        // label, and layer 0 has been unloaded. Every part is polled because they settle at
        // different times.
        AppRunner.fnIdleUntil {
            aFrames[26].bLoaded && !aFrames[0].bLoaded && iCurrentDesktopLayerID == 26 && oActivity.aLayouts[26].x == 0f &&
                fnTexts(26).singleOrNull()?.text?.toString() == "Second"
        }
        // {SWIPE} holds the direction, L for a leftward swipe, recorded when the swipe command
        // runs.
        assertEquals("L", fnGetVar("{SWIPE}"))
        assertEquals(26, iCurrentDesktopLayerID)
        assertEquals("Second", fnLabel())
        assertEquals(0f, oActivity.aLayouts[26].x)
        assertFalse(aFrames[0].bLoaded)
    }

    @Test
    fun tapOnThePicRunsDnAndALongPressRunsLong() {
        fnStartDemo()
        val vPic = aFrames[0].aPics[0].viewObj
        // getLocationOnScreen gives the view's top-left corner in screen coordinates. Adding half
        // the width and height aims the touch at the picture's centre.
        val aAt = IntArray(2).also { vPic.getLocationOnScreen(it) }
        val fX = aAt[0] + vPic.width / 2f
        val fY = aAt[1] + vPic.height / 2f
        fnTouch(MotionEvent.ACTION_DOWN, fX, fY)
        fnTouch(MotionEvent.ACTION_UP, fX, fY)
        AppRunner.fnIdle(300)
        AppRunner.fnIdleUntil { fnGetVar("{PIC_DN}") == "1" }
        assertEquals("1", fnGetVar("{PIC_DN}"))
        // An unset variable reads back as its own braced name. Here that shows the short tap did
        // not run the long-press command.
        assertEquals("{PIC_LONG}", fnGetVar("{PIC_LONG}"))
        // Resets PIC_DN to 0, so the final check proves the long press did not also run the tap
        // command.
        fnStoreVar("PIC_DN=0")
        fnTouch(MotionEvent.ACTION_DOWN, fX, fY)
        // Holding for 1200 ms between down and up is what makes this a long press.
        AppRunner.fnIdle(1200)
        fnTouch(MotionEvent.ACTION_UP, fX, fY)
        AppRunner.fnIdle(300)
        AppRunner.fnIdleUntil { fnGetVar("{PIC_LONG}") == "1" }
        assertEquals("1", fnGetVar("{PIC_LONG}"))
        assertEquals("0", fnGetVar("{PIC_DN}"))
    }

    @Test
    fun varAndVarsetChangeTheTxtThatShowsTheVariable() {
        fnStartDemo()
        assertEquals("Hello", fnLabel())
        // The Txt shows TXT_VALUE, so setting the variable changes the label without a reload.
        fnRun("VAR:TXT_VALUE=World")
        assertEquals("World", fnLabel())
        // VARSET with the argument +! appends ! to the current value: World becomes World!.
        fnRun("LOCAL:VARSET=TXT_VALUE|+!")
        assertEquals("World!", fnLabel())
    }

    @Test
    fun varsaveKeepsAValueOverARestart() {
        fnStartDemo()
        fnRun("VAR:TXT_VALUE=Kept")
        // VARSAVE persists the value Kept. The next line changes the variable only in memory, so
        // after the restart the label shows Kept.
        fnRun("LOCAL:VARSAVE=TXT_VALUE")
        fnRun("VAR:TXT_VALUE=Lost")
        // Stops the activity mid-test. @After calls fnStop again later, on the restarted activity.
        fnStop()
        fnStartDemo()
        assertEquals("Kept", fnLabel())
    }

    @Test
    fun editDialogsStoreWhatIsTyped() {
        fnStartDemo()
        fnTypeAndSave("LOCAL:VARTEXT=T_TEXT", "abc")
        assertEquals("abc", fnGetVar("{T_TEXT}"))
        fnTypeAndSave("LOCAL:VARINT=T_INT", "42")
        assertEquals("42", fnGetVar("{T_INT}"))
        assertEquals("192.30", fnTypeAndSave("LOCAL:VARIP=T_IP", "192.300"))  // the last 0 is refused
        assertEquals("192.30", fnGetVar("{T_IP}"))
        // Twelve hex digits typed one by one come out as six colon-separated pairs, both in the
        // edit and in the stored variable.
        assertEquals("00:10:C0:6D:D9:0C", fnTypeAndSave("LOCAL:VARMAC=T_MAC", "0010C06DD90C"))
        assertEquals("00:10:C0:6D:D9:0C", fnGetVar("{T_MAC}"))
        fnTypeAndSave("LOCAL:VARPASS=T_PASS", "secret")
        assertEquals("secret", fnGetVar("{T_PASS}"))
        fnTypeAndSave("LOCAL:VARGET=T_GET", "value")
        assertEquals("value", fnGetVar("{T_GET}"))
    }

    @Test
    fun checkpassRunsThePendingCommandOnlyForTheRightPasswordAndDoesNotShowIt() {
        fnStartDemo()
        // The text after PENDING: is the command that runs only once the right password is
        // entered.
        fnRun("LOCAL:CHECKPASS=1234,PENDING:VAR:OPENED=1")
        // The whole screen dump is searched, so the expected password must not appear anywhere,
        // including in the dialog's edit box.
        assertFalse(AppRunner.fnScreen(), AppRunner.fnScreen().contains("1234"))
        // An empty command runs nothing new; the typing goes into the CHECKPASS dialog that is
        // already open. 1111 is wrong, so OPENED stays unset.
        fnTypeAndSave("", "1111")
        assertEquals("{OPENED}", fnGetVar("{OPENED}"))
        // the next dialog starts empty: nothing typed before is kept and offered again
        assertEquals("1234", fnTypeAndSave("LOCAL:CHECKPASS=1234,PENDING:VAR:OPENED=1", "1234"))
        assertEquals("1", fnGetVar("{OPENED}"))
    }

    @Test
    fun popYesNoAndPopOkSendTheirMessageToTheServer() {
        // Listens on loopback with a system-chosen port and a backlog of 5. The 10 s timeouts make
        // a missing connection or message fail the test instead of hanging it.
        ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).use { oServer ->
            oServer.soTimeout = 10000
            fnStartDemo(mapOf("IP" to "127.0.0.1", "PORT" to oServer.localPort.toString()))
            val oClient: Socket = oServer.accept()
            oClient.soTimeout = 10000
            AppRunner.fnIdle(500)
            val oIn = oClient.getInputStream()
            // Reads lines ending in CR one byte at a time and skips any that do not start with
            // &SERVER:, so other traffic from the app on this connection does not disturb the
            // checks.
            fun fnNextServerMessage(): String {
                while (true) {
                    val sb = StringBuilder()
                    while (true) {
                        val i = oIn.read()
                        if (i < 0 || i == '\r'.code) break
                        sb.append(i.toChar())
                    }
                    if (sb.startsWith("&SERVER:")) return sb.toString()
                }
            }
            // The argument text is shown unchanged as the dialog message. VALUE is replaced by 1
            // for Yes and 0 for No before the text is sent.
            fnRun("LOCAL:POP_YESNO=LIGHT=VALUE")
            assertEquals("LIGHT=VALUE", shadowOf(AppRunner.fnDialog()!!).message)
            AppRunner.fnDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            AppRunner.fnIdle(300)
            assertEquals("&SERVER:LIGHT=1", fnNextServerMessage())
            fnRun("LOCAL:POP_YESNO=LIGHT=VALUE")
            AppRunner.fnDialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            AppRunner.fnIdle(300)
            assertEquals("&SERVER:LIGHT=0", fnNextServerMessage())
            // POP_OK sends its text unchanged once OK is pressed.
            fnRun("LOCAL:POP_OK=DOOR=OPEN")
            AppRunner.fnDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            AppRunner.fnIdle(300)
            assertEquals("&SERVER:DOOR=OPEN", fnNextServerMessage())
            oClient.close()
        }
    }

    @Test
    fun scaleRuleChangesTheSizeOfATxt() {
        fnStartDemo()
        // Scale=s1 loads the overlay with the s1 rule applied. The expected x, y, width, height
        // and 24 px text size are the results of that rule.
        fnRun("LOCAL:FRAME=Overlay.xml|Scale=s1")
        AppRunner.fnIdleUntil { fnTexts(1).singleOrNull()?.let { it.width > 0 && it.height > 0 } == true }
        val vNote = fnTexts(1).single()
        assertEquals("10,10,150,75", "${vNote.x.toInt()},${vNote.y.toInt()},${vNote.width},${vNote.height}")
        assertEquals(24f, vNote.textSize)
    }

    @Test
    fun fontNamedByATxtLoadsFromTheInterfaceFolder() {
        fnStartDemo()
        val oTypeface = fnTexts(0).single().typeface
        assertNotEquals(Typeface.DEFAULT, oTypeface)
        // Registering the same font file from filesDir/IPC/Fonts gives an equal Typeface, which
        // shows the Txt's font came from that file.
        assertEquals(oTypeface, fnRegisterFont(oActivity.filesDir.path + "/IPC/Fonts/NotoMono.ttf"))
    }

    @Test
    fun listRowsPutImageTextAndDetailSideBySideWithinTheRow() {
        fnStartDemo()
        // Waits until the RecyclerView has bound its first row, so the positions checked below
        // come from a finished layout.
        AppRunner.fnIdleUntil { (aFrames[0].aLists[0].viewList as RecyclerView).getChildAt(0)?.findViewById<TextView>(R.id.lblText)?.text?.toString() == "Kitchen" }
        val vList = aFrames[0].aLists[0].viewList as RecyclerView
        val vRow = vList.getChildAt(0)
        val vImg = vRow.findViewById<View>(R.id.imgRow)
        val vText = vRow.findViewById<TextView>(R.id.lblText)
        val vDetail = vRow.findViewById<TextView>(R.id.lblDetail)
        assertEquals("Kitchen", vText.text.toString())
        assertEquals("Floor 1", vDetail.text.toString())
        assertEquals(0, vImg.left)
        // Width 0 makes the image as wide as the row is tall; Padding comes off its height
        assertEquals(listOf(30, 26), listOf(vImg.width, vImg.height))
        for (v in listOf(vText, vDetail)) {
            // Both text lines start at or after the image's right edge and end inside the row.
            assertTrue("${v.left} >= ${vImg.right}", v.left >= vImg.right)
            assertTrue("${v.right} <= ${vRow.width}", v.right <= vRow.width)
        }
        // The detail line sits below the main text, not beside it.
        assertTrue(vDetail.top >= vText.bottom)
    }
}
