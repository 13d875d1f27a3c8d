package com.evdevel.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.Marker;
import com.evdevel.NamedThreadFactory;
import com.evdevel.awrserver.LockException;
import com.evdevel.db.ApplicationDatabase;
import com.evdevel.db.DatabaseOperations;
import com.evdevel.db.ProjectDatabase3;
import com.evdevel.db.ProjectDbApi;
import com.evdevel.marker.Tagged;
import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.ui.DatabaseDelegate;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

/**
 * This class holds all the necessary state used in accessing the current project's db 
 * by any separate part of the application.
 *
 * The manager updates on its own the "running tasks" ( light-weight background threads
 * that can either concurrently access the db, or block parts of it from being accessed,
 * depending on the type of the task ).
 */
public class ProjectWorkerManager implements Marker
{
   private String projectName;
   private ThreadPoolExecutor executor;

   /**
    * The pool is created on first use with up to 20 threads. The check is unsynchronized, so two
    * first calls made at the same time could each create a pool.
    */
   public void submitTask(Runnable runnable)
   {
      if (executor == null)
      {
         executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(20, new NamedThreadFactory("prjmanager.poolthread", 5));
      }
      executor.submit(runnable);
   }

   /**
    * Lazy singleton without synchronization. The first call should happen on a single thread, or
    * two instances may be created.
    */
   public static ProjectWorkerManager getInstance()
   {
      if (instance == null)
         instance = new ProjectWorkerManager();
      return instance;
   }

   private ProjectWorkerManager()
   {
      runningWorkers = new Hashtable();
      readers = new Vector();
      updaters = new Vector();
      activeLocks = new HashSet();
      lockByInvoker = new Hashtable();
   }

   void setProjectName(String projectName)
   {
      this.projectName = projectName;
   }

   String getProjectName()
   {
      return projectName;
   }

   synchronized void removeRunningWorker(Integer reportId)
   {
      runningWorkers.remove(reportId);
   }

   synchronized void removeReader(ProjectDataAccess reader)
   {
      readers.remove(reader);
   }

   synchronized void removeUpdater(ProjectUpdater updater)
   {
      updaters.remove(updater);
   }

   /**
    * Only statuses 4 and 5 count as a lost server connection. A null exception is ignored.
    */
   synchronized void handleConfigurationFailure(ConfigurationException e)
   {
      boolean isServer4 = false;
      if (e != null)
      {
         isServer4 = (e.GetStatus() == 5
                 || e.GetStatus() == 4);
      }
      else
      {
         return;
      }
      if (isServer4)
      {
         AbstractApplication.HandleServerConnectionFailed(false);
      }
   }

   /**
    * At most one worker runs per report id. If one is already running, the new task is queued as
    * its pending task, and the worker tells its current task it is done. The map lock keeps two
    * callers from both creating a worker for the same id.
    */
   void runReport(ProjectDbApi pdb, ProjectDatabase3 targetDb, ApplicationDatabase appDb, Integer reportId,
                  DatabaseDelegate targetDbDelegates[])
   {

      ReportRefreshTask newTask = new ReportRefreshTask(pdb, targetDb,
              appDb, reportId,
              targetDbDelegates, this);

      ProjectWorker existingWorker = null;
      synchronized (runningWorkers)
      {

         existingWorker = (ProjectWorker) runningWorkers.get(reportId);

         if (existingWorker != null)
         {
            newTask.setName(existingWorker.getName());

            com.evdevel.AbstractApplication.log(Level.FINEST, "[ProjectWorkerManager] Existing running ProjectWorker #" +
                    existingWorker.getWorkerId() + " for report id [" + reportId + "]. Stopping running task...");
            existingWorker.setPendingTask(newTask);
            return;
         }
         else
         {
            com.evdevel.AbstractApplication.log(Level.FINEST, "[ProjectWorkerManager] Creating new ProjectWorker for report id [" +
                    reportId + "]");

            existingWorker = new ProjectWorker(this, com.evdevel.AbstractApplication.ShowUI());

            newTask.setName(existingWorker.getName());
            runningWorkers.put(reportId, existingWorker);
         }
      }

      // This runs outside the map lock so a new worker is handed its task without holding
      // runningWorkers.
      existingWorker.setPendingTask(newTask);
   }


   /**
    * Indicates if any one task is still running on the background which is still 
    * holding the lock over the database
    *
    */
   boolean hasPendingWork()
   {
      // These sizes are read without locks, so the answer is only a snapshot.
      return runningWorkers.size() > 0 || readers.size() > 0 || updaters.size() > 0;
   }

   /**
    * Unlike runReport, a second request for the same generator id is dropped rather than queued.
    */
   void runPrintableReport(ProjectDbApi pdb, ProjectDatabase3 targetDb, ApplicationDatabase appDb, AbstractReportGenerator reportGenerator)
   {
      ReportGenerateTask newTask = new ReportGenerateTask(pdb, targetDb,
              appDb, reportGenerator, this);
      ProjectWorker existingWorker;

      synchronized (runningWorkers)
      {
         existingWorker = (ProjectWorker) runningWorkers.get(reportGenerator.getUniqueId());

         if (existingWorker != null)
         {
            newTask.setName(existingWorker.getName());
            com.evdevel.AbstractApplication.log(Level.FINEST, "[ProjectWorkerManager] Existing running ProjectWorker #" +
                    existingWorker.getWorkerId() + " for printable report id [" + reportGenerator.getUniqueId() + "]. Stopping running task...");

            return;
         }
         else
         {
            com.evdevel.AbstractApplication.log(Level.FINEST, "[ProjectWorkerManager] Creating new ProjectWorker for printable report id [" +
                    reportGenerator.getUniqueId() + "]");

            // Without a UI, the worker is not submitted to the pool. Its run() is called on the
            // caller's thread after the task is set, so the report is generated synchronously.
            boolean showUI = com.evdevel.AbstractApplication.ShowUI();
            if (showUI)
            {
               existingWorker = new ProjectWorker(this, true);
               newTask.setName(existingWorker.getName());
            }
            else
            { //no need to create a new thread for nothing
               existingWorker = new ProjectWorker(this, false);
               newTask.setName(Thread.currentThread().getName());
            }

            runningWorkers.put(reportGenerator.getUniqueId(), existingWorker);
            reportGenerator.calculateTotalSteps();
            // The task must be set before run(); otherwise run() would wait forever for a task.
            existingWorker.runTask(newTask);
            if (!showUI)
            { //run without UI
               existingWorker.run();
            }

         }
      }
   }


   /**
    * Runs on the caller's thread, which is the invoker key: asked for on a thread that holds the
    * lock already, the read runs under it.
    */
   public void runDatabaseRead(DatabaseOperations db, DatabaseOperations localhostDb,
                               DatabaseOperations appdb, ProjectDataAccess reader)
           throws ConfigurationException, LockException
   {

      DatabaseReadTask newTask = new DatabaseReadTask(db, localhostDb, appdb, reader, this);
      newTask.setName(Thread.currentThread().getName());
      com.evdevel.AbstractApplication.log(Level.FINEST, "[ProjectWorkerManager] Creating new worker for DB reader " + reader.getTitle());

      synchronized (readers)
      {
         readers.add(reader);
      }
      try
      {
         acquireLock(newTask);
         // The read is skipped when the reader is not available, but the lock is still taken and
         // released.
         if (reader.isAvailable())
         {
            newTask.run();
         }
         // On success the reader stays in the readers list; removal is left to other code.
         releaseLock(newTask);
      }
      catch (OverlappingProjectWorkerLockException e)
      {
         // Not reached: acquireLock throws it no more (a thread that holds the lock already runs
         // its nested read under it).
         com.evdevel.AbstractApplication.log(Level.SEVERE,
                 "Exception ocurred while requesting ProjectWorker lock for project '" +
                         projectName + "': " + reader.getTitle(), e);
         removeReader(reader);
      }
      catch (ConfigurationException cfe)
      {
         com.evdevel.AbstractApplication.log(Level.INFO,
                 "Exception ocurred while running : " + reader.getTitle() + " for project '" + projectName + "' : " + cfe.getMessage());
         // Releasing here is safe even if the failure happened before the lock was held, because
         // releaseLock ignores an item it does not hold.
         releaseLock(newTask);
         removeReader(reader);
         throw cfe;
      }
      catch (LockException le)
      {
         com.evdevel.AbstractApplication.log(Level.INFO,
                   "Exception ocurred while running : " + reader.getTitle() + " for project '" + projectName + "' : " + le.getMessage());
         releaseLock(newTask);
         removeReader(reader);
         throw le;
      }
      catch (RuntimeException re)
      {
         releaseLock(newTask);
         removeReader(reader);
         throw re;
      }
   }

   /**
    * Runs the update on the caller's thread under the lock, released in a finally whatever it throws.
    */
   public void runDatabaseUpdate(DatabaseOperations db, DatabaseOperations localhostDb,
                                 DatabaseOperations appdb, ProjectUpdater updater, Tagged marker)
           throws ConfigurationException, LockException
   {
      DatabaseUpdateTask newTask = new DatabaseUpdateTask(db, localhostDb, appdb, updater, this);
      newTask.setName(Thread.currentThread().getName());
      com.evdevel.AbstractApplication.log(Level.FINEST, "[ProjectWorkerManager] Creating new worker for DB updater " + updater.getUpdaterName());

      synchronized (updaters)
      {
         updaters.add(updater);
      }
      try
      {
         acquireLock(newTask);
         try
         {
            newTask.execute(marker);
         }
         finally
         {
            releaseLock(newTask);
         }
      }
      catch (OverlappingProjectWorkerLockException e)
      {
         // Not reached: acquireLock throws it no more.
         com.evdevel.AbstractApplication.log(Level.SEVERE,
                 "Exception ocurred while requesting ProjectWorker lock for project '" +
                         projectName + "': " + updater.getUpdaterName(), e);
         removeUpdater(updater);
      }
      catch (ConfigurationException cfe)
      {
         com.evdevel.AbstractApplication.log(Level.INFO,
                 "Exception ocurred while running : " + updater.getUpdaterName() + " for project '" + projectName + "' : " +
                         cfe.getMessage());
         removeUpdater(updater);
         throw cfe;
      }
      catch (LockException le)
      {
         com.evdevel.AbstractApplication.log(Level.INFO,
                 "Exception ocurred while running : " + updater.getUpdaterName() + " for project '" + projectName + "' : " +
                         le.getMessage());
         removeUpdater(updater);
         throw le;
      }

   }

   public int getReaderCount()
   {
      return readers.size();
   }

   public int getReportLocksAcquired()
   {
      return reportLocksAcquired;
   }

   public int getOtherLocksAcquired()
   {
      return otherLocksAcquired;
   }

   public int getReportLocksReleased()
   {
      return reportLocksReleased;
   }

   public int getOtherLocksReleased()
   {
      return otherLocksReleased;
   }

   int getActiveLockCount()
   {
      return activeLockCount;
   }


   //------------------ Lock Manager functionality for the Project Worker ---------------------

   private static ProjectWorkerManager instance;
   /**
    * Lifetime counters. Type 1 and 2 items count as report locks and every other type as an
    * "other" lock.
    */
   private int reportLocksAcquired = 0;
   private int otherLocksAcquired = 0;
   private int reportLocksReleased = 0;
   private int otherLocksReleased = 0;

   private int activeLockCount = 0;
   /**
    * collects all running report workers, used for protecting
    * before deleting or adding a new worker, to avoid concurrent
    * execution issues
    */
   private Hashtable runningWorkers;
   /**
    * collects all database reads running on this project, use for protecting
    * before deleting or adding a new reader, to avoid concurrent
    * execution issues
    */
   private Vector readers;
   private Vector updaters;

   /**
    * Holds at most one item: acquireLock only adds when the set is empty, so this is a single
    * exclusive project lock.
    */
   private HashSet activeLocks;   // <ProjectItem>
   /**
    * Maps the thread that holds the lock to its item. A second request from the same thread runs
    * under that lock, as it would otherwise wait on itself forever.
    */
   private Hashtable lockByInvoker; // <invoker thread, ProjectItems>


   private void wakeAllReportWorkers()
   {
      com.evdevel.AbstractApplication.log(Level.FINEST, "**Lock manager** Waking all Report Refresh Workers.");

      synchronized (runningWorkers)
      {
         runningWorkers.notifyAll();
      }
   }

   private void wakeUpdater()
   {
      com.evdevel.AbstractApplication.log(Level.FINEST, "**Lock manager** Waking a Database Writer.");
      synchronized (updaters)
      {
         updaters.notify();
      }
   }

   private void wakeReader()
   {
      com.evdevel.AbstractApplication.log(Level.FINEST, "**Lock manager** Waking a Database Reader.");

      synchronized (readers)
      {
         readers.notify();
      }
   }

   /**
    * When the lock becomes free, every kind of waiter is woken. Waiters also poll every 100 ms, so
    * a missed wakeup only delays them.
    */
   void releaseLock(ProjectItem item)
   {
      com.evdevel.AbstractApplication.log(Level.FINEST, "**Lock manager** Release lock requested by : " + item.getDescription());
      synchronized (activeLocks)
      {
         // a nested job of the holder's thread took no lock of its own
         if (!activeLocks.remove(item))
            return;
         synchronized (lockByInvoker)
         {
            lockByInvoker.values().remove(item);
         }
         if (activeLocks.size() == 0)
         {
            wakeReader();
            wakeAllReportWorkers();
            wakeUpdater();
         }
         // a report task has released its lock, so waiting readers and
         // report workers may try again
         else if (item.getType() == 1
                 || item.getType() == 2)
         {
            wakeReader();
            wakeAllReportWorkers();
         }

         if (item.getType() == 1
                 || item.getType() == 2)
         {
            reportLocksReleased++;
         }
         else
         {
            otherLocksReleased++;
         }
         activeLockCount--;
         com.evdevel.AbstractApplication.log(Level.FINEST, "**Lock manager** Released lock by : " + item.getDescription());
      }
   }

   /**
    * Spins until the single lock is free, waiting at most 100 ms per round on the monitor for the
    * item's type. Returns at once, taking nothing, if the calling thread already holds the lock.
    */
   void acquireLock(ProjectItem item) throws OverlappingProjectWorkerLockException
   {
      com.evdevel.AbstractApplication.log(Level.FINEST, "**Lock manager** Lock requested by : " + item.getDescription() + " invoker " + item.getName());

      while (true)
      {
         // Checked in a separate block from the acquire, so the invoker map and the active set are
         // each locked briefly. Whenever both are needed, activeLocks is always taken first.
         synchronized (lockByInvoker)
         {
            ProjectItem holder = (ProjectItem)lockByInvoker.get(Thread.currentThread());
            if (holder != null)
            {
               // the invoker's thread holds the lock already: its nested job runs under that lock
               com.evdevel.AbstractApplication.log(Level.FINEST, "**Lock manager** Lock already held by the invoker's task : " + holder.getDescription());
               return;
            }
         }
         synchronized (activeLocks)
         {
            if (activeLocks.size() == 0)
            {
               activeLocks.add(item);
               synchronized (lockByInvoker)
               {
                  lockByInvoker.put(Thread.currentThread(), item);
               }
               com.evdevel.AbstractApplication.log(Level.FINEST, "**Lock manager** Lock acquired by : " + item.getDescription());

               // Wakes other report workers, but they will find the set non-empty and go back to
               // waiting.
               if (item.getType() == 1)
               {
                  wakeAllReportWorkers();
               }

               if (item.getType() == 1
                       || item.getType() == 2)
               {
                  reportLocksAcquired++;
               }
               else
               {
                  otherLocksAcquired++;
               }
               activeLockCount++;

               break;
            }
         }

         // wait on the monitor matching the task type before retrying
         switch (item.getType())
         {
         case 1:
            synchronized (runningWorkers)
            {
               try
               {
                  runningWorkers.wait(100);
               }
               catch (InterruptedException ie)
               {
               }
            }
            break;
         case 2:
            synchronized (readers)
            {
               try
               {
                  readers.wait(100);
               }
               catch (InterruptedException ie)
               {
               }
            }
            break;
         case 0:
            synchronized (updaters)
            {
               try
               {
                  updaters.wait(100);
               }
               catch (InterruptedException ie)
               {
               }
            }
            break;
         }

      }

   }

   /**
    * Idle when no non-report lock is outstanding and no updater is registered. Report locks and
    * readers are ignored.
    */
   public boolean isIdle()
   {
      return otherLocksAcquired - otherLocksReleased == 0 && updaters.size() == 0;
   }

}
