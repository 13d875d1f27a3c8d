package com.evdevel.linkmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The licence check the link manager's start runs (LinkManager.main: Application.Init ->
 * LicenseManager.check, then StartApplication picks the screen from its answer). The program's
 * "LicenseServerUrl" setting points at a licence server on this machine that refuses every key.
 */
class LinkManagerLicenceTest {

    private static final String KEY = "0123456789abcdef0123456789abcdef";

    private HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private Preferences prefs;
    private String savedKey;
    private String savedUrl;

    @BeforeEach
    void startRefusingServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/licence", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                requests.add(exchange.getRequestURI().getQuery());
                byte[] body = "ERROR\n".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        prefs = Preferences.userNodeForPackage(LicenseManager.class);
        savedKey = LicenseManager.GetLicenseKey();
        savedUrl = prefs.get("LicenseServerUrl", null);
        prefs.put("LicenseServerUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/licence");
    }

    @AfterEach
    void restore() {
        server.stop(0);
        LicenseManager.setLicenseId(savedKey);
        if (savedUrl == null) {
            prefs.remove("LicenseServerUrl");
        } else {
            prefs.put("LicenseServerUrl", savedUrl);
        }
    }

    @Test
    void withoutKeyTheServerIsNotAskedAndTheProgramIsUnlicensed() {
        LicenseManager.setLicenseId("");
        LicenseManager.check();

        assertTrue(requests.isEmpty());
        // StartApplication: neither registered nor available -> the trial screen
        assertFalse(LicenseManager.GetLicenseKey().length() == 32 || LicenseManager.IsTrial());
        assertFalse(LicenseManager.IsAvailable());
        assertFalse(LicenseManager.IsLicenseValid());
        assertEquals(0, LicenseManager.getLicenseType());
    }

    @Test
    void keyRefusedByTheLicenceServerLeavesNoLicence() {
        LicenseManager.setLicenseId(KEY);
        LicenseManager.check();

        assertEquals(1, requests.size());
        assertTrue(requests.get(0).startsWith("action=verify&id=" + KEY + "&"), requests.get(0));
        // StartApplication: registered (a 32-character key) but not confirmed -> the retry screen
        assertFalse(LicenseManager.IsAvailable());
        assertFalse(LicenseManager.IsLicenseValid());
        assertFalse(LicenseManager.isServerLicense());
        assertEquals(0, LicenseManager.getLicenseType());
    }
}
