package com.evdevel.linkmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.cron.CronScheduler;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectSettings;
import com.evdevel.linkmanager.report.Report;
import com.evdevel.search.SearchCriteria;
import com.evdevel.util.FileUtils;
import com.evdevel.util.JulianDay;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * A schedule of each kind (update, backup, report) of the link manager's project, stored as the
 * scheduler wizard stores it (its crontab line aside), run by "-execute" (ExecuteTask, what the
 * program runs after its licence check) in a process of its own, as the framework's cron job does.
 */
class ScheduleExecuteTest {

    @Test
    void eachKindOfScheduleRuns() throws Exception {
        File home = Files.createTempDirectory("linkmanager-schedules").toFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/partner.html", (HttpExchange exchange) -> {
            byte[] body = "<a href=\"http://example.com/\">Widgets</a>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String page = "http://127.0.0.1:" + server.getAddress().getPort() + "/partner.html";
            for (int kind : new int[] { 0, 1, 3 }) {
                ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                        "-Djava.util.prefs.userRoot=" + new File(home, "prefs"), "-cp", System.getProperty("java.class.path"),
                        ScheduleExecuteTest.class.getName(), home.getPath(), String.valueOf(kind), page);
                pb.redirectErrorStream(true);
                File output = new File(home, "output.txt");
                pb.redirectOutput(output);
                int exit = pb.start().waitFor();
                assertEquals(0, exit, new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
            }
            // the update read the page the project's domain is linked from
            Application.SetupTestsConfiguration(home.getPath(), false);
            Project project = Project.open("links");
            project.load(false, false);
            assertEquals(1, project.loadLinkSet(this, new SearchCriteria(project, new JulianDay().GetJulianDay()), null)
                    .getCounts("Widgets", project.getTargetDomains().getDomain("example.com").GetID()).getTotalCount());
            project.close();
            assertTrue(new File(home, "backup").list().length == 1);
            assertTrue(find(home, "Monthly links"), "no report written");
        } finally {
            server.stop(0);
            FileUtils.deleteRecursive(home);
        }
    }

    private static boolean find(File folder, String prefix) {
        for (File f : folder.listFiles()) {
            if (f.isDirectory() ? find(f, prefix) : f.getName().startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The program's side: the project and a schedule of the kind, then "-execute" of it. */
    public static void main(String[] args) throws Exception {
        Application.SetupTestsConfiguration(args[0], false);
        ProjectSettings.init();
        int kind = Integer.parseInt(args[1]);
        Project project = Project.open("links");
        if (kind == 0) {
            Vector targets = new Vector();
            targets.add("example.com");
            project.create("links", "My links", targets, 0, true, true);
            project.addReferrer(project.getTargetDomains().getDomain("example.com"), args[2], 1, new JulianDay().GetJulianDay());
            Report report = new Report();
            report.setTemplateName("Monthly links");
            ArrayList templates = new ArrayList();
            templates.add(report);
            AbstractApplication.GetApplicationStorage().saveReportTemplates(project.getId(), templates);
            int templateId = ((com.evdevel.ui.ReportUITemplate) project.getReportTemplates().get(0)).GetId();
            AbstractApplication.GetApplicationStorage().setGenerateAfterUpdateTemplate(project.getId(), templateId, true);
        }
        project.load(false, false);
        int id = project.getId();
        project.close();
        CronScheduler schedule = new CronScheduler(-1, id, "job" + kind, kind, AbstractApplication.GetApplicationStorage());
        schedule.setPriority(id);
        schedule.setMode(kind);
        schedule.setReportGenerationType(kind == 3 ? 2 : 0);
        schedule.setEnabled(true);
        schedule.writeTo(AbstractApplication.GetApplicationStorage());
        Application.GetInstance().ExecuteTask("job" + kind);
    }
}
