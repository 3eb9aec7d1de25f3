/*
 * Receives Firebase Cloud Messaging callbacks: a new token is Base64-encoded and saved as
 * PUSHTOKEN, and each message's CMD data entry runs on a worker thread. Creating the service
 * starts MainActivity and registers pushReceiver for local "IPCControlPush" broadcasts, which
 * onDestroy removes. When a message has a notification payload, handleNow sends that broadcast
 * from the main looper with the data entry text.
 */
package ru.draneren.ipccontrol

import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlin.concurrent.thread

/**
 * Set to true each time the messaging service is created; nothing in this file clears it.
 */
var bActivateFromPushMsg = false

class MyFirebaseMessagingService : FirebaseMessagingService() 
{
    private var broadcaster: LocalBroadcastManager? = null
    /**
     * One receiver instance per service, so onDestroy unregisters the same object that onCreate
     * registered.
     */
    private val pushReceiver = PushBroadcastReceiver()

    // See if we process the message immediately or we schedule a job in the future
    private val processLater = false

    override fun onCreate()
    {
        broadcaster = LocalBroadcastManager.getInstance(this)
        // The action must equal the one handleNow builds, or its broadcasts reach no receiver.
        broadcaster?.registerReceiver(pushReceiver, IntentFilter("IPCControlPush"))   // handleNow's broadcast
        Log.d("IPC ---", "MyFirebaseMessagingService onCreate: $broadcaster ------------------------")

        bShouldSwitchToMainAppLayout = false
        bActivateFromPushMsg = true

        val intent = Intent(this, MainActivity::class.java)
        // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity instead of stacking a new copy,
        // and NEW_TASK lets a service start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        ContextCompat.startActivity(appContext, intent, null)
    }

    override fun onDestroy()
    {
        broadcaster?.unregisterReceiver(pushReceiver)
        super.onDestroy()
    }

    override fun onNewToken(token: String)
    {
        super.onNewToken(token)
        Log.d("IPC ---", "MyFirebaseMessagingService onNewToken: New token received")
        // NO_WRAP leaves out line breaks, so every 3 bytes of token become 4 characters on one
        // line.
        sSettingsDeviceToken = Base64.encodeToString(token.toByteArray(), Base64.NO_WRAP)
        fnStoreVar("PUSHTOKEN=" + sSettingsDeviceToken)
        fnSaveVar("PUSHTOKEN", sSettingsDeviceToken)
    }	
	
    override fun onMessageReceived(remoteMessage: RemoteMessage)
    {
        super.onMessageReceived(remoteMessage)

        Log.d("IPC ---", "MyFirebaseMessagingService onMessageReceived: Msg title: " + remoteMessage.getNotification()?.getTitle() +
				              " Msg text: " + remoteMessage.getNotification()?.getBody() +
				              " From: " + remoteMessage.getFrom())

		// processLater is a constant false, so every message goes to handleNow.
		if (processLater) 
		{
	        Log.d("IPC ---", "MyFirebaseMessagingService executing schedule job ----------------------------------------------------------------------------------")
        } 
		else 
		{
            handleNow(remoteMessage)
        }
    }	

    private fun handleNow(remoteMessage: RemoteMessage)
    {
        val mainHandler = Handler(Looper.getMainLooper())
        Log.d("IPC ---", "MyFirebaseMessagingService handleNow: " + remoteMessage +
                " --- " + remoteMessage.getData().get("text") +
                " --- " + remoteMessage.getCollapseKey() +
                " --- " + remoteMessage.getData() +
                " --- " + remoteMessage.getFrom() +
                " --- " + remoteMessage.getMessageId() +
                " --- " + remoteMessage.getMessageType() +
                " --- " + remoteMessage.getNotification() +
                " --- " + remoteMessage.getRawData() +
                " --- " + remoteMessage.getSentTime())
        // The data entry CMD carries a command line to execute
        val sCmd:String = remoteMessage.getData()["CMD"].orEmpty()
        // orEmpty turns a missing CMD entry into "", so such messages run no command.
        if (sCmd.isNotEmpty())
        {
            Log.d("IPC ---", "MyFirebaseMessagingService handleNow fnCmdExecute line: " + sCmd)
            // The broadcast below does not wait for this thread, so the two may finish in either
            // order.
            thread { fnCmdExecute(sCmd) }
        }
        mainHandler.post(Runnable {
            // Data-only messages are not broadcast; the message extra is null when the data has no
            // text entry.
            if (remoteMessage.getNotification() != null) 
            {
                val intent = Intent("IPCControlPush")
                intent.putExtra("message", remoteMessage.getData().get("text"))	
                broadcaster?.sendBroadcast(intent)
            }
        })
    }
}
