/*
 * Handles the "IPCControlPush" local broadcasts sent by MyFirebaseMessagingService: each one shows
 * a long toast, starts MainActivity in a new task from appContext, then logs the intent.
 */
package ru.draneren.ipccontrol

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat

class PushBroadcastReceiver : BroadcastReceiver() 
{
    override fun onReceive(context: Context, intent: Intent)
    {
        Log.i("IPC ---", "SIP Object: Push received with app shut down -------------------")
        Toast.makeText(context, "Push received with app shut down", Toast.LENGTH_LONG).show()

        var oIntent = Intent(appContext, MainActivity::class.java)
        oIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ContextCompat.startActivity(appContext, oIntent, null)

        // getIntExtra gives 0 here for intents from handleNow, which carry only a message extra.
        Log.i("IPC ---", "SIP Object: notificationId: " + intent.getIntExtra("NOTIFICATION_ID", 0) + " intent: " + intent.toString() + " extras: " + intent.extras.toString())
    }
}
