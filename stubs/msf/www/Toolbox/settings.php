<?php
# Stand-in for the transcription server's PHP settings (/home/MSF/www/Toolbox/settings.php).
# The Java reads it with java.util.Properties: one `$name = "value";` a line, booleans unquoted.
$msf_home = "/home/MSF";
$msf_cyrira_transcription_path = "/home/MSF/cyrira";

# ActiveMQ: Debian's broker, instance main
$activemq_uri_failover = "failover:(tcp://127.0.0.1:61616)";
$activemq_username = "admin";
$activemq_password = "admin";
$activemq_queuename = "mediaspeech";
$activemq_used_for_result = true;
$activemq_use_slurm_to_submit = false;

# HPC front end, reached over SSH by MsfHpcspotStatus
$HpcSpotLogin = "hpcuser";
$HpcSpotPassword = "hpc-stand-in";
