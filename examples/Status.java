// What the library's own calls find from this machine. After stubs/setup and mvn package:
// java -Djdk.net.hosts.file=stubs/hosts -cp target/MsfAmqInterface-1.0.jar examples/Status.java
import java.util.Properties;

import fr.cyrira.msf.mediaspeech.MsfApi;
import fr.cyrira.msf.mediaspeech.MsfHpcspotStatus;
import fr.cyrira.msf.mediaspeech.MsfSlurm;

/**
 * Each line prints what one library call reports when run from this machine, in the order the
 * calls are made.
 */
public class Status {

    public static void main(String[] args) throws Exception {
        MsfApi msf = new MsfApi();
        // The settings are read first because the Slurm helper and the HPC status check are both
        // built from them; a missing settings.php throws, and the program ends before anything is
        // printed.
        Properties settings = msf.ReadSettingsPhp("/home/MSF");
        MsfSlurm slurm = new MsfSlurm(settings);

        System.out.println("Local addresses    : " + msf.GetMyLocalIps());
        System.out.println("MediaSpeech server : " + msf.GetMediaspeechIp());
        System.out.println("Public address     : " + msf.GetMyPublicIp());
        // Status gives a map keyed by job state, as the tests read its "R" entry; it comes back
        // empty when the SSH login fails.
        System.out.println("HPC status         : " + new MsfHpcspotStatus(settings).Status());
        System.out.println("Slurm nodes        : " + slurm.GetNodesDetail());
        System.out.println("Jobs running here  : " + slurm.NumberOfJobRunningOnMe());
    }
}
