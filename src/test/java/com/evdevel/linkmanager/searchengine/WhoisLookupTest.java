/*
 * A small SOCKS5 server runs on loopback, started once for the whole class. The JVM-wide
 * socksProxyHost and socksProxyPort properties route the whois plug-ins' sockets through it. A
 * single background thread handles one connection at a time: it completes the handshake, logs the
 * requested "host:port query", and answers from a map that each test fills in advance. The tests
 * check which servers were asked and in what order, then the dates, contacts and null results the
 * plug-ins parse from those replies.
 */
package com.evdevel.linkmanager.searchengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The whois plug-ins ask the registry servers on port 43. The test points the JVM's SOCKS proxy
 * setting (socksProxyHost / socksProxyPort, the setting the program's own proxy code uses) at a
 * proxy on this machine that answers as the whois server: the reply is picked by the query line.
 */
class WhoisLookupTest {

    private static ServerSocket proxy;
    /** query line -> reply text */
    private static final Map<String, String> replies = Collections.synchronizedMap(new HashMap<String, String>());
    /** "host:port query" of each request, in order */
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @BeforeAll
    static void startProxy() throws Exception {
        // Port 0 picks a free port, the queue holds up to 50 connections, and only loopback is
        // bound.
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!proxy.isClosed()) {
                    try {
                        // Connections are served one after another on this thread, so the requests
                        // list keeps the order in which the plug-in connected.
                        serve(proxy.accept());
                    } catch (Exception e) {
                        // closed
                    }
                }
            }
        });
        // A daemon thread cannot keep the JVM alive after the tests finish.
        t.setDaemon(true);
        t.start();
        // These properties take effect for sockets created after this point anywhere in the JVM.
        System.setProperty("socksProxyHost", "127.0.0.1");
        System.setProperty("socksProxyPort", Integer.toString(proxy.getLocalPort()));
    }

    @AfterAll
    static void stopProxy() throws Exception {
        // The properties are cleared before the server closes so that later code in the same JVM
        // connects directly; closing then makes accept throw, which ends the loop.
        System.clearProperty("socksProxyHost");
        System.clearProperty("socksProxyPort");
        proxy.close();
    }

    @BeforeEach
    void reset() {
        replies.clear();
        requests.clear();
    }

    /** SOCKS5 without authentication, CONNECT only; then the whois exchange itself. */
    private static void serve(Socket s) throws Exception {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            // Greeting: the version byte and the offered methods are read and ignored, and the
            // reply chooses version 5, method 0 (no authentication).
            in.readByte();
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            out.write(new byte[] { 5, 0 });
            // The version, command and reserved bytes of the request are skipped unchecked, so any
            // command is handled as a CONNECT.
            in.readByte();
            in.readByte();
            in.readByte();
            // Address type 3 is a length-prefixed host name, type 1 is a 4-byte IPv4 address, and
            // any other type is read as a 16-byte IPv6 address.
            int type = in.readUnsignedByte();
            String host;
            if (type == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, "US-ASCII");
            } else {
                byte[] addr = new byte[type == 1 ? 4 : 16];
                in.readFully(addr);
                host = InetAddress.getByAddress(addr).getHostAddress();
            }
            // The two port bytes are read big-endian; whois uses 43.
            int port = in.readUnsignedShort();
            out.write(new byte[] { 5, 0, 0, 1, 127, 0, 0, 1, 0, 0 });
            out.flush();
            // The query is the first line after the handshake, without its line ending; nothing
            // else is read afterwards.
            String query = new BufferedReader(new InputStreamReader(in, "US-ASCII")).readLine();
            requests.add(host + ":" + port + " " + query);
            String reply = replies.get(query);
            // A query with no entry in the map gets an empty reply; the stored text is sent with
            // CRLF line endings.
            if (reply != null)
                out.write(reply.replace("\n", "\r\n").getBytes("UTF-8"));
            out.flush();
        } finally {
            // Closing the socket marks the end of the reply.
            s.close();
        }
    }

    private static String day(java.util.Date d) {
        // The pattern uses a fixed English locale, so dates compare as plain yyyy-MM-dd text.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(d);
    }

    @Test
    void ukLookupReadsTheRegistryDates() {
        replies.put("example.co.uk", "\n    Domain name:\n        example.co.uk\n\n"
                + "    Relevant dates:\n        Registered on: 12-Mar-2001\n"
                + "        Renewal date:  12-Mar-2027\n        Last updated:  05-Jan-2024\n");

        WhoisUK whois = new WhoisUK();
        whois.Parse("www.example.co.uk");

        assertEquals(Collections.singletonList("whois.nic.uk:43 example.co.uk"), requests);
        assertEquals("2001-03-12", day(whois.GetRegistrationDate()));
        assertEquals("2024-01-05", day(whois.GetUpdateDate()));
        assertEquals("2027-03-12", day(whois.GetExpirationDate()));
    }

    @Test
    void comLookupFollowsTheRegistryToTheRegistrar() {
        replies.put("dom example.com", "   Domain Name: EXAMPLE.COM\n   Registrar: GODADDY.COM, INC.\n"
                + "   Whois Server: whois.godaddy.com\n   Referral URL: http://registrar.example\n");
        replies.put("example.com", "Registrant:\n   Example Ltd\n\n   Domain Name: EXAMPLE.COM\n"
                + "   Created on: 15-Aug-95\n   Expires on: 14-Aug-27\n   Last Updated on: 02-Feb-24\n\n"
                + "   Administrative Contact:\n      Smith, John  jsmith@example.com \n"
                + "   Technical Contact:\n      Doe, Jane  jdoe@example.com \n");

        WhoisCOM_NET_EDU whois = new WhoisCOM_NET_EDU();
        // The subdomains are removed down to example.com. First the registry is asked "dom
        // example.com", then a plain query goes to the server named in that reply's "Whois Server"
        // line, on port 43.
        whois.Parse("www.shop.example.com");

        assertEquals(2, requests.size());
        assertEquals("whois.internic.net:43 dom example.com", requests.get(0));
        assertEquals("whois.godaddy.com:43 example.com", requests.get(1));
        // The two-digit years in the registrar's dd-MMM-yy dates must land in the century these
        // assertions expect.
        assertEquals("1995-08-15", day(whois.GetRegistrationDate()));
        assertEquals("2024-02-02", day(whois.GetUpdateDate()));
        assertEquals("2027-08-14", day(whois.GetExpirationDate()));
        // Each contact is a String[] indexed by the IWhois constants; a "Last, First  email" line
        // fills the last name, first name and email slots.
        Vector contacts = whois.GetContacts();
        assertEquals(2, contacts.size());
        String[] first = (String[]) contacts.get(0);
        assertEquals("John", first[IWhois.kFirstName]);
        assertEquals("Smith", first[IWhois.kLastName]);
        assertEquals("jsmith@example.com", first[IWhois.kEmail]);
        assertEquals("Jane", ((String[]) contacts.get(1))[IWhois.kFirstName]);
    }

    @Test
    void comLookupWithoutRegistrarLeavesNoResult() {
        replies.put("dom example.net", "No match for \"EXAMPLE.NET\".\n");

        WhoisCOM_NET_EDU whois = new WhoisCOM_NET_EDU();
        // The registry reply has no "Whois Server" line, so no second request is made, and the
        // info, dates and contacts all stay null.
        whois.Parse("example.net");

        assertEquals(Collections.singletonList("whois.internic.net:43 dom example.net"), requests);
        assertNull(whois.GetWhoisInfo());
        assertNull(whois.GetRegistrationDate());
        assertNull(whois.GetContacts());
    }

    @Test
    void ukLookupOfAnUnregisteredDomainHasNoDates() {
        replies.put("free-name.co.uk", "\n    No match for \"free-name.co.uk\".\n");

        WhoisUK whois = new WhoisUK();
        // A reply with no date lines leaves every date null.
        whois.Parse("free-name.co.uk");

        assertNull(whois.GetRegistrationDate());
        assertNull(whois.GetExpirationDate());
    }

    @Test
    void comLookupWithoutRegistrarDropsTheDatesOfTheDomainBefore() {
        replies.put("dom example.com", "   Domain Name: EXAMPLE.COM\n   Whois Server: whois.godaddy.com\n");
        replies.put("example.com", "Registrant:\n   Example Ltd\n\n   Domain Name: EXAMPLE.COM\n"
                + "   Created on: 15-Aug-95\n   Expires on: 14-Aug-27\n   Last Updated on: 02-Feb-24\n");
        replies.put("dom example.net", "No match for \"EXAMPLE.NET\".\n");

        WhoisCOM_NET_EDU whois = new WhoisCOM_NET_EDU();
        // The same object is reused: the first lookup fills the dates, and the second one, which
        // finds no registrar, must clear them rather than keep them.
        whois.Parse("example.com");
        assertEquals("1995-08-15", day(whois.GetRegistrationDate()));
        whois.Parse("example.net");

        assertNull(whois.GetRegistrationDate());
        assertNull(whois.GetUpdateDate());
        assertNull(whois.GetExpirationDate());
    }
}
