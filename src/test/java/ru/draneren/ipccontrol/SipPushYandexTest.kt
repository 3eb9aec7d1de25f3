/*
 * Robolectric tests for SIP calls, push messages and the Yandex sign-in token, each started from
 * the demo with saved SIP settings. Outcomes are read as variables such as SIP_STATE, SIP_ERROR
 * and SIP_CALL through fnVar, where an unset variable reads as an empty string. Incoming calls are
 * raised on oSipCore.oCore, push messages go to MyFirebaseMessagingService, and the sign-in runs
 * in a YandexMusicActivity built by Robolectric whose login request is answered through its
 * shadow. fnStarted empties the queue of started activities before the action, so the intent it
 * returns was caused by that action.
 */
package ru.draneren.ipccontrol

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import com.yandex.authsdk.YandexAuthSdk
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** SIP calls, push messages and the Yandex token, through their stand-ins, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class SipPushYandexTest {
    /**
     * A getter, so each use fetches the current test's application.
     */
    private val oApp get() = RuntimeEnvironment.getApplication()

    @Before
    fun grant() {
        // Granted before each test, so every test starts with audio, phone-call, camera and
        // phone-state permissions held.
        shadowOf(oApp).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE)
    }

    @After
    fun stop() {
        // tSipReconnectionTimer is top-level and not tied to the activity, so it is cancelled
        // after each test.
        tSipReconnectionTimer.cancel()
    }

    private fun fnStart(vararg aMore: Pair<String, String>) {
        // SIP is server|user|password. VALUE in SIP_INCOMING_TEXT is replaced with the caller.
        // aMore is added last, so a pair with the same key, as in "SIP" to "|101|secret", replaces
        // the default.
        AppRunner.fnStart(bDemo = true, aSaved = mapOf("SIP" to "127.0.0.1|101|secret",
            "SIP_INCOMING_TEXT" to "Call_from_VALUE", "SIP_DISCONNECTED_CMD" to "VAR:DISC=1") + aMore)
    }

    private fun fnRun(sCmd: String, iMillis: Long = 300) {
        fnCmdExecute(sCmd)
        AppRunner.fnIdle(iMillis)
    }

    /**
     * The default "" makes an unset variable read as empty rather than as its braced name.
     */
    private fun fnVar(sName: String) = fnGetVar("{$sName}", "")

    /** The next activity the app started, after dropping those started before fnAction ran. */
    private fun fnStarted(fnAction: () -> Unit): Intent? {
        // Each nextStartedActivity call removes one entry, so the loop empties the queue.
        while (shadowOf(oApp).nextStartedActivity != null) { }
        fnAction()
        // peek leaves the entry in place; it is taken only after it appears.
        AppRunner.fnIdleUntil { shadowOf(oApp).peekNextStartedActivity() != null }
        return shadowOf(oApp).nextStartedActivity
    }

    @Test
    fun accountRegisters() {
        fnStart()
        // State 1 means registered, and SIP_ERROR stays 0.
        AppRunner.fnIdleUntil { fnVar("SIP_STATE") == "1" }
        assertEquals("1", fnVar("SIP_STATE"))
        assertEquals("0", fnVar("SIP_ERROR"))
    }

    @Test
    fun noServerGivesErrorAndTheCheckerLogsInAgain() {
        // An empty server field gives SIP_ERROR 1 and state 0.
        fnStart("SIP" to "|101|secret")
        AppRunner.fnIdleUntil { fnVar("SIP_ERROR") == "1" }
        assertEquals("0", fnVar("SIP_STATE"))
        assertEquals("1", fnVar("SIP_ERROR"))
        // Sets the setting directly; the checker picks it up and registers again without a
        // restart.
        sSipCommandLine = "127.0.0.1|101|secret"
        AppRunner.fnIdleUntil { fnVar("SIP_STATE") == "1" }
        assertEquals("1", fnVar("SIP_STATE"))
    }

    @Test
    fun callGoesToStreamsRunning() {
        fnStart()
        // With a video frame present, the call reports SIP_VIDEO 1.
        oSipCore!!.bVideoFrameExist = true
        fnRun("LOCAL:SIP=Call|101")
        AppRunner.fnIdleUntil { fnVar("SIP_STATE") == "6" && fnVar("SIP_VIDEO") == "1" }
        assertEquals("6", fnVar("SIP_STATE"))
        assertEquals("sip:101@127.0.0.1", fnVar("SIP_NUM"))
        assertEquals("1", fnVar("SIP_VIDEO"))
    }

    @Test
    fun micSpeakerAndPauseChange() {
        fnStart()
        fnRun("LOCAL:SIP=Call|101")
        AppRunner.fnIdleUntil { fnVar("SIP_STATE") == "6" }
        fnRun("LOCAL:SIP=SetMicOff")
        fnRun("LOCAL:SIP=ToggleSpeaker")
        fnRun("LOCAL:SIP=SetPauseOn")
        // Mic off gives 0, toggling the speaker from off gives 1, and pausing moves SIP_STATE to
        // 7.
        AppRunner.fnIdleUntil { fnVar("SIP_MIC") == "0" && fnVar("SIP_SPEAKER") == "1" && fnVar("SIP_PAUSED") == "1" && fnVar("SIP_STATE") == "7" }
        assertEquals("0", fnVar("SIP_MIC"))
        assertEquals("1", fnVar("SIP_SPEAKER"))
        assertEquals("1", fnVar("SIP_PAUSED"))
        assertEquals("7", fnVar("SIP_STATE"))
    }

    @Test
    fun terminateReleasesAndRunsTheDisconnectedCommand() {
        fnStart()
        fnRun("LOCAL:SIP=Call|101")
        AppRunner.fnIdleUntil { fnVar("SIP_STATE") == "6" }
        fnRun("LOCAL:SIP=Terminate")
        // Ending the call moves SIP_STATE to 2 and runs SIP_DISCONNECTED_CMD, which sets DISC to
        // 1.
        AppRunner.fnIdleUntil { fnVar("SIP_STATE") == "2" && fnVar("DISC") == "1" }
        assertEquals("2", fnVar("SIP_STATE"))
        assertEquals("1", fnVar("DISC"))
    }

    @Test
    fun incomingCallSetsTheTextAndAnswerConnects() {
        fnStart()
        // The display name Door fills VALUE in Call_from_VALUE, and the underscores become spaces:
        // Call from Door. SIP_STATE becomes 3.
        oSipCore!!.oCore.raiseIncomingCall("Door <sip:door@127.0.0.1>")
        AppRunner.fnIdleUntil { fnVar("SIP_CALL") == "Call from Door" && fnVar("SIP_STATE") == "3" }
        assertEquals("Call from Door", fnVar("SIP_CALL"))
        assertEquals("3", fnVar("SIP_STATE"))
        // its notification opens the app
        oSipCore!!.displayIncomingCallNotification(oSipCore!!.oCall)
        val oNotification = shadowOf(oApp.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notification's content intent opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(oNotification.contentIntent).savedIntent.component?.className)
        fnRun("LOCAL:SIP=Answer")
        AppRunner.fnIdleUntil { fnVar("SIP_STATE") == "6" }
        assertEquals("6", fnVar("SIP_STATE"))
        fnRun("LOCAL:SIP=Terminate")
        AppRunner.fnIdleUntil { fnVar("SIP_STATE") == "2" }
        // Without a display name the text names the caller's address
        oSipCore!!.oCore.raiseIncomingCall("sip:gate@127.0.0.1")
        // With no display name, VALUE becomes "incoming call" followed by the caller's address.
        AppRunner.fnIdleUntil { fnVar("SIP_CALL") == "Call from incoming call sip:gate@127.0.0.1" }
        assertEquals("Call from incoming call sip:gate@127.0.0.1", fnVar("SIP_CALL"))
    }

    @Test
    fun callWhileOffScreenRunsTheConnectedCommandOnceOnScreen() {
        fnStart("SIP_CONNECTED_CMD" to "VAR:CONN=1")
        // With the activity paused, the incoming call starts MainActivity, and SIP_CONNECTED_CMD
        // waits: CONN stays empty until resume.
        AppRunner.oController.pause()
        val oIntent = fnStarted { oSipCore!!.oCore.raiseIncomingCall("Door <sip:door@127.0.0.1>") }
        assertEquals(MainActivity::class.java.name, oIntent?.component?.className)
        assertEquals("", fnVar("CONN"))
        AppRunner.oController.resume()
        // After resume the connected command runs once and bStartCmdAtSipConnectionChecker is
        // cleared.
        AppRunner.fnIdleUntil { fnVar("CONN") == "1" && !bStartCmdAtSipConnectionChecker }
        assertEquals("1", fnVar("CONN"))
        assertEquals(false, bStartCmdAtSipConnectionChecker)
    }

    @Test
    fun newPushTokenIsSavedAndSentToTheServer() {
        ServerSocket(0).use { oServer ->
            oServer.soTimeout = 5000
            fnStart("PORT" to oServer.localPort.toString(), "SERVER_PUSHTOKEN" to "PUSH={PUSHTOKEN}")
            val oClient = oServer.accept()
            // The token abc is stored and sent as YWJj, not in its raw form, both as a variable
            // and in preferences.
            MyFirebaseMessagingService().onNewToken("abc")
            // The token is sent only once push is enabled; bPushTokenSended marks that it went
            // out.
            bSettingsEnablePUSH = true
            AppRunner.fnIdleUntil { fnVar("PUSHTOKEN") == "YWJj" && oApp.getSharedPreferences(cPREFS_NAME, 0).getString("PUSHTOKEN", "") == "YWJj" &&
                oIPCServer?.bPushTokenSended == true }
            assertEquals("YWJj", fnVar("PUSHTOKEN"))
            assertEquals("YWJj", oApp.getSharedPreferences(cPREFS_NAME, 0).getString("PUSHTOKEN", ""))
            oClient.soTimeout = 2000
            val aBuffer = ByteArray(256)
            // A single read of up to 256 bytes must contain the SERVER_PUSHTOKEN template with
            // {PUSHTOKEN} filled in.
            val sGot = String(aBuffer, 0, oClient.getInputStream().read(aBuffer))
            assertTrue(sGot, sGot.contains("PUSH=YWJj"))
        }
    }

    @Test
    fun pushMessageRunsItsCommand() {
        fnStart()
        // setupService creates the service through its lifecycle, unlike the direct constructor
        // call above.
        val oService = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // the command is the CMD entry alone, whatever other entries come with it
        oService.onMessageReceived(RemoteMessage.Builder("server").addData("text", "Door").addData("CMD", "VAR:PUSHED=1").build())
        AppRunner.fnIdleUntil { fnVar("PUSHED") == "1" }
        assertEquals("1", fnVar("PUSHED"))
    }

    @Test
    fun pushNotificationWithTheAppShutShowsToastAndStartsMainActivity() {
        fnStart()
        // The activity is destroyed before the push arrives.
        AppRunner.oController.pause().stop().destroy()
        val oService = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        val oIntent = fnStarted {
            oService.onMessageReceived(RemoteMessage.Builder("server").addData("text", "Door")
                .setNotification(RemoteMessage.Notification("IPC", "Door")).build())
        }
        assertEquals(MainActivity::class.java.name, oIntent?.component?.className)
        assertTrue(oIntent!!.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)  // started from outside an activity
        // The toast and the activity start are both triggered by the notification arriving while
        // the app is shut.
        assertEquals("Push received with app shut down", ShadowToast.getTextOfLatestToast())
    }

    /** Runs LOCAL:YANDEX_MUSIC with a pending command, opens the sign-in and answers it. */
    private fun fnYandex(iResult: Int, oData: Intent?) {
        // VALUE in the pending command is replaced by the token the sign-in returns.
        val oIntent = fnStarted { fnRun("LOCAL:YANDEX_MUSIC,PENDING:VAR:YM_TOKEN=VALUE") }
        assertEquals(YandexMusicActivity::class.java.name, oIntent?.component?.className)
        // Built with the started intent, so the activity sees the same extras.
        val oActivity = Robolectric.buildActivity(YandexMusicActivity::class.java, oIntent).setup().get()
        val oLogin = shadowOf(oActivity).nextStartedActivityForResult
        assertEquals(YandexAuthSdk.ACTION_LOGIN, oLogin.intent.action)
        shadowOf(oActivity).receiveResult(oLogin.intent, iResult, oData)
        AppRunner.fnIdle(1500)
        // The flag is true again once the request has finished, which lets a new request start.
        AppRunner.fnIdleUntil { oActivity.isFinishing && bYandexMusicTokenCanStart }
        assertTrue(oActivity.isFinishing)
        assertTrue(bYandexMusicTokenCanStart)
    }

    @Test
    fun yandexTokenRunsThePendingCommand() {
        fnStart()
        fnYandex(Activity.RESULT_OK, Intent().putExtra(YandexAuthSdk.EXTRA_TOKEN, "tok42"))
        AppRunner.fnIdleUntil { fnVar("YM_TOKEN") == "tok42" }
        assertEquals("tok42", fnVar("YM_TOKEN"))
        // No log line under the tag IPC --- may contain the token.
        assertTrue(ShadowLog.getLogsForTag("IPC ---").none { it.msg.contains("token") && it.msg.contains("tok42") })
    }

    @Test
    fun yandexCancelRunsNothingAndANewRequestStarts() {
        fnStart()
        fnYandex(Activity.RESULT_CANCELED, null)
        // A cancelled sign-in runs no pending command, and a new request still starts.
        assertEquals("", fnVar("YM_TOKEN"))
        val oIntent = fnStarted { fnRun("LOCAL:YANDEX_MUSIC") }
        assertEquals(YandexMusicActivity::class.java.name, oIntent?.component?.className)
    }
}
