/*
 * Wraps the Slurm command-line tools by running them through bash and parsing their text output.
 * squeue text is tallied by job state, scontrol output is mapped from node name to state, the
 * squeue lines naming this host are counted, and a worker script is submitted with sbatch. Each
 * call creates its own MsfApi to run the command.
 */
package fr.cyrira.msf.mediaspeech;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MsfSlurm {

    private Properties prop;

    public MsfSlurm(Properties rprop) {
        prop = rprop;
    }

    /**
     * Tallies lines by their sixth whitespace-separated field; a leading blank gives an empty
     * first field, so for "  123 batch job1 bob R 0:05 1 n1" items[5] is R and the R count rises
     * by one. Lines with five fields or fewer are ignored, and empty input gives an empty table.
     */
    public Hashtable<String, Integer> AnalyseSqueue(String In) {
        Pattern pline = Pattern.compile("\\n");
        String[] lines = pline.split(In);

        Hashtable<String, Integer> Status = new Hashtable<>();

        for (int j = 0; j < lines.length; j++) {
            Pattern p = Pattern.compile("\\s+");
            String[] items = p.split(lines[j]);
            System.out.println("---------------------------------------");
            if (items.length > 5) {
                Integer OldValue = Status.get(items[5]);
                if (OldValue == null) {
                    OldValue = 0;
                }
                Status.put(items[5], OldValue + 1);
            }
        }
        return Status;
    }

    /**
     * Maps each node to its State value from scontrol show nodes, storing the state under the most
     * recent NodeName seen: NodeName=n1 then State=IDLE gives n1 → IDLE. A failed command gives an
     * empty table, and an exception gives null.
     */
    public Hashtable<String, String> GetNodesDetail() {        
        MsfApi msf = new MsfApi();
        Hashtable<String, String> Status = new Hashtable<String, String>();

        String[] args = new String[]{"-c", "scontrol show nodes "};
        try {
            String sControl = msf.ExecCommand("/tmp", "bash", args);
            Pattern pline = Pattern.compile("\\n");
            String[] lines = pline.split(sControl);

            Pattern pnode = Pattern.compile("NodeName=([^\\s]+)");
            Pattern pstate = Pattern.compile("State=([^\\s]+)");
            String Node = "";
            for (int j = 0; j < lines.length; j++) {
                Matcher m = pnode.matcher(lines[j]);
                if (m.find()) {
                    Node = m.group(1);
                }
                m = pstate.matcher(lines[j]);
                if (m.find()) {
                    Status.put(Node, m.group(1));
                }
            }
            return Status;
        } catch (Exception e) {
        }
        return null;
    }
    /**
     * Counts squeue lines containing this host's name; the pipeline's status is that of wc, so no
     * match yields 0 rather than a failure. Any error, including unparsable output, also returns
     * 0, which App treats as no running job.
     */
    public Integer NumberOfJobRunningOnMe() throws IOException, InterruptedException {
        MsfApi msf = new MsfApi();

        String[] args = new String[]{"-c", "squeue -h | grep $(hostname) | wc -l "};

        try {
            String sQueue = msf.ExecCommand("/tmp", "bash", args);
            sQueue = sQueue.trim();
            Integer ret = Integer.parseInt(sQueue);
            return ret;
        } catch (Exception e) {
        }
        return 0;
    }

    // json = job description exported to the worker script
    public Integer SubmitJob(String MsfPath, Integer IdProcess, String json) throws IOException, InterruptedException {
        Integer ret = -1;
        String msf_tmp = MsfPath + "/tmp";
        String msf_script = MsfPath + "/scripts/script_standalone_worker.php";

        // we replace the ' caracters by '\'' so bash keeps them inside the single-quoted argument
        json = json.replace("'", "'\\''");

        // JSON is set only in the environment of sbatch and passed to the job by --export. The
        // job's stdout and stderr both go to <MsfPath>/tmp/<IdProcess>.msf.log, and 2>&1 folds
        // sbatch's own messages into the captured output.
        String[] args = new String[]{"-c", "JSON='" + json + "' /usr/bin/sbatch -o " + msf_tmp + "/" + IdProcess + ".msf.log -e " + msf_tmp + "/" + IdProcess + ".msf.log --export=JSON " + msf_script + " 2>&1"};

        MsfApi msf = new MsfApi();
        // ExecCommand gives "" when sbatch fails
        String res = msf.ExecCommand("/tmp", "bash", args);

        try {
            // ExecCommand returns text only on exit code 0, so any output means sbatch succeeded
            // and 0 is returned; an empty result keeps -1.
            if (!res.isEmpty()) {
                ret=0;
            }
            return ret;           
        } catch (Exception e) {
        }
        return ret;

    }	

}
