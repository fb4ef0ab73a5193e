/*
 * These tests run MsfSlurm and MsfHpcspotStatus against the Slurm commands on this machine, and
 * transcription in Slurm mode. Each submission is checked by waiting for the worker's XML result
 * under /users/<user>/working. result is package-visible and static so that TranscriptionTest can
 * wait the same way.
 */
package fr.cyrira.msf.mediaspeech;

import static fr.cyrira.mediaspeech.msfamqinterface.AppTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.Test;

// Slurm through the stand-ins that stubs/setup links into /usr/bin
public class MsfSlurmTest {

    /**
     * Taking the time modulo 100000000 keeps RUN to at most eight digits, so RUN plus one digit
     * still fits Integer.valueOf; for example, 12345678 plus "2" gives 123456782.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis() % 100000000);
    private final MsfSlurm slurm = new MsfSlurm(new Properties());
    private final MsfApi msf = new MsfApi();

    // the worker's result file, once written (30 s at most)
    static Path result(String user, String id) throws InterruptedException {
        Path file = Paths.get("/users", user, "working", id + ".xml");
        // It waits at most 300 polls of 100 ms, 30 s in all, then the assertion fails if the file
        // is still missing.
        for (int i = 0; i < 300 && !Files.exists(file); i++) {
            Thread.sleep(100);
        }
        assertTrue(file + " is not written", Files.exists(file));
        return file;
    }

    private void awaitNoJob() throws Exception {
        // It waits at most 100 polls of 100 ms (10 s) and returns without failing if jobs remain.
        for (int i = 0; i < 100 && slurm.NumberOfJobRunningOnMe() > 0; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void slurmModeSubmitsTheRequestAsItsUser() throws Exception {
        // a quote in the request must survive the shell
        Path audio = Files.write(Files.createTempFile("l'audio", ".wav"), new byte[10]);
        String id = RUN + "1";

        // true selects Slurm mode; the call returns 0 once the job is submitted, and the result is
        // then awaited.
        assertEquals(0, (int) new transcription().execute("/home/MSF", request("trans", id, "43", audio.toString()).toString(), true));
        Path file = result("43", id);
        // The file's owner must be the request's Username, which shows the job ran as that user.
        assertEquals("msfuser", Files.getOwner(file).getName());
        assertTrue(new String(Files.readAllBytes(file)).contains("size=\"10\""));
    }

    @Test
    public void submitJobRunsTheWorkerWithItsJsonOrFails() throws Exception {
        Path audio = Files.write(Files.createTempFile("l'audio", ".wav"), new byte[20]);
        String id = RUN + "2";

        // /home/MSF/www holds the worker script, so the job runs and writes a result reporting the
        // 20-byte audio.
        assertEquals(0, (int) slurm.SubmitJob("/home/MSF/www", Integer.valueOf(id), request("trans", id, "43", audio.toString()).toString()));
        assertTrue(new String(Files.readAllBytes(result("43", id))).contains("size=\"20\""));
        // no worker script there: sbatch refuses the job
        assertEquals(-1, (int) slurm.SubmitJob("/home/MSF", Integer.valueOf(id), "{}"));
    }

    @Test
    public void statusFollowsARunningJob() throws Exception {
        // Jobs left by other tests would make the count higher than 1, so those are waited out
        // first.
        awaitNoJob();
        Path script = Files.write(Files.createTempFile("sleep", ".sh"), "#!/bin/sh\nsleep 5\n".getBytes());
        script.toFile().setExecutable(true);
        String host = msf.ExecCommand("/tmp", "hostname", new String[0]).trim();
        // The job sleeps 5 s, the window in which the checks below must see it running.
        msf.ExecCommand("/tmp", "/usr/bin/sbatch", new String[]{script.toString()});

        assertEquals(1, (int) slurm.NumberOfJobRunningOnMe());
        // AnalyseSqueue counts the squeue lines by state; "R" is the running count.
        assertEquals(Integer.valueOf(1), slurm.AnalyseSqueue(msf.ExecCommand("/tmp", "squeue", new String[]{"-h"})).get("R"));
        assertEquals("ALLOCATED", slurm.GetNodesDetail().get(host));
        // the same queue, read over SSH
        assertEquals(Integer.valueOf(1), new MsfHpcspotStatus(msf.ReadSettingsPhp("/home/MSF")).Status().get("R"));

        // After the sleep ends, no job may remain and the node must be idle again.
        awaitNoJob();
        assertEquals(0, (int) slurm.NumberOfJobRunningOnMe());
        assertEquals("IDLE", slurm.GetNodesDetail().get(host));
    }

    @Test
    public void hpcStatusIsEmptyWhenTheLoginFails() throws Exception {
        Properties settings = msf.ReadSettingsPhp("/home/MSF");
        // Settings values keep PHP syntax, so the wrong password is written with its quotes and
        // semicolon.
        settings.setProperty("$HpcSpotPassword", "\"wrong\";");

        assertTrue(new MsfHpcspotStatus(settings).Status().isEmpty());
    }
}
