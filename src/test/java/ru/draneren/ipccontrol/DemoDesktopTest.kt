package ru.draneren.ipccontrol

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DemoDesktopTest {
    @Test
    fun demoDesktopShowsItsObjects() {
        val oActivity = AppRunner.fnStart(bDemo = true)
        AppRunner.fnIdle(2000)
        println("SCREEN ${iSystemScreenWidth}x$iSystemScreenHeight status=$iSystemStatusBarHeight dir=${fnGetVar("{ResolutionDir}")} orient=$sCurrentOrientationDir")
        for (i in 0 until cFRAME_COUNT) {
            val l = oActivity.aLayouts[i]
            if (l.childCount == 0) continue
            println("LAYER $i loaded=${aFrames[i].bLoaded} x=${l.x} y=${l.y} w=${l.width} h=${l.height}")
            for (j in 0 until l.childCount) {
                val v = l.getChildAt(j)
                println("  ${v.javaClass.simpleName} x=${v.x} y=${v.y} w=${v.width} h=${v.height} vis=${v.visibility}")
            }
        }
        println(AppRunner.fnScreen())
    }
}
