/*
 * Robolectric tests for the photo commands GETPHOTO, PIC and SETPHOTO, and for the app and system
 * LOCAL commands. The gallery picker and the permission prompts are answered through the shadow
 * activity's queue of requests started for a result. Each test runs a command, takes the next
 * request from that queue, checks its action and request code, and delivers a made-up result. The
 * outcome is then checked in frame views, in files under filesDir/IPC, in dialog messages and in
 * variables. Here fnStartDemo does not idle, so each test relies on fnRun's 300 ms idle or on
 * fnIdleUntil waits.
 */
package ru.draneren.ipccontrol

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.WindowManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The photo commands (GETPHOTO, PIC, SETPHOTO) with the host's picker, and the app and system LOCAL commands. */
@RunWith(RobolectricTestRunner::class)
class PhotoAndAppCommandsTest {
    private lateinit var oActivity: MainActivity
    /**
     * Both storage permissions are granted or denied on the application shadow before a photo
     * command runs; the permission test leaves them denied, so the app has to ask.
     */
    private val cREAD = Manifest.permission.READ_EXTERNAL_STORAGE
    private val cWRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE

    private fun fnStartDemo(aSaved: Map<String, String> = mapOf()) {
        oActivity = AppRunner.fnStart(bDemo = true, aSaved = aSaved)
    }

    @After
    fun fnStop() {
        AppRunner.oController.pause().stop().destroy()
        iCurrentDesktopLayerID = cFRAME_FRONT
    }

    /**
     * bFromSocket hands the command over as if it had arrived on the server connection; the scene
     * message in the system test needs this.
     */
    private fun fnRun(sCmd: String, bFromSocket: Boolean = false) {
        fnCmdExecute(sCmd, bFromSocket)
        AppRunner.fnIdle(300)
    }

    /**
     * Interface files live under filesDir/IPC, so paths such as Pics/Bg.png resolve against that
     * folder.
     */
    private fun fnIpc(sPath: String) = File(oActivity.filesDir, "IPC/$sPath")

    /** Answers the open pick request as the gallery would: a content Uri of a PNG of the given size and colour. */
    private fun fnPick(iWidth: Int, iHeight: Int, iColor: Int): Int {
        // nextStartedActivityForResult removes the request from the shadow's queue, so each pick
        // answers exactly one request.
        val oRequest = shadowOf(oActivity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, oRequest.intent.action)
        // A file:// Uri goes through a ParcelFileDescriptor, whose close needs java.io opened to Robolectric on JDK 17;
        // a gallery's content Uri without a provider here is read through openInputStream ("media" has Robolectric's own).
        val oUri = Uri.parse("content://com.example.gallery/images/1")
        // The bitmap is filled with a single colour, so a check of any pixel in any crop of it
        // expects that colour.
        val oPng = ByteArrayOutputStream().also { Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888).apply { eraseColor(iColor) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Whatever later opens this Uri through the content resolver reads these PNG bytes.
        shadowOf(oActivity.contentResolver).registerInputStream(oUri, ByteArrayInputStream(oPng.toByteArray()))
        // The result is delivered with the request's own intent, so it matches the pending
        // request. The request code is returned so the caller can check which target the pick was
        // for.
        shadowOf(oActivity).receiveResult(oRequest.intent, Activity.RESULT_OK, Intent().setData(oUri))
        AppRunner.fnIdle(300)
        return oRequest.requestCode
    }

    /**
     * fnBitmap fails with a cast error unless a bitmap is shown. fnPixel returns null instead, so
     * it can be polled inside fnIdleUntil before the picture arrives.
     */
    private fun fnBitmap(oDrawable: android.graphics.drawable.Drawable?) = (oDrawable as BitmapDrawable).bitmap
    private fun fnPixel(oDrawable: android.graphics.drawable.Drawable?, iX: Int, iY: Int) = (oDrawable as? BitmapDrawable)?.bitmap?.getPixel(iX, iY)

    /** Runs FRAME=Photo.xml and waits until layer 1 shows its background and the desktop's Btn its picture. */
    private fun fnOpenPhotoFrame() {
        fnRun("LOCAL:FRAME=Photo.xml")
        // Waits for the overlay's background and the desktop Btn picture to be bitmaps, because
        // the PIC tests compare and replace both.
        AppRunner.fnIdleUntil { aFrames[1].bLoaded && aFrames[1].viewMain.drawable is BitmapDrawable &&
            aFrames[0].aPics.firstOrNull { it.sPic == "Pics/Btn_0.png" }?.viewObj?.drawable is BitmapDrawable }
    }

    @Test
    fun getPhotoPutsThePickOnTheDesktopWritesItsFileAndRunsTheCommand() {
        fnStartDemo()
        shadowOf(oActivity.application).grantPermissions(cREAD, cWRITE)
        // Sets the photo for layer 0; the command after | runs only once the picture has been set,
        // and the next line shows it has not run yet.
        fnRun("LOCAL:GETPHOTO=0|VAR:PHOTO_DONE=1")
        assertEquals("{PHOTO_DONE}", fnGetVar("{PHOTO_DONE}"))
        // A 40x30 red picture, whose request code marks it as a pick for the frame background.
        assertEquals(cIMAGE_PICK_SAVE_TO_FRAME, fnPick(40, 30, Color.RED))
        AppRunner.fnIdleUntil { fnPixel(aFrames[0].viewBG.drawable, 5, 5) == Color.RED && fnGetVar("{PHOTO_DONE}") == "1" }
        assertEquals(Color.RED, fnBitmap(aFrames[0].viewBG.drawable).getPixel(5, 5))
        val oSaved = BitmapFactory.decodeFile(fnIpc("Pics/Bg.png").path)
        assertEquals(40, oSaved.width)
        // Checks the saved file's centre pixel within a tolerance rather than for exact equality.
        assertTrue(Color.red(oSaved.getPixel(20, 15)) > 240 && Color.green(oSaved.getPixel(20, 15)) < 16)
        assertEquals("1", fnGetVar("{PHOTO_DONE}"))
        // an answer without a picture shows the read error and changes nothing
        fnRun("LOCAL:GETPHOTO=0")
        val oRequest = shadowOf(oActivity).nextStartedActivityForResult
        // An OK result with no data Uri.
        shadowOf(oActivity).receiveResult(oRequest.intent, Activity.RESULT_OK, Intent())
        AppRunner.fnIdle(300)
        assertEquals("Image read error", shadowOf(AppRunner.fnDialog()!!).message)
        assertEquals(Color.RED, fnBitmap(aFrames[0].viewBG.drawable).getPixel(5, 5))
    }

    @Test
    fun picPhotoPutsThePickCroppedOnEveryPicAndFrameUsingTheTarget() {
        fnStartDemo()
        shadowOf(oActivity.application).grantPermissions(cREAD, cWRITE)
        fnOpenPhotoFrame()  // its background is the Btn picture too
        val oBtn = aFrames[0].aPics.first { it.sPic == "Pics/Btn_0.png" }
        // PHOTO as the source asks for a pick that replaces Pics/Btn_0.png everywhere it is used,
        // here the desktop Btn and the overlay background.
        fnRun("LOCAL:PIC=Pics/Btn_0.png|PHOTO")
        // A 300x50 blue picture, marked as a pick for the picture's users.
        assertEquals(cIMAGE_PICK_SAVE_TO_PIC, fnPick(300, 50, Color.BLUE))
        AppRunner.fnIdleUntil { fnPixel(oBtn.viewObj.drawable, 1, 1) == Color.BLUE && fnPixel(aFrames[1].viewMain.drawable, 1, 1) == Color.BLUE }
        val oShown = fnBitmap(oBtn.viewObj.drawable)
        // Each user receives a crop sized to itself; the Btn gets exactly its fWidth by fHeight.
        assertEquals(listOf(oBtn.fWidth.toInt(), oBtn.fHeight.toInt()), listOf(oShown.width, oShown.height))
        assertEquals(Color.BLUE, oShown.getPixel(1, 1))
        assertEquals(Color.BLUE, fnBitmap(aFrames[1].viewMain.drawable).getPixel(1, 1))
        // the file holds the last crop made: the frame's, the last user in layer order
        val oSaved = BitmapFactory.decodeFile(fnIpc("Pics/Btn_0.png").path)
        assertEquals(listOf(aFrames[1].fWidth.toInt(), aFrames[1].fHeight.toInt()), listOf(oSaved.width, oSaved.height))
    }

    @Test
    fun picCopiesAFileInsideTheInterfaceAndNothingFromOutside() {
        fnStartDemo()
        fnOpenPhotoFrame()
        val oBtn = aFrames[0].aPics.first { it.sPic == "Pics/Btn_0.png" }
        // Ov.png's top-left colour differs from the Btn's at the start, so a match after the copy
        // proves the copy happened.
        val iOv = BitmapFactory.decodeFile(fnIpc("Pics/Ov.png").path).getPixel(0, 0)
        assertNotEquals(iOv, fnBitmap(oBtn.viewObj.drawable).getPixel(0, 0))
        // Copies Ov.png over Btn_0.png, and every view using Btn_0.png reloads it.
        fnRun("LOCAL:PIC=Pics/Btn_0.png|Pics/Ov.png")
        AppRunner.fnIdleUntil { fnPixel(oBtn.viewObj.drawable, 0, 0) == iOv && fnPixel(aFrames[1].viewMain.drawable, 0, 0) == iOv }
        assertArrayEquals(fnIpc("Pics/Ov.png").readBytes(), fnIpc("Pics/Btn_0.png").readBytes())
        assertEquals(iOv, fnBitmap(oBtn.viewObj.drawable).getPixel(0, 0))
        assertEquals(iOv, fnBitmap(aFrames[1].viewMain.drawable).getPixel(0, 0))
        // Puts a readable file directly in filesDir, one level outside IPC, for the ../ cases
        // below.
        File(oActivity.filesDir, "x.png").writeBytes(fnIpc("Pics/Bg2.png").readBytes())
        // A source with ../ and a target with ../ both leave files as they were: Btn_0 still holds
        // Ov's bytes, and y.png is never created.
        fnRun("LOCAL:PIC=Pics/Btn_0.png|../x.png")
        fnRun("LOCAL:PIC=../y.png|Pics/Bg2.png")
        assertArrayEquals(fnIpc("Pics/Ov.png").readBytes(), fnIpc("Pics/Btn_0.png").readBytes())
        assertTrue(!File(oActivity.filesDir, "y.png").exists())
    }

    @Test
    fun setPhotoCopiesTheSourceOverTheLayerBackground() {
        // NEW_BG is a saved variable; the SETPHOTO argument {NEW_BG} expands to Pics/Bg2.png.
        fnStartDemo(mapOf("NEW_BG" to "Pics/Bg2.png"))
        // A Bg.png outside IPC, used by the refused ../Bg.png case below.
        File(oActivity.filesDir, "Bg.png").writeBytes(fnIpc("Pics/Ov.png").readBytes())
        // Copies the source over layer 0's background file, Pics/Bg.png, and shows it on the
        // layer.
        fnRun("LOCAL:SETPHOTO=0|{NEW_BG}")
        AppRunner.fnIdleUntil { fnPixel(aFrames[0].viewBG.drawable, 0, 0) == BitmapFactory.decodeFile(fnIpc("Pics/Bg2.png").path).getPixel(0, 0) }
        assertArrayEquals(fnIpc("Pics/Bg2.png").readBytes(), fnIpc("Pics/Bg.png").readBytes())
        val oBg2 = BitmapFactory.decodeFile(fnIpc("Pics/Bg2.png").path)
        assertEquals(oBg2.getPixel(0, 0), fnBitmap(aFrames[0].viewBG.drawable).getPixel(0, 0))
        // a source outside IPC/ copies nothing and says so
        fnRun("LOCAL:SETPHOTO=0|../Bg.png")
        assertTrue(shadowOf(AppRunner.fnDialog()!!).message.toString().startsWith("Picture set error. File copy error from "))
        assertArrayEquals(fnIpc("Pics/Bg2.png").readBytes(), fnIpc("Pics/Bg.png").readBytes())
    }

    /** The host's answer to the open permission request, delivered as the permission controller's result. */
    private fun fnAnswerPermission(iCode: Int, sPermission: String, iResult: Int) {
        val oRequest = shadowOf(oActivity).nextStartedActivityForResult
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, oRequest.intent.action)
        assertEquals(iCode, oRequest.requestCode)
        // The who string and the names and results extras follow the form in which the framework
        // returns a permission request, so the activity's permission callback receives iCode with
        // one permission and one result.
        shadowOf(oActivity).internalCallDispatchActivityResult("@android:requestPermissions:", iCode, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(sPermission))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(iResult)))
        AppRunner.fnIdle(200)
    }

    @Test
    fun refusedReadPermissionShowsItsMessageAndGrantedOnesOpenThePicker() {
        fnStartDemo()
        // Both permissions are denied first, so GETPHOTO has to ask for them.
        shadowOf(oActivity.application).denyPermissions(cREAD, cWRITE)
        fnRun("LOCAL:GETPHOTO=0")
        // A refused read permission shows its message, and no picker request follows.
        fnAnswerPermission(cPERMISSION_CODE_READ, cREAD, PackageManager.PERMISSION_DENIED)
        assertEquals("Permission to read files is not granted", shadowOf(AppRunner.fnDialog()!!).message.toString())
        assertNull(shadowOf(oActivity).nextStartedActivityForResult)
        // read granted: write is asked next, and granted the picker opens
        fnRun("LOCAL:GETPHOTO=0")
        // Read is asked first and write after it. Only once both are granted is the picker
        // started, with the frame request code.
        fnAnswerPermission(cPERMISSION_CODE_READ, cREAD, PackageManager.PERMISSION_GRANTED)
        fnAnswerPermission(cPERMISSION_CODE_WRITE, cWRITE, PackageManager.PERMISSION_GRANTED)
        assertEquals(cIMAGE_PICK_SAVE_TO_FRAME, shadowOf(oActivity).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun openAppViewsAUrlLaunchesAPackageAndNamesAnUnknownOne() {
        fnStartDemo()
        // A URL is opened with an ACTION_VIEW intent whose data is that URL.
        fnRun("LOCAL:OPENAPP=http://127.0.0.1/x")
        val oView = shadowOf(oActivity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, oView.action)
        assertEquals("http://127.0.0.1/x", oView.dataString)
        val oInfo = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.lamp"; name = "com.example.lamp.Main" } }
        // Installing the package and resolving its launcher activity lets the app find a launch
        // intent for it.
        shadowOf(oActivity.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.lamp" })
        shadowOf(oActivity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.lamp"), oInfo)
        fnRun("LOCAL:OPENAPP=com.example.lamp")
        assertEquals("com.example.lamp", shadowOf(oActivity).nextStartedActivity.component?.packageName)
        // An unknown package starts nothing and names the package in a message.
        fnRun("LOCAL:OPENAPP=com.example.none")
        assertNull(shadowOf(oActivity).nextStartedActivity)
        assertEquals("Application name not found: com.example.none", shadowOf(AppRunner.fnDialog()!!).message.toString())
    }

    @Test
    fun reconnectClosesTheServerSocketAndOpensANewOne() {
        val oServer = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        val aAccepted = CopyOnWriteArrayList<Socket>()
        // Accepts every connection into the list until the server closes, when accept throws and
        // the loop ends.
        thread(isDaemon = true) { try { while (true) aAccepted.add(oServer.accept()) } catch (e: Exception) {} }
        try {
            fnStartDemo(mapOf("PORT" to oServer.localPort.toString()))
            // Waits until the app reports a connection, then idles so that connection is the last
            // one accepted.
            AppRunner.fnIdleUntil { oIPCServer?.bConnected == true }
            AppRunner.fnIdle(1000)
            val iBefore = aAccepted.size
            // The app's current connection, with a 5 s read timeout so the end-of-stream check
            // below cannot block forever.
            val oOld = aAccepted.last().apply { soTimeout = 5000 }
            fnRun("LOCAL:RECONNECT")
            AppRunner.fnIdleUntil { aAccepted.size > iBefore }
            assertEquals(iBefore + 1, aAccepted.size)
            // Exactly one new connection was accepted, and reading the old one returns -1, meaning
            // the app closed it.
            assertEquals(-1, oOld.getInputStream().read())
        } finally { oServer.close() }
    }

    @Test
    fun systemCommandsDownloadSceneAutohideAndBackground() {
        fnStartDemo()
        fnRun("LOCAL:START_DOWNLOAD")
        // Demo mode has no interface name, so the download command shows this message.
        assertEquals("Enter interface name or use Demo", shadowOf(AppRunner.fnDialog()!!).message.toString())
        // Before any scene message arrives, SET_VX0 leaves VX0 unset.
        fnRun("LOCAL:SET_VX0")
        assertEquals("{VX0}", fnGetVar("{VX0}"))
        // A message arriving from the socket carries scene 5; SET_VX0 then copies 5 into VX0.
        fnRun("47001:V#SCEN=5", true)
        fnRun("LOCAL:SET_VX0")
        assertEquals("5", fnGetVar("{VX0}"))
        // Masks the window flags down to the keep-screen-on bit: AUTOHIDE=0 sets it and AUTOHIDE=1
        // clears it.
        val fnFlags = { oActivity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        fnRun("LOCAL:AUTOHIDE=0")
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, fnFlags())
        fnRun("LOCAL:AUTOHIDE=1")
        assertEquals(0, fnFlags())
        fnRun("LOCAL:GOBACKGROUND")
        // GOBACKGROUND finishes the activity.
        assertTrue(oActivity.isFinishing)
    }
}
