/*
 * Checks variable substitution through fnStoreVar and fnGetVar, and the branches of fnCmdExecute,
 * on an app started without Demo. Each test gets a fresh activity from @Before, and fnRun idles
 * 100 ms after each command so posted work finishes before the asserts.
 */
package ru.draneren.ipccontrol

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The variable rules and the branches of fnCmdExecute, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class CommandTest {
    @Before
    fun start() {
        AppRunner.fnStart()
    }

    private fun fnRun(sCmd: String) {
        fnCmdExecute(sCmd)
        AppRunner.fnIdle(100)
    }

    @Test
    fun getVarResolvesNestedValuesAndFallsBackToTheDefault() {
        fnStoreVar("ROOM=Kitchen")
        fnStoreVar("TITLE={ROOM} light")
        // TITLE holds {ROOM}, which is resolved in turn: "{ROOM} light" becomes "Kitchen light".
        assertEquals("Kitchen light: on", fnGetVar("{TITLE}: on"))
        // An unknown name stays in braces when no default is given.
        assertEquals("{NONE} and {ROOM}", fnGetVar("{NONE} and {ROOM}"))
        // With a default, an unresolved name gives the default, here "".
        assertEquals("", fnGetVar("{NONE}", ""))
        // Text without braces comes back as it is, even when a default is given.
        assertEquals("x=1=2", fnGetVar("x=1=2", "default"))
        fnStoreVar("LOOP={LOOP}")
        // A variable that refers to itself gives the default instead of resolving forever.
        assertEquals("-", fnGetVar("{LOOP}", "-"))
    }

    @Test
    fun ifAndIifChooseTheirBranch() {
        fnRun("VAR:MODE=1")
        // IF takes the part after "|" as a then,else pair split at the comma; IIF takes two
        // branches split by "|".
        fnRun("IF:MODE=1|VAR:R=yes,VAR:R=no")
        assertEquals("yes", fnGetVar("{R}"))
        fnRun("IF:MODE=2|VAR:R=yes,VAR:R=no")
        assertEquals("no", fnGetVar("{R}"))
        fnRun("IIF:MODE!=1|VAR:R=a|VAR:R=b")
        assertEquals("b", fnGetVar("{R}"))
        fnRun("IIF:MODE!=2|VAR:R=a|VAR:R=b")
        assertEquals("a", fnGetVar("{R}"))
        // A condition without the separator runs the line as it is: the IF part fails, the rest runs
        fnRun("IF:MODE=1,VAR:R=plain")
        assertEquals("plain", fnGetVar("{R}"))
    }

    @Test
    fun severalCommandsRunAndPendingIsKept() {
        fnRun("VAR:A=1,VAR:B=2,PENDING:VAR:C=3")
        assertEquals("1", fnGetVar("{A}"))
        assertEquals("2", fnGetVar("{B}"))
        // PENDING keeps the rest of the line unrun in sPendingCommand, so C stays unset.
        assertEquals("{C}", fnGetVar("{C}"))
        assertEquals("VAR:C=3", sPendingCommand)
    }

    @Test
    fun varsetDropsAppendsAndReplaces() {
        fnRun("VAR:X=12")
        // "-" drops the last character (12 to 1), "+3" appends (1 to 13), and any other text
        // replaces the value.
        fnRun("LOCAL:VARSET=X|-")
        assertEquals("1", fnGetVar("{X}"))
        fnRun("LOCAL:VARSET=X|+3")
        assertEquals("13", fnGetVar("{X}"))
        fnRun("LOCAL:VARSET=X|7")
        assertEquals("7", fnGetVar("{X}"))
    }

    @Test
    fun evalIsComputedAndABadExpressionStays() {
        fnRun("VAR:N=EVAL(2+3*4)")
        assertEquals("14", fnGetVar("{N}"))
        // An expression that cannot be computed leaves the whole text unchanged.
        assertEquals("v=EVAL(-)", fnParseFunc("v=EVAL(-)"))
    }
}
