/*
 * Starts the Demo interface and compares layer 0 of the desktop with Main.json. Each object other
 * than a Frame must have a visible child view of the expected class whose x, y, width and height
 * equal its four Position values. The wait polls until all positions appear and the first list has
 * two rows; the asserts then check them one by one, with the screen dump in each failure message.
 */
package ru.draneren.ipccontrol

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DemoDesktopTest {
    @Test
    fun demoDesktopShowsItsObjectsAtTheirPositions() {
        val oActivity = AppRunner.fnStart(bDemo = true)
        // Read from the same Demo tree that fnStart copies in, so the expected positions match the
        // loaded ones.
        val oMain = JSONObject(File("stubs/site/Demo/Demo/320x470/Portrait/Main.json").readText())
        // Every object but the frame shown at its Position, and the list's rows
        AppRunner.fnIdleUntil {
            // Each view becomes "x,y,w,h" in whole pixels, e.g. "10,20,100,40", the same form as
            // Position joined by commas.
            val l = oActivity.aLayouts[0]
            val aAt = (0 until l.childCount).map { l.getChildAt(it) }.filter { it.visibility == View.VISIBLE }
                .map { "${it.x.toInt()},${it.y.toInt()},${it.width},${it.height}" }
            oMain.keys().asSequence().map { oMain.getJSONObject(it) }.filter { it.getString("Object") != "Frame" }
                .all { o -> (0..3).joinToString(",") { o.getJSONArray("Position").getString(it) } in aAt } &&
                aFrames[0].aLists.getOrNull(0)?.aListRowsToShow?.size == 2
        }
        assertEquals("LOCAL:DESKTOP=Main.xml", fnGetVar("{Portrait}"))
        assertEquals("Portrait", sCurrentOrientationDir)
        assertTrue(aFrames[0].bLoaded)
        val lDesktop = oActivity.aLayouts[0]
        assertEquals(320, lDesktop.width)
        assertEquals(470, lDesktop.height)

        // Each object of Main.json has its own view on layer 0, at the Position it declares.
        val aViews = (0 until lDesktop.childCount).map { lDesktop.getChildAt(it) }
        for (sName in oMain.keys()) {
            val o = oMain.getJSONObject(sName)
            val sType = o.getString("Object")
            if (sType == "Frame") continue
            val aPos = o.getJSONArray("Position")
            val sWant = (0..3).joinToString(",") { aPos.getString(it) }
            // A Slider taller than it is wide is expected as VerticalSeekBar, e.g. width 40 and
            // height 200; any other Slider as SeekBar.
            val cClass: Class<out View> = when (sType) {
                "Txt" -> TextView::class.java
                "Slider" -> if (aPos.getInt(3) > aPos.getInt(2)) VerticalSeekBar::class.java else android.widget.SeekBar::class.java
                "Circle" -> CircularSeekBar::class.java
                "List" -> RecyclerView::class.java
                "Time" -> android.widget.LinearLayout::class.java
                else -> android.widget.ImageView::class.java  // Pic, RGB, Cam
            }
            assertTrue("$sName ($sType) at $sWant\n${AppRunner.fnScreen()}", aViews.any {
                it.javaClass == cClass && it.visibility == View.VISIBLE &&
                    "${it.x.toInt()},${it.y.toInt()},${it.width},${it.height}" == sWant
            })
        }
        // single() throws unless exactly one TextView is on the layer.
        assertEquals("Hello", aViews.filterIsInstance<TextView>().single().text.toString())
        assertEquals(1, aFrames[0].aPics.size)
        assertEquals(1, aFrames[0].aCams.size)
        assertEquals(2, aFrames[0].aLists[0].aListRowsToShow.size)
    }
}
