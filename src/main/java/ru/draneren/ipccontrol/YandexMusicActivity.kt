/*
 * Runs the Yandex sign-in flow and hands the token to a pending command. onCreate starts sign-in
 * unless the activity is being re-created. onActivityResult extracts the token, replaces VALUE in
 * sPendingCommand, clears it and runs it one second later on the main looper. It then sets
 * bYandexMusicTokenCanStart back to true and finishes.
 */
package ru.draneren.ipccontrol

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import com.yandex.authsdk.YandexAuthException
import com.yandex.authsdk.YandexAuthLoginOptions
import com.yandex.authsdk.YandexAuthOptions
import com.yandex.authsdk.YandexAuthSdk

class YandexMusicActivity : ComponentActivity() {

    lateinit var context_:Context
    lateinit var sdk: YandexAuthSdk

    /**
     * Request code passed to startActivityForResult and checked in onActivityResult.
     */
    val REQUEST_LOGIN_SDK = 1

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i("IPC ---", "onActivityResult")

        if (requestCode == REQUEST_LOGIN_SDK) {

            try {
                val token = sdk.extractToken(resultCode, data)

                // A missing or empty token runs nothing, and sPendingCommand is kept.
                if (token != null && token.getValue().length > 0) {

                    Log.i("IPC ---", "Yandex music token received")

                    if( sPendingCommand.length > 0) {

                        /* "VALUE" in the pending command is replaced with the token */
                        val commandTxt = sPendingCommand.replace("VALUE", token.value, false)

                        // Cleared before scheduling so the command runs only once.
                        sPendingCommand = ""

                        Handler(Looper.getMainLooper()).postDelayed({
                            fnCmdExecute(commandTxt) }, 1000)
                    }
                }
            }
            catch (ex: YandexAuthException) {
                Log.e("IPC ---", "Error 1\n" + ex)
                // On a sign-in error the flag is set and the activity finishes here; execution
                // then continues, setting the flag and calling finish again below.
                bYandexMusicTokenCanStart = true
                finish()
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }

        bYandexMusicTokenCanStart = true

        finish()
    }

    //----------------------------------------------------------------------------------------------
    // onCreate
    //----------------------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        context_ = this

        sdk = YandexAuthSdk(context_, YandexAuthOptions(context_, true, 0))

        // A re-created activity waits for the sign-in it already started
        if (savedInstanceState == null) ActivityCompat.startActivityForResult(this, sdk.createLoginIntent(YandexAuthLoginOptions.Builder().build()), REQUEST_LOGIN_SDK, null)
    }
}
