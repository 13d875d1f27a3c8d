/*
 * The test points the project schemas and data folder at a temporary folder and creates a
 * one-domain project whose title contains angle brackets. It stores two link counts for the first
 * search engine on the domain's root URL and generates a report into an "out" folder. The checks
 * cover the file name, the HTML-escaped title, the latest count with its change, and the missing
 * partners section. A second run with variant 1 overwrites the same file with a header row for the
 * transposed table.
 */
package com.evdevel.linkmanager.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetUrl;
import com.evdevel.linkmanager.db.schema.ProjectDefaultsSchema;
import com.evdevel.linkmanager.db.schema.ProjectSettingsSchema;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectDefaults;
import com.evdevel.linkmanager.project.ProjectSettings;
import com.evdevel.settings2.AbstractReportTemplate;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Generating a link report writes the links count of each engine for each target URL on the
 * report day, with its change since the update before, into the report's folder.
 */
class ReportTest {

    @TempDir
    Path folder;

    @Test
    void generatedReportShowsTheCountsOfTheLastUpdateAndTheirChange() throws Exception {
        ProjectSettings.setSchema(ProjectSettingsSchema.create(67));
        ProjectDefaults.setSchema(ProjectDefaultsSchema.create(67, ResourceBundle.getBundle("com.evdevel.linkmanager.Application")));
        ProjectSettings.setDataFolder(folder.toString());
        ProjectSettings.init();

        Vector targets = new Vector();
        targets.add(new TargetDomain("example.com", Color.BLUE, null));
        Project project = Project.open("report");
        project.create("report", "Widgets <site>", targets, 1, true, true);
        TargetDomain domain = project.getTargetDomains().getDomain("example.com");
        // The domain's first configured URL is its root, "example.com/" in the report.
        TargetUrl root = (TargetUrl) project.getSettings().getRequestConfigurer(this).getUrls(domain.GetID()).iterator().next();
        Hashtable engines = project.getSearchEngines();
        // The engines table maps an engine name to its id stored as text, so the id is parsed
        // before use.
        int engine = Integer.parseInt((String) engines.get(Project.SEARCH_ENGINES[0]));
        // The two counts are stored 30 days apart: 7 first, then 4.
        project.setLinksCount(engine, root.getId().intValue(), 2454000, 7);
        project.setLinksCount(engine, root.getId().intValue(), 2454030, 4);

        Report report = new Report(5);
        report.setTemplateName("Links");
        // Turning off the project's reports path makes the report use the KEY_PATH folder set
        // next.
        report.setUseProjectReportsPath(false);
        report.putString(AbstractReportTemplate.KEY_PATH, folder.resolve("out").toString());
        boolean[] onlyCounts = { true, false };
        report.setColumnFlags(onlyCounts);
        // The column flags given leave the partners column off, which keeps "Link partners" out of
        // the page.
        assertFalse(report.getColumnFlags()[Report.COLUMN_PARTNERS]);

        File written = report.generate(project);
        assertTrue(report.isCompleted());
        // The file name is the template name, " - ", then the project title with "<" and ">"
        // replaced by "_".
        assertEquals(folder.resolve("out").resolve("Links - Widgets _site_.html").toFile(), written);
        String html = new String(Files.readAllBytes(written.toPath()), "UTF-8");
        assertTrue(html.contains("Widgets &lt;site&gt;"), html);
        // The report shows the latest count with its change since the update before: 4, and 4 − 7
        // = −3.
        assertTrue(html.contains("<td>example.com/</td><td>4 (-3)</td>"), html);
        assertFalse(html.contains("Link partners"), html);

        report.setVariant(1);
        // The second run writes to the same file, so the earlier content is replaced.
        report.generate(project);
        html = new String(Files.readAllBytes(written.toPath()), "UTF-8");
        // In variant 1 the search engine heads the first column and the URL becomes a column
        // header.
        assertTrue(html.contains("<th>Search engine</th><th>example.com/</th>"), html);
        project.close();
    }
}
