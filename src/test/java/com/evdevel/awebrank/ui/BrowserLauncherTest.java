package com.evdevel.awebrank.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The address the launcher hands to Windows' url.dll. The launcher runs in a process of its own that
 * takes this machine for Windows, with a stand-in rundll32 first on its path that writes down the
 * address it is given.
 */
class BrowserLauncherTest {

    @TempDir
    File folder;

    /** Only the trailing ".html" or ".htm" is encoded; a folder whose name ends in "html" stays. */
    @Test
    void onlyTheExtensionIsEncodedOnWindows() throws Exception {
        assertEquals("http://example.com/xhtml/page.ht%6D%6C", opened("http://example.com/xhtml/page.html"));
        assertEquals("http://example.com/shtm/page.ht%6D", opened("http://example.com/shtm/page.htm"));
    }

    /** The address keeps its case: paths and queries can be case-sensitive. */
    @Test
    void theAddressKeepsItsCaseOnWindows() throws Exception {
        assertEquals("http://example.com/Docs/Page.ht%6D%6C", opened("http://example.com/Docs/Page.html"));
    }

    private String opened(String url) throws Exception {
        File rundll = new File(folder, "rundll32");
        File address = new File(folder, "address.txt");
        address.delete();
        Files.write(rundll.toPath(), ("#!/bin/sh\nprintf '%s' \"$2\" > '" + address + "'\n")
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(rundll.setExecutable(true));

        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                BrowserLauncherTest.class.getName(), url);
        pb.environment().put("PATH", folder + File.pathSeparator + System.getenv("PATH"));
        pb.redirectErrorStream(true);
        File output = new File(folder, "output.txt");
        pb.redirectOutput(output);
        Process program = pb.start();
        boolean ended = program.waitFor(1, TimeUnit.MINUTES);
        program.destroyForcibly();
        assertTrue(ended && program.exitValue() == 0, new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
        return new String(Files.readAllBytes(address.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Opens the address given as on Windows, and ends with 0 when the launcher reports it opened. The
     * JDK's process launcher is set up for this machine before the OS name is changed.
     */
    public static void main(String[] args) throws Exception {
        Class.forName("java.lang.ProcessImpl");
        System.setProperty("os.name", "Windows XP");
        System.exit(new BrowserLauncher(Logger.getLogger("BrowserLauncherTest")).openUrl(args[0]) ? 0 : 1);
    }
}
