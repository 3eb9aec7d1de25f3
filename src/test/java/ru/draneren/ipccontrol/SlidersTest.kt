/*
 * Robolectric tests that start the demo interface and drive its circular seek bar, vertical seek
 * bar and time pickers, both by touch and by commands. Each test starts through AppRunner.fnStart
 * and finds its widgets among the children of the first layout. It then feeds synthetic touch
 * sequences with fnDrag or sends commands with fnCmdExecute. Results are checked on the widgets
 * themselves (progress, picker text) and on the stored variables read back with fnGetVar, after
 * idling the main looper so queued work has run.
 */
package ru.draneren.ipccontrol

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.draneren.ipccontrol.NumberPicker.NumberPickerView

@RunWith(RobolectricTestRunner::class)
class SlidersTest {
    /**
     * Children of appContext.aLayouts[0] in child order; the finders below call single(), so they
     * throw unless exactly one circular bar, one vertical bar and one LinearLayout are there.
     */
    private fun fnViews(): List<View> = appContext.aLayouts[0].let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
    private fun fnCircle() = fnViews().filterIsInstance<CircularSeekBar>().single()
    private fun fnVertical() = fnViews().filterIsInstance<VerticalSeekBar>().single()
    /**
     * Pickers are found inside the one LinearLayout, and the tests take index 1 as the minutes
     * picker, so the order AppRunner.fnViews returns matters.
     */
    private fun fnPickers() = AppRunner.fnViews(fnViews().filterIsInstance<LinearLayout>().single()).filterIsInstance<NumberPickerView>()
    private fun fnText(p: NumberPickerView) = AppRunner.fnViews(p).filterIsInstance<EditText>().single().text.toString()

    /** A finger going down at the first point, through the others, and up at the last, 50 ms apart. */
    private fun fnDrag(v: View, vararg aPoints: Pair<Float, Float>) {
        val lDown = SystemClock.uptimeMillis()
        // Every event shares the down time lDown and its event time grows by 50 ms per index, so
        // five points span 0 to 200 ms; with a single point the first branch wins and only DOWN is
        // sent.
        aPoints.forEachIndexed { i, (fX, fY) ->
            val iAction = when (i) { 0 -> MotionEvent.ACTION_DOWN; aPoints.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            v.dispatchTouchEvent(MotionEvent.obtain(lDown, lDown + 50L * i, iAction, fX, fY, 0))
            AppRunner.fnIdle(50)
        }
        // The longer idle after release lets work posted on ACTION_UP, such as storing and sending
        // the value, finish before the caller asserts.
        AppRunner.fnIdle(500)
    }

    @Test
    fun circleDragStopsAtMaxAndSendsOnRelease() {
        AppRunner.fnStart(bDemo = true)
        val oCircle = fnCircle()
        // 90x90 ring from 7:30 clockwise to 4:30: top is half-way, the gap at the bottom holds the ends
        fnDrag(oCircle, 45F to 2F, 45F to 2F, 88F to 45F, 70F to 88F, 70F to 88F)
        // Passing the top and moving into the gap beyond the end clamps progress at 100, and the
        // release stores that value.
        assertEquals(100F, oCircle.progress)
        assertEquals("100", fnGetVar("{CIRCLE}"))
    }

    @Test
    fun verticalSliderDragsAlongItsHeight() {
        AppRunner.fnStart(bDemo = true)
        val oSlider = fnVertical()
        // 150 high, the track 20 in from each end: y 75 is half-way
        fnDrag(oSlider, 15F to 140F, 15F to 100F, 15F to 75F)
        // The track runs from y 20 to y 130, 110 px; y 75 is (75 - 20) / 110 = half of it, hence
        // 50.
        assertEquals(50, oSlider.progress)
        assertEquals("50", fnGetVar("{SLIDER_V}"))
    }

    @Test
    fun variablesMoveTheSliders() {
        AppRunner.fnStart(bDemo = true)
        fnCmdExecute("VAR:SLIDER_V=40,VAR:CIRCLE=30")
        // Commands are handled asynchronously, so the looper runs until both widgets show the new
        // values.
        AppRunner.fnIdleUntil { fnVertical().progress == 40 && fnCircle().progress == 30F }
        assertEquals(40, fnVertical().progress)
        assertEquals(30F, fnCircle().progress)
    }

    @Test
    fun serverValuesMoveTheSliders() {
        // Sliders.xml is loaded as the Portrait desktop, so the server-style values 1:SL#V and
        // 1:SL#C are expected to reach the two sliders.
        AppRunner.fnStart(bDemo = true, aSaved = mapOf("Portrait" to "LOCAL:DESKTOP=Sliders.xml"))
        fnCmdExecute("1:SL#V=40,1:SL#C=30", true)
        AppRunner.fnIdleUntil { fnVertical().progress == 40 && fnCircle().progress == 30F }
        assertEquals(40, fnVertical().progress)
        assertEquals(30F, fnCircle().progress)
    }

    @Test
    fun timePickerShowsTheTimeAValueSets() {
        AppRunner.fnStart(bDemo = true)
        fnCmdExecute("VAR:TIME=350")
        // 350 appears as 05 and 50: 350 minutes is 5 hours and 50 minutes.
        AppRunner.fnIdleUntil { fnPickers().map { fnText(it) } == listOf("05", "50") }
        assertEquals(listOf("05", "50"), fnPickers().map { fnText(it) })
    }

    @Test
    fun aDisabledTimePickerNeitherScrollsNorSends() {
        AppRunner.fnStart(bDemo = true)
        fnCmdExecute("VAR:TIME_DIS=1")
        // TIME is read only after the idle, so the drag is compared with whatever value the start
        // left.
        AppRunner.fnIdle(500)
        val sTime = fnGetVar("{TIME}")
        fnDrag(fnPickers()[1], 35F to 60F, 35F to 50F, 35F to 40F, 35F to 30F, 35F to 20F, 35F to 20F, 35F to 20F, 35F to 20F)
        assertEquals(sTime, fnGetVar("{TIME}"))
        // Both pickers still read 00, so the disabled pickers changed neither their text nor the
        // stored time.
        assertEquals(listOf("00", "00"), fnPickers().map { fnText(it) })
    }

    @Test
    fun timePickerScrollSendsTheChosenTime() {
        AppRunner.fnStart(bDemo = true)
        val oMinutes = fnPickers()[1]
        // Up by one row (27 px) beyond the 16 px touch slop
        fnDrag(oMinutes, 35F to 60F, 35F to 50F, 35F to 40F, 35F to 30F, 35F to 20F, 35F to 20F, 35F to 20F, 35F to 20F)
        // The minutes picker moved from 00 to 01, and TIME holds the total in minutes, here 1.
        assertEquals("1", fnGetVar("{TIME}"))
        assertEquals(listOf("00", "01"), fnPickers().map { fnText(it) })
    }
}
