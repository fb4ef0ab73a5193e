/*
 * Groups helpers for local and remote address lookup, for running an external command and
 * collecting its output, for loading settings.php as Java properties, and for writing leveled log
 * messages through log4j. The Slurm helpers create a fresh instance per call and use it only to
 * run commands. The only state written is MsfPath, which ReadSettingsPhp sets and no other method
 * here reads.
 */
package fr.cyrira.msf.mediaspeech;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
  * Classe pour accèder aux fonctions API
 */


public class MsfApi {

    private Properties prop;
    public String MsfPath;
    /**
     * Shared log4j logger behind both LOG_Write overloads.
     */
    private static Logger logger = Logger.getLogger(MsfApi.class);


    /** 
	 * Returns the addresses of the local network interfaces that are up and not loopback.
	 */
    public List<String> GetMyLocalIps() throws UnknownHostException {
        List<String> ip = new ArrayList<String>();
        try {
            for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements(); ) {
                NetworkInterface iface = interfaces.nextElement();
                // Skips loopback and down interfaces; every address of the rest, IPv4 and IPv6, is
                // added in enumeration order.
                if (iface.isLoopback() || !iface.isUp()) {
                    continue;
                }
                for (Enumeration<InetAddress> addresses = iface.getInetAddresses(); addresses.hasMoreElements(); ) {
                    InetAddress addr = addresses.nextElement();
                    ip.add(addr.getHostAddress());
                }
            }
            return ip;
        } catch (SocketException e) {
            // SocketException is wrapped so callers see only the declared UnknownHostException or
            // an unchecked error.
            throw new RuntimeException(e);
        }
    }

    public String GetMediaspeechIp() throws UnknownHostException {
        // Resolves a fixed host name through the system resolver; an unknown name throws
        // UnknownHostException, and only one address is returned even when several exist.
        InetAddress address = InetAddress.getByName("service-host.example");
        return address.getHostAddress();
    }

    /**
     * Runs Command with Args as a plain argument list, so no shell parses them unless Command is
     * itself a shell, as with the bash -c calls in MsfSlurm. Returns the merged stdout and stderr,
     * one newline per line, when the exit code is 0, and an empty string otherwise; a successful
     * run with no output also yields an empty string.
     */
    public String ExecCommand(String CurrentDir,String Command,String[] Args) throws IOException, InterruptedException {
        String res = "";

        List<String> commands = new ArrayList<String>();
        commands.add(Command);
        for (Integer i = 0; i < Args.length; i++) {
            commands.add(Args[i]);
        }
        System.out.println(commands);
        ProcessBuilder pb = new ProcessBuilder(commands);
        pb.directory(new File(CurrentDir));
        // Merging stderr into stdout lets one reader drain both streams.
        pb.redirectErrorStream(true);

        Process process = pb.start();
        StringBuilder out = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = null, previous = null;
        // The output is read to its end before waitFor; otherwise a child writing much output
        // could block on a full pipe and waitFor would never return.
        while ((line = br.readLine()) != null) {
            res = res + line + "\n";
            // res keeps every line, while out and the console echo drop a line equal to the one
            // just before it, so runs of identical lines appear once.
            if (!line.equals(previous)) {
                previous = line;
                out.append(line).append('\n');
                System.out.println(line);
            }
        }
        br.close();
        if (process.waitFor() == 0) {
            System.out.println("Success!");
        } else {
            System.err.println(commands);
            System.err.println(out.toString());
            // On failure the de-duplicated output goes to stderr and callers get the empty string.
            return "";
        }
        return res;
    }

    public String GetMyPublicIp() throws UnknownHostException, MalformedURLException, IOException {

        // Asks a public address-echo service over plain HTTP; the first line of its reply is
        // returned as is, or null if the reply is empty.
        URL whatismyip = new URL("http://checkip.amazonaws.com");
        BufferedReader in = new BufferedReader(new InputStreamReader(whatismyip.openStream()));
        String ip = in.readLine(); //you get the IP as a String
        in.close();
        System.out.println(ip);
        return ip;

    }

    /**
     * Parses like the App constructor, but records rMsfPath in MsfPath and returns a new
     * Properties object instead of filling the prop field.
     */
    public Properties ReadSettingsPhp(String rMsfPath) throws FileNotFoundException, IOException {

        Properties prop = new Properties();

        MsfPath = rMsfPath;
        String Path = MsfPath + "/www/Toolbox/";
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
        return prop;
    }

	// Log a message, 
    // Level= 0 for tracing
    // level = 1 for information
    // Level = 2 for warning
    // Level = 3 for errors
    // Level = 4 for fatal errors
    
    public void LOG_Write(String Log, Integer Level) {	
        System.out.println("LOG" + Log);
        // Every message goes to stdout first; levels outside 0–4 are only printed, and a null
        // Level throws NullPointerException on unboxing.
        switch (Level) {
        case 0:
            logger.debug(Log);
            break;
        case 1:
            logger.info(Log);
            break;
        case 2:
            logger.warn(Log);
            break;
        case 3:
            logger.error(Log);				
            break;
        case 4:
            logger.fatal(Log);
            break;
        default:
            break;
        }
    }
    
    // by default level is info level	
    public void LOG_Write(String Log) {
        LOG_Write(Log,1);
    }	
		

}
