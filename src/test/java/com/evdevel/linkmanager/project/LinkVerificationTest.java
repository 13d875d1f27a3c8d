package com.evdevel.linkmanager.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.ApplicationBase;
import com.evdevel.linkmanager.db.LinkCounts;
import com.evdevel.linkmanager.db.LinkPartner;
import com.evdevel.linkmanager.db.LinkSet;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetUrl;
import com.evdevel.linkmanager.db.schema.ProjectDefaultsSchema;
import com.evdevel.linkmanager.db.schema.ProjectSettingsSchema;
import com.evdevel.linkmanager.report.Report;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.linkmanager.ui.TaskMonitor;
import com.evdevel.linkmanager.ui.UpdateOptions;
import com.evdevel.search.SearchCriteria;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The verify-links step of an update reads the gathered linking pages and the chosen prospects
 * (here served by a local web server) and records the links to the target domains found there;
 * a page the site's robots.txt closes to all robots is left unread.
 */
class LinkVerificationTest {

    /**
     * The project's database is written under this folder, which is removed after the test.
     */
    @TempDir
    Path dataFolder;

    private HttpServer server;

    private String base;

    @BeforeEach
    void startPagesAndStorage() throws IOException {
        // Port 0 lets the system pick a free port. The page URLs are built from the port actually
        // bound, so they are known only after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Two links to example.com share the text "Widgets", and one of them is nofollow. The test
        // expects a total of 2 with 1 nofollow.
        page("/partner.html", "<html><head><title>Partner</title></head><body>"
                + "<a href=\"http://example.com/\">Widgets</a> <a href=\"http://example.com/a\" rel=\"nofollow\">Widgets</a>"
                + "</body></html>");
        page("/prospect.html", "<html><body><a href=\"http://www.example.com/\"><img src=\"l.png\" alt=\"Logo\"></a></body></html>");
        // Links only to another domain, so this prospect should not become a link partner.
        page("/unrelated.html", "<html><body><a href=\"http://elsewhere.example/\">Other</a></body></html>");
        // Only the group for all robots applies, and its Disallow covers /private/. The group for
        // otherbot closes everything but must not stop these reads.
        page("/robots.txt", "User-agent: otherbot\nDisallow: /\n\nUser-agent: *\nDisallow: /private/ # members only\n");
        page("/private/closed.html", "<html><body><a href=\"http://example.com/\">Closed</a></body></html>");
        // While nofollowPage is set, its text is served here instead of this body; see page.
        page("/nofollow.html", "<html><body><a href=\"http://example.com/\" rel=\"nofollow\">Shy</a></body></html>");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // the framework's threads and log output need a program class (its working folder and
        // message bundle), which a program's start sets; the framework's main program gives both
        ApplicationBase.setAppClass(com.evdevel.awebrank.Application.class);
        // Schemas and data folder are set before init, as the program's start does it.
        ProjectSettings.setSchema(ProjectSettingsSchema.create(67));
        ProjectDefaults.setSchema(ProjectDefaultsSchema.create(67, ResourceBundle.getBundle("com.evdevel.linkmanager.Application")));
        ProjectSettings.setDataFolder(dataFolder.toString());
        ProjectSettings.init();
    }

    @AfterEach
    void stopPages() {
        // stop(0) closes at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * When not null, this replaces the body of /nofollow.html, so one address serves different
     * pages between updates.
     */
    private String nofollowPage;

    private void page(final String path, final String html) {
        server.createContext(path, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // This is read on each request, not when the context is made, so a change to
                // nofollowPage shows on the next update.
                byte[] body = (path.equals("/nofollow.html") && nofollowPage != null ? nofollowPage : html).getBytes("UTF-8");
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
                // The length sent is the byte count of the UTF-8 body, not the string length.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
    }

    @Test
    void verifyingLinksReadsReferrersAndProspects() throws Exception {
        Vector targets = new Vector();
        targets.add(new TargetDomain("example.com", Color.GREEN, null));
        Project project = Project.open("verify");
        // 1 sets bit 0 only, which is the first engine of Project.SEARCH_ENGINES.
        project.create("verify", "Verify", targets, 1, true, true);
        TargetDomain domain = project.getTargetDomains().getDomain("example.com");
        int today = Project.today();
        project.addReferrer(domain, base + "/partner.html", 1, today);
        // The closed page is a referrer too, so the robots rule, not a missing entry, is what
        // keeps its link out.
        project.addReferrer(domain, base + "/private/closed.html", 1, today);
        project.addProspects(Arrays.asList(new String[] { base + "/prospect.html", base + "/unrelated.html" }));

        project.runUpdate(new UpdateOptions(false, false, true, false, false), new TaskMonitor());

        LinkSet links = project.loadLinkSet(this, new SearchCriteria(project, today), null);
        LinkCounts widgets = links.getCounts("Widgets", domain.GetID());
        assertEquals(2, widgets.getTotalCount());
        assertEquals(1, widgets.getNofollowCount());
        assertEquals(1, links.getCounts("Logo", domain.GetID()).getImageCount());
        // the page robots.txt closes to all robots is not read
        assertEquals(null, links.getCounts("Closed", domain.GetID()));

        Collection partners = project.getLinkPartners();
        ArrayList urls = new ArrayList();
        for (Object p : partners) {
            urls.add(((LinkPartner) p).getUrl());
        }
        // The referrer comes first, then the prospect that links to example.com. The closed and
        // unrelated pages are not partners.
        assertEquals(Arrays.asList(base + "/partner.html", base + "/prospect.html"), urls);
        // Every prospect is used up by the update, whether or not it links.
        assertTrue(project.getProspects().isEmpty());

        // Update > Check links, as its menu item starts it: the pages found (a link back, a 404
        // answer) are read and what they hold is stored; read pages are read again only when forced
        project.addReferrer(domain, base + "/nofollow.html", 1, today);
        // No context serves this path, so the server answers 404, and the page is still marked
        // Verified = 1.
        project.addReferrer(domain, base + "/missing.html", 1, today);
        // The first check reads a plain followed link with the text "Bold".
        nofollowPage = "<html><body><a href=\"http://example.com/\">Bold</a></body></html>";
        UpdateOptions checkLinks = new UpdateOptions(false, true, false, true, false);
        project.runUpdate(checkLinks, new TaskMonitor());
        // On the second, unforced check the page is not read again, so Bold stays counted once
        // even though the server now serves the nofollow page.
        nofollowPage = null;
        project.runUpdate(checkLinks, new TaskMonitor());
        assertEquals(1, project.loadLinkSet(this, new SearchCriteria(project, today), null).getCounts("Bold", domain.GetID())
                .getTotalCount());
        assertEquals("1", project.getDatabase().queryValue("SELECT Verified FROM GatheredReferrerURL WHERE Url LIKE '%/missing.html';"));
        TaskMonitor forced = new TaskMonitor();
        // A forced read replaces the stored links: Bold is gone and Shy counts as nofollow.
        forced.setForced(true);
        project.runUpdate(checkLinks, forced);
        links = project.loadLinkSet(this, new SearchCriteria(project, today), null);
        assertEquals(null, links.getCounts("Bold", domain.GetID()));
        assertEquals(1, links.getCounts("Shy", domain.GetID()).getNofollowCount());

        // Reports > New report: the page of each kind holds its own part of the project's data
        TargetUrl root = (TargetUrl) project.getSettings().getRequestConfigurer(this).getUrls(domain.GetID()).iterator().next();
        // 9 links for the root URL today; several report kinds below expect this 9.
        project.setLinksCount(1, root.getId().intValue(), today, 9);
        // own[o] is a fragment that only the report of kinds[o] should contain.
        int[] kinds = { 0, 1, 2, 3, 5, 6, 7, 8 };
        String[] own = { "<tr><td>" + base + "/missing.html</td>", "<li><a href=\"" + base + "/partner.html\">Partner</a>",
                "<td>example.com/</td><td>9</td>", "<td>Widgets</td><td>2</td></tr>", "<td>Widgets</td><td>2</td><td>0</td><td>1</td>",
                "<td>example.com</td><td>Google</td><td>9</td>", "<td>Google</td><td>" + base + "/missing.html</td>",
                "<td>" + base + "/partner.html</td><td>Partner</td>" };
        for (int k = 0; k < kinds.length; k++) {
            Report report = new Report();
            report.setTemplateKind(kinds[k]);
            report.setTemplateName("Kind " + kinds[k]);
            // The report is written into the test folder, not the project's reports path.
            report.setUseProjectReportsPath(false);
            report.putString(AbstractReportTemplate.KEY_PATH, dataFolder.resolve("reports").toString());
            String html = new String(Files.readAllBytes(report.generate(project).toPath()), "UTF-8");
            for (int o = 0; o < kinds.length; o++) {
                // This checks both ways: the kind's own fragment is present, and every other
                // kind's fragment is absent.
                assertEquals(o == k, html.contains(own[o]), "kind " + kinds[k] + ", " + own[o] + ":\n" + html);
            }
        }
        project.close();
    }
}
