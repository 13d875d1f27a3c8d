package com.evdevel.linkmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.ReportSettings;
import com.evdevel.cron.CronScheduler;
import com.evdevel.data.ProjectList;
import com.evdevel.db.TaskProgress;
import com.evdevel.db.TaskStatus;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectSettings;
import com.evdevel.linkmanager.report.Report;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.search.SearchCriteria;
import com.evdevel.util.FileUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.ProxySettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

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
        // the proxy the user sets: engines answer an empty results page, the partner page of a
        // project links to its domain
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", (HttpExchange exchange) -> {
            String uri = exchange.getRequestURI().toString();
            requests.add(uri);
            byte[] body = (uri.startsWith("http://partner.example/") ? "<a href=\"http://" + uri.substring(23) + "/\">Widgets</a>" : "")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.start();
        try {
            // kind, then the update options ticked in the wizard: search engines, link check
            String[][] runs = { { "0", "false", "true" }, { "0", "true", "false" }, { "1" }, { "3" }, { "2", "true", "true" } };
            for (int run = 0; run < runs.length; run++) {
                requests.clear();
                ArrayList<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                        "-Duser.home=" + home, "-Djava.util.prefs.userRoot=" + new File(home, "prefs"), "-cp",
                        System.getProperty("java.class.path"), ScheduleExecuteTest.class.getName(), home.getPath(),
                        String.valueOf(proxy.getAddress().getPort()), "job" + run));
                command.addAll(Arrays.asList(runs[run]));
                ProcessBuilder pb = new ProcessBuilder(command);
                pb.redirectErrorStream(true);
                File output = new File(home, "output.txt");
                pb.redirectOutput(output);
                Process program = pb.start();
                boolean ended = program.waitFor(1, TimeUnit.MINUTES);
                program.destroyForcibly();
                assertTrue(ended && program.exitValue() == 0, new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
                String asked = requests.toString();
                if (runs[run][0].equals("0")) {
                    // the partner page is read when the link check is ticked, the engines asked when theirs is
                    assertEquals(runs[run][2].equals("true"), asked.contains("partner.example/example.com"), asked);
                    assertEquals(runs[run][1].equals("true"), asked.contains("google.com/search?q=link:example.com")
                            && asked.contains("yahoo.com/advsearch?bwm=i&bwmo=d&bwmf=u&p=http%3A%2F%2Fexample.com"), asked);
                    assertEquals(runs[run][1].equals("true"), asked.contains("google") || asked.contains("yahoo"), asked);
                } else if (runs[run][0].equals("2")) {
                    // the list: each project's engines asked in turn (its links are checked below)
                    assertTrue(asked.contains("q=link:example.com") && asked.contains("q=link:other.example"), asked);
                }
            }
            // the updates read the page each project's domain is linked from
            Application.SetupTestsConfiguration(home.getPath(), false);
            for (String name : new String[] { "links", "other" }) {
                Project project = Project.open(name);
                project.load(false, false);
                String domain = name.equals("links") ? "example.com" : "other.example";
                assertEquals(1, project.loadLinkSet(this, new SearchCriteria(project, new JulianDay().GetJulianDay()), null)
                        .getCounts("Widgets", project.getTargetDomains().getDomain(domain).GetID()).getTotalCount());
                project.close();
            }
            // each update (the project's two, the list's two) is recorded complete, both of the
            // list's as part of its multi-update
            ArrayList updates = AbstractApplication.GetPrjUpdates(true);
            updates.addAll(AbstractApplication.GetPrjUpdates(false));
            assertEquals(4, updates.size());
            int inList = 0;
            for (Object update : updates) {
                assertEquals(TaskStatus.RESULT_COMPLETE, ((TaskProgress) update).getState());
                inList += ((TaskProgress) update).getActualStartTime() == -1 ? 0 : 1;
            }
            assertEquals(2, inList);
            assertTrue(new File(home, "backup").list().length == 1);
            assertTrue(find(home, "Monthly links"), "no report written");
        } finally {
            proxy.stop(0);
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

    /**
     * The program's side: the projects "links" and "other" (two engines each, a partner page
     * found, the proxy set) at the first run, then a schedule of the kind with the update options
     * as the wizard stores them, and "-execute" of it.
     */
    public static void main(String[] args) throws Exception {
        Application.SetupTestsConfiguration(args[0], false);
        ProjectSettings.init();
        int kind = Integer.parseInt(args[3]);
        ReportSettings storage = AbstractApplication.GetApplicationStorage();
        if (args[2].equals("job0")) {
            Vector proxies = new Vector();
            proxies.add(new ProxySettings(-1, "127.0.0.1", Integer.parseInt(args[1]), false, "", "", false, true));
            storage.saveProxies(proxies);
            storage.setBoolean("UseProxy", true);
            storage.save();
            for (String name : new String[] { "links", "other" }) {
                String domain = name.equals("links") ? "example.com" : "other.example";
                Project project = Project.open(name);
                project.create(name, name, new Vector(Arrays.asList(domain)), 3, true, true);
                project.addReferrer(project.getTargetDomains().getDomain(domain), "http://partner.example/" + domain, 1,
                        new JulianDay().GetJulianDay());
                project.close();
            }
            Report report = new Report();
            report.setTemplateName("Monthly links");
            ArrayList templates = new ArrayList();
            templates.add(report);
            int id = Project.open("links").getId();
            storage.saveReportTemplates(id, templates);
            int templateId = ((com.evdevel.ui.ReportUITemplate) Project.open("links").getReportTemplates().get(0)).GetId();
            storage.setGenerateAfterUpdateTemplate(id, templateId, true);
        }
        int id = kind == 2 ? -1 : storage.getProjects(null).GetIdForProjectName("links");
        CronScheduler schedule = new CronScheduler(-1, id, args[2], kind, storage);
        schedule.setPriority(id);
        schedule.setMode(kind);
        if (kind == 2) {
            ProjectList list = new ProjectList("Both", -1, new HashSet());
            for (String name : new String[] { "links", "other" }) {
                list.AddProject(new ProjectListElement(storage.getProjects(null).GetProjectInfo(Project.open(name).getId()), 0));
            }
            storage.saveProjectList(list);
            schedule.setProjectListId(list.GetId());
        }
        schedule.setReportGenerationType(kind == 3 ? 2 : 0);
        if (args.length > 4) {
            schedule.setUpdateStep1(Boolean.parseBoolean(args[4]));
            schedule.setUpdateStep2(Boolean.parseBoolean(args[5]));
        }
        schedule.setEnabled(true);
        schedule.writeTo(storage);
        Application.GetInstance().ExecuteTask(args[2]);
    }
}
