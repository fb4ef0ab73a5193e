/*
 * These tests check MsfApi's helpers on this machine: the address lookups, running a local
 * command, reading settings.php, and LOG_Write's mapping from numeric levels to log4j levels. The
 * settings come from /home/MSF.
 */
package fr.cyrira.msf.mediaspeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

// Host names resolve through stubs/hosts (surefire's argLine) to what stubs/setup serves here
public class MsfApiTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own MsfApi.
     */
    private final MsfApi msf = new MsfApi();

    @Test
    public void addressesAreThisMachines() throws Exception {
        List<String> local = msf.GetMyLocalIps();
        assertFalse(local.isEmpty());
        // The loopback address must not be among the local addresses.
        assertFalse(local.toString(), local.contains("127.0.0.1"));
        assertEquals("127.0.0.1", msf.GetMediaspeechIp());
        assertEquals("127.0.0.1", msf.GetMyPublicIp());
    }

    @Test
    public void execCommandGivesTheOutputOrNothingWhenItFails() throws Exception {
        // The Java literal passes backslash-n to printf, which turns it into newlines, so the
        // expected output has three lines.
        assertEquals("a\na\nb\n", msf.ExecCommand("/tmp", "printf", new String[]{"a\\na\\nb\\n"}));
        // A non-zero exit gives "" even though "partial" was printed first.
        assertEquals("", msf.ExecCommand("/tmp", "bash", new String[]{"-c", "echo partial; exit 3"}));
    }

    @Test
    public void readsTheSettingsOrNamesTheMissingFile() throws Exception {
        // Property values keep the PHP right-hand side as written, quotes and semicolon included.
        assertEquals("\"mediaspeech\";", msf.ReadSettingsPhp("/home/MSF").getProperty("$activemq_queuename"));
        try {
            msf.ReadSettingsPhp("/nowhere");
            fail();
        } catch (FileNotFoundException e) {
            // The argument is a folder; the error message must name the settings.php looked for in
            // it.
            assertTrue(e.getMessage(), e.getMessage().contains("settings.php"));
        }
    }

    @Test
    public void logWriteLogsAtEachLevel() {
        // log4j.properties gives the root logger its console
        assertTrue(Logger.getRootLogger().getAllAppenders().hasMoreElements());
        List<Level> levels = new ArrayList<>();
        // The appender records only each event's level, in the order received.
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                levels.add(event.getLevel());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        Logger.getRootLogger().addAppender(appender);
        // Numbers 0 to 4 must map to DEBUG, INFO, WARN, ERROR and FATAL, in that order.
        for (int level = 0; level < 5; level++) {
            msf.LOG_Write("level " + level, level);
        }
        // The appender is removed before the assertion, so later logging in the same JVM isn't
        // recorded.
        Logger.getRootLogger().removeAppender(appender);
        assertEquals(Arrays.asList(Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR, Level.FATAL), levels);
    }
}
