/*
 * Robolectric tests for how the app reacts to the host: screen hiding with brightness, rotation
 * and orientation locking, the status bar, network changes and battery level. Each test starts the
 * demo interface with PORT set to a local Server, whose counts of accepted and closed connections
 * and whose collected text show what the app did over the socket. Host events are faked through
 * Robolectric's shadows and RuntimeEnvironment. The main looper is then idled until fnGetVar or
 * the server counters show the result, and the @After step tears down the activity, cancels
 * tBrightnessTimer and closes the server socket.
 */
package ru.draneren.ipccontrol

import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Process
import android.provider.Settings
import android.view.MotionEvent
import android.view.WindowInsets
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Screen hiding, rotation, status bar, network and battery: the host's side through Robolectric's shadows. */
@RunWith(RobolectricTestRunner::class)
class SystemJobsTest {
    /** A server on 127.0.0.1 that counts its connections, the closed ones, and keeps what it receives. */
    private class Server {
        /**
         * Port 0 on loopback picks a free port, with a backlog of 50.
         */
        val oSocket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        val iAccepted = AtomicInteger()
        val iClosed = AtomicInteger()
        val sbReceived = StringBuffer()
        init {
            // The accept loop ends when closing the socket makes accept throw; each client gets
            // its own reader thread.
            thread(isDaemon = true) {
                while (!oSocket.isClosed) {
                    val oClient = try { oSocket.accept() } catch (e: Exception) { break }
                    iAccepted.incrementAndGet()
                    thread(isDaemon = true) {
                        // Lines are appended without separators, so the tests search the buffer
                        // with contains; ISO-8859-1 maps every byte to one char. When the stream
                        // ends or fails, iClosed counts the connection as closed.
                        try { oClient.getInputStream().bufferedReader(Charsets.ISO_8859_1).forEachLine { sbReceived.append(it) } } catch (_: Exception) {}
                        iClosed.incrementAndGet()
                    }
                }
            }
        }
    }

    private val oApp = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance per test, so each test gets its own Server and port.
     */
    private val oServer = Server()
    private lateinit var oActivity: MainActivity

    private fun fnStart(aSaved: Map<String, String> = mapOf(), aDrop: List<String> = listOf()) {
        // PORT is placed first, so aSaved may override it; aDrop is passed on to
        // AppRunner.fnStart.
        oActivity = AppRunner.fnStart(bDemo = true, aSaved = mapOf("PORT" to oServer.oSocket.localPort.toString()) + aSaved, aDrop = aDrop)
    }

    @After
    fun fnStop() {
        AppRunner.oController.pause().stop().destroy()
        // The timer is cancelled here so a pending brightness task cannot fire into the next test.
        tBrightnessTimer.cancel()
        oServer.oSocket.close()
    }

    /**
     * Returns -1 when no brightness is stored.
     */
    private fun fnBrightness() = Settings.System.getInt(oApp.contentResolver, Settings.System.SCREEN_BRIGHTNESS, -1)

    private fun fnTouch() {
        // Taps the layout of the current desktop layer at (5, 5): DOWN, then UP 50 ms later.
        oActivity.aLayouts[iCurrentDesktopLayerID].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        oActivity.aLayouts[iCurrentDesktopLayerID].dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    private val aHide = mapOf("SCREEN_HIDE_TIME" to "2", "TS_OFF" to "VAR:HIDDEN=1", "MSG_ON_TOUCH" to "TOUCHED")

    @Test
    fun screenHidesAfterTheTimeAndATouchRestoresItAndTellsTheServer() {
        assertTrue(Settings.System.canWrite(oApp))  // Robolectric's default
        Settings.System.putInt(oApp.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 120)
        fnStart(aHide)
        AppRunner.fnIdleUntil { fnGetVar("{CONNECTION_STATE}") == "1" }
        // Hiding must set HIDDEN to 1 and brightness to 0; the touch must restore the earlier 120,
        // send TOUCHED with a leading &, and leave no dialog.
        AppRunner.fnIdleUntil { fnGetVar("{HIDDEN}") == "1" && fnBrightness() == 0 }
        assertEquals(0, fnBrightness())
        assertEquals("1", fnGetVar("{HIDDEN}"))
        fnTouch()
        AppRunner.fnIdleUntil { oServer.sbReceived.contains("TOUCHED") && fnBrightness() == 120 }
        assertEquals(120, fnBrightness())
        assertTrue(oServer.sbReceived.toString(), oServer.sbReceived.contains("&TOUCHED"))
        assertEquals(null, AppRunner.fnDialog())
    }

    @Test
    fun withoutWriteSettingsTheStartAsksOnceAndOnlyTheScreensaverRuns() {
        // MODE_ERRORED for WRITE_SETTINGS makes canWrite false: HIDDEN must still become 1,
        // brightness must stay 120, and exactly one Access forbidden dialog may appear.
        shadowOf(oApp.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), oApp.packageName, AppOpsManager.MODE_ERRORED)
        assertFalse(Settings.System.canWrite(oApp))
        Settings.System.putInt(oApp.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 120)
        fnStart(aHide)
        AppRunner.fnIdleUntil { fnGetVar("{HIDDEN}") == "1" }
        // The extra idle gives a repeated request time to appear, which the count of one rules
        // out.
        AppRunner.fnIdle(1500)
        assertEquals("1", fnGetVar("{HIDDEN}"))
        assertEquals(120, fnBrightness())
        assertEquals(1, ShadowDialog.getShownDialogs().count { shadowOf(it as android.app.AlertDialog).title == "Access forbidden" })
        assertTrue(AppRunner.fnDialog()!!.isShowing)
    }

    /** Turns the device and waits until the desktop is loaded again. */
    private fun fnTurn(sQualifiers: String) {
        // New qualifiers plus configurationChange recreate the activity; waiting on bLoaded of the
        // current frame covers the desktop's reload.
        RuntimeEnvironment.setQualifiers(sQualifiers)
        AppRunner.oController.configurationChange(oApp.resources.configuration)
        AppRunner.fnIdleUntil { aFrames[iCurrentDesktopLayerID].bLoaded }
        AppRunner.fnIdle(300)
    }

    @Test
    fun aRestartWithoutHideTimeStopsTheCountdown() {
        fnStart(aHide + ("SCREEN_HIDE_TIME" to "5"))
        // Saving 0 before the turn makes the restarted activity run without a hide time; HIDDEN
        // stays unset, so fnGetVar returns the name unchanged.
        fnSaveVar("SCREEN_HIDE_TIME", "0")
        fnTurn("+land")
        AppRunner.fnIdle(5000)
        assertEquals("{HIDDEN}", fnGetVar("{HIDDEN}"))
    }

    @Test
    fun turningTheDeviceReloadsFromTheOtherFolder() {
        fnStart()
        // Width 320 in Portrait and 470 after the turn match the two folders under Demo/320x470.
        assertEquals(320f, aFrames[iCurrentDesktopLayerID].fWidth)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, oActivity.requestedOrientation)
        fnTurn("+land")
        assertEquals("Landscape", sCurrentOrientationDir)
        assertEquals(470f, aFrames[iCurrentDesktopLayerID].fWidth)
    }

    @Test
    fun anInterfaceWithOnlyPortraitLocksTheScreen() {
        // With the Landscape folder removed only Portrait remains, and the activity locks its
        // orientation.
        fnStart(aDrop = listOf("Demo/320x470/Landscape"))
        assertEquals("Portrait", sCurrentOrientationDir)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, oActivity.requestedOrientation)
    }

    @Test
    fun anInterfaceWithOnlyLandscapeTurnsThePortraitScreen() {
        // With Portrait removed the app requests landscape, and the request is still in place
        // after a real turn.
        fnStart(aDrop = listOf("Demo/320x470/Portrait"))
        assertEquals("Landscape", sCurrentOrientationDir)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, oActivity.requestedOrientation)
        fnTurn("+land")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, oActivity.requestedOrientation)
        assertEquals(470f, aFrames[iCurrentDesktopLayerID].fWidth)
    }

    private fun fnStatusBarShown(): Boolean {
        // Focus is given to the window and the looper idled before the status bar's visibility is
        // read from the root window insets.
        AppRunner.oController.windowFocusChanged(true)
        AppRunner.fnIdle(200)
        return oActivity.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars())
    }

    @Test
    fun statusBarFollowsStatusBarSetting() {
        fnStart(mapOf("STATUS_BAR" to "1"))
        assertTrue(fnStatusBarShown())
        // The first activity is torn down before the second start.
        AppRunner.oController.pause().stop().destroy()
        fnStart(mapOf("STATUS_BAR" to "0"))
        assertFalse(fnStatusBarShown())
    }

    private fun fnNetwork(iId: Int, iTransport: Int): Network {
        // Builds a network with the given id and one transport type and registers its capabilities
        // with the shadow ConnectivityManager.
        val oCaps = ShadowNetworkCapabilities.newInstance()
        shadowOf(oCaps).addTransportType(iTransport)
        return ShadowNetwork.newInstance(iId).also { shadowOf(oApp.getSystemService(ConnectivityManager::class.java)).setNetworkCapabilities(it, oCaps) }
    }

    @Test
    fun networkChangesStoreTheStateAndReopenTheServerSocket() {
        fnStart()
        AppRunner.fnIdleUntil { fnGetVar("{CONNECTION_STATE}") == "1" }
        val oConnectivity = shadowOf(oApp.getSystemService(ConnectivityManager::class.java))
        // single() requires the app to have registered exactly one network callback.
        val oCallback = oConnectivity.networkCallbacks.single()
        // the host's active network is mobile data: Robolectric's network with the type as its id
        val oWifi = fnNetwork(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI)
        val oCell = fnNetwork(ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR)
        oCallback.onAvailable(oWifi)     // the host's report on registration: state only
        AppRunner.fnIdle(300)
        AppRunner.fnIdleUntil { fnGetVar("{NETWORK_STATE}") == "1" }
        assertEquals("1", fnGetVar("{NETWORK_STATE}"))
        // Only NETWORK_STATE changes here: there is still just one accepted connection.
        assertEquals(1, oServer.iAccepted.get())
        // Moving to mobile data opens a new connection (accepted 2) and closes the old one (closed
        // 1), and NETWORK_STATE becomes 2.
        oCallback.onAvailable(oCell)
        AppRunner.fnIdleUntil { oServer.iAccepted.get() == 2 }
        AppRunner.fnIdle(300)
        AppRunner.fnIdleUntil { fnGetVar("{NETWORK_STATE}") == "2" && oServer.iClosed.get() == 1 }
        assertEquals("2", fnGetVar("{NETWORK_STATE}"))
        assertEquals(1, oServer.iClosed.get())
        assertEquals(2, oServer.iAccepted.get())
        // WiFi goes while mobile data stays: the socket reopens through it
        oCallback.onLost(oWifi)
        AppRunner.fnIdleUntil { oServer.iAccepted.get() == 3 }
        AppRunner.fnIdle(300)
        assertEquals(3, oServer.iAccepted.get())
        assertEquals("2", fnGetVar("{NETWORK_STATE}"))
        // the last network goes
        oConnectivity.setActiveNetworkInfo(null)
        oCallback.onLost(oCell)
        AppRunner.fnIdleUntil { oServer.iClosed.get() == 3 }
        AppRunner.fnIdle(300)
        AppRunner.fnIdleUntil { fnGetVar("{NETWORK_STATE}") == "0" }
        assertEquals("0", fnGetVar("{NETWORK_STATE}"))
        assertEquals(3, oServer.iClosed.get())
    }

    @Test
    fun batteryLevelIsStoredAtStartAndSentEachMinute() {
        // A sticky broadcast with level 45 on a scale of 100 gives {BATTERY} 45 at start, and the
        // value must survive a rotation.
        oApp.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100))
        fnStart(mapOf("SERVER_BATTERY" to "BAT={BATTERY}"))
        assertEquals("45", fnGetVar("{BATTERY}"))
        fnTurn("+land")
        assertEquals("45", fnGetVar("{BATTERY}"))
        // the level changes: the next minute sends the new one
        oApp.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100))
        // Waits up to 65000 ms for the next minute's send of BAT=50, which must arrive with a
        // leading &.
        AppRunner.fnIdleUntil(65000) { oServer.sbReceived.contains("BAT=50") }
        assertTrue(oServer.sbReceived.toString(), oServer.sbReceived.contains("&BAT=50"))
    }
}
