<?php
// Stand-in for the public-address service that MsfApi.GetMyPublicIp reads (served by stubs/setup
// with php -S on 127.0.0.1:80): the caller's address, one line.
echo $_SERVER['REMOTE_ADDR'], "\n";
