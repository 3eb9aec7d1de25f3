/*
 * Runs the Demo Cams desktop and checks its two cameras by the centre pixel of each camera
 * ImageView's bitmap. fnStart saves a Portrait desktop choice and, when given, CAM_URL before
 * starting the app. fnStartCamera runs a python script whose first stdout line is its port and
 * whose stderr goes to fServerLog, where fnRequests counts GET lines. fnWatch samples a colour
 * every 100 ms and keeps only changes, so its list size shows how many pictures followed one
 * another. fnTap sends a down/up pair at a view's centre, and stop ends the process and the
 * activity after each test.
 */
package ru.draneren.ipccontrol

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Cameras of the Demo frame Cams.json: [0] a file camera with Vis/Dis/Dn, [1] an http camera at {CAM_URL}. */
@RunWith(RobolectricTestRunner::class)
class CamsTest {
    /**
     * Null in tests that start no python server.
     */
    private var oServer: Process? = null
    private val fServerLog = File.createTempFile("mjpeg", ".log").apply { deleteOnExit() }

    @After
    fun stop() {
        oServer?.destroy()
        oServer?.waitFor()
        // Every test starts the app through fnStart, so the controller is set by the time this
        // runs.
        AppRunner.oController.pause().stop().destroy()
    }

    private fun fnStart(sCamUrl: String = "") {
        // The saved Portrait command picks Cams.xml as the desktop; CAM_URL stays unsaved when no
        // URL is given.
        val aSaved = mutableMapOf("Portrait" to "LOCAL:DESKTOP=Cams.xml")
        if (sCamUrl.isNotEmpty()) aSaved["CAM_URL"] = sCamUrl
        AppRunner.fnStart(bDemo = true, aSaved = aSaved)
        AppRunner.fnIdle(500)
    }

    /** The stand-in camera on a free port; its log gets one line per request. */
    private fun fnStartCamera(iPort: Int = 0): String {
        val oProcess = ProcessBuilder("python3", "stubs/camera/mjpeg_server.py", "$iPort")
            .redirectError(fServerLog).start()
        oServer = oProcess
        return "http://127.0.0.1:" + oProcess.inputStream.bufferedReader().readLine().trim() + "/"
    }

    /**
     * The panning test expects this count to grow by one each time the stream is opened again.
     */
    private fun fnRequests() = fServerLog.readLines().count { it.contains("GET") }

    private fun fnCam(i: Int) = aFrames[0].aCams[i]

    /** Centre colour of the camera's picture, null before the first one. */
    private fun fnColor(i: Int): Int? {
        // Null while the view has no drawable or the drawable is not a BitmapDrawable.
        val bmp = ((fnCam(i).viewObj as ImageView).drawable as? BitmapDrawable)?.bitmap ?: return null
        return bmp.getPixel(bmp.width / 2, bmp.height / 2)
    }

    /** The colours shown over iMillis, or until bEnough holds of them, repeats of the same colour merged. */
    private fun fnWatch(i: Int, iMillis: Long, bEnough: (List<Int?>) -> Boolean = { false }): List<Int?> {
        // Starts with the current colour, possibly null; samples null, A, A, B give [null, A, B];
        // bEnough is checked before each step and can end the wait early.
        val aSeen = mutableListOf(fnColor(i))
        repeat((iMillis / 100).toInt()) {
            if (bEnough(aSeen)) return aSeen
            AppRunner.fnIdle(100)
            fnColor(i).let { if (it != aSeen.last()) aSeen.add(it) }
        }
        return aSeen
    }

    private fun fnTap(v: View) {
        val aLocation = IntArray(2).also { v.getLocationOnScreen(it) }
        val fX = aLocation[0] + v.width / 2f
        val fY = aLocation[1] + v.height / 2f
        val lTime = SystemClock.uptimeMillis()
        val vRoot = AppRunner.oController.get().window.decorView
        // Touches enter through the window's root view so they reach the camera view by normal
        // dispatch; 300 ms of idling then lets the tap's command run.
        vRoot.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime, MotionEvent.ACTION_DOWN, fX, fY, 0))
        vRoot.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime + 50, MotionEvent.ACTION_UP, fX, fY, 0))
        AppRunner.fnIdle(300)
    }

    @Test
    fun fileCameraShowsItsPictureAndAChangedFileAfterUpdateIn() {
        fnStart()
        AppRunner.fnIdleUntil { fnColor(0) != null }
        val iFirst = fnColor(0)
        assertTrue(AppRunner.fnScreen(), iFirst != null && fnCam(0).viewObj!!.isShown)
        assertNotEquals(Color.RED, iFirst)
        // A solid red 8x8 PNG replaces Cam.png; the first picture was asserted not red, so red can
        // only come from updateIn reloading the file.
        val bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        File(AppRunner.oController.get().filesDir, "IPC/Pics/Cam.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        fnCam(0).updateIn()
        AppRunner.fnIdleUntil { fnColor(0) == Color.RED }
        assertEquals(Color.RED, fnColor(0))
    }

    @Test
    fun httpCameraShowsTheStreamFramesOneAfterAnother() {
        fnStart(fnStartCamera())
        // Needs at least four non-null pictures in a row with exactly three distinct colours, e.g.
        // A, B, C, A passes and A, B, A, B does not.
        val aSeen = fnWatch(1, 20000) { it.filterNotNull().let { a -> a.size >= 4 && a.toSet().size == 3 } }.filterNotNull()
        assertTrue("$aSeen", aSeen.size >= 4 && aSeen.toSet().size == 3)
    }

    @Test
    fun panningOffScreenOrStopEndsTheStreamAndRestartResumesIt() {
        fnStart(fnStartCamera())
        // More than two entries means the picture changed at least twice after the first sample.
        assertTrue(fnWatch(1, 20000) { it.size > 2 }.size > 2)
        // With the frame 200 px to the left, the picture must not change once in 800 ms after the
        // check.
        aFrames[0].fFramePosX = -200f
        fnCheckCamOnScreen(0)
        AppRunner.fnIdle(300)
        assertEquals(1, fnWatch(1, 800).size)
        aFrames[0].fFramePosX = 0f
        fnCheckCamOnScreen(0)
        assertTrue(fnWatch(1, 20000) { it.size > 2 }.size > 2)
        // One request for the first stream and one after panning back, so returning opens a new
        // connection.
        assertEquals(2, fnRequests())

        AppRunner.oController.pause().stop()
        AppRunner.fnIdle(300)
        // After pause and stop the picture freezes; restart and resume must open a third request.
        assertEquals(1, fnWatch(1, 800).size)
        AppRunner.oController.restart().resume()
        assertTrue(fnWatch(1, 20000) { it.size > 2 }.size > 2)
        assertEquals(3, fnRequests())
    }

    @Test
    fun tapOnCameraRunsItsDn() {
        fnStart()
        fnTap(fnCam(0).viewObj!!)
        AppRunner.fnIdleUntil { fnGetVar("{CAM_DN}") == "1" }
        assertEquals("1", fnGetVar("{CAM_DN}"))
    }

    @Test
    fun visHidesAndDisBlocksTheTap() {
        fnStart()
        fnCmdExecute("VAR:CAM_DIS=1")
        AppRunner.fnIdle(200)
        fnTap(fnCam(0).viewObj!!)
        // The tap while CAM_DIS is 1 leaves CAM_DN unset, and an unset name reads back in braces.
        assertEquals("{CAM_DN}", fnGetVar("{CAM_DN}"))
        fnCmdExecute("VAR:CAM_VIS=0")
        // INVISIBLE keeps the view's place in the layout while hiding it.
        AppRunner.fnIdleUntil { fnCam(0).viewObj!!.visibility == View.INVISIBLE }
        assertEquals(View.INVISIBLE, fnCam(0).viewObj!!.visibility)
        fnCmdExecute("VAR:CAM_VIS=1")
        AppRunner.fnIdleUntil { fnCam(0).viewObj!!.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, fnCam(0).viewObj!!.visibility)
    }

    @Test
    fun cameraWhoseServerDoesNotAnswerLeavesTheFrameWorking() {
        // The server accepts with backlog 1 and never writes; iClosed is the port of a socket
        // closed at once, so nothing listens there.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { oSilent ->
            val iClosed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
            fnStart("http://127.0.0.1:${oSilent.localPort}/")
            oSilent.soTimeout = 5000
            val oClient = oSilent.accept()  // accepted, never answered
            // Tapping the first pic sets PIC_DN, showing the frame still takes input while the
            // camera waits.
            val vBtn = aFrames[0].aPics[0].viewObj
            fnTap(vBtn)
            AppRunner.fnIdleUntil { fnGetVar("{PIC_DN}") == "1" }
            assertEquals("1", fnGetVar("{PIC_DN}"))
            // One line with two commands: move the camera to the closed port and reset PIC_DN so
            // the next tap can be seen.
            fnCmdExecute("VAR:CAM_URL=http://127.0.0.1:$iClosed/,VAR:PIC_DN=0")
            AppRunner.fnIdle(500)
            // The new source closed the connection that never answered.
            oClient.soTimeout = 3000
            // Reads until end of stream; if the connection stays open, the 3000 ms timeout throws
            // and fails the test.
            oClient.getInputStream().let { while (it.read() != -1) {} }
            fnTap(vBtn)
            AppRunner.fnIdleUntil { fnGetVar("{PIC_DN}") == "1" }
            assertEquals("1", fnGetVar("{PIC_DN}"))
            fnTap(fnCam(0).viewObj!!)
            AppRunner.fnIdleUntil { fnGetVar("{CAM_DN}") == "1" }
            assertEquals("1", fnGetVar("{CAM_DN}"))
            oClient.close()
        }
    }

    @Test
    fun cameraSetLaterShowsOnceItsServerComesUp() {
        fnStart()
        val iPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        fnCmdExecute("VAR:CAM_URL=http://127.0.0.1:$iPort/")
        AppRunner.fnIdle(1000)
        // Nothing listens on the port yet, so no picture arrives within a second.
        assertEquals(null, fnColor(1))
        // The script then starts on that same port, and the camera must show it without a new
        // command.
        fnStartCamera(iPort)
        AppRunner.fnIdleUntil { fnColor(1) != null }
        assertTrue(fnWatch(1, 20000) { it.filterNotNull().size > 2 }.filterNotNull().size > 2)
    }
}
