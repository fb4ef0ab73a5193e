/*
 * Runs a long-lived worker that loads settings.php as Java properties and builds a JMS selector
 * from the audio-type and language folders of the installed transcription systems. It then pulls
 * JSON requests one at a time from the <queue>.input queue over ActiveMQ. Requests whose command
 * is trans or alignment go to transcription.execute. A return of 0 can send the result XML to
 * <queue>.result, and any other outcome forwards the raw message to the mediaspeech.error queue.
 * Every handled message is acknowledged afterwards, and the loop backs off while Slurm jobs run on
 * this host.
 */
package fr.cyrira.mediaspeech.msfamqinterface;

import fr.cyrira.msf.mediaspeech.MsfSlurm;
import fr.cyrira.msf.mediaspeech.transcription;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.NamingException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class App {

    /**
     * Install root; the constructor reads www/Toolbox/settings.php below it, and it is passed to
     * transcription.execute. It ends in a slash, so the built paths contain a double slash, which
     * the file system accepts.
     */
    private String MsfPath = "/home/MSF/";
    /**
     * Filled once by the constructor; every setting that run reads comes from it.
     */
    private Properties prop;
    
    /**
     * Default base name of the queues, replaced in run when settings.php defines
     * $activemq_queuename; the input and result queues are this name plus .input and .result.
     */
    private String queueName = "mediaspeech";
    private String username = "admin";
    private String password = "admin";

    /**
     * Working directory of the last parsed request, /users/<IdUser>/working/. It keeps the
     * previous value when a request fails to parse, and such a request never reaches the result
     * step.
     */
    private String path_results = "";
    private Boolean activemq_use_slurm_to_submit=false;
    /**
     * When true, run creates a producer for <queue>.result and sends each successful outcome
     * there; otherwise that producer stays null.
     */
    private Boolean activemq_used_for_result = false;
    private String url = "tcp://127.0.0.1:61616";
    private String sendresult;

    /**
     * Loads settings.php with Properties.load, so a PHP line such as $key = "value"; becomes key
     * $key with the raw text "value"; still carrying quotes and semicolon, which run strips later.
     * A missing file raises FileNotFoundException and stops start-up.
     */
    public App() throws IOException, URISyntaxException {

        prop = new Properties();
        String Path = this.MsfPath + "/www/Toolbox/";
        String propFileName = "settings.php";

        System.out.println("Reading the PHP settings file : " + Path + propFileName);

        File ConfigFile = new File(Path, propFileName);
        if (ConfigFile.exists()) {
            System.out.println("Reading property file: " + ConfigFile.toString());
            FileInputStream inputFile = new FileInputStream(ConfigFile);
            if (inputFile != null) {
                prop.load(inputFile);
                inputFile.close();
            } else {
                throw new FileNotFoundException("property file '" + ConfigFile.toString() + "' not found in the classpath");
            }
        } else {
            throw new FileNotFoundException("property file '" + propFileName + "' not found in the classpath");

        }

    }

    /**
     * Prints remote-debug instructions, then builds the App, which loads the settings, and enters
     * its receive loop; it returns only when run ends or throws.
     */
    public static void main(String[] args) throws NamingException, JMSException, IOException, URISyntaxException, InterruptedException {

        System.out.println("-------------------------------------------------------------------");
        System.out.println("To remote debug type :  \n"
                + "java -Xdebug -Xrunjdwp:transport=dt_socket,address=8800,server=y,suspend=y -jar MsfAmqInterface-1.0.jar\n"
                + "Then on Netbeans, menu Debug/Attach Debugger...");
        System.out.println("-------------------------------------------------------------------");

        try {
            System.out.println("ATTENTION : pas de check de ffmpeg");
        } catch (Exception e) {
            System.out.println("ERROR : ffmpeg does not exits in path exiting....\n");
            System.exit(-1);
        }

        App consumer = new App();
        consumer.run();
    }

    // react on event from activemq
    public void run() throws NamingException, JMSException, IOException, URISyntaxException, InterruptedException {

        // Result of the current request; only 0 counts as success.
        Integer Ret=-1;
        // Stays null unless result sending is enabled, and every later use is guarded by that same
        // flag.
        MessageProducer QueueOutputWriter=null;

        // Guess the path we have to use to search for system models
        String CyriraSystems = prop.getProperty("$msf_cyrira_transcription_path");
        String Selector = "";
        // Strips the PHP quoting from the raw value: for "/opt/sys"; (11 characters) substring(1,
        // 9) keeps /opt/sys.
        CyriraSystems = CyriraSystems.substring(1, CyriraSystems.length() - 2);
        // Systems are laid out as <path>/conf/trans/<audio type>/<language>/, and only these two
        // directory levels are scanned.
        CyriraSystems = CyriraSystems + "/conf/trans";

        System.out.println("-------------------------------------------------------------------");
        System.out.println("Detecting systems : ");        
        // First with audiotype
        File file = new File(CyriraSystems);
        // The filter keeps only subdirectories; list returns null when the path is missing or
        // unreadable, which becomes a FileNotFoundException below.
        String[] directories = file.list(new FilenameFilter() {
            @Override
            public boolean accept(File current, String name) {
                return new File(current, name).isDirectory();
            }
        });
        if (directories == null) {
            throw new FileNotFoundException("systems folder '" + CyriraSystems + "' not found");
        }
        for (String s : directories) {
            // then with language
            File file2 = new File(CyriraSystems + "/" + s);
            String[] subdirectories = file2.list(new FilenameFilter() {
                @Override
                public boolean accept(File current, String name) {
                    return new File(current, name).isDirectory();
                }
            });
            // An unreadable audio-type folder is skipped instead of stopping start-up.
            if (subdirectories!=null) {
                for (String sub : subdirectories) {
                    if (!Selector.equals("")) {
                        Selector = Selector + " or ";
                    }
                    // Each audio-type/language pair becomes one OR-ed clause, e.g. folders
                    // broadcast/fr and broadcast/en give (msf_AudioType='broadcast' and
                    // msf_Language='fr') or (msf_AudioType='broadcast' and msf_Language='en'), so
                    // the consumer only receives requests an installed system can serve.
                    Selector = Selector + "(msf_AudioType='" + s + "' and msf_Language='" + sub + "')";
                }
                System.out.println(s + " -> " + Arrays.toString(subdirectories));
            }
        }

        // Reading ActiveMQ information
        url = prop.getProperty("$activemq_uri_failover");
        username = prop.getProperty("$activemq_username");
        password = prop.getProperty("$activemq_password");
        sendresult = prop.getProperty("$activemq_used_for_result");
        String tmp = prop.getProperty("$activemq_use_slurm_to_submit");
        // Drops the trailing semicolon of a bare PHP value, so true; becomes true; Boolean.valueOf
        // accepts it ignoring case and gives false for anything else.
        if (tmp.length()>1) {
            tmp = tmp.substring(0, tmp.length() - 1);
        }
        activemq_use_slurm_to_submit = Boolean.valueOf(tmp);
                
        // Same quote stripping as for the systems path: "admin"; becomes admin. These keys must be
        // present, since a missing one gives null here.
        url = url.substring(1, url.length() - 2);
        username = username.substring(1, username.length() - 2);
        password = password.substring(1, password.length() - 2);
        // This flag is written unquoted in settings.php, so only the final semicolon is removed
        // before parsing.
        sendresult = sendresult.substring(0, sendresult.length() - 1);
        activemq_used_for_result = Boolean.valueOf(sendresult);

        String activemq_queuename = prop.getProperty("$activemq_queuename");
        // Only the queue name is optional; without it the default is kept.
        if (activemq_queuename != null) {
            queueName = activemq_queuename.substring(1, activemq_queuename.length() - 2);
            System.out.println("-------------------------------------------------------------------");
            System.out.println("ATTENTION - Queue ActiveMQ lue dans settings.php : " + queueName);
            System.out.println("-------------------------------------------------------------------");
        }

        System.out.println("-------------------------------------------------------------------");
        System.out.println("Selector       : " + Selector + "\n");
        System.out.println("-------------------------------------------------------------------");
        System.out.println("Cyrira path    : " + CyriraSystems);
        System.out.println("-------------------------------------------------------------------");
        System.out.println("AMQ : Uri      : " + url);
        System.out.println("AMQ : login    : " + username);
        System.out.println("AMQ : password : ********");
        System.out.println("AMQ : queue    : " + queueName);
        System.out.println("AMQ : slurm    : "+activemq_use_slurm_to_submit.toString());
       System.out.println("-------------------------------------------------------------------");

        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(url);

        Connection connection = connectionFactory.createConnection(username, password);
        connection.start();

        // Non-transacted with client acknowledgement: a message stays unacknowledged until
        // message.acknowledge() at the end of its handling, so the broker can redeliver it if the
        // process stops mid-job.
        Session session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
        Destination QueueInput;
        MessageConsumer QueueInputReaderHighPriority;
        // prefetchSize=0 is an ActiveMQ destination option that makes the consumer pull one
        // message per receive instead of buffering a backlog in this worker.
        QueueInput = session.createQueue(queueName + ".input?consumer.prefetchSize=0");

        // With no system folders the selector is empty, which JMS treats as no selector, so every
        // input message would be delivered.
        QueueInputReaderHighPriority = session.createConsumer(QueueInput, Selector);
        if (activemq_used_for_result==true) {
            // send message to result queue

            Destination QueueOutput = session.createQueue(queueName + ".result");
            QueueOutputWriter = session.createProducer(QueueOutput);
            // Persistent delivery keeps result messages across a broker restart.
            QueueOutputWriter.setDeliveryMode(DeliveryMode.PERSISTENT);
        }

        Boolean bContinue = true;
        
        MsfSlurm Slurm = new MsfSlurm(prop);
        // i counts loop passes between Slurm checks; j is the back-off in minutes, from 1 up to
        // 60.
        Integer i = 0;
        Integer j=1;
        while (bContinue == true) {
            i++;
            // Every 10001st pass checks Slurm; with an empty queue each pass waits 50 ms in
            // receive, so an idle worker checks about every 500 seconds.
            if (i > 10000) {
                i = 0;                
                Integer NbRunning = Slurm.NumberOfJobRunningOnMe();                
                if (NbRunning > 0) {
                    System.out.println("Slurm : " + NbRunning + " running jobs");                    
                    // Sleeps j minutes and grows j, so consecutive busy checks wait 1, 2, 3 …
                    // minutes up to 60. After continue, i becomes 1 on the next pass, so the
                    // worker reads messages for another 10000 passes before checking again.
                    Thread.sleep(j*60*1000);
                    if (j<60) {
                        j++;
                    }
                    continue;
                  } else {
                    // A check that finds no job resets the back-off to one minute.
                    j = 1;
                }
            }
            // receive message from input queue;
            Message message = QueueInputReaderHighPriority.receive(50);
            if (message instanceof BytesMessage) {
                BytesMessage bm = (BytesMessage) message;

                // Reads the whole body at once; the text is decoded with the platform default
                // charset.
                byte[] data = new byte[(int) bm.getBodyLength()];
                bm.readBytes(data);
                String Json = new String(data);

                System.out.println("Received: " + Json);

                JSONObject jsonObject = null;
                String command;
                try {
                    // command and IdUser must both be present; a missing key throws JSONException
                    // just as malformed JSON does.
                    jsonObject = new JSONObject(Json);

                    command = jsonObject.getString("command");

                    path_results = "/users/" + jsonObject.getString("IdUser") + "/working/";
                } catch (JSONException e) {
                    // an unreadable request is not run: it goes to the error queue
                    System.out.println("ERROR bad request : " + e.getMessage());
                    command = "";
                }

                // build the transcript command :
                Ret = -1;
                // trans and alignment share one runner, and the Slurm flag is passed through to
                // it; only a return of 0 counts as success.
                if (command.equals("trans") || command.equals("alignment")) {
                    transcription trans = new transcription();
                    try {
                        Ret = trans.execute(MsfPath, Json,activemq_use_slurm_to_submit);
                    } catch (JSONException e) {
                        System.out.println("ERROR bad request : " + e.getMessage());
                    }
                } else if (command.equals("modelbuilder")) {
                    System.out.println("This command is not implemented : " + command);
                } else if (command.equals("modeldeploy")) {
                    System.out.println("This command is not implemented : " + command);
                } else if (command.equals("sid")) {
                    System.out.println("This command is not implemented : " + command);
                } else {
                    System.out.println("This command is not implemented : " + command);

                }
                // Ret can be 0 only after a successful parse, so jsonObject is non-null in this
                // branch.
                if (Ret==0) {

                    Message messageToSend;
                    // send message to result queue
                    if (activemq_used_for_result==true) {
                        // The result file is expected at <working dir><IdProcess>.xml, e.g.
                        // /users/42/working/7.xml; a missing IdProcess throws JSONException out of
                        // run.
                        String ResultFileName = path_results + jsonObject.getString("IdProcess") + ".xml";

                        Path usersDir = Paths.get("/users").toAbsolutePath().normalize();
                        Path workingDir = Paths.get(path_results).toAbsolutePath().normalize();
                        Path resultPath = Paths.get(ResultFileName).toAbsolutePath().normalize();
                        // Both paths are normalised before comparing: the working directory must
                        // lie strictly below /users and the result file strictly below it. With
                        // IdUser .. the working path normalises to /working, the check fails, and
                        // an error text is sent instead of the file.
                        boolean insideWorkingDir = workingDir.startsWith(usersDir)
                                && !workingDir.equals(usersDir)
                                && resultPath.startsWith(workingDir)
                                && !resultPath.equals(workingDir);

                        if (insideWorkingDir && Files.exists(resultPath)) {
                            byte[] encoded = Files.readAllBytes(resultPath);
                            String content = new String(encoded, Charset.defaultCharset());
                            // Result messages are text of the form <IdProcess>:<payload>, which
                            // lets the receiver match them to their request.
                            content = jsonObject.getString("IdProcess") + ":" + content;
                            messageToSend = session.createTextMessage(content);
                        } else {
                            // A missing or out-of-place result file is still reported on the
                            // result queue, with an ERROR text, not on the error queue.
                            String content = "ERROR no result file :" + ResultFileName;
                            content = jsonObject.getString("IdProcess") + ":" + content;
                            messageToSend = session.createTextMessage(content);
                        }
                        if (activemq_used_for_result==true) {
                            System.out.println("Sent message: " + messageToSend.hashCode() + " : " + Thread.currentThread().getName());
                            QueueOutputWriter.send(messageToSend);
                        }
                    }
                    // acknowledge the message so it is not redelivered
                    System.out.println("OK ACK the transcription enqueued message");
                } else {
                    // The error queue name is fixed and does not follow the configured queue name;
                    // a producer is created and closed for each failed message.
                    Destination QueueError = session.createQueue("mediaspeech.error");
                    MessageProducer QueueErrorWriter = session.createProducer(QueueError);
                    QueueErrorWriter.setDeliveryMode(DeliveryMode.PERSISTENT);

                    System.out.println("Sent message: " + QueueErrorWriter.hashCode() + " : " + Thread.currentThread().getName());
                    // Forwards the original message unchanged, so the request itself can be
                    // inspected or resubmitted.
                    QueueErrorWriter.send(message);
                    QueueErrorWriter.close();

                    System.out.println("ERROR transcription ACK message !!!");

                    // acknowledge the message so it is not redelivered
                }
                // Acknowledges on both paths, only after the result or error message has been
                // sent; in client-acknowledge mode this also acknowledges any earlier
                // unacknowledged message of the session.
                message.acknowledge();

            }
        }

        // The output producer exists only when result sending was enabled.
        if (activemq_used_for_result) {
           QueueOutputWriter.close(); 
        }
        QueueInputReaderHighPriority.close();

        session.close();
        connection.close();
        System.out.println("Exiting java");
    }
}
