package fr.cyrira.msf.mediaspeech;

import java.io.IOException;
import java.io.InputStream;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * Runs a command on a remote host over SSH, logged in with a password
 */
public class Ssh {

    // returns the command's output, "" when the host or the login fails
    public String ExecuteCommand(String Host, Integer Port, String Login, String Password, String Command) {
        Session session = null;
        try {
            session = new JSch().getSession(Login, Host, Port);
            session.setPassword(Password);
            // the host's key is accepted as it is
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect(30000);

            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(Command);
            InputStream in = channel.getInputStream();
            channel.connect(30000);
            String res = new String(in.readAllBytes());
            channel.disconnect();
            return res;
        } catch (JSchException | IOException e) {
            System.err.println("SSH " + Login + "@" + Host + ":" + Port + " : " + e.getMessage());
            return "";
        } finally {
            if (session != null) {
                session.disconnect();
            }
        }
    }
}
