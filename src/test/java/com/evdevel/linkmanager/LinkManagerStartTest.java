package com.evdevel.linkmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JRadioButton;
import javax.swing.RootPaneContainer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.evdevel.AbstractApplication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The link manager's start (LinkManager.main) up to its first screen, which the licence state
 * picks: the program's "LicenseServerUrl" setting points at a licence server on this machine that
 * refuses every key. Runs under a display (xvfb).
 */
class LinkManagerStartTest {

    private HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private Preferences prefs;
    private String savedKey;
    private String savedUrl;

    @AfterAll
    static void leaveNoProgram() {
        // the framework keeps one program instance a process; the next test class makes its own
        AbstractApplication.ResetInstance();
    }

    @BeforeEach
    void startRefusingServer() throws Exception {
        if (AbstractApplication.GetCurrentInstance() != null && !(AbstractApplication.GetCurrentInstance() instanceof Application)) {
            AbstractApplication.ResetInstance();
        }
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
        // main runs once a process: leave no application storage open for the next start
        Application.CloseApplicationStorage();
        server.stop(0);
        LicenseManager.setLicenseId(savedKey);
        if (savedUrl == null) {
            prefs.remove("LicenseServerUrl");
        } else {
            prefs.put("LicenseServerUrl", savedUrl);
        }
    }

    @Test
    void withoutKeyTheStartShowsTheTrialScreen() throws Exception {
        LicenseManager.setLicenseId("");
        Window screen = start();
        try {
            assertTrue(requests.isEmpty());
            ResourceBundle bundle = Application.GetResourceBundle();
            List<String> choices = radioTexts(screen);
            assertEquals(2, choices.size(), choices.toString());
            assertTrue(choices.contains(bundle.getString("get.trial")), choices.toString());
            assertTrue(choices.contains(bundle.getString("reg.already.purchased.check")), choices.toString());
        } finally {
            screen.setVisible(false);
        }
    }

    @Test
    void keyTheServerRefusesShowsTheRetryScreen() throws Exception {
        LicenseManager.setLicenseId("0123456789abcdef0123456789abcdef");
        Window screen = start();
        try {
            assertTrue(requests.size() >= 1);
            assertTrue(requests.get(0).startsWith("action=verify&"), requests.get(0));
            List<String> choices = radioTexts(screen);
            assertTrue(choices.contains(Application.GetResourceBundle().getString("reg.lm.retry")), choices.toString());
        } finally {
            screen.setVisible(false);
        }
    }

    /** Runs LinkManager.main on its own thread and waits for the screen it opens. */
    private Window start() throws InterruptedException {
        Thread main = new Thread(new Runnable() {
            public void run() {
                LinkManager.main(new String[0]);
            }
        });
        main.setDaemon(true);
        main.start();
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++) {
                if (windows[i] instanceof RootPaneContainer && windows[i].isShowing() && !radioTexts(windows[i]).isEmpty()) {
                    return windows[i];
                }
            }
            Thread.sleep(200);
        }
        assertNotNull(null, "no screen shown");
        return null;
    }

    private static List<String> radioTexts(Window w) {
        return radioTexts(((RootPaneContainer) w).getContentPane());
    }

    private static List<String> radioTexts(Container c) {
        List<String> texts = new ArrayList<String>();
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof JRadioButton) {
                texts.add(((AbstractButton) children[i]).getText());
            } else if (children[i] instanceof Container) {
                texts.addAll(radioTexts((Container) children[i]));
            }
        }
        return texts;
    }
}
