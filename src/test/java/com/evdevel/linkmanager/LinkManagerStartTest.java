/*
 * Each test starts the program in a separate JVM through StartProbe, with a new temporary home
 * folder, and reads that process's output until it ends. Lines that start with "RADIO:" become the
 * list of choices shown on the first screen. The HTTP server runs inside the test on a loopback
 * port and records the query of every /licence request. The tests compare the choices with the
 * English bundle texts and the recorded queries with the licence key that was passed in.
 */
package com.evdevel.linkmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.evdevel.util.FileUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The link manager's start (LinkManager.main) up to its first screen, which the licence state
 * picks. The program runs in a process of its own (StartProbe), as it does when started, with a
 * fresh home folder; its "LicenseServerUrl" setting points at a licence server on this machine
 * that refuses every key. Runs under a display (xvfb).
 */
class LinkManagerStartTest {

    private final ResourceBundle bundle = ResourceBundle.getBundle("com.evdevel.linkmanager.Application", Locale.ENGLISH);
    private HttpServer server;
    /**
     * The handler runs on the server's own thread while the test thread reads this list, so the
     * list is synchronized.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @BeforeEach
    void startRefusingServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the child's command
        // line is built; binding to loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/licence", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Only the query string is kept, for example "action=verify&id=<key>&…", which the
                // retry test checks as a prefix.
                requests.add(exchange.getRequestURI().getQuery());
                // The refusal is carried in the body: every key gets the text ERROR, with status
                // 200.
                byte[] body = "ERROR\n".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                // Closing the response body ends the exchange.
                out.close();
            }
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    void withoutKeyTheStartShowsTheTrialScreen() throws Exception {
        List<String> choices = start("");

        // With an empty key, the server must never be contacted.
        assertTrue(requests.isEmpty());
        // Exactly two choices are expected; the list itself is the failure message, so a mismatch
        // shows what the screen offered.
        assertEquals(2, choices.size(), choices.toString());
        assertTrue(choices.contains(bundle.getString("get.trial")), choices.toString());
        assertTrue(choices.contains(bundle.getString("reg.already.purchased.check")), choices.toString());
    }

    @Test
    void keyTheServerRefusesShowsTheRetryScreen() throws Exception {
        List<String> choices = start("0123456789abcdef0123456789abcdef");

        // At least one request is needed; only the first one's query is examined.
        assertTrue(requests.size() >= 1);
        assertTrue(requests.get(0).startsWith("action=verify&id=0123456789abcdef0123456789abcdef&"), requests.get(0));
        assertTrue(choices.contains(bundle.getString("reg.lm.retry")), choices.toString());
    }

    /** Starts the program with the given licence key and returns the choices its first screen offers. */
    private List<String> start(String key) throws Exception {
        File home = Files.createTempDirectory("linkmanager-home").toFile();
        // The child uses the same java binary and class path as the test. The sun.font export is
        // granted to classpath code, and the home and user-preferences root point into the
        // temporary folder. The last two arguments are the licence URL on this server's port and
        // the key, which StartProbe reads as args[0] and args[1].
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "--add-exports", "java.desktop/sun.font=ALL-UNNAMED",
                "-Duser.home=" + home.getPath(), "-Djava.util.prefs.userRoot=" + new File(home, "prefs").getPath(),
                "-cp", System.getProperty("java.class.path"), StartProbe.class.getName(),
                "http://127.0.0.1:" + server.getAddress().getPort() + "/licence", key);
        // Merging stderr into stdout means one stream holds everything for the failure message,
        // and a full error pipe cannot stall the child.
        pb.redirectErrorStream(true);
        List<String> choices = new ArrayList<String>();
        try {
            Process program = pb.start();
            StringBuffer output = new StringBuffer();
            BufferedReader in = new BufferedReader(new InputStreamReader(program.getInputStream(), "UTF-8"));
            String line;
            // The loop ends only when the child closes its output, in practice when it exits.
            while ((line = in.readLine()) != null) {
                output.append(line).append('\n');
                if (line.startsWith("RADIO:")) {
                    choices.add(line.substring("RADIO:".length()));
                }
            }
            // StartProbe exits with 0 only after it has printed the choices and with 1 when its
            // minute runs out; the full output explains any other result.
            assertEquals(0, program.waitFor(), output.toString());
        } finally {
            // The temporary home is deleted even when an assertion fails.
            FileUtils.deleteRecursive(home);
        }
        return choices;
    }
}
