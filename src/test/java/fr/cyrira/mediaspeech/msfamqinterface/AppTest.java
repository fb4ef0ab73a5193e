package fr.cyrira.mediaspeech.msfamqinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The daemon as it runs: settings from /home/MSF (stubs/setup), Debian's broker, the stand-in worker
public class AppTest {

    /**
     * The millisecond clock makes the prefix; with a RUN of 123, the ids are 1230, 1231 and so on,
     * never equal to those of an earlier run whose messages may still be queued.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis());
    private static Connection connection;
    private static Session session;
    private static Path audio;

    @BeforeClass
    public static void startDaemon() throws Exception {
        // The thread is a daemon so the JVM can end after the tests while run is still going; an
        // exception from run is only printed, so a failed start shows up as the tests timing out.
        App app = new App();
        Thread daemon = new Thread(() -> {
            try {
                app.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        daemon.setDaemon(true);
        daemon.start();
        // 1234 zero bytes; the result must report this size.
        audio = Files.write(Files.createTempFile("audio", ".wav"), new byte[1234]);
        // Nothing waits for the daemon to be listening, because sent messages stay on the queue
        // until it reads them.
        connection = new ActiveMQConnectionFactory("tcp://127.0.0.1:61616").createConnection();
        connection.start();
        // The session is not transacted and uses AUTO_ACKNOWLEDGE, so each message that receive
        // returns is taken off its queue, including those await skips.
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @AfterClass
    public static void close() throws JMSException {
        connection.close();
    }

    /**
     * Every field the daemon reads is set: seven keys get the placeholder "x", and other tests
     * remove one of them or add command-specific keys.
     */
    public static JSONObject request(String command, String id, String user, String audioFile) {
        JSONObject json = new JSONObject().put("command", command).put("IdUser", user).put("IdProcess", id)
                .put("AudioFileName", audioFile).put("Username", "msfuser").put("UserPassword", "secret");
        for (String key : new String[]{"ClusterName", "UserPath", "Quality", "Corpus", "ResultInfo", "Callback", "DatabaseName"}) {
            json.put(key, "x");
        }
        return json.put("Language", "fr").put("AudioType", "broadcast").put("MaxThread", "1");
    }

    /**
     * The correlation id is taken from IdProcess, so error messages can be selected by that id.
     */
    private static void send(JSONObject json, String audioType, String language) throws JMSException {
        send(json.toString(), json.getString("IdProcess"), audioType, language);
    }

    /**
     * msf_AudioType and msf_Language are what the daemon selects requests on; a language with no
     * installed system leaves the message on the queue. A new producer is made and closed for each
     * message.
     */
    private static void send(String body, String id, String audioType, String language) throws JMSException {
        BytesMessage message = session.createBytesMessage();
        message.writeBytes(body.getBytes());
        message.setStringProperty("msf_AudioType", audioType);
        message.setStringProperty("msf_Language", language);
        message.setJMSCorrelationID(id);
        MessageProducer producer = session.createProducer(session.createQueue("mediaspeech.input"));
        producer.send(message);
        producer.close();
    }

    // the first body on the queue that starts with the prefix, null after 30 s
    private static String await(String queue, String selector, String prefix) throws JMSException {
        // A null selector takes every message on the queue; messages whose body lacks the prefix
        // are consumed and dropped, not left for later.
        MessageConsumer consumer = session.createConsumer(session.createQueue(queue), selector);
        try {
            // Each receive waits at most 1 s, and the loop stops at the 30 s deadline.
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
                Message m = consumer.receive(1000);
                // A timed-out receive gives null, and instanceof is false for null, so the body
                // becomes "" and is skipped.
                String body = m instanceof TextMessage ? ((TextMessage) m).getText()
                        : m instanceof BytesMessage ? new String(m.getBody(byte[].class)) : "";
                if (body.startsWith(prefix)) {
                    return body;
                }
            }
            return null;
        } finally {
            consumer.close();
        }
    }

    @Test
    public void transcribesRequestsForInstalledSystemsOnly() throws Exception {
        String id = RUN + "1";
        // The request for the uninstalled language "none"+RUN goes first, so the result for id
        // must come while it stays unread.
        send(request("trans", RUN + "0", "42", audio.toString()), "broadcast", "none" + RUN);
        send(request("trans", id, "42", audio.toString()), "broadcast", "fr");

        // Result bodies start with "<id>:", which tells this test's result from the others'.
        String result = await("mediaspeech.result", null, id + ":");
        assertNotNull(result);
        assertTrue(result, result.contains("<result command=\"trans\" process=\"" + id + "\">"));
        assertTrue(result, result.contains("size=\"1234\""));
        // no system is installed for that language: the request still waits on the queue
        MessageConsumer other = session.createConsumer(session.createQueue("mediaspeech.input"), "msf_Language='none" + RUN + "'");
        assertNotNull(other.receive(5000));
        other.close();
    }

    @Test
    public void alignmentSendsTheTextLines() throws Exception {
        Path text = Files.write(Files.createTempFile("text", ".txt"), "bonjour\nau revoir\n".getBytes());
        String id = RUN + "2";
        send(request("alignment", id, "42", audio.toString()).put("TextFileToAlign", text.toString()), "telephone", "fr");

        String result = await("mediaspeech.result", null, id + ":");
        assertNotNull(result);
        // Each text line becomes its own line element, with a newline and a space between them.
        assertTrue(result, result.contains("<line>bonjour</line>\n <line>au revoir</line>"));
    }

    @Test
    public void failedAndUnsupportedRequestsGoToTheErrorQueue() throws Exception {
        // A missing audio file and an unsupported command ("sid") should both end on the error
        // queue.
        send(request("trans", RUN + "3", "42", audio + ".missing"), "broadcast", "fr");
        send(request("sid", RUN + "4", "42", audio.toString()), "broadcast", "en");

        // The error body is awaited as JSON text, starting with "{".
        assertNotNull(await("mediaspeech.error", "JMSCorrelationID='" + RUN + "3'", "{"));
        assertNotNull(await("mediaspeech.error", "JMSCorrelationID='" + RUN + "4'", "{"));
    }

    @Test
    public void unreadableRequestsGoToTheErrorQueue() throws Exception {
        JSONObject noCallback = request("trans", RUN + "7", "42", audio.toString());
        noCallback.remove("Callback");
        // A body that isn't JSON is expected back on the error queue unchanged.
        send("not json", RUN + "6", "broadcast", "fr");
        send(noCallback, "broadcast", "fr");

        assertNotNull(await("mediaspeech.error", "JMSCorrelationID='" + RUN + "6'", "not json"));
        assertNotNull(await("mediaspeech.error", "JMSCorrelationID='" + RUN + "7'", "{"));
    }

    @Test
    public void aResultOutsideTheUsersWorkingFolderIsNotSent() throws Exception {
        String id = RUN + "5";
        // An IdUser of "../tmp" puts the result path outside the user's working folder; the
        // expected reply names /users/../tmp/working/<id>.xml and carries no result.
        send(request("trans", id, "../tmp", audio.toString()), "broadcast", "fr");

        assertEquals(id + ":ERROR no result file :/users/../tmp/working/" + id + ".xml", await("mediaspeech.result", null, id + ":"));
    }
}
