/*
 * Runs the standalone PHP worker script for one request described by a JSON string, either
 * directly or as a Slurm batch job submitted as the requesting user. Both execute and align first
 * call getPropValues, which loads the PHP settings file into prop, then read $msf_home from it to
 * find the worker script, its working directory and the log folder. An AfficheurFlux thread copies
 * each of the child's output and error streams into a per-process log file while the calling
 * thread waits for the exit code. That code is returned, or -1 when the settings file is missing
 * or the launch fails.
 */
package fr.cyrira.msf.mediaspeech;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class transcription {
 
	
	InputStream inputStream;
 
	public HashMap Config = new HashMap();
	/**
	 * Replaced on every getPropValues call and read right after it by execute and align, so those
	 * methods depend on that load having succeeded first.
	 */
	private Properties prop ;
	
	/**
	 * Returns true only when <MsfPath>/www/Toolbox/settings.php exists and was loaded; a missing
	 * file gives false without throwing, while read errors propagate as IOException. Properties
	 * splits each PHP line at the first '=' or whitespace, so a line such as $msf_home =
	 * "/opt/msf"; yields key $msf_home and value "/opt/msf"; with its quotes and semicolon still
	 * attached.
	 */
	public Boolean getPropValues(String MsfPath) throws IOException {
 
		Boolean ret=false;
		prop = new Properties();
		String Path = MsfPath + "/www/Toolbox/";
		String propFileName = "settings.php";
		System.out.println("Reading the PHP settings file : " + Path + propFileName);
			
		File ConfigFile = new File(Path,propFileName) ;
		
		if (ConfigFile.exists()) {
			
 
			System.out.println("Reading property file: " + ConfigFile.toString());			
			
			FileInputStream inputFile = new FileInputStream(ConfigFile) ;
			
			if (inputFile== null) {
				throw new FileNotFoundException("property file '" + ConfigFile.toString() + "' not found in the classpath");
			}
 
			prop.load(inputFile);
			inputFile.close();
			ret=true;


 		}
		
		return ret;

	}
	
	// Wraps a value in single quotes for the shell, escaping its own quotes
	private static String shellQuote(String value) {
		// Example: it's becomes 'it'\''s', which bash reads back as the single word it's; the
		// inner quote closes the string, an escaped quote follows, and a new quoted string opens.
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	// Copy of the JSON request with the user password hidden, for logging
	private static String maskPassword(String json) {
		// Null maps to null, and text that is not valid JSON is returned unchanged.
		if (json == null) {
			return null;
		}
		try {
			// Only a parsed copy is edited, so the caller's string and the object used to launch
			// the process keep the real password; the key order of the output may differ from the
			// input.
			JSONObject copy = new JSONObject(json);
			if (copy.has("UserPassword")) {
				copy.put("UserPassword", "****");
			}
			return copy.toString();
		} catch (JSONException e) {
			return json;
		}
	}
	
	// Appends every line read from a process stream to the log file
	class AfficheurFlux implements Runnable {

		private final InputStream inputStream;
		private final String   LogFileName;

		AfficheurFlux(InputStream inputStream,String LogFile) {
			this.inputStream = inputStream;
			this.LogFileName=LogFile;
		}

		private BufferedReader getBufferedReader(InputStream is) {
			return new BufferedReader(new InputStreamReader(is));
		}

		/**
		 * The loop ends when readLine returns null, once the child closes the stream. The file is
		 * opened in append mode and closed for every line, so the output and error readers, which
		 * share one file name, can both add to it and no line stays buffered. An IOException stops
		 * copying for that stream only.
		 */
		public void run() {
			BufferedReader br = getBufferedReader(inputStream);
			String ligne="";
			try {
				while ((ligne = br.readLine()) != null) {
					FileWriter fstream = new FileWriter(LogFileName, true);
					BufferedWriter fbw = new BufferedWriter(fstream);
					fbw.write(ligne);
					fbw.newLine();
					fbw.close();					
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Jsons must hold string values for command, IdProcess, Username, UserPassword, MaxThread and
	 * the worker's option fields; org.json's getString throws JSONException for a missing key, and
	 * only IOException and InterruptedException are caught below, so that exception reaches the
	 * caller.
	 */
	public Integer execute (String MsfPath,String Jsons, Boolean UseSlurm) throws IOException, URISyntaxException  {

		Integer Ret=-1;
		String sCmd="";
				
		if (getPropValues(MsfPath)) {
			
			String msf_home=prop.getProperty("$msf_home");
			// For the value "/opt/msf"; (11 characters) substring(1, 9) gives /opt/msf; a value
			// shorter than three characters makes substring throw StringIndexOutOfBoundsException.
			if(msf_home!=null) {
				// strip the PHP quotes and the trailing ";"
				msf_home=msf_home.substring(1, msf_home.length()-2);
			}
			else {msf_home="/home/MSF/";}
			
			JSONObject jsonObject = new JSONObject(Jsons);

			String command=jsonObject.getString("command");
        	
			
        	System.out.println("Execute : "+command+ " with json :" +maskPassword(Jsons));	
 
        	if(UseSlurm) {
            	System.out.println("Mode slurm\n");
        	} else {
        		System.out.println("Mode exec php\n");
        		// This string is only printed; the process itself is launched from the separate
        		// argument list built further down, and in Slurm mode sCmd stays empty.
        		sCmd = "/usr/bin/php "+msf_home+"/www/scripts/script_standalone_worker.php"
                        + " -f"+jsonObject.getString("AudioFileName")
                        + " -u"+jsonObject.getString("IdUser")
                        + " -p"+jsonObject.getString("IdProcess")
                        + " -c"+jsonObject.getString("ClusterName")
                        + " -n"+jsonObject.getString("Username")
                        + " -a"+jsonObject.getString("UserPath")
                        + " -q"+jsonObject.getString("Quality")
                        + " -l"+jsonObject.getString("Language")
                        + " -t"+jsonObject.getString("AudioType")
                        + " -o"+jsonObject.getString("Corpus")
                        + " -r"+jsonObject.getString("ResultInfo")
                        + " -b"+jsonObject.getString("Callback")
                        + " -d"+jsonObject.getString("DatabaseName");         		
        	}
        	
        	System.out.println("------------------------------------------------------\n" );
        	System.out.println(sCmd);
        	System.out.println("------------------------------------------------------\n" );
        	

        	try {
        		ProcessBuilder pb;
        		
        		if(UseSlurm) {
                	System.out.println("Mode slurm\n");
                    // the JSON is passed single-quoted to the shell, so its own quotes are escaped
                    String cmd="/usr/bin/sbatch -J "+shellQuote(jsonObject.getString("IdProcess"))
		                    	                    +" -o "+msf_home+"/tmp/"+shellQuote(jsonObject.getString("IdProcess")+".msf.log")
		                    	                    +" -e "+msf_home+"/tmp/"+shellQuote(jsonObject.getString("IdProcess")+".msf.log")+" "
		                    		                +msf_home+"/www/scripts/script_standalone_worker.php '"+Jsons.replace("'", "'\\''")+"'";
            		// The escaped JSON is swapped for the masked copy only in the printed text;
            		// the match works because cmd embeds exactly the same escaped expression.
            		System.out.println("json="+ maskPassword(Jsons) +"\n"+cmd.replace(Jsons.replace("'", "'\\''"), maskPassword(Jsons)) + "\n"); 
                    // sudo su runs bash -c as the user named in Username, so cmd is parsed by a
                    // shell, which is why values placed in it are single-quoted. sbatch returns
                    // once the job is queued, so the exit code here is that of the submission, and
                    // the job's own output goes to <IdProcess>.msf.log.
                    pb = new ProcessBuilder("sudo","su","--shell=/bin/bash",jsonObject.getString("Username"),"-c",cmd);
                    
        		} else {
	                System.out.println("Mode exec php\n");
	                // Each option is its own argument with no shell in between, so values
	                // containing spaces or quotes reach PHP intact, with the flag letter joined to
	                // the value, as in -fsample.wav.
	                pb = new ProcessBuilder("/usr/bin/php",msf_home+"/www/scripts/script_standalone_worker.php",
	                        "-f"+jsonObject.getString("AudioFileName"),
	                        "-u"+jsonObject.getString("IdUser"),
	                        "-p"+jsonObject.getString("IdProcess"),
	                        "-c"+jsonObject.getString("ClusterName"),
	                        "-n"+jsonObject.getString("Username"),
	                        "-a"+jsonObject.getString("UserPath"),
	                        "-q"+jsonObject.getString("Quality"),
	                        "-l"+jsonObject.getString("Language"),
	                        "-t"+jsonObject.getString("AudioType"),
	                        "-o"+jsonObject.getString("Corpus"),
	                        "-r"+jsonObject.getString("ResultInfo"),
	                        "-b"+jsonObject.getString("Callback"),
	                        "-d"+jsonObject.getString("DatabaseName")
	                        );
        		}
                
                pb.directory(new File(msf_home+"/www/scripts/"));  
                // The map starts as a copy of this JVM's environment; entries put here are seen
                // only by the child.
                Map<String, String> env = pb.environment(); 
                env.put("MAX_THREAD", jsonObject.getString("MaxThread"));
                env.put("COMMAND", jsonObject.getString("command"));
                // the password goes in the environment, which other users can't read, not in the arguments
                env.put("USER_PASSWORD", jsonObject.getString("UserPassword"));
        		// These two commands need their extra JSON keys; any other command gets only
        		// MAX_THREAD, COMMAND and USER_PASSWORD.
        		if(command.equals("alignment")) {
        			env.put("MAX_THREAD", jsonObject.getString("MaxThread"));
                    env.put("OPT_SCRIPTS_CYRIRA_ALIGNMENT", "/usr/local/cyrira/alignment/scripts");  
                    env.put("TEXTFILETOALIGN", jsonObject.getString("TextFileToAlign"));                 
        		}
        		else if(command.equals("modelbuilder")) {
        			env.put("VDIC", jsonObject.getString("VdicFileForModels"));
        			env.put("TEXTFILE", jsonObject.getString("TextFileForModels"));
        			env.put("MODELPATH", jsonObject.getString("ModelsPath"));
        			env.put("MODELNAME", jsonObject.getString("ModelsName"));
        			env.put("DO_TEST", jsonObject.getString("DoTest"));         			
        		}
        		
                // The .java.log suffix keeps this stream copy apart from the .msf.log file that
                // sbatch writes in Slurm mode.
                String LogFile=msf_home+"/tmp/"+jsonObject.getString("IdProcess")+".java.log";
                
                System.out.println("Logging to : "+LogFile);
                
                // Both streams are drained by their own threads because a child can block once a
                // pipe buffer fills; waitFor then blocks until the child exits.
                Process p = pb.start();            
                AfficheurFlux fluxSortie = new AfficheurFlux(p.getInputStream(),LogFile);
                AfficheurFlux fluxErreur = new AfficheurFlux(p.getErrorStream(),LogFile);
                new Thread(fluxSortie).start();
                new Thread(fluxErreur).start();
    			p.waitFor(); 
                Ret=p.exitValue();        			
        		
        	} 
        	catch(IOException|InterruptedException e) {
        		e.printStackTrace();
        		// Restoring the interrupt flag lets the caller's thread see the interruption; Ret
        		// keeps its value of -1.
        		if (e instanceof InterruptedException) {
        			Thread.currentThread().interrupt();
        		}
        	}
        	

        	System.out.println("\nCompleted :"+sCmd + "\nReturn code:"+ Ret + "\n"); 			
			
			
		} else {
			System.out.println("\nfichier de conf pas bon\n");
		}

		
		return Ret;

		
	}
	
	
	/**
	 * Same direct PHP launch as execute's non-Slurm branch, but with only USER_PASSWORD added to
	 * the environment and the streams logged to <IdProcess>.msf.log. The command key must be
	 * present because getString reads it, yet it is only printed and does not change what runs.
	 */
	public Integer align (String MsfPath,String Jsons) throws IOException, URISyntaxException  {

		Integer Ret=-1;
		String sCmd="";
		
    	System.out.println("align avec json :" +maskPassword(Jsons));			
		if (getPropValues(MsfPath)) {
			

			
			String msf_home=prop.getProperty("$msf_home");
			if(msf_home!=null) {
				msf_home=msf_home.substring(1, msf_home.length()-2);
			}
			else {msf_home="/home/MSF/";}

            JSONObject jsonObject = new JSONObject(Jsons);
            
     		String command=jsonObject.getString("command");
     		System.out.println(command);

     		
            try {
            	
        		
            		ProcessBuilder pb = new ProcessBuilder("/usr/bin/php",msf_home+"/www/scripts/script_standalone_worker.php",
            				"-f"+jsonObject.getString("AudioFileName"),
            				"-u"+jsonObject.getString("IdUser"),
            				"-p"+jsonObject.getString("IdProcess"),
            				"-c"+jsonObject.getString("ClusterName"),
            				"-n"+jsonObject.getString("Username"),
            				"-a"+jsonObject.getString("UserPath"),
            				"-q"+jsonObject.getString("Quality"),
            				"-l"+jsonObject.getString("Language"),
            				"-t"+jsonObject.getString("AudioType"),
            				"-o"+jsonObject.getString("Corpus"),
            				"-r"+jsonObject.getString("ResultInfo"),
            				"-b"+jsonObject.getString("Callback"),
            				"-d"+jsonObject.getString("DatabaseName")
            				);
            		pb.directory(new File(msf_home+"/www/scripts/"));  
            		pb.environment().put("USER_PASSWORD", jsonObject.getString("UserPassword"));
            		
					 String LogFile=msf_home+"/tmp/"+jsonObject.getString("IdProcess")+".msf.log";
					 System.out.println("Logging to : "+LogFile);
					 
					 Process p = pb.start(); 
					 
					 
					 AfficheurFlux fluxSortie = new AfficheurFlux(p.getInputStream(),LogFile);
					 AfficheurFlux fluxErreur = new AfficheurFlux(p.getErrorStream(),LogFile);
					 new
					 Thread(fluxSortie).start(); 
					 new Thread(fluxErreur).start();
					 
					 p.waitFor();
            		Ret=p.exitValue();
            		
            	} 
            catch(IOException|InterruptedException e) {
            	e.printStackTrace();
            	if (e instanceof InterruptedException) {
            		Thread.currentThread().interrupt();
            	}
            }
        	
        	System.out.println("\nCompleted :"+sCmd + "\nReturn code:"+ Ret + "\n"); 
			
		} else {
			System.out.println("\nfichier de conf pas bon\n");
		}

		
		// -1 when the settings file was missing, the launch threw, or the wait was interrupted;
		// otherwise the worker's exit code.
		return Ret;

		
	}	
	
}
