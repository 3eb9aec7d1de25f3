/*
 * Runs the app's single activity: it builds a layered full-screen layout, follows the activity
 * lifecycle, and rebuilds the interface through fnStartApp on first start and on each
 * configuration change. A ConnectivityManager callback closes and reopens the server, list and
 * camera connections whenever the network changes. A Timer thread uploads the battery level once a
 * minute. Gallery picks and storage permission answers come back through onActivityResult and
 * onRequestPermissionsResult. Most state lives in package-level variables shared with the rest of
 * the program, and appContext must be set in onCreate before any of the other paths run.
 */
package ru.draneren.ipccontrol

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageDecoder
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.firebase.FirebaseApp
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.thread
import ru.draneren.ipccontrol.databinding.NumberPickerBinding

/**
 * Set to the activity in the first onCreate, and used as the context for views, settings and the
 * receiver registration.
 */
lateinit var appContext    : MainActivity

// Conditional compilation for debug messages
const val cDEEP_LOG_Interface    = false  // Interface messages
const val cDEEP_LOG_DataHandling = false  // Data handling messages
const val cDEEP_LOG_Modules      = false  // Other modules messages

// Conditional compilation for object messages
const val cDEEP_LOG_CamObject    = false
const val cDEEP_LOG_FrameObject  = false
const val cDEEP_LOG_PicObject    = false
const val cDEEP_LOG_RgbObject    = false
const val cDEEP_LOG_TextObject   = false
const val cDEEP_LOG_TPickerObject= false
const val cDEEP_LOG_SliderObject = true
const val cDEEP_LOG_ListObject   = false
const val cDEEP_LOG_SocketObject = false

/**
 * A top-level variable, so it lasts as long as the process and outlives any single activity
 * instance. It is false only until the first onCreate, and a later onCreate reads it to skip
 * one-time setup.
 */
var bShouldSwitchToMainAppLayout: Boolean = false

var bYandexMusicTokenCanStart: Boolean = true

var iUniqueListObjectID = 1000

/**
 * Filled in onStart with the device language code, with "ru" changed to "Rus". The code compares
 * it with "Rus" to choose between the Russian and English message texts.
 */
var sDeviceLocale : String = ""

// Application common names
const val cAPP_NAME = "IPC Control"

/**
 * Owns the window, the frame layers, the network callback and the battery timer. Lifecycle
 * callbacks move sockets, brightness and interface downloads between on-screen and off-screen
 * states.
 */
@SuppressLint("NewApi", "UnspecifiedImmutableFlag")
class MainActivity : Activity() {

    /**
     * Built and cancelled at once in onCreate, so the lateinit is always initialized before other
     * code reaches it.
     */
    lateinit var dialogShortcutToClose: AlertDialog
    lateinit var bindingForNumberPicker: NumberPickerBinding
    lateinit var lAppLayout: ConstraintLayout
    lateinit var edMessageBoxEditText: EditText
    private lateinit var requestBuilder: NetworkRequest.Builder
    lateinit var cmGlobal: ConnectivityManager

    /**
     * Set in onPause and cleared at the end of onResume. While it is set, onStart does not rebuild
     * the interface, and onResume knows it must restart the brightness timer.
     */
    var bAppPaused: Boolean = false
    /**
     * Holds cFRAME_COUNT full-size layers, filled in onCreate. aShadows[i] is added just before
     * aLayouts[i], so it draws under it.
     */
    var aLayouts: MutableList<ConstraintLayout> = ArrayList()
    var aShadows: MutableList<ConstraintLayout> = ArrayList()

    /**
     * False until the first network callback arrives. That first event only sets it and leaves the
     * sockets alone, and every event after it closes or reopens them.
     */
    var bReachabilityStarted: Boolean = false

    /**
     * The sticky ACTION_BATTERY_CHANGED intent, read for EXTRA_LEVEL and EXTRA_SCALE by the timer
     * and by fnStartApp.
     */
    var batteryStatus: Intent? = null
    /**
     * Cancelled and replaced in onCreate so that only one upload schedule runs.
     */
    var tBatteryStateTimer: Timer = Timer()

    /**
     * Maps each network event to a mode: 0 means no usable network, 1 means WiFi and 2 means any
     * other transport. It publishes the mode as NETWORK_STATE and keeps the connections in step
     * with it.
     */
    private val oNetworkCallback = object: ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            Log.i("Reachability", "onAvailable!")

            // A null result means the network's capabilities cannot be read, and it is handled the
            // same as having no network.
            val networkCapabilities = cmGlobal.getNetworkCapabilities(network)

            if (networkCapabilities == null) {
                Log.e("Reachability", "Error getting network parameters")

                // The callback does not run on the main thread, so the variable store is posted to
                // the main looper.
                Handler(Looper.getMainLooper()).post {
                    fnStoreVar("NETWORK_STATE=0")
                }

                iNetworkConnectionMode = 0
                // The first event after registration only marks reachability as started. Later
                // events close the sockets, because the addresses they used may be gone.
                if (bReachabilityStarted) {
                    Log.i("Reachability", "Network reachability. Closing sockets")
                    fnCloseSockets()
                } else {
                    bReachabilityStarted = true
                }

            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {

                // Sockets are closed first and then reopened, so that each connection binds again
                // on the new network.
                Log.i("Reachability", "Network connectivity via WiFi")

                Handler(Looper.getMainLooper()).post {
                    fnStoreVar("NETWORK_STATE=1")
                }

                iNetworkConnectionMode = 1
                if (bReachabilityStarted) {
                    Log.i("Reachability", "Network reachability. Closing sockets")

                    fnCloseSockets()
                    fnOpenSockets()
                } else {
                    bReachabilityStarted = true
                }

            } else {

                // Any network that has capabilities but no WiFi transport lands here and is
                // reported as mode 2.
                Log.i("Reachability", "Network connectivity via Cellular")

                Handler(Looper.getMainLooper()).post {
                    fnStoreVar("NETWORK_STATE=2")
                }

                iNetworkConnectionMode = 2
                if (bReachabilityStarted) {
                    Log.i("Reachability", "Network reachability. Closing sockets")

                    fnCloseSockets()
                    fnOpenSockets()
                } else {
                    bReachabilityStarted = true
                }
            }
        }

        override fun onLost(network: Network) {
            Log.i("Reachability", "Network connectivity is lost")

            // Another network is still up (WiFi and mobile data both on): go on through it
            val oRemaining = cmGlobal.activeNetwork
            // When one of two networks drops, for example WiFi while mobile data stays up, the
            // remaining active network is handled as newly available. The sockets then move to it
            // instead of staying closed.
            if (oRemaining != null && oRemaining != network) {
                onAvailable(oRemaining)
                return
            }

            Handler(Looper.getMainLooper()).post {
                fnStoreVar("NETWORK_STATE=0")
            }

            iNetworkConnectionMode = 0
            if (bReachabilityStarted) {
                Log.i("Reachability", "Network reachability. Closing sockets")

                fnCloseSockets()
            } else {
                bReachabilityStarted = true
            }
        }
    }

    /**
     * On the first call it sets up the window, the layers, Firebase, the battery timer and the
     * saved brightness. A later call on a recreated activity only runs fnStartApp.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Avoid re-initializing app on new configuration change
        if (bShouldSwitchToMainAppLayout) {
            Log.i("IPC ---", "onCreate. Device configuration changed. Restart app ==========================================================================================================")

            // The one-time setup in the else branch is skipped here, so appContext, the layers and
            // the timer stay as the first instance set them.
            fnStartApp()
        } else {
            bShouldSwitchToMainAppLayout = true
            Log.i("IPC ---", "onCreate. Start one time only ------------------------")
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

            // Records the status bar height from each insets dispatch and consumes the insets, so
            // child views get no further insets.
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView()) { v: View, windowInsets: WindowInsetsCompat ->
                val insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
                iSystemStatusBarHeight = insets.top

                // Returning CONSUMED stops the insets from padding the layers, which keeps them
                // drawn edge to edge.
                WindowInsetsCompat.CONSUMED
            }

            FirebaseApp.initializeApp(this)

            // Must come before the layouts are created, because they are built with appContext.
            appContext = this
            bServerCommandsActive = false

            aLayouts.clear()
            aShadows.clear()
            lAppLayout = ConstraintLayout(appContext)
            lAppLayout.setBackgroundColor(Color.BLACK)
            // Frame layers: shadow i under layout i, each full size
            repeat(cFRAME_COUNT) {
                aShadows.add(ConstraintLayout(appContext))
                aLayouts.add(ConstraintLayout(appContext))
                // Views are added in shadow, layout order for each index. Frame i+1 therefore
                // draws over frame i, and every shadow sits directly under its own layout.
                lAppLayout.addView(aShadows[it], ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT))
                lAppLayout.addView(aLayouts[it], ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT))
            }
            setContentView(lAppLayout)

            // Keeps the system from applying forced dark colours over the black background and the
            // interface pictures.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                lAppLayout.setForceDarkAllowed(false)
            }

            // Shortcut window
            dialogShortcutToClose = AlertDialog.Builder(appContext).create()
            // The dialog is created only to initialize the lateinit field, and it is dismissed
            // straight away.
            appContext.dialogShortcutToClose.cancel()

            // Get the sticky battery state intent
            val batteryFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // Passing a null receiver returns the current sticky battery intent without
            // registering anything.
            batteryStatus = appContext.registerReceiver(null, batteryFilter)

            // Reset timer for uploading battery state to remote server
            tBatteryStateTimer.cancel()
            // A cancelled Timer cannot take new tasks, so a fresh one is made before scheduling.
            tBatteryStateTimer = Timer()
            // The first run has no delay and later runs repeat every 60000 ms on the Timer's own
            // thread, not on the main thread.
            tBatteryStateTimer.schedule(object : TimerTask() {
                override fun run() {

                    // The sticky broadcast holds the current level
                    batteryStatus = appContext.registerReceiver(null, batteryFilter)
                    // Collect data to upload to remote server
                    val level: Int? = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                    val scale: Int? = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                    // The percentage is level * 100 / scale. For example, level 150 and scale 200
                    // give 15000 / 200.0 = 75.0, which is stored as 75.
                    val batteryPct: Float? = level?.times(100)?.div(scale!!.toFloat())

                    Log.i("IPC ---", "BatteryState Thread " + batteryPct?.toInt() + " %")

                    // Updates the BATTERY variable so that later lookups, including
                    // {SERVER_BATTERY}, can use the new value.
                    fnStoreVar("BATTERY=" + batteryPct?.toInt()) // update system variables

                    val sBattery = fnGetVar("{SERVER_BATTERY}")
                    // Sent only when a server object exists and the lookup returns something other
                    // than the placeholder text itself.
                    if (oIPCServer != null && sBattery != "{SERVER_BATTERY}") {
                        oIPCServer?.send(sBattery)
                    }

                }
            }, 0, 60000)

            // Transparent bars, together with the cutout mode below, let the layers reach the
            // screen edges and the display cutout area.
            this.getWindow().setNavigationBarColor(Color.TRANSPARENT)
            this.getWindow().setStatusBarColor(Color.TRANSPARENT)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                this.getWindow().attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }

            // Keeps the user's brightness so that fnRestoreScreenBrightness can bring it back. A
            // value of 0 is used when the setting cannot be read.
            savedScreenBrightness = Settings.System.getInt(appContext.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 0)

            Log.i("IPC ---", "onCreate: end")

        }
    } // onCreate

    /**
     * Opens the YandexMusicActivity screen on top of this activity.
     */
    fun fnStartYM() {
        val intent = Intent(this, YandexMusicActivity::class.java)
        startActivity(intent)
    }

    /**
     * Handles the gallery image pick. It decodes the chosen image and copies it to ARGB_8888, then
     * places it into a frame background or into matching pictures. It saves the image as a JPEG
     * under filesDir/IPC and finally runs any pending command. Read errors and write errors each
     * show their own localized message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        var sGalleryPickedImage = ""

        // A cancelled pick or an answer without data leaves everything unchanged, including any
        // pending command.
        if (resultCode == Activity.RESULT_OK && data != null) {
            val selectedImage = data.data
            var oBitmapRead: Bitmap? = null

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val oImageSource: ImageDecoder.Source? = selectedImage?.let {
                        ImageDecoder.createSource(applicationContext.getContentResolver(), it) }
                    // If there is no image URI the source is null and the !! throws. The catch
                    // below then reports it as a read error.
                    oBitmapRead = oImageSource?.let { ImageDecoder.decodeBitmap(it) }!!
                } else {
                    oBitmapRead = MediaStore.Images.Media.getBitmap(contentResolver, selectedImage)
                }
            } catch (exc: Exception) {
                // No picture in the answer, or one that does not decode
                Log.e("IPC ---", "onActivityResult: read image error\n" + exc)
                fnMessageBox(if (sDeviceLocale == "Rus") "Ошибка чтения изображения" else "Image read error")
            }

            // The block runs only when decoding succeeded. A read error skips the save and the
            // pending command.
            oBitmapRead?.let {
                try {

                    // Process
                    var oBmpImage: Bitmap? = it.copy(Bitmap.Config.ARGB_8888, false)

                    // Save to file set from dialog
                    if (requestCode == cIMAGE_PICK_SAVE_TO_FRAME && iLayerToSetBackgroundPictureFromDialog != -1) {
                        // The file is named after the chosen frame's sPicBG, and the layer index
                        // is reset to -1 so the next pick does not reuse it.
                        sGalleryPickedImage = appContext.filesDir.toString() + "/IPC/" +
                                aFrames[iLayerToSetBackgroundPictureFromDialog].sPicBG
                        oBmpImage?.let { aFrames[iLayerToSetBackgroundPictureFromDialog].fnSetBackgroundImage(it) }
                        iLayerToSetBackgroundPictureFromDialog = -1

                        // Save to any file existing in interface run-time if it is has particular name
                    } else if (requestCode == cIMAGE_PICK_SAVE_TO_PIC) {
                        // This target name is set elsewhere. Every frame background and every
                        // picture object whose file name matches it receives the new image.
                        sGalleryPickedImage = appContext.filesDir.toString() + "/IPC/" + sSavePickImageFromGalleryTo

                        // Frames whose sPicBG matches get the bitmap cut to their fWidth by
                        // fHeight through fnRescaleAndCroppBitmap.
                        for (iFrameCtrWithDesiredBitmap in aFrames.indices) {
                            if (aFrames[iFrameCtrWithDesiredBitmap].sPicBG.equals(sSavePickImageFromGalleryTo) && oBmpImage != null) {
                                oBmpImage = fnRescaleAndCroppBitmap(
                                    oBmpImage,
                                    aFrames[iFrameCtrWithDesiredBitmap].fWidth,
                                    aFrames[iFrameCtrWithDesiredBitmap].fHeight)
                                aFrames[iFrameCtrWithDesiredBitmap].fnSetBackgroundImage(oBmpImage)
                            }

                            // Rescale Pic if it is inside layer
                            if (aFrames[iFrameCtrWithDesiredBitmap].aPics.size > 0) {
                                for (iObject in aFrames[iFrameCtrWithDesiredBitmap].aPics.indices) {
                                    if (aFrames[iFrameCtrWithDesiredBitmap].aPics[iObject].sPic.equals(sSavePickImageFromGalleryTo)) {

                                        // Clears the shared picture cache so that the updated
                                        // picture is not served from a stale entry.
                                        aPicStorage.clear();

                                        oBmpImage = oBmpImage?.let { fnRescaleAndCroppBitmap(it, aFrames[iFrameCtrWithDesiredBitmap].aPics[iObject].fWidth, aFrames[iFrameCtrWithDesiredBitmap].aPics[iObject].fHeight) }

                                        // Both the normal image and the pressed image are
                                        // replaced, so the picture looks the same in either state.
                                        aFrames[iFrameCtrWithDesiredBitmap].aPics[iObject].aPics[0] = oBmpImage
                                        aFrames[iFrameCtrWithDesiredBitmap].aPics[iObject].aPicsH[0] = oBmpImage

                                        aFrames[iFrameCtrWithDesiredBitmap].aPics[iObject].updateIn("")

                                    }
                                }
                            }

                        } // for iFrameCtrWithDesiredBitmap

                        sSavePickImageFromGalleryTo = "";
                    }

                    // Save picture to storage
                    val fPictureFile = File(sGalleryPickedImage)
                    // An existing file is deleted before writing, so the new JPEG replaces it
                    // completely.
                    if (fPictureFile.exists()) {
                        fPictureFile.delete()
                    }
                    // The file is written at JPEG quality 100, and use closes the stream even when
                    // compress throws.
                    FileOutputStream(fPictureFile).use { fos ->
                        oBmpImage?.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                        fos.flush()
                    }

                    // The pick mode is reset only after a successful save. A write error leaves it
                    // and sPendingCommand unchanged.
                    iTypeOfPickImageFromGallery = 0

                    // A command stored before the pick is run once, after the image is saved, and
                    // then cleared so that it does not run again.
                    if (sPendingCommand.length > 0) {
                        fnCmdExecute(sPendingCommand)
                        sPendingCommand = "" // clear after
                    }

                } catch (exc: Exception) {
                    Log.e("IPC ---", "onActivityResult: write file error\n" + exc)
                    fnMessageBox(
                        if (sDeviceLocale == "Rus")
                            "Ошибка записи изображения $sGalleryPickedImage"  else
                            "Image write error to $sGalleryPickedImage")
                }

            }
        }
    }

    /**
     * Scales the bitmap to cover a toWidth by toHeight box while keeping its aspect ratio, then
     * cuts a box of that size out of the middle. For example, 400x300 into 200x200 scales to
     * 266x200, then crops at x 33, y 0. Likewise, 300x600 into 200x200 scales to 200x400, then
     * crops at x 0, y 100.
     */
    private fun fnRescaleAndCroppBitmap(bm: Bitmap, toWidth: Float, toHeight: Float): Bitmap {
        var scaledBitmap: Bitmap
        // Get bitmap original size
        val imgWidth = bm.width
        val imgHeight = bm.height
        var scaledWidth: Int = toWidth.toInt()
        // This first tries fitting by width. The height follows from the image ratio, so 400x300
        // at width 200 gives a height of 150.
        var scaledHeight: Int = (toWidth / imgWidth.toFloat() * imgHeight.toFloat()).toInt()

        // Scale by height if the height is too small
        if (scaledHeight < toHeight) {
            // When the fitted height falls short of the box, the image is fitted by height
            // instead, which makes the width overshoot. For example, 300 * (200 / 300) gives 200
            // for the height, and 400 * (200 / 300) gives 266 for the width.
            scaledWidth = (imgWidth.toFloat() * (toHeight / imgHeight.toFloat())).toInt()
            scaledHeight = toHeight.toInt()
        }

        // Make scaling
        scaledBitmap = Bitmap.createScaledBitmap(bm, scaledWidth, scaledHeight, true)

        // Generate actual cropped bitmap to return
        val xCrop: Int
        val yCrop: Int
        // The longer side is always centred. The shorter side is offset only when it is larger
        // than the box, and otherwise starts at 0.
        if (scaledBitmap.width > scaledBitmap.height) {
            xCrop = ((scaledBitmap.width / 2) - (toWidth / 2)).toInt()
            yCrop = if (scaledBitmap.height > toHeight) {
                ((scaledBitmap.height / 2) - (toHeight / 2)).toInt()
            } else 0
        } else {
            xCrop = if (scaledBitmap.width > toWidth) {
                ((scaledBitmap.width / 2) - (toWidth / 2)).toInt()
            } else 0
            yCrop = ((scaledBitmap.height / 2) - (toHeight / 2)).toInt()
        }

        // Integer division in the offsets means an odd size leans one pixel to the left or top.
        scaledBitmap = Bitmap.createBitmap(scaledBitmap, xCrop, yCrop, toWidth.toInt(), toHeight.toInt())

        return scaledBitmap
    }

    /**
     * Chains the storage permission requests: granting read leads to a write request, and granting
     * write opens the gallery. Any refusal shows a localized message and ends the chain.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Check user permission result
        if (requestCode == cPERMISSION_CODE_READ) {
            val result = permissions.size
            var granted: Boolean

            // Each requested permission is checked against its own grant result, and only
            // READ_EXTERNAL_STORAGE is acted on here.
            for (i in 0 until result) {
                granted = grantResults[i] == PackageManager.PERMISSION_GRANTED
                val permission = permissions[i]
                if (permission == Manifest.permission.READ_EXTERNAL_STORAGE) {
                    if (!granted) {
                        Log.i("IPC ---", "onRequestPermissionsResult: cPERMISSION_CODE_READ PERMISSION_NOT_GRANTED")

                        fnMessageBox(
                                if (sDeviceLocale == "Rus")
                                    "Нет прав доступа для чтения файлов" else
                                    "Permission to read files is not granted")

                    } else {
                        Log.i("IPC ---", "onRequestPermissionsResult: cPERMISSION_CODE_READ PERMISSION_GRANTED")
                        // The answer to this request comes back through this method under
                        // cPERMISSION_CODE_WRITE.
                        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), cPERMISSION_CODE_WRITE);
                    }
                }
            }
        } // read permission

        // Check user permission result
        if (requestCode == cPERMISSION_CODE_WRITE) {
            val result = permissions.size
            var granted: Boolean

            for (i in 0 until result) {
                granted = grantResults[i] == PackageManager.PERMISSION_GRANTED
                val permission = permissions[i]
                if (permission ==Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                    if (!granted) {
                        Log.i("IPC ---", "onRequestPermissionsResult: cPERMISSION_CODE_WRITE PERMISSION_NOT_GRANTED")
                        fnMessageBox(
                                if (sDeviceLocale == "Rus")
                                    "Нет прав доступа для записи файлов" else
                                    "Permission to write files is not granted")

                    } else {
                        // Both permissions are now held, so the gallery pick that started the
                        // chain goes ahead.
                        Log.i("IPC ---", "onRequestPermissionsResult: cPERMISSION_CODE_WRITE PERMISSION_GRANTED")

                        // Jump to pick from gallery
                        pickImageFromGallery()
                    }
                }
            }
        } // write permission
    }

    /**
     * Reads the locale on every start, so a language change takes effect the next time the
     * activity is shown.
     */
    override fun onStart() {
        Log.i("IPC ---", "onStart")
        super.onStart()

        sDeviceLocale = Locale.getDefault().language // get current device locale

        // Only Russian is mapped. Every other language keeps its two-letter code, and the messages
        // for those languages fall back to English.
        if (sDeviceLocale == "ru") {
            sDeviceLocale = "Rus"
        }

        // On first launch bAppPaused is still false, so the interface is built here. After a
        // return from the background, onPause has set the flag, so the interface is not rebuilt,
        // and onResume then clears the flag.
        if (!bDownloadInterfaceStarted && !bAppPaused) {
            fnStartApp()
        }

        Log.i("IPC ---", "onStart: end")

    } // onStart

    /**
     * Marks the app as off screen, saves the desktop scroll and zoom position, and closes every
     * connection.
     */
    override fun onStop() {

        Log.i("IPC ---", "onStop")
        super.onStop()

        bAppOnScreen = false

        // The value -10000.0 marks a position that was never set, and such values are not saved.
        if (fPreviousDesktopScrollPositionX != -10000.0f) {
            fnSaveVar("DesktopX", fPreviousDesktopScrollPositionX.toString())
        }
        if (fPreviousDesktopScrollPositionY != -10000.0f) {
            fnSaveVar("DesktopY", fPreviousDesktopScrollPositionY.toString())
        }
        if (fPreviousDesktopZoom != -10000.0f) {
            fnSaveVar("DesktopZ", fPreviousDesktopZoom.toString())
        }

        // Cameras and sockets stay closed while the activity is not visible, and onRestart opens
        // them again.
        fnCloseSockets()

        Log.i("IPC ---", "onStop: end")
    }

    /**
     * Runs only after onStop, so it reopens exactly what onStop closed.
     */
    override fun onRestart() {
        Log.i("IPC ---", "onRestart")
        super.onRestart()

        // Cameras connect only while the app is on screen; onStart and onResume follow at once.
        bAppOnScreen = true
        // Cameras reconnect through updateIn, and they need bAppOnScreen to be true before this
        // call.
        fnOpenSockets()

        Log.i("IPC ---", "onRestart: end")
    }

    /**
     * Gives back the normal brightness, stops the screen-hide timer, marks an interface download
     * as cancelled and checks for a new version file.
     */
    override fun onPause() {

        Log.i("IPC ---", "onPause")

        super.onPause()

        bAppOnScreen = false
        // Read by onStart and onResume so that the return from this pause can be told apart from
        // the first launch.
        bAppPaused = true

        // The brightness timer runs only when a screen-hide time is set, so there is nothing to
        // stop otherwise.
        if (iXML_SCREENHIDETIME > 0) {

            fnRestoreScreenBrightness()
            tBrightnessTimer.cancel()
        }

        // The download is not stopped here. The flag only tells onResume to start it again from
        // the beginning.
        if (bDownloadInterfaceStarted) {
            bDownloadInterfaceProcessCancelled = true
        }

        // Check for new version
        fnCheckVersionFile(false)

        Log.i("IPC ---", "onPause: end")

    }

    /**
     * Either restarts an interface download that a pause interrupted, or shows any pending update
     * question and restarts the brightness timer.
     */
    override fun onResume() {

        Log.i("IPC ---", "MainActivity onResume")
        super.onResume()

        bAppOnScreen = true

        // Both flags together mean the download was running when the app left the screen, so it is
        // restarted for the same client name.
        if (bDownloadInterfaceStarted && bDownloadInterfaceProcessCancelled) {

            bDownloadInterfaceStarted = false

            // Closes any open message boxes before the download starts again.
            fnMessageBox("CLOSE", "CLOSE")
            // The 100 ms delay lets the close request take effect before the download begins.
            Handler(Looper.getMainLooper()).postDelayed({
                fnDownloadInterface(sClientNameForDownload)
            }, 100)

        } else {

            // The flag is cleared before asking, so the question is shown only once per request.
            // The text comes from {MSG_ASK_UPDATE}, with the Russian default used when that
            // variable is unset.
            if (bShouldAskForInterfaceUpdate) {
                bShouldAskForInterfaceUpdate = false
                fnMessageBox("CLOSE", "CLOSE")    // Force close all previous possible message boxes
                fnMessageBox(
                        fnGetVar("{MSG_ASK_UPDATE}", "На сайте доступна новая версия интерфейса.\nЗагрузить?"),
                        cDIALOG_NEW_INTERFACE)
            }

            // The timer is restarted only on the way back from a pause. It is not started on first
            // launch here.
            if (bAppPaused && iXML_SCREENHIDETIME > 0) {
                fnSetBrightnessTimer()
            }
        }

        // Cleared last, after onStart and the checks above have read it.
        if (bAppPaused) {
            bAppPaused = false
        }

        Log.i("IPC ---", "onResume: end")

    } // onResume

    /**
     * Opens the server connection and each list socket that is not connected, then asks every
     * camera in every frame to update itself.
     */
    private fun fnOpenSockets() {
        if (oIPCServer != null) {
            // The inner check runs only when oIPCServer is non-null, so the !! holds.
            if (oIPCServer?.bConnected!! == false) {
                oIPCServer?.open()
            }
        }

        var iCtr: Int
        iCtr = 0
        // Index loops read size on every pass and do not use an iterator over the lists.
        while (iCtr < aListSockets.size) {
            if (aListSockets[iCtr].bConnected == false) {
                aListSockets[iCtr].open()
            }
            iCtr++
        }

        iCtr = 0
        // Cameras are refreshed through updateIn and are not reconnected directly.
        while (iCtr < aFrames.size) {
            var iCameraCounter = 0
            while (iCameraCounter < aFrames[iCtr].aCams.size) {
                aFrames[iCtr].aCams[iCameraCounter].updateIn()
                iCameraCounter++
            }
            iCtr++
        }
    }

    /**
     * Closes the server connection and each connected list socket, then disconnects every camera
     * in every frame. Connections that are already closed are skipped.
     */
    private fun fnCloseSockets() {
        if (oIPCServer != null) {
            if (oIPCServer?.bConnected == true) {
                oIPCServer?.close()
            }
        }

        // Some sockets from aListSockets
        var iCtr: Int
        iCtr = 0;
        while (iCtr < aListSockets.size) {
            if (aListSockets[iCtr].bConnected) {
                aListSockets[iCtr].close()
            }
            iCtr++
        }

        // Close cameras
        iCtr = 0;
        while (iCtr < aFrames.size) {
            var iCameraCounter = 0
            while (iCameraCounter < aFrames[iCtr].aCams.size) {
                aFrames[iCtr].aCams[iCameraCounter].disconnect()
                iCameraCounter++
            }
            iCtr++
        }
    } // fnCloseSockets


    override fun onDestroy() {
        Log.i("IPC ---", "onDestroy")
        super.onDestroy()

        // A re-created activity registers its own callback in fnStartApp
        if (::cmGlobal.isInitialized) cmGlobal.unregisterNetworkCallback(oNetworkCallback)
        // Clears the shared system variables after the network callback is unregistered.
        fnCleanSystemVariables()

        Log.i("IPC ---", "onDestroy: end")

    }

    /**
     * Rebuilds the whole interface for the new orientation, unless an interface download is
     * running.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        Log.i("IPC ---", "onConfigurationChanged")
        super.onConfigurationChanged(newConfig)

        // While a download runs, rebuilding would interfere with it, so the change is ignored.
        if (bDownloadInterfaceStarted) {
           return
        }

        // The name is used by the orientation checks in fnStartApp to choose between the landscape
        // and portrait interface variants.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            println("Screen orientation is Landscape")
            if(sCurrentOrientationDir != "Landscape") {
                sCurrentOrientationDir = "Landscape"
            }

            fnStartApp()

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == Configuration.ORIENTATION_UNDEFINED) {

            // An undefined orientation is handled as portrait.
            println("Screen orientation is Portrait")

            if (sCurrentOrientationDir != "Portrait") {
                sCurrentOrientationDir = "Portrait"
            }

            fnStartApp()
        }

        Log.i("IPC ---", "onConfigurationChanged: end")
    }

    /**
     * Reapplies the status bar mode each time the window gains focus, because dialogs and system
     * panels can change it.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {

        Log.i("IPC ---", "onWindowFocusChanged")
        super.onWindowFocusChanged(hasFocus)

        if(hasFocus) {
            // A value of "1" shows the status bar, and any other value, including an empty one,
            // hides it.
            if (sSettingsStatusBarStyle != "1") {
                fnHideStatusBar()
            } else {
                fnShowStatusBar()
            }
        }
    }

    private fun setWindowFlag(bits: Int, on: Boolean) {
        val win = getWindow()
        val winParams = win.attributes
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        win.attributes = winParams
    }

    /**
     * Hides the system bars, and they come back briefly when the user swipes from the screen edge.
     */
    fun fnHideStatusBar() {

        var decorView: View = this.getWindow().getDecorView()

        val oHandler = Handler(Looper.getMainLooper())
        // Posted to the main looper so that it can be called from any thread.
        oHandler.post {

            // API 30 and above use the insets controller, and older versions use the deprecated
            // system UI flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsControllerCompat(this@MainActivity.window, this@MainActivity.window.decorView).apply {
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.systemBars())
            }

                Log.i("IPC ---", "fnHideStatusBar API >= 30")

            } else {
                // IMMERSIVE_STICKY together with the hide flags keeps the bars hidden after a
                // swipe shows them for a moment.
                decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }

            // Layout code reads this value as the top offset, and here it is set to 0 whether or
            // not the system has hidden the bar yet.
            iSystemStatusBarHeight = 0 // Assume status bar is hidden
        } // Post
    } // fnHideStatusBar

    /**
     * Makes the status bar see-through and lets the content draw beneath it.
     */
    @Suppress("DEPRECATION")
    private fun setStatusBarTransparent(activity : Activity, v: View) {
        val w: Window = activity.window
        w.statusBarColor = Color.TRANSPARENT
        // With false, the window no longer pads the content for the system bars, so the layers run
        // under the status bar.
        WindowCompat.setDecorFitsSystemWindows(w, false)
    }

    /**
     * Shows the status bar and hides the navigation bar. iStyle sets the colour of the status bar
     * icons on API 30 and above.
     */
    fun fnShowStatusBar(iStyle: Int = 1) {

        val oHandler = Handler(Looper.getMainLooper())
        oHandler.post {
            val decorView = this.window.decorView;
            setStatusBarTransparent(this, decorView);

            // if API >= 30
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The swipe behaviour applies to the hidden navigation bar.
                WindowInsetsControllerCompat(
                    this@MainActivity.window,
                    this@MainActivity.window.decorView
                ).apply {
                    systemBarsBehavior =
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    show(WindowInsetsCompat.Type.statusBars())
                    hide(WindowInsetsCompat.Type.navigationBars())
                    // Styles 1 and 3 give light icons for a dark background, and style 2 gives
                    // dark icons for a light background. Any other value leaves the icon colour
                    // unchanged.
                    when (iStyle) {
                        1 -> {
                            WindowInsetsControllerCompat(
                                this@MainActivity.window,
                                this@MainActivity.window.decorView
                            ).run {
                                isAppearanceLightStatusBars = false
                            }
                        }
                        2 -> {
                            WindowInsetsControllerCompat(
                                this@MainActivity.window,
                                this@MainActivity.window.decorView
                            ).run {
                                isAppearanceLightStatusBars = true
                            }
                        }
                        3 -> {
                            WindowInsetsControllerCompat(
                                this@MainActivity.window,
                                this@MainActivity.window.decorView
                            ).run {
                                isAppearanceLightStatusBars = false
                            }
                        }
                    }
                }

            } else {
                // Before API 30 only the navigation bar is hidden. The status bar stays visible
                // because SYSTEM_UI_FLAG_FULLSCREEN is not set.
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )
            }

        } // Post
    } /// fnShowStatusBar

    /**
     * Rebuilds the interface from the start. It reads the screen metrics, resets and recalculates
     * the system variables, publishes the host and device identity, and sets the orientation. It
     * then checks brightness access, starts network monitoring once per activity, and looks up the
     * server IP when it is unknown.
     */
    fun fnStartApp() {

        Log.i("IPC ---", "fnStartApp: start")

        fnGetDisplayMetrics()

        fnCleanSystemVariables()

        // Returns "OK" when the screen is supported and "Error" when the client code is missing.
        // Any other value is the unsupported resolution text, which is put into the message below.
        var sScreenResolution = fnSetSystemVariables(false) // Redefine form size based on screen resolution

        // With no usable setup the user is asked for a client code, and the rest of the start is
        // skipped.
        if (sScreenResolution == "Error") {
            fnAskUserForClientCode()
            return
        } else {
            // An unsupported resolution shows a message with a retry dialog and stops the start
            // here.
            if (sScreenResolution != "OK") {
                fnMessageBox(
                        if (sDeviceLocale == "Rus")
                            "Вашего устройства с разрешением экрана $sScreenResolution нет в списке поддерживаемых"
                        else
                            "Your device with screen resolution $sScreenResolution is not in defined device list",cDIALOG_DOWNLOAD_RETRY)

                return; // App not allowed to start
            }
        }

        // The host name defaults to "TSM" when {HOSTNAME} is unset.
        sSettingsHostName = fnGetVar("{HOSTNAME}", "TSM")
        val sIpv4Address = fnGetIpv4HostAddress()
        if (sIpv4Address.isNotEmpty()) {
            sHostNameWithIP = sSettingsHostName + "-" + sIpv4Address.substringAfterLast(
                ".")
        } else {
            sHostNameWithIP = sSettingsHostName
        }
        fnStoreVar("FULLHOSTNAME=$sHostNameWithIP")

        // ID and UUID both start with the manufacturer and model. ID ends with the build ID, and
        // UUID ends with the ANDROID_ID from secure settings.
        sDeviceID = Build.ID
        sDeviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        val sAndroidId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        fnStoreVar("ID=" + sDeviceModel + " " + sDeviceID)
        fnStoreVar("UUID=" + sDeviceModel + " " + sAndroidId)
        // fnCleanSystemVariables emptied BATTERY, which the battery timer stores once a minute
        batteryStatus?.let { fnStoreVar("BATTERY=" + (it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / it.getIntExtra(BatteryManager.EXTRA_SCALE, -1).toFloat()).toInt()) }

        // Sets up the orientation folders before the screen rotation, which relies on them.
        fnCheckOrientationDirsAvailability()
        fnRotateScreenToAppropriateOrientation()

        // Screen hiding changes the system brightness, so it needs the WRITE_SETTINGS access.
        if (iXML_SCREENHIDETIME > 0) {
            // Without that access a message is shown after 500 ms, and the cDIALOG_WRITEACCESS
            // dialog that follows leads the user to grant it.
            if (!Settings.System.canWrite(appContext)) {
                Handler(Looper.getMainLooper()).postDelayed({
                    fnMessageBox(
                        if (sDeviceLocale == "Rus")
                            "В следующем окне разрешите доступ приложению IPC Control для записи параметра ScreenHideTime"
                        else
                            "In next dialog please grant access for IPC Control app to write ScreenHideTime parameter", "Access forbidden", cDIALOG_WRITEACCESS)
                }, 500)

            } else {
                // A saved brightness under 20 is raised to 50 and applied, so that restoring it
                // later does not leave the screen almost dark.
                if (savedScreenBrightness < 20) {
                    savedScreenBrightness = 50
                    fnRestoreScreenBrightness()
                }
            }
        }

        // The callback is registered once for each activity instance. On later rebuilds the last
        // known mode is only published again, because the variables were just cleared.
        if (!bReachabilityStarted) {

            cmGlobal = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            this.requestBuilder = NetworkRequest.Builder();
            cmGlobal.registerNetworkCallback(this.requestBuilder.build(), oNetworkCallback);

        } else {
            // Posted like the callback's stores, so it takes effect after the current start
            // finishes.
            Handler(Looper.getMainLooper()).post {
                fnStoreVar("NETWORK_STATE=" + iNetworkConnectionMode.toString())
            }
        }

        // "{IP}" - default value for IP defined in PagePanel.list
        if (fnGetVar("{IP}") == "{IP}") {
            // When {IP} is still unset, an IP search runs on a background thread after a 500 ms
            // pause, so that the start can finish first.
            thread {
                Thread.sleep( 500 )
                // The command has the form LOCAL, then sServerDelimiter, then SEARCH_IP=IP-{PORT},
                // and it is passed to fnCmdExecute like any other command.
                fnCmdExecute("LOCAL" + sServerDelimiter + "SEARCH_IP=IP-{PORT}")
            }
        }
    } // fnStartApp

    // Register network callback to monitor connection state
    private fun fnNetworkReachability() {

        Log.i("MainActivity", "fnNetworkReachability")

        cmGlobal.registerNetworkCallback(this.requestBuilder.build(), oNetworkCallback)
    }



} // class MainActivity
