package fr.cyrira.msf.mediaspeech;

import java.util.Hashtable;
import java.util.Properties;

/**
 *
 * Classe pour accéder à la gestion des instances sur HPCSPOTEX de 
 * la même manière qu'en PHP
 */
public class MsfHpcspotStatus {

    private Properties prop;

    public MsfHpcspotStatus(Properties rprop) {
        prop = rprop;
    }

    public Hashtable<String, Integer> Status() {

        String HpcSpotLogin = prop.getProperty("$HpcSpotLogin");
        String HpcSpotPassword = prop.getProperty("$HpcSpotPassword");
        HpcSpotLogin = HpcSpotLogin.substring(1, HpcSpotLogin.length() - 2);
        HpcSpotPassword = HpcSpotPassword.substring(1, HpcSpotPassword.length() - 2);

        Ssh cnx = new Ssh();

        // On exectute une commande différente depuis le site HPCSPOT
        String In = cnx.ExecuteCommand("ssh.eu2.hpcspot.com", 22, HpcSpotLogin, HpcSpotPassword, "squeue -h");

        MsfSlurm Slurm = new MsfSlurm(prop);
        Hashtable<String, Integer> Status = Slurm.AnalyseSqueue(In);
        System.out.println(">Running=" + Status.get("R") + " Queued=" + Status.get("PD"));

        return Status;

    }
}
