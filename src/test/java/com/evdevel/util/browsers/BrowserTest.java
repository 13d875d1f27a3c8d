package com.evdevel.util.browsers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A browser the user set up, opening a page: its program is run with the address.
 */
class BrowserTest {

    @TempDir
    File folder;

    /** A browser that writes much to its standard output still runs to its end, and open returns. */
    @Test
    void aBrowserWritingMuchOutputIsNotBlocked() throws Exception {
        File program = new File(folder, "browser");
        File address = new File(folder, "address.txt");
        Files.write(program.toPath(), ("#!/bin/sh\nseq 100000\nprintf '%s' \"$1\" > '" + address + "'\n")
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(program.setExecutable(true));
        assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> new Browser("Browser", program.getPath()).open("/tmp/page.html", true));
        assertEquals("/tmp/page.html", new String(Files.readAllBytes(address.toPath()), StandardCharsets.UTF_8));
    }
}
