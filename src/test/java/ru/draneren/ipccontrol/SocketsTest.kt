/*
 * Robolectric tests that run the demo interface against the Python IPC server script and check
 * traffic in both directions. Lines the app sends show up in the script's output, and lines pushed
 * into the script's stdin must reach texts, pictures, lists and dialogs. StandIn launches the
 * script, collects its output on a daemon thread and reads the ports it reports. fnStart saves
 * those ports and the connect message as settings, launches the app and waits for the connection;
 * every StandIn is recorded so the @After step can tear down the activity and then stop each
 * process.
 */
package ru.draneren.ipccontrol

import android.app.AlertDialog
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The server connection and the list sockets against the stand-in stubs/ipc/ipc_server.py. */
@RunWith(RobolectricTestRunner::class)
class SocketsTest {
    /** The stand-in IPC server with its list port, on 127.0.0.1 port 0; its output lines are kept. */
    private class StandIn(aRows: List<String>, sPort: String = "0") {
        /**
         * Written by the reader thread while tests read it on the main thread, hence a
         * copy-on-write list.
         */
        val aLines = CopyOnWriteArrayList<String>()
        val oProcess: Process
        init {
            // Rows go one per line into a temp file handed over as --list-file; the file is
            // deleted when the JVM exits.
            val fRows = File.createTempFile("rows", ".txt").apply { writeText(aRows.joinToString("\n")); deleteOnExit() }
            // Port 0 for both ports lets the script pick free ports; --values seeds T#1, L#1, N#1
            // and C#1, which the tests read back; stderr is merged so every output line lands in
            // aLines.
            oProcess = ProcessBuilder("python3", "stubs/ipc/ipc_server.py", sPort, "--list-port", "0", "--list-file", fRows.path,
                "--values", "T#1=21", "L#1=1", "N#1=abc", "C#1=42").redirectErrorStream(true).start()
            thread(isDaemon = true) { oProcess.inputStream.bufferedReader().forEachLine { aLines.add(it) } }
            // Blocks until the list port line appears, at most fnWaitFor's default 20 s; if it
            // never appears the constructor returns anyway and fnPort throws later.
            fnWaitFor { aLines.any { it.startsWith("list ") } }
        }
        /**
         * Takes the text after the first space of the first line starting with the name, e.g. a
         * line "server 40123" gives "40123"; first throws if no such line exists.
         */
        fun fnPort(sName: String) = aLines.first { it.startsWith("$sName ") }.substringAfter(" ")
        /**
         * Flushes right away so the script receives the line without waiting for more output.
         */
        fun fnPush(sLine: String) = oProcess.outputStream.run { write("$sLine\n".toByteArray()); flush() }
        fun fnCount(sLine: String) = aLines.count { it == sLine }
        /**
         * Runs the kill command with the signal name and waits for it to exit; STOP and CONT are
         * used to freeze and resume the process.
         */
        fun fnSignal(sSignal: String) = ProcessBuilder("kill", "-$sSignal", oProcess.pid().toString()).start().waitFor()
        /**
         * Waits for the process to end after destroy, so the next step does not run beside a dying
         * server.
         */
        fun fnStop() { oProcess.destroy(); oProcess.waitFor() }
    }

    private val aStandIns = mutableListOf<StandIn>()

    /**
     * aSaved is added last, so on a key clash its value replaces the defaults such as PORT or
     * Portrait.
     */
    private fun fnStart(aRows: List<String> = listOf(), aSaved: Map<String, String> = mapOf()): StandIn {
        val oServer = StandIn(aRows).also { aStandIns.add(it) }
        AppRunner.fnStart(bDemo = true, aSaved = mapOf("PORT" to oServer.fnPort("server"), "LIST_PORT" to oServer.fnPort("list"),
            "Portrait" to "LOCAL:DESKTOP=Sockets.xml", "SERVER_CONNECT" to "HELLO", "SITE" to "http://127.0.0.1:1/") + aSaved)
        // Connected, and the answers to the requests sent on connect have come
        fnWaitFor { fnGetVar("{CONNECTION_STATE}") == "1" && AppRunner.fnScreen().contains("text=\"T=21\"") }
        return oServer
    }

    @After
    fun stop() {
        // The activity goes through pause, stop and destroy first, then every server from this
        // test is stopped, including ones created inside the test body.
        AppRunner.oController.pause().stop().destroy()
        aStandIns.forEach { it.fnStop() }
    }

    private fun fnPic(sPic: String) = aFrames[0].aPics.first { it.sPic == sPic }
    /**
     * Index of the shown bitmap within the pic's bitmap list; -1 when the drawable is not a
     * BitmapDrawable or its bitmap is not in the list.
     */
    private fun fnPicIndex(oPic: PicObject) = oPic.aPics.indexOf((oPic.viewObj.drawable as? BitmapDrawable)?.bitmap)
    /**
     * A tap at (1, 1): DOWN at time 0, UP at 50 ms.
     */
    private fun fnTap(v: View) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }
    /**
     * The output line the tests expect when the app sends sBody to the server, prefixed with
     * SERVER and sHostNameWithIP.
     */
    private fun fnSent(sBody: String) = "received SERVER:$sHostNameWithIP:$sBody"
    private fun fnClick(iButton: Int, sText: String? = null) {
        // Acts on the dialog showing now, optionally typing into the shared message box field
        // first; the !! throws if no dialog is showing.
        val oDialog = AppRunner.fnDialog()!!
        if (sText != null) appContext.edMessageBoxEditText.setText(sText)
        oDialog.getButton(iButton).performClick()
        AppRunner.fnIdle(300)
    }

    @Test
    fun connectSendsConnectAndRefreshAndTheAnswersReachTxtAndPic() {
        val oServer = fnStart(aSaved = mapOf("SERVER_WD_SEND_MSG" to "PING"))
        assertTrue(AppRunner.fnScreen().contains("text=\"T=21\""))
        // {SERVER_CONNECT} goes first, then the watchdog message
        assertEquals(listOf("received HELLO", "received PING"), oServer.aLines.filter { it.startsWith("received") }.take(2))
        // At least one request each for T#1 and L#1 is required; repeats are allowed.
        assertTrue(oServer.fnCount(fnSent("T#1")) >= 1)
        assertTrue(oServer.fnCount(fnSent("L#1")) >= 1)
        // L#1 was seeded as 1, so the lamp must show its second bitmap.
        fnWaitFor { fnPicIndex(fnPic("Pics/Lamp_0.png")) == 1 }
        assertEquals(1, fnPicIndex(fnPic("Pics/Lamp_0.png")))
    }

    @Test
    fun aPicTapSendsItsCommandAndTheReplyUpdatesIt() {
        val oServer = fnStart()
        // Pushing L#1=0 first gives the tap a known start: the tap must send L#1=1 exactly once,
        // and the reply switches the picture to index 1.
        oServer.fnPush("ALL:CPU1:L#1=0")
        val oLamp = fnPic("Pics/Lamp_0.png")
        fnWaitFor { fnPicIndex(oLamp) == 0 }
        fnTap(oLamp.viewObj)
        fnWaitFor { fnPicIndex(oLamp) == 1 }
        assertEquals(1, oServer.fnCount(fnSent("L#1=1")))
        assertEquals(1, fnPicIndex(oLamp))
    }

    @Test
    fun aPushedFrameActsAndAValueForAnotherHostIsIgnored() {
        val oServer = fnStart()
        oServer.fnPush("ALL:CPU1:T#1=22")
        // The line addressed to OTHER must be ignored, so T#1 shows 22 rather than 99.
        oServer.fnPush("OTHER:CPU1:T#1=99")
        oServer.fnPush("ALL:LOCAL:FRAME=Overlay.xml")
        fnWaitFor { AppRunner.fnScreen().contains("Overlay Hello") }
        val sScreen = AppRunner.fnScreen()
        assertTrue(sScreen, sScreen.contains("text=\"Overlay Hello\""))
        assertTrue(sScreen, sScreen.contains("text=\"T=22\""))
    }

    @Test
    fun connectionStateFollowsCloseAndTheAppReconnectsAfterARestart() {
        val oServer = fnStart()
        val sPort = oServer.fnPort("server")
        assertEquals("1", fnGetVar("{CONNECTION_STATE}"))
        // Stopping the process must drop CONNECTION_STATE to 0; the new server then listens on the
        // same port, so the app's reconnect reaches it and it must see exactly one HELLO.
        oServer.fnStop()
        fnWaitFor { fnGetVar("{CONNECTION_STATE}") == "0" }
        assertEquals("0", fnGetVar("{CONNECTION_STATE}"))
        val oRestarted = StandIn(listOf(), sPort).also { aStandIns.add(it) }
        fnWaitFor { fnGetVar("{CONNECTION_STATE}") == "1" && oRestarted.fnCount("received HELLO") == 1 }
        assertEquals("1", fnGetVar("{CONNECTION_STATE}"))
        assertEquals(1, oRestarted.fnCount("received HELLO"))
    }

    @Test
    fun theWatchdogPingsAndReopensASilentConnection() {
        // The watchdog sends PING at the send interval and expects traffic within the receive
        // interval; freezing the server with STOP for 5 s silences it, and after CONT a second
        // HELLO proves the connection was reopened.
        val oServer = fnStart(aSaved = mapOf("WATCHDOG_SERVER_SEND_INT" to "1", "WATCHDOG_SERVER_RECEIVE_INT" to "2",
            "SERVER_WD_SEND_MSG" to "PING"))
        AppRunner.fnIdle(5000)
        fnWaitFor { oServer.fnCount("received PING") >= 3 }
        // The echoed pings keep the connection
        assertEquals(1, oServer.fnCount("received HELLO"))
        assertTrue(oServer.fnCount("received PING") >= 3)
        oServer.fnSignal("STOP")
        AppRunner.fnIdle(5000)
        oServer.fnSignal("CONT")
        fnWaitFor { oServer.fnCount("received HELLO") >= 2 }
        assertTrue(oServer.aLines.joinToString("\n"), oServer.fnCount("received HELLO") >= 2)
    }

    @Test
    fun aListShowsTheRowsItsPortSends() {
        // The asserts follow from 1-based positions: DEL|2 removes Hall, REPLACE|2 turns Bath into
        // Bathroom / Floor 3b, and POS|2 gives the 0-based iSelectedItem 1.
        fnStart(listOf("ADD|0|C1|1|Kitchen|Floor 1", "ADD|0|C2|2|Hall|Floor 2", "ADD|0|C3|3|Bath|Floor 3", "DEL|2",
            "REPLACE|2|0|C3|3|Bathroom|Floor 3b", "POS|2", "SYNC"))
        val oList = aFrames[0].aLists[0]
        fnWaitFor { AppRunner.fnScreen().contains("Bathroom") }
        assertEquals(listOf("Kitchen", "Bathroom"), oList.aListRowsToShow.map { it.sText })
        assertEquals(1, oList.iSelectedItem)
        val sScreen = AppRunner.fnScreen()
        assertTrue(sScreen, sScreen.contains("text=\"Kitchen\"") && sScreen.contains("text=\"Floor 3b\"") && !sScreen.contains("Hall"))
    }

    @Test
    fun aRowImageNamedByItsPathShowsAndStaysWhenTheRowIsBoundAgain() {
        fnStart(listOf("ADD|0|C1|1|Kitchen|Floor 1|Pics/Row.png", "SYNC"))
        val vList = aFrames[0].aLists[0].viewList as RecyclerView
        // the picture loaded from IPC/Pics/Row.png, kept in the row for the next bind
        fun fnShown() = vList.getChildAt(0)?.findViewById<ImageView>(R.id.imgRow)?.let { v ->
            val oKept = aFrames[0].aLists[0].aListRowsToShow[0].bmpImageObj
            // The check passes only when the row's ImageView is visible and draws the very bitmap
            // object kept in bmpImageObj (===), so loading a fresh copy would fail it.
            v.visibility == View.VISIBLE && oKept != null && (v.drawable as? BitmapDrawable)?.bitmap === oKept } == true
        fnWaitFor { fnShown() }
        assertTrue(fnShown())
        // Rebinding row 0 must reuse the kept bitmap, so the same object is still drawn
        // afterwards.
        vList.adapter!!.notifyItemChanged(0)
        AppRunner.fnIdle(500)
        assertTrue(fnShown())
    }

    @Test
    fun varCommandsOnPortAndListPortMoveTheServerAndTheListToTheNewAddress() {
        fnStart(listOf("ADD|0|C1|1|Kitchen|Floor 1", "SYNC"))
        fnWaitFor { AppRunner.fnScreen().contains("Kitchen") }
        val oOther = StandIn(listOf("ADD|0|C7|7|Garage|Yard", "SYNC")).also { aStandIns.add(it) }
        // Changing PORT and LIST_PORT with VAR commands moves both connections: the new server
        // must get exactly one HELLO, and the list must hold only its Garage row.
        fnCmdExecute("VAR:PORT=" + oOther.fnPort("server"))
        fnCmdExecute("VAR:LIST_PORT=" + oOther.fnPort("list"))
        fnWaitFor { oOther.fnCount("received HELLO") == 1 && AppRunner.fnScreen().contains("Garage") }
        assertEquals(1, oOther.fnCount("received HELLO"))
        assertEquals(listOf("Garage"), aFrames[0].aLists[0].aListRowsToShow.map { it.sText })
    }

    @Test
    fun listMessagesActInTheirOrderAndALockedListIgnoresPos() {
        // After SYNC the shown rows are Kitchen and Hall, with POS|2 selecting index 1; LOCK|1
        // makes the later POS|1 have no effect, and the third ADD reaches aListRowsToStore but not
        // aListRowsToShow.
        fnStart(listOf("ADD|0|C1|1|Kitchen|Floor 1", "ADD|0|C2|2|Hall|Floor 2", "SYNC", "POS|2", "LOCK|1", "POS|1", "ADD|0|C3|3|Bath|Floor 3"))
        val oList = aFrames[0].aLists[0]
        fnWaitFor { oList.aListRowsToStore.size == 3 }
        assertEquals(3, oList.aListRowsToStore.size)
        assertEquals(listOf("Kitchen", "Hall"), oList.aListRowsToShow.map { it.sText })
        assertEquals(1, oList.iSelectedItem)
    }

    @Test
    fun listPopEditAndPopYesNoSendTheirAnswersBack() {
        // A LOCAL|POP_EDIT row opens an edit dialog prefilled with Kitchen; confirming with Hall
        // sends ROOM1|Hall back over the list port.
        val oServer = fnStart(listOf("LOCAL|POP_EDIT|ROOM1|Kitchen|Room name"))
        fnWaitFor { AppRunner.fnDialog() != null }
        assertEquals("Kitchen", appContext.edMessageBoxEditText.text.toString())
        fnClick(AlertDialog.BUTTON_POSITIVE, "Hall")
        fnWaitFor { oServer.fnCount("list received ROOM1|Hall") == 1 }
        assertEquals(1, oServer.fnCount("list received ROOM1|Hall"))
        // The server's LIST command reaches the list object through the list port's number
        oServer.fnPush("ALL:LIST:${oServer.fnPort("list")}|LOCAL|POP_YESNO|ROOM1|Delete?")
        fnWaitFor { AppRunner.fnDialog()?.let { shadowOf(it).title } == "Delete?" }
        fnClick(AlertDialog.BUTTON_POSITIVE)
        // The yes/no answer goes back as the key, the question text and YES.
        fnWaitFor { oServer.fnCount("list received ROOM1|Delete?|YES") == 1 }
        assertEquals(1, oServer.fnCount("list received ROOM1|Delete?|YES"))
    }

    @Test
    fun cpuTextAndCpuIntShowTheServersAnswerAndSaveSendsThePendingCommand() {
        val oServer = fnStart()
        // Each entry is pic marker, value name, seeded answer and new value: CPUTEXT shows abc
        // from N#1 and sends N#1=xyz, CPUINT shows 42 from C#1 and sends C#1=43.
        for ((sPic, sName, sAnswer, sNew) in listOf(listOf("CpuText", "N#1", "abc", "xyz"), listOf("CpuInt", "C#1", "42", "43"))) {
            fnTap(aFrames[0].aPics.first { it.sDn.contains(sPic.uppercase()) }.viewObj)
            fnWaitFor { AppRunner.fnDialog() != null && appContext.edMessageBoxEditText.text.toString() == sAnswer }
            assertEquals(sAnswer, appContext.edMessageBoxEditText.text.toString())
            fnClick(AlertDialog.BUTTON_POSITIVE, sNew)
            fnWaitFor { oServer.fnCount(fnSent("$sName=$sNew")) == 1 }
            assertEquals(1, oServer.fnCount(fnSent("$sName=$sNew")))
        }
    }

    @Test
    fun tsPassOpensThePasswordDialogAndTsLockShowsItsMessage() {
        val oServer = fnStart()
        // TS_PASS opens a password dialog; the answer must go out as a TS_PASS line beginning with
        // the Demo interface name and ending with the typed password.
        oServer.fnPush("TS:CPU1:TS_PASS")
        fnWaitFor { AppRunner.fnDialog() != null }
        assertEquals(0x81, appContext.edMessageBoxEditText.inputType)  // a hidden password
        fnClick(AlertDialog.BUTTON_POSITIVE, "secret")
        fnWaitFor { oServer.aLines.any { it.startsWith("received SERVER:TS_PASS:Demo|") } }
        assertTrue(oServer.aLines.joinToString("\n"), oServer.aLines.any { it.startsWith("received SERVER:TS_PASS:Demo|") && it.endsWith("|secret") })
        oServer.fnPush("TS:CPU1:TS_LOCK")
        fnWaitFor { AppRunner.fnDialog() != null }
        // TS_LOCK must show a dialog with the fixed access-denied message.
        assertEquals("Нет прав доступа", shadowOf(AppRunner.fnDialog()).message.toString())
    }
}

/** Runs the main looper until bDone holds or iMillis pass. */
private fun fnWaitFor(iMillis: Long = 20000, bDone: () -> Boolean) {
    // Counts down in 50 ms steps, so the default 20000 allows at most 400 idle rounds; bDone is
    // checked before each round, so a condition that already holds costs no idling.
    var iLeft = iMillis
    while (!bDone() && iLeft > 0) {
        AppRunner.fnIdle(50)
        iLeft -= 50
    }
}
