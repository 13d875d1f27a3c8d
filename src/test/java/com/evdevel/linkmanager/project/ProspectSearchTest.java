/*
 * The program is set up with a temporary data folder and a loopback HTTP server that acts as the
 * only stored proxy, so every engine request reaches the server as an absolute URI. The server
 * builds fake Google and Yahoo results pages from the keyword and the page number found in that
 * URI. The test then checks that searchProspects returns, for each engine and keyword, the site
 * from page one followed by the site from page two, and that an unknown engine name throws. The
 * proxy settings are removed again at the end.
 */
package com.evdevel.linkmanager.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.evdevel.ApplicationBase2;
import com.evdevel.linkmanager.Application;
import com.evdevel.util.ProxySettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Find link partners by keyword (the wizard's search): each engine is asked for each keyword
 * through the proxy the user sets, and the sites of its results pages (the later ones reached as the
 * engine's paging gives them) are the prospects.
 */
class ProspectSearchTest {

    @TempDir
    Path home;

    @Test
    void keywordSearchGivesTheSitesOfTheResultsPages() throws Exception {
        Application.SetupTestsConfiguration(home.toString(), false);
        ProjectSettings.init();
        ApplicationBase2 preferences = Application.GetApplicationStorage();
        // the proxy answers as the engines do: a results page naming a site for the keyword
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String uri = exchange.getRequestURI().toString();
                // a keyword's first page links to its second (start=10 / b=11); a page asked without the keyword names another site
                boolean second = uri.contains("start=10") || uri.contains("b=11");
                // The keyword is matched in its "+"-encoded form anywhere in the URI; a page
                // requested without either keyword gets a null keyword.
                String keyword = uri.contains("blue+widgets") ? "blue+widgets" : uri.contains("red+gadgets") ? "red+gadgets" : null;
                String site = "http://" + (keyword == null ? "other" : keyword.substring(0, keyword.indexOf('+'))) + ".example/"
                        + (second ? "more" : "links") + ".html";
                // Only the first page of a keyword carries a next link, so paging stops after the
                // second page and each search yields exactly two sites.
                boolean next = keyword != null && !second;
                // The Google next link is relative ("/search?…") and the Yahoo one is absolute.
                // Any URI that matches neither engine gets an empty page.
                String page = uri.startsWith("http://www.google.com") ? "<div class=g><h2 class=r><a href=\"" + site + "\" class=l>Site</a></h2></div>"
                        + (next ? "<td class=n><a href=\"/search?q=" + keyword + "&amp;start=10\"><img src=\"nav_next.gif\"></a>" : "")
                        : uri.startsWith("http://search.yahoo.com/search?") ? "<li><div class=\"res\"><h3><a class=\"yschttl\""
                                + " href=\"" + site + "\">Site</a></h3></div></li>"
                                + (next ? "<a id=\"pg-next\" href=\"http://search.yahoo.com/search?p=" + keyword + "&b=11\">Next</a>" : "") : "";
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        proxy.start();
        try {
            Vector proxies = new Vector();
            // The stored proxy points at this server's loopback port.
            proxies.add(new ProxySettings(-1, "127.0.0.1", proxy.getAddress().getPort(), false, "", "", false, true));
            preferences.saveProxies(proxies);
            preferences.setBoolean("UseProxy", true);
            Project project = Project.open("links");
            // The project has two target domains.
            project.create("links", "links", new Vector(Arrays.asList("example.com", "second.example")), 3, true, true);

            for (String engine : new String[] { "Google", "Yahoo" }) {
                // The expected lists are ordered, so the first page's site must come before the
                // site reached through paging.
                assertEquals(Arrays.asList("http://blue.example/links.html", "http://blue.example/more.html"),
                        project.searchProspects("blue widgets", engine, 10));
                assertEquals(Arrays.asList("http://red.example/links.html", "http://red.example/more.html"),
                        project.searchProspects("red gadgets", engine, 10));
            }
            // an engine with no plug-in
            assertThrows(Exception.class, () -> project.searchProspects("blue widgets", "NoSuchEngine", 10));
            project.close();
        } finally {
            proxy.stop(0);
            // The stored settings are reset so that no proxy use remains pointing at the stopped
            // server.
            preferences.setBoolean("UseProxy", false);
            preferences.removeProxies(preferences.getProxiesSorted());
        }
    }
}
