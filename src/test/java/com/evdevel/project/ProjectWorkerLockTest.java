/*
 * Tests for the project's database lock and for a report worker's task queue. The first two tests
 * run reads through project.readDatabases on GroupThreads. One checks the manager's lock counters,
 * and the other checks that a read following one that threw still finishes. The third test starts
 * a ProjectWorker on its own thread and holds its first refresh on a latch. While it is held, two
 * more refreshes are queued, and after the latch opens the test checks which components showed
 * results, and in what order. Each test first points the application configuration at a fresh
 * temporary folder.
 */
package com.evdevel.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.ui.DatabaseDelegate;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The project lock: two reads on two program threads that carry one name (GroupThread's counter is
 * not synchronised) each take the lock, the second waiting for it while the first holds it. A
 * report's worker: the refreshes asked for while it runs one all load.
 */
class ProjectWorkerLockTest
{
	/**
	 * JUnit injects a new directory for every test, so each test's stored project data lands in a
	 * folder of its own.
	 */
	@TempDir
	File dataFolder;

	@Test
	void threadsOfOneNameWaitForEachOther() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		ArrayList keywords = new ArrayList();
		keywords.add(new Query("blue widgets"));
		ArrayList domains = new ArrayList();
		// The project tracks one domain holding one page; this list and the keyword list are
		// handed to Setup below.
		DomainValue site = new DomainValue("http://example.com");
		site.AddPage(new DomainPage("", false, -1));
		domains.add(site);
		final Project project = Project.GetInstance("Widgets");
		// Access to the project name is granted in application storage before the project is set
		// up.
		Application.GetApplicationStorage().grantProjectAccess("Widgets");
		project.Setup("Widgets", new ArrayList(), new ArrayList(), keywords, new ArrayList(), domains,
			new ArrayList(), new HashMap(), false, false, new ServerEmailAccount(), new Vector(),
			new Hashtable(), null, true, null);

		// Both threads run this one Runnable, but each run passes readDatabases a new anonymous
		// ProjectDataAccess.
		Runnable read = new Runnable() {
			public void run()
			{
				project.readDatabases(new ProjectDataAccess() {
					public void execute() throws SQLite.Exception
					{
						// The access object passes itself to storage, then keeps running for half
						// a second so that the two reads overlap in time.
						project.GetStorage().getQueries(this);
						try {
							Thread.sleep(500); // the other thread asks for the lock meanwhile
						}
						catch (InterruptedException e) {
						}
					}

					public String getTitle()
					{
						return "LockedRead";
					}
				});
			}
		};
		ProjectWorkerManager workers = ProjectWorkerManager.getInstance();
		// The counter is read as a baseline, because the manager from getInstance may already have
		// counted locks. For example, 5 before the reads must become 7 after them.
		int acquired = workers.getReportLocksAcquired();
		Thread first = new GroupThread(read);
		Thread second = new GroupThread(read);
		// The name is copied after both threads are built, so the lock sees two threads with one
		// name.
		second.setName(first.getName());
		first.start();
		second.start();
		// Both joins finish before the counters are read, so both reads have ended.
		first.join();
		second.join();
		// each read took the lock in turn, none ran under the other's
		assertEquals(acquired + 2, workers.getReportLocksAcquired());
		// Every lock taken must also have been given back.
		assertEquals(workers.getReportLocksAcquired(), workers.getReportLocksReleased());
	}

	@Test
	void aReadThatFailsLeavesTheLockToTheNextRead() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		ArrayList keywords = new ArrayList();
		keywords.add(new Query("blue widgets"));
		final Project project = Project.GetInstance("Widgets");
		Application.GetApplicationStorage().grantProjectAccess("Widgets");
		project.Setup("Widgets", new ArrayList(), new ArrayList(), keywords, new ArrayList(), new ArrayList(),
			new ArrayList(), new HashMap(), false, false, new ServerEmailAccount(), new Vector(),
			new Hashtable(), null, true, null);

		// The read throws from execute, and the catch lets the thread end normally, so the only
		// leftover of the failure is the lock's state.
		Thread failing = new GroupThread(new Runnable() {
			public void run()
			{
				try {
					project.readDatabases(new ProjectDataAccess() {
						public void execute()
						{
							throw new IllegalStateException("the read fails");
						}

						public String getTitle()
						{
							return "FailingRead";
						}
					});
				}
				catch (IllegalStateException expected) {
				}
			}
		});
		failing.start();
		failing.join();
		// A one-element array lets the anonymous class set a flag; join orders the thread's write
		// before the test's read.
		final boolean[] read = new boolean[1];
		Thread next = new GroupThread(new Runnable() {
			public void run()
			{
				project.readDatabases(new ProjectDataAccess() {
					public void execute()
					{
						read[0] = true;
					}

					public String getTitle()
					{
						return "NextRead";
					}
				});
			}
		});
		// Daemon, so if the read blocks on the lock forever it does not keep the JVM alive. join
		// waits at most 10 s, after which the assertion fails with its message.
		next.setDaemon(true);
		next.start();
		next.join(10000);
		assertTrue(read[0], "the next read still waits for the failed read's lock");
	}

	/**
	 * Two components of one report (its engine list, then its URL tree) asked to refresh while the
	 * report's worker runs a refresh: the second refresh replaces the first, still waiting, and
	 * both components load.
	 */
	@Test
	void refreshesAskedForWhileOneRunsAllLoad() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		// started opens once the first refresh reaches beforeQuery, and release keeps it there
		// until both later refreshes have been queued.
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		final Vector shown = new Vector();
		ProjectWorkerManager workers = ProjectWorkerManager.getInstance();
		// The first task is set before the worker's thread starts.
		ProjectWorker worker = new ProjectWorker(workers, false);
		worker.setPendingTask(refresh(workers, new Component("keywords", shown) {
			public void beforeQuery()
			{
				started.countDown();
				try {
					// A bounded wait, so a test that gets stuck ends after 10 s.
					release.await(10, TimeUnit.SECONDS);
				}
				catch (InterruptedException e) {
				}
			}
		}));
		Thread running = new Thread(worker);
		running.start();
		// Waiting here ensures that the next two setPendingTask calls land while the first refresh
		// is still running.
		assertTrue(started.await(10, TimeUnit.SECONDS));
		worker.setPendingTask(refresh(workers, new Component("engines", shown)));
		worker.setPendingTask(refresh(workers, new Component("urls", shown)));
		release.countDown();
		running.join(10000);
		// shown is a Vector because the worker thread adds to it while the test thread reads it.
		// Only engines then urls are expected, and the keywords component is not in the list.
		assertEquals(Arrays.asList("engines", "urls"), shown);
	}

	/**
	 * Wraps one component in a one-element DatabaseDelegate array for a ReportRefreshTask.
	 */
	private static ReportRefreshTask refresh(ProjectWorkerManager workers, DatabaseDelegate component)
	{
		return new ReportRefreshTask(null, null, null, Integer.valueOf(-1), new DatabaseDelegate[] { component }, workers);
	}

	/** A report component that notes its name when it shows what it loaded. */
	private static class Component extends DatabaseDelegate
	{
		private final String name;
		private final Vector shown;

		Component(String name, Vector shown)
		{
			this.name = name;
			this.shown = shown;
		}

		public boolean showsWaitDialog()
		{
			return false;
		}

		public void beforeQuery()
		{
		}

		/**
		 * The order of these adds is exactly what the refresh test asserts.
		 */
		public void showResults()
		{
			shown.add(name);
		}
	}
}
