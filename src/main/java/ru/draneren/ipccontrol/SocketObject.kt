/*
 * Keeps one TCP connection to either the server (socket number 0) or a list source (positive
 * numbers) and moves text messages over it. The constructor resolves host and port, picks the
 * watchdog intervals for that kind, then calls open() and starts a once-a-second checker. open()
 * connects on an IO coroutine and stays in a read loop that splits framed messages and hands them
 * to fnCmdExecute or to matching lists. send() frames and encodes text on a dispatcher running one
 * task at a time. fnConnectionChecker() reconnects dropped sockets, sends watchdog messages and
 * restarts silent ones.
 */
package ru.draneren.ipccontrol

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Socket number 0 is the server connection; positive numbers belong to list objects and are
 * matched against their iListUniqueID.
 */
const val cSOCKET_SRV    = 0     // Сокет соединения с сервером

/* Connection flags and hosts */
var bDisconnectCommandExecuted: Boolean = false       // Флаг нажатия команды отключения от сервера.

/**
 * Built by the checker as the settings host name plus a dash and the last IPv4 octet, and accepted
 * as a message target in the server read loop.
 */
var sHostNameWithIP: String = ""                      // IP адрес или хост нейм сервера с которым мы пытаемся соединиться

var sSettingsHostName: String = ""                    // IP адрес или хост нейм сервера с которым мы пытаемся соединиться
                                                      // (для соединения из настроек)

/* Интервалы для watchdog */

var IWATCHDOG_LIST_RECEIVE_INT: Int = 0   /* Watchdog interval received commands from the list */
/**
 * Intervals in checker ticks, one per second; 0 turns that watchdog off.
 */
var IWATCHDOG_LIST_SEND_INT: Int = 0      /* Watchdog interval send commands from the list */
var IWATCHDOG_SERVER_RECEIVE_INT: Int = 0 /* Watchdog interval received data from the server */
var IWATCHDOG_SERVER_SEND_INT: Int = 0    /* Watchdog interval send data to the server */

class SocketObject(iSocketNumParam: Int, sIPParam: String, sPortParam: String) {
    var sIP = ""
    var sPort = ""
    var sEncoding = ""
    var bConnected = false
    var bWasConnected = false
    var bPushTokenSended = false
    private var bOpenInProgress = false
    private var bIsAnythingFromSocketReceived = false
    private val jobSocketOpen = CoroutineScope(Dispatchers.IO)
    private val jobSocketSend = CoroutineScope(Dispatchers.IO.limitedParallelism(1))  // one at a time: messages go in order
    private val jobConnectionChecker = CoroutineScope(Dispatchers.IO)
    private lateinit var tcpSocket: Socket
    private lateinit var streamDataOut: OutputStream
    private lateinit var streamDataIn: InputStream

    private var sSettingsSocketWatchdogMsg: String = ""
    private var iSecondsToSendConnectionCheckMsgToSocket: Int = 0
    private var iSecondsToWaitConnectionCheckMsgFromSocket: Int = 0
    var iSocketNum:Int = 0

    init {
        // Empty IP or port: the object stays unconnected
        if (sIPParam.isNotEmpty() && sPortParam.isNotEmpty()) {
        // The socket number and resolved address are stored only for non-empty parameters;
        // otherwise every field keeps its default.
        iSocketNum = iSocketNumParam
        sIP = fnGetVar(sIPParam)
        sPort = fnGetVar(sPortParam)

        bDisconnectCommandExecuted = false

        // Server and list sockets use separate watchdog intervals and messages; any other number
        // gets neither.
        when {
            iSocketNum == cSOCKET_SRV -> {
                iSecondsToSendConnectionCheckMsgToSocket = IWATCHDOG_SERVER_SEND_INT
                iSecondsToWaitConnectionCheckMsgFromSocket = IWATCHDOG_SERVER_RECEIVE_INT
                sSettingsSocketWatchdogMsg = fnGetVar("{SERVER_WD_SEND_MSG}", "")
            }
            iSocketNum > 0 -> {
                iSecondsToSendConnectionCheckMsgToSocket = IWATCHDOG_LIST_SEND_INT
                iSecondsToWaitConnectionCheckMsgFromSocket = IWATCHDOG_LIST_RECEIVE_INT
                sSettingsSocketWatchdogMsg = fnGetVar("{LIST_WD_SEND_MSG}", "")
            }
            else -> {
                iSecondsToSendConnectionCheckMsgToSocket = 0
                iSecondsToWaitConnectionCheckMsgFromSocket = 0
            }
        }

        if (sIP.isNotEmpty() && sPort.isNotEmpty()) {
            open()
            // The checker loop runs until destroy() cancels its scope, even while the socket is
            // down, so reconnecting needs no other trigger.
            jobConnectionChecker.launch {
                while (true) {
                    delay(1000)
                    fnConnectionChecker()
                }
            }
        }
        }
    }

    /**
     * Connects and then reads on an IO coroutine until the peer closes or close() runs; the
     * calling thread is never blocked. Connection failures reset the flags and, if the socket had
     * been up, request a local REFRESH once.
     */
    fun open() {
        if (sIP.isEmpty() || sPort.isEmpty()) return

        jobSocketOpen.launch {
            try {
                // bOpenInProgress keeps the checker from starting a second connect while this one,
                // with its 1000 ms timeout, is pending.
                bOpenInProgress = true
                tcpSocket = Socket()
                tcpSocket.connect(InetSocketAddress(sIP, sPort.toInt()), 1000)
                bOpenInProgress = false

                if (tcpSocket.isConnected) {
                    bConnected = true
                    bWasConnected = true
                    bDisconnectCommandExecuted = false
                    streamDataIn = tcpSocket.getInputStream()
                    streamDataOut = tcpSocket.getOutputStream()
                    // Counts as fresh traffic, so the receive watchdog does not fire on the first
                    // tick after connecting.
                    bIsAnythingFromSocketReceived = true

                    if (sHostNameWithIP.isEmpty()) sHostNameWithIP = sSettingsHostName

                    when {
                        iSocketNum == cSOCKET_SRV -> {
                            // The server and list encodings default to cp1251 when their settings
                            // are empty.
                            sEncoding = fnGetVar("{SERVER_ENCODING}", "cp1251")
                            Handler(Looper.getMainLooper()).post {
                                fnStoreVar("CONNECTION_STATE=1")
                            }
                            // Right after connecting, the server gets the connect message, then
                            // the watchdog message, then the local connect command and a REFRESH
                            // run.
                            if (fnGetVar("{SERVER_CONNECT}", "").isNotEmpty()) {
                                send(fnParseFunc(fnGetVar("{SERVER_CONNECT}")))
                            }
                            if (sSettingsSocketWatchdogMsg.isNotEmpty()) {
                                send(sSettingsSocketWatchdogMsg)
                            }
                            fnCmdExecute("{ConnectCommand}",false)
                            Log.i("IPC ---", "SocketObject: send REFRESH after connect")
                            fnCmdExecute("LOCAL${sServerDelimiter}REFRESH",false)
                        }

                        iSocketNum > 0 -> {
                            sEncoding = fnGetVar("{LIST_ENCODING}", "cp1251")
                        }
                    }

                    var sBuffer = ""

                    while (bConnected) {
                        try {
                            // The whole receive buffer is decoded, then take(bytesRead) keeps as
                            // many characters as bytes were read; with cp1251 that is one
                            // character per byte. An encoding outside the four names appends
                            // nothing.
                            val buffer = ByteArray(tcpSocket.getReceiveBufferSize())
                            val bytesRead = streamDataIn.read(buffer, 0, buffer.size)
                            if (bytesRead > 0) {
                                bIsAnythingFromSocketReceived = true
                                when {
                                    sEncoding.equals("cp1251", ignoreCase = true) -> sBuffer +=
                                        String(buffer, Charset.forName("windows-1251")).take(bytesRead)
                                    sEncoding.equals("utf8", ignoreCase = true) -> sBuffer +=
                                        String(buffer, Charset.forName("utf-8")).take(bytesRead)
                                    sEncoding.equals("utf16", ignoreCase = true) -> sBuffer +=
                                        String(buffer, Charset.forName("utf-16")).take(bytesRead)
                                    sEncoding.equals("utf32", ignoreCase = true) -> sBuffer +=
                                        String(buffer, Charset.forName("utf-32")).take(bytesRead)
                                }
                                // Text after the first NUL character is dropped from the buffer.
                                val iEnd = sBuffer.indexOf("\u0000")
                                if (iEnd != -1) {
                                    sBuffer = sBuffer.take(iEnd)
                                }
                            } else {
                                // A read of zero or fewer bytes ends the loop; the checker then
                                // sees bConnected false and reconnects.
                                bConnected = false
                                Log.e("IPC ---", "SocketObject: $bytesRead bytes received.")
                                continue
                            }
                        } catch (_: Exception) {}

                        // Messages are handled only once the buffer ends with the end symbol, so a
                        // message split across reads waits for the rest. Example with begin symbol
                        // '<' and end symbol '>': "<a><b>" loses its begin symbols to "a>b>" and
                        // splits into "a", "b" and an empty tail that is skipped.
                        if (iSocketNum == cSOCKET_SRV && sBuffer.endsWith(sServerEndSymbol)) {
                            for (msg in sBuffer.replace(sServerBeginSymbol, "").split(sServerEndSymbol)) {
                                if (msg.isEmpty()) continue
                                bConnected = true

                                // A watchdog reply is not executed; it only restarts the receive
                                // countdown.
                                if (msg == sSettingsSocketWatchdogMsg) {
                                    iSecondsToWaitConnectionCheckMsgFromSocket = IWATCHDOG_SERVER_RECEIVE_INT
                                    continue
                                }

                                try {
                                    val receivedCommandParts = msg.split(sServerDelimiter)
                                    // A server message must split into exactly three parts: a
                                    // target, then two parts that are rejoined with the delimiter
                                    // and executed. The target must be ALL, TS or one of this
                                    // device's host names; anything else is dropped.
                                    if (receivedCommandParts.size == 3) {
                                        if (receivedCommandParts[0] == "ALL" ||
                                            receivedCommandParts[0] == "TS" ||
                                            receivedCommandParts[0] == sSettingsHostName ||
                                            receivedCommandParts[0] == sHostNameWithIP
                                        ) {
                                            fnCmdExecute(
                                                fnReplaceInServer("${receivedCommandParts[1]}$sServerDelimiter${receivedCommandParts[2]}", true),
                                                true)
                                        }
                                    }
                                } catch (e: Exception) {
                                    // An exception while executing a message clears the connection
                                    // flags.
                                    bConnected = false
                                    bOpenInProgress = false
                                }
                            }
                            sBuffer = ""
                        } else if (iSocketNum > 0 && sBuffer.endsWith(sListEndSymbol)) {
                            // List messages use their own begin and end symbols but the same
                            // framing rule as server messages.
                            for (msg in sBuffer.replace(sListBeginSymbol, "").split(sListEndSymbol)) {
                                if (msg.isEmpty()) continue

                                if (msg == sSettingsSocketWatchdogMsg) {
                                    iSecondsToWaitConnectionCheckMsgFromSocket = IWATCHDOG_LIST_RECEIVE_INT
                                    continue
                                }

                                // On the UI thread: the list object may still be in creation, and its rows touch views
                                appContext.runOnUiThread {
                                    for (i in aFrames.indices) {
                                        for (j in aFrames[i].aLists.indices) {
                                            if (aFrames[i].aLists[j].iListUniqueID == iSocketNum) {
                                                aFrames[i].aLists[j].fnCmdExecuteList(fnReplaceInList(msg, true))
                                            }
                                        }
                                    }
                                }
                            }
                            sBuffer = ""
                        }
                    }
                }
            } catch (_: UnknownHostException) {
                // UnknownHostException and SocketTimeoutException are subclasses of IOException,
                // so all three handlers share one outcome: flags cleared, a REFRESH only if the
                // socket had been connected, and bWasConnected reset so it runs once.
                bConnected = false
                bOpenInProgress = false
                if (bWasConnected) {
                    fnCmdExecute("LOCAL${sServerDelimiter}REFRESH", false)
                }
                bWasConnected = false
            } catch (_: SocketTimeoutException) {
                bConnected = false
                bOpenInProgress = false
                if (bWasConnected) {
                    fnCmdExecute("LOCAL${sServerDelimiter}REFRESH",false)
                }
                bWasConnected = false
            } catch (_: IOException) {
                bConnected = false
                bOpenInProgress = false
                if (bWasConnected) {
                    fnCmdExecute("LOCAL${sServerDelimiter}REFRESH",false)
                }
                bWasConnected = false
            }
        }
    }

    fun send(sMsg: String) {
        // Messages are silently dropped while not connected; nothing is queued for later.
        if (!bConnected || sMsg.isEmpty()) return

        // Wraps the text in the list or server begin and end symbols after the matching replace
        // function, encodes it, writes and flushes. Unknown encodings fall back to windows-1251.
        jobSocketSend.launch {
            try {
                var sSend:String
                if (iSocketNum > 0) {
                    sSend = sListBeginSymbol + fnReplaceInList(sMsg,false) + sListEndSymbol

                    when{
                        sEncoding.equals("cp1251", ignoreCase = true) ->
                            sSend.toByteArray(Charset.forName("windows-1251")).also {
                                streamDataOut.write(it, 0, it.size)
                            }
                        sEncoding.equals("utf8", ignoreCase = true) ->
                            sSend.toByteArray(Charset.forName("utf-8")).also {
                                streamDataOut.write(it, 0, it.size)
                            }
                        sEncoding.equals("utf16", ignoreCase = true) ->
                            sSend.toByteArray(Charset.forName("utf-16")).also {
                                streamDataOut.write(it, 0, it.size)
                            }
                        sEncoding.equals("utf32", ignoreCase = true) ->
                            sSend.toByteArray(Charset.forName("utf-32")).also {
                                streamDataOut.write(it, 0, it.size)
                            }
                        else ->
                            sSend.toByteArray(Charset.forName("windows-1251")).also {
                                streamDataOut.write(it, 0, it.size)
                            }
                    }
                }
                else {
                    sSend = sServerBeginSymbol + fnReplaceInServer(sMsg,false) + sServerEndSymbol

                    when{
                        sEncoding.equals("cp1251", ignoreCase = true) ->
                            sSend.toByteArray(Charset.forName("windows-1251")).also {
                                streamDataOut.write(it, 0, it.size)
                            }
                        sEncoding.equals("utf8", ignoreCase = true) ->
                            sSend.toByteArray(Charset.forName("utf-8")).also {
                                streamDataOut.write(it, 0, it.size)
                            }
                        sEncoding.equals("utf16", ignoreCase = true) ->
                            sSend.toByteArray(Charset.forName("utf-16")).also {
                                streamDataOut.write(it, 0, it.size)
                            }
                        sEncoding.equals("utf32", ignoreCase = true) ->
                            sSend.toByteArray(Charset.forName("utf-32")).also {
                                streamDataOut.write(it, 0, it.size)
                            }
                        else ->
                            sSend.toByteArray(Charset.forName("windows-1251")).also {
                                streamDataOut.write(it, 0, it.size)
                            }
                    }
                }
                streamDataOut.flush()
            } catch (_: Exception) {
                // A failed write marks the socket as down, and the next checker tick reconnects
                // it.
                bConnected = false
            }
        }
    }

    fun close() {
        // For the server, the connection state is cleared on the main thread, and the disconnect
        // command runs only once per drop because of the shared flag; it is skipped during an
        // interface download.
        if (iSocketNum == cSOCKET_SRV) {
            Handler(Looper.getMainLooper()).post {
                fnStoreVar("CONNECTION_STATE=0")
            }
            if (!bDownloadInterfaceStarted && !bDisconnectCommandExecuted) {
                bDisconnectCommandExecuted = true
                fnCmdExecute("{DisconnectCommand}", false)
            }
            // Cleared so the push token is sent again after the next connect.
            bPushTokenSended = false
        }
        // Streams and socket are closed only when marked connected; closing them also ends a read
        // blocked in open().
        if (bConnected) {
            try {
                bConnected = false
                streamDataIn.close()
                streamDataOut.close()
                tcpSocket.close()
            } catch (_: Exception) {}
        }
        // A REFRESH runs once per lost connection, so views can show the disconnected state.
        if (bWasConnected) {
            fnCmdExecute("LOCAL${sServerDelimiter}REFRESH",false)
            bWasConnected = false
        }
    }

    /**
     * The scopes are cancelled first so no checker tick can reopen the socket, then close()
     * releases it.
     */
    fun destroy(){
        jobConnectionChecker.cancel()
        jobSocketOpen.cancel()
        jobSocketSend.cancel()
        close()
    }

    /**
     * Runs once a second and only while the app is on screen and no interface download is in
     * progress.
     */
    private fun fnConnectionChecker()
    {
        if (bAppOnScreen && !bDownloadInterfaceStarted) {
            // A down socket that is not already connecting is closed and reopened on each tick
            // until it connects.
            if (!bConnected && !bOpenInProgress) {
                if (iSocketNum == cSOCKET_SRV) {
                    Handler(Looper.getMainLooper()).post {
                        fnStoreVar("CONNECTION_STATE=0")
                    }
                    if (!bDisconnectCommandExecuted) {
                        bDisconnectCommandExecuted = true
                        fnCmdExecute("{DisconnectCommand}", false)
                    }
                }

                // Rebuild the host name from the current IPv4 address and reconnect
                val sHostMask = fnGetIpv4HostAddress()
                if (sHostMask.isNotEmpty()) {
                    sHostNameWithIP = sSettingsHostName + "-" + sHostMask.substringAfterLast(".")
                    fnStoreVar("FULLHOSTNAME=$sHostNameWithIP")
                    close()
                    open()
                } else {
                    // With no IPv4 address, the socket only closes, and the next tick tries again.
                    close()
                }
            }
            else if (bConnected) {
                if (iSocketNum == cSOCKET_SRV) {
                    if (bSettingsEnablePUSH && !bPushTokenSended) {
                        val sPushToken = fnGetVar("{PUSHTOKEN}", "")
                        val sServerToken = fnGetVar("{SERVER_PUSHTOKEN}", "")
                        if (sServerToken.isNotEmpty() && sPushToken.isNotEmpty()) {
                            Log.i("IPC ---", "ConnectionChecker: send push " +
                                    "token to server ip $sIP port $sPort")
                            send(sServerToken)
                            // Marked sent only if the socket is still up, so a drop before this
                            // point retries on a later tick.
                            bPushTokenSended = bConnected
                        }
                    }

                    // The send countdown starts at the interval, so with IWATCHDOG_SERVER_SEND_INT
                    // 5 it goes 5, 4, 3, 2, 1, 0 and the message goes out on the sixth tick, then
                    // every six ticks.
                    if (IWATCHDOG_SERVER_SEND_INT > 0) {
                        if (iSecondsToSendConnectionCheckMsgToSocket > 0) {
                            iSecondsToSendConnectionCheckMsgToSocket--
                        }
                        else {
                            send(sSettingsSocketWatchdogMsg)
                            iSecondsToSendConnectionCheckMsgToSocket = IWATCHDOG_SERVER_SEND_INT
                        }
                    }
                    // The receive countdown drops only on ticks with no incoming data since the
                    // previous tick; on reaching zero the socket is closed and reopened. Only a
                    // watchdog reply reloads it.
                    if (IWATCHDOG_SERVER_RECEIVE_INT > 0 && !bIsAnythingFromSocketReceived) {
                        if (iSecondsToWaitConnectionCheckMsgFromSocket > 0) {
                            iSecondsToWaitConnectionCheckMsgFromSocket--
                        } else {
                            close()
                            open()
                        }
                    }
                }
                else if (iSocketNum > 0) {
                    if (IWATCHDOG_LIST_SEND_INT > 0) {
                        if (iSecondsToSendConnectionCheckMsgToSocket > 0)
                        {
                            iSecondsToSendConnectionCheckMsgToSocket--
                        } else {
                            send(sSettingsSocketWatchdogMsg)
                            iSecondsToSendConnectionCheckMsgToSocket = IWATCHDOG_LIST_SEND_INT
                        }
                    }
                    if (IWATCHDOG_LIST_RECEIVE_INT > 0 && !bIsAnythingFromSocketReceived) {
                        if (iSecondsToWaitConnectionCheckMsgFromSocket > 0) {
                            iSecondsToWaitConnectionCheckMsgFromSocket--
                        } else {
                            close()
                            open()
                        }
                    }
                }
            }
            // Cleared after every tick so the next tick sees only data that arrived in between.
            bIsAnythingFromSocketReceived = false
        }
    }
}
