/*
 * Tests PEDebug's debug level: how a stored level and the command-line option combine on load,
 * which check methods need which bits, and that the time line and stack traces are reported only
 * while debugging. Each test changes the static level, so the @After method sets it back to
 * disabled and saves it, which keeps later tests and later runs free of any stored value.
 */
package com.lorridor.configuration.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorridor.configuration.PEConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.UUID;

import org.eclipse.core.runtime.Platform;
import org.junit.After;
import org.junit.Test;

public class PEDebugTest
{
    @After
    public void reset()
    {
        PEDebug.setDebugLevel(PEDebug.DEBUG_DISABLED);
        PEDebug.saveSettings();
    }

    @Test
    public void storedLevelAndCommandLineOptionsMakeTheDebugLevel() throws Exception
    {
        // test.sh starts Eclipse with -PExCDE.
        PEDebug.loadSettings();
        // Set by loadSettings from the command-line option, not from the stored level.
        assertTrue(PEDebug.isCDEdebug());
        // Saves this level, clears it in memory and loads it again, so the checks below see only
        // what was stored plus what loading adds.
        PEDebug.setDebugLevel(PEDebug.DEBUG_FSL_INTERNAL | PEDebug.DEBUG_LOADING_PRJ_STATUS_MASK);
        PEDebug.saveSettings();
        PEDebug.setDebugLevel(PEDebug.DEBUG_DISABLED);
        PEDebug.loadSettings();
        // The preference keeps exactly the two flags, 1024 | 16 = 1040, under internal/debugLevel.
        assertEquals(1024 | 16, PEConfiguration.getPreferenceStorage().node("internal").getLong("debugLevel", 0));
        // 1040 | 1 = 1041: loading adds bit 1, which was not among the saved flags, on top of the
        // stored value.
        assertEquals(1024 | 16 | 1, PEDebug.getDebugLevel());
    }

    @Test
    public void flagsNeedTheirBits()
    {
        // These three bits on their own enable only the symbols-in-hints check; the
        // loading-status, clock-diagram, internal and CDE checks all stay false.
        PEDebug.setDebugLevel(PEDebug.DEBUG_LOADING_PRJ_STATUS_MASK | PEDebug.DEBUG_CLOCK_DIAGRAM_STATUS | PEDebug.DEBUG_SHOW_SYMBOLS_IN_HINTS);
        assertFalse(PEDebug.isDebugLoadingPrjStatus() || PEDebug.isDebugClockDiagramStatus() || PEDebug.isFSLdebug() || PEDebug.isCDEdebug());
        assertTrue(PEDebug.isDebugShowSymbolsInHints());
        // Adding DEBUG_FSL_INTERNAL turns on the loading-status, clock-diagram and internal checks
        // together.
        PEDebug.setDebugLevel(PEDebug.getDebugLevel() | PEDebug.DEBUG_FSL_INTERNAL);
        assertTrue(PEDebug.isDebugLoadingPrjStatus() && PEDebug.isDebugClockDiagramStatus() && PEDebug.isFSLdebug());
        // DISABLE_DEVELOPMENT_ERRORS alone does not count as internal debugging.
        PEDebug.setDebugLevel(PEDebug.DISABLE_DEVELOPMENT_ERRORS);
        assertFalse(PEDebug.isFSLdebug());
    }

    @Test
    public void timeAndStackTracesAreReportedOnlyWhenDebugging() throws Exception
    {
        // Standard output is captured because logCurrentTime prints there; the finally block
        // restores it even when an assertion fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            PEDebug.setDebugLevel(PEDebug.DEBUG_DISABLED);
            PEDebug.logCurrentTime();
            // Nothing is printed while debugging is disabled; the component-ids flag alone is
            // enough to print the time line.
            assertEquals("", printed.toString());
            PEDebug.setDebugLevel(PEDebug.DEBUG_SHOW_COMP_IDS_IN_HINTS);
            PEDebug.logCurrentTime();
            // The expected form is Current time: followed by a date, a time, then delta: N ms.,
            // with optional trailing whitespace such as a line end.
            assertTrue(printed.toString(), printed.toString().matches("Current time: \\d{4}-\\d\\d-\\d\\d [\\d:]+ delta: \\d+ ms\\.\\s*"));
        }
        finally
        {
            System.setOut(out);
        }
        String quiet = "quiet " + UUID.randomUUID();
        String logged = "logged " + UUID.randomUUID();
        // At this point the level is still DEBUG_SHOW_COMP_IDS_IN_HINTS from above, so this trace
        // must not reach the log; after DEBUG_FSL_INTERNAL is set, the next one must.
        PEDebug.printStackTraceForDebug(new RuntimeException(quiet));
        PEDebug.setDebugLevel(PEDebug.DEBUG_FSL_INTERNAL);
        PEDebug.printStackTraceForDebug(new RuntimeException(logged));
        String log = new String(Files.readAllBytes(Platform.getLogFileLocation().toFile().toPath()));
        assertFalse(log.contains(quiet));
        assertTrue(log.contains(logged));
    }
}
