/*
 * These tests run transcription.execute and align with local execution, against /home/MSF or a
 * temporary home built here. They check the exit code, the worker's result file and the log named
 * after the IdProcess under <home>/tmp: <id>.java.log for execute and <id>.msf.log for align. The
 * log helper polls because the text may not be in the log yet when the call returns.
 */
package fr.cyrira.msf.mediaspeech;

import static fr.cyrira.mediaspeech.msfamqinterface.AppTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;

// The worker run directly, as /home/MSF's settings (stubs/setup) name it
public class TranscriptionTest {

    /**
     * The time prefix keeps this run's ids and log names apart from earlier runs.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis());

    // the log once it holds the text (5 s at most)
    private static String log(Path file, String text) throws InterruptedException, IOException {
        String read = "";
        // It polls 50 times at 100 ms (5 s) and returns the last text read even when the text
        // never came, so the failing assertion shows it.
        for (int i = 0; i < 50 && !read.contains(text); i++) {
            Thread.sleep(100);
            read = Files.exists(file) ? Files.readString(file) : "";
        }
        return read;
    }

    @Test
    public void executeGivesTheWorkersExitCodeAndLogsItsOutput() throws Exception {
        Path audio = Files.write(Files.createTempFile("audio", ".wav"), new byte[5]);
        // modelbuilder needs five more keys than the common request.
        JSONObject model = request("modelbuilder", RUN + "1", "45", audio.toString()).put("VdicFileForModels", "v")
                .put("TextFileForModels", "t").put("ModelsPath", "p").put("ModelsName", "n").put("DoTest", "0");

        assertEquals(0, (int) new transcription().execute("/home/MSF", model.toString(), false));
        assertTrue(new String(Files.readAllBytes(MsfSlurmTest.result("45", RUN + "1"))).contains("command=\"modelbuilder\""));

        // With the audio missing, the exit code is 1 and the log must say why.
        assertEquals(1, (int) new transcription().execute("/home/MSF", request("trans", RUN + "2", "45", audio + ".missing").toString(), false));
        String text = log(Paths.get("/home/MSF/tmp", RUN + "2.java.log"), "audio file not found");
        assertTrue(text, text.contains("audio file not found"));
    }

    @Test
    public void theUsersPasswordIsNoWorkersArgument() throws Exception {
        // a server whose worker logs its arguments and the password it is given
        Path home = Files.createTempDirectory("msf");
        Files.createDirectories(home.resolve("www/Toolbox"));
        Files.write(home.resolve("www/Toolbox/settings.php"), ("$msf_home = \"" + home + "\";\n").getBytes());
        Files.createDirectories(home.resolve("www/scripts"));
        Files.write(home.resolve("www/scripts/script_standalone_worker.php"),
                "<?php echo implode(' ', $argv), ' password=', getenv('USER_PASSWORD');".getBytes());
        Files.createDirectories(home.resolve("tmp"));

        // "a.wav" need not exist, because this worker only prints.
        assertEquals(0, (int) new transcription().execute(home.toString(), request("trans", RUN + "4", "45", "a.wav").toString(), false));
        assertEquals(0, (int) new transcription().align(home.toString(), request("alignment", RUN + "5", "45", "a.wav").toString()));
        for (String file : new String[]{RUN + "4.java.log", RUN + "5.msf.log"}) {
            String text = log(home.resolve("tmp/" + file), "password=");
            // The audio goes as -fa.wav. "secret" must appear just once, at the end from the
            // environment, so it is not among the arguments.
            assertTrue(text, text.contains("-fa.wav") && text.endsWith(" password=secret\n") && text.indexOf("secret") == text.lastIndexOf("secret"));
        }
    }

    @Test
    public void alignRunsTheWorkerWithTheRequestsOptions() throws Exception {
        Path audio = Files.write(Files.createTempFile("audio", ".wav"), new byte[7]);

        // The 7-byte audio size must appear in the result file.
        assertEquals(0, (int) new transcription().align("/home/MSF", request("alignment", RUN + "3", "45", audio.toString()).toString()));
        assertTrue(new String(Files.readAllBytes(MsfSlurmTest.result("45", RUN + "3"))).contains("size=\"7\""));
    }
}
