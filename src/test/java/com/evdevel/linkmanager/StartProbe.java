package com.evdevel.linkmanager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.prefs.Preferences;

import javax.swing.JRadioButton;
import javax.swing.RootPaneContainer;

/**
 * Test helper run in a process of its own by LinkManagerStartTest, as the program runs: it points
 * the licence server setting at the test's server (args[0]), stores the licence key args[1], runs
 * LinkManager.main and prints the choices ("RADIO:" lines) of the first screen that opens.
 */
public class StartProbe {

    public static void main(String[] args) throws Exception {
        // the link manager's licence class names the preferences node its key is kept in
        Class.forName(LicenseManager.class.getName());
        // Written before the start, so the first licence check asks the test's server.
        Preferences.userNodeForPackage(LicenseManager.class).put("LicenseServerUrl", args[0]);
        // With no key argument an empty key is stored.
        LicenseManager.setLicenseId(args.length > 1 ? args[1] : "");
        Thread start = new Thread(new Runnable() {
            public void run() {
                LinkManager.main(new String[0]);
            }
        });
        // Daemon, so this thread alone does not keep the process alive; the probe ends it through
        // System.exit.
        start.setDaemon(true);
        start.start();
        // A screen with radio buttons has 60 s to show. Otherwise the exit code is 1, which fails
        // the test.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            Window[] windows = Window.getWindows();
            try {
                for (int i = 0; i < windows.length; i++) {
                    if (windows[i] instanceof RootPaneContainer && windows[i].isShowing()) {
                        StringBuffer radios = new StringBuffer();
                        print(((RootPaneContainer) windows[i]).getContentPane(), radios);
                        // Windows without radio buttons, such as one still being built, are
                        // skipped and polled again.
                        if (radios.length() > 0) {
                            System.out.print(radios);
                            // Flushed before System.exit, so the printed lines reach the test.
                            System.out.flush();
                            System.exit(0);
                        }
                    }
                }
            } catch (RuntimeException e) {
                // the window was being built while it was read: read it again (an exception ending
                // main would leave the event thread running and the test waiting for ever)
            }
            Thread.sleep(200);
        }
        System.exit(1);
    }

    /**
     * Depth-first, in component order. A radio button's own children are not searched.
     */
    private static void print(Container c, StringBuffer out) {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof JRadioButton) {
                out.append("RADIO:").append(((JRadioButton) children[i]).getText()).append('\n');
            } else if (children[i] instanceof Container) {
                print((Container) children[i], out);
            }
        }
    }
}
