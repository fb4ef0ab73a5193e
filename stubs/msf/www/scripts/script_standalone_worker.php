#!/usr/bin/env php
<?php
// Stand-in for the transcription server's worker: the speech engine is not rebuilt here.
// It takes a request as options (-f -u -p ... from transcription.execute and align), as one
// JSON argument (sbatch in Slurm mode) or as the JSON environment variable (MsfSlurm.SubmitJob),
// and writes /users/<IdUser>/working/<IdProcess>.xml, the result that App sends back.
umask(0);
$o = getopt('f:u:p:c:n:a:q:l:t:o:r:b:d:');
if ($o) {
    $r = ['AudioFileName' => $o['f'] ?? '', 'IdUser' => $o['u'] ?? '', 'IdProcess' => $o['p'] ?? '',
          'Language' => $o['l'] ?? '', 'AudioType' => $o['t'] ?? ''];
} else {
    $r = json_decode($argc > 1 ? $argv[1] : (string) getenv('JSON'), true);
    if (!is_array($r)) {
        fwrite(STDERR, "no request: neither options nor JSON\n");
        exit(1);
    }
}
$command = getenv('COMMAND') ?: ($r['command'] ?? '');
$audio = $r['AudioFileName'] ?? '';
if (!is_file($audio)) {
    fwrite(STDERR, "audio file not found: $audio\n");
    exit(1);
}
$h = fn($s) => htmlspecialchars((string) $s, ENT_XML1 | ENT_QUOTES);
$xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
    . '<result command="' . $h($command) . '" process="' . $h($r['IdProcess'] ?? '') . "\">\n"
    . ' <audio file="' . $h($audio) . '" size="' . filesize($audio) . "\"/>\n"
    . ' <language>' . $h($r['Language'] ?? '') . "</language>\n"
    . ' <audiotype>' . $h($r['AudioType'] ?? '') . "</audiotype>\n";
if ($command === 'alignment') {
    $text = getenv('TEXTFILETOALIGN') ?: ($r['TextFileToAlign'] ?? '');
    $lines = is_file($text) ? file($text, FILE_IGNORE_NEW_LINES) : false;
    if ($lines === false) {
        fwrite(STDERR, "text file not found: $text\n");
        exit(1);
    }
    foreach ($lines as $line) {
        $xml .= ' <line>' . $h($line) . "</line>\n";
    }
}
$xml .= "</result>\n";
$file = '/users/' . ($r['IdUser'] ?? '') . '/working/' . ($r['IdProcess'] ?? '') . '.xml';
if (!is_dir(dirname($file))) {
    @mkdir(dirname($file), 0777, true);
}
if (@file_put_contents($file, $xml) === false) {
    fwrite(STDERR, "cannot write $file\n");
    exit(1);
}
echo "result written to $file\n";
