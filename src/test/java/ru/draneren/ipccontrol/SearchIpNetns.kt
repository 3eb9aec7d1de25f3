package ru.draneren.ipccontrol

import android.content.Context
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * SEARCH_IP scans the device's /24: run only inside the network namespace that .ci/run makes
 * (loopback up, dummy interface 10.77.0.1/24); not named *Test, so the plain test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
class SearchIpNetns {
    private val oServer = ServerSocket(0, 50, InetAddress.getByName("10.77.0.1"))

    @After
    fun fnStop() {
        AppRunner.oController.pause().stop().destroy()
        oServer.close()
    }

    @Test
    fun searchIpFindsTheServerSavesItsAddressAndConnects() {
        // The start reaches only 127.0.0.1, where nothing listens on this port
        AppRunner.fnStart(bDemo = true, aSaved = mapOf("PORT" to oServer.localPort.toString()))
        assertEquals("not in the namespace of .ci/run", "10.77.0.1", fnGetIpv4HostAddress())
        fnCmdExecute("LOCAL:SEARCH_IP=IP-${oServer.localPort}")
        AppRunner.fnIdleUntil(10000) { fnGetVar("{IP}") == "10.77.0.1" && AppRunner.fnDialog() == null }
        assertEquals("10.77.0.1", fnGetVar("{IP}"))
        assertEquals("10.77.0.1", RuntimeEnvironment.getApplication().getSharedPreferences(cPREFS_NAME, Context.MODE_PRIVATE).getString("IP", ""))
        // The frame's server "{IP}":"{PORT}" is rebuilt on the found address, without a restart
        AppRunner.fnIdleUntil { oIPCServer?.bConnected == true }
        assertEquals("10.77.0.1", oIPCServer?.sIP)
        assertEquals(true, oIPCServer?.bConnected)
    }
}
