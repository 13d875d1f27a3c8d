package com.evdevel.awrserver.ui;
