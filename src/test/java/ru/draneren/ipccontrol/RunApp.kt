package ru.draneren.ipccontrol

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs the app under Robolectric (the host) and prints its screen.
 * mvn -q test -Dtest=RunApp [-Drun.seconds=5] [-Drun.site=http://127.0.0.1:8080/]
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        val sSite = System.getProperty("run.site")
        AppRunner.fnStart(aSaved = if (sSite.isNullOrEmpty()) mapOf() else mapOf("SITE" to sSite))
        AppRunner.fnIdle((System.getProperty("run.seconds") ?: "5").toLong() * 1000)
        println(AppRunner.fnScreen())
    }
}
