/*
 * Runs one worker thread that waits until a task is set, executes it under the manager's project
 * lock, then moves on to any task queued meanwhile, and ends for good when none is left.
 * setPendingTask either starts a task right away or, while one runs, queues the new one and tells
 * the running one to finish early. currentTask and pendingTask are shared between the caller's
 * thread and the worker thread and are changed under this object's monitor. With show true the
 * constructor hands the worker to the manager's thread pool; otherwise the caller must call run
 * itself.
 */
package com.evdevel.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;

import java.util.logging.Level;

class ProjectWorker implements Runnable
{
   private boolean alive = true;
   private ProjectActionHandler currentTask;
   private ReportRefreshTask pendingTask;

   /**
    * Ids count up from 1 in creation order and appear in the logs and in getName.
    */
   private int workerId = ++instanceCount;
   private static int instanceCount = 0;
   private ProjectWorkerManager manager;

   ProjectWorker(ProjectWorkerManager manager, boolean show)
   {
      com.evdevel.AbstractApplication.log(Level.FINEST, "*********** Created ProjectWorker instance # " + workerId);
      this.manager = manager;
      if (show)
         this.manager.submitTask(this);
   }

   int getWorkerId()
   {
      return workerId;
   }

   synchronized void die()
   {
      com.evdevel.AbstractApplication.log(Level.FINEST, "*********** ProjectWorker instance # " + workerId + " Die()");
      alive = false;
   }

   /**
    * If a task is running, the new task replaces any earlier pending one, taking in the
    * components that one was still to load, and the current task is told to finish early.
    */
   synchronized void setPendingTask(ReportRefreshTask t)
   {
      com.evdevel.AbstractApplication.log(Level.FINEST, "*********** ProjectWorker instance # " + workerId + " SetPendingTask()");

      // A queued task takes in the waiting components of the one it replaces, so those components
      // are still loaded.
      if (currentTask != null)
      {
         if (pendingTask != null)
            t.addWaitingComponents(pendingTask);
         pendingTask = t;
         currentTask.notifyDone();
      }
      else
      {
         runTask(t);
      }
   }

   /**
    * Sets the task and wakes run's wait; run also polls every 100 ms, so a missed notify only
    * delays the start.
    */
   void runTask(ProjectActionHandler t)
   {
      com.evdevel.AbstractApplication.log(Level.FINEST, "*********** ProjectWorker instance # " + workerId + " run()");

      synchronized (this)
      {
         currentTask = t;
         notifyAll();
      }
   }


   public void run()
   {
      // die sets alive false after the last task in a chain, so each worker runs one chain of
      // tasks and then exits.
      while (alive)
      {
         while (currentTask == null)
         {
            synchronized (this)
            {
               try
               {
                  wait(100);
               }
               catch (InterruptedException e)
               {
               }
            }
         }
         // Each pass runs one task, then either moves the pending task in or leaves the loop.
         while (currentTask != null)
         { // if a current task is in state "done", then it sets the 
            // pending task if there is one. If there is none, it exits the loop
            try
            {
               manager.acquireLock(currentTask);
               try
               {
                  currentTask.execute();
               }
               catch (Throwable t)
               {
                  // A ConfigurationException goes on to the outer catch; any other failure is
                  // logged and the loop still goes to the pending task.
                  if (t instanceof ConfigurationException)
                  {
                     throw(ConfigurationException)t;
                  }
                  else
                  {
                     String path = (currentTask.getView() != null) ? currentTask.getView().getLogName() : null;
                     com.evdevel.AbstractApplication.log(Level.INFO,
                                                       "Exception ocurred while running ProjectWorker for project '" +
                                                       currentTask.getProjectName() +
                                                       "': " + currentTask.getActionName() + " failed for '" + path + "'", t);
                  }
               }
               finally
               {
                  // Runs even when execute fails, so the lock is always given back.
                  manager.releaseLock(currentTask);
               }
            }
            catch (OverlappingProjectWorkerLockException e)
            {
               // Not reached: acquireLock throws it no more.
               com.evdevel.AbstractApplication.log(Level.SEVERE, "Exception ocurred while requesting ProjectWorker lock for project '" +
                              currentTask.getProjectName() + "': " + currentTask.getDescription(), e);
               manager.removeRunningWorker(currentTask.getProgress());
            }
            catch (ConfigurationException cfe)
            {
               com.evdevel.AbstractApplication.log(Level.INFO,
                                                 "Exception ocurred while running : " + currentTask.getDescription() +
                                                 " for project '" + currentTask.getProjectName() + "': " + cfe.getMessage());
               // A configuration failure removes this report's worker entry, lets the manager
               // react to the status and drops any queued task, so the loop ends.
               manager.removeRunningWorker(currentTask.getProgress());
               manager.handleConfigurationFailure(cfe);
               pendingTask = null;
            }

            // pendingTask is checked and taken under the monitor, so a task queued by
            // setPendingTask is either picked up here or handed to runTask afterwards.
            synchronized (this)
            {
               if (pendingTask == null)
               {
                  //no pending tasks 
                  currentTask.finish();
                  currentTask = null;
                  die();
                  break;
               }
               com.evdevel.AbstractApplication.log(Level.FINEST, "*********** ProjectWorker instance # " + "run() pending task found." );

               // The pending task becomes current and the loop runs it next, under a fresh lock
               // request.
               currentTask = pendingTask;
               pendingTask = null;
            }

         }
         com.evdevel.AbstractApplication.log(Level.FINEST, "*********** ProjectWorker instance # " + workerId + " finishing running task");

      }
      com.evdevel.AbstractApplication.log(Level.FINEST, "*********** ProjectWorker instance # " + workerId + " exiting run()");
   }

   protected void finalize()
   {
      com.evdevel.AbstractApplication.log(Level.FINEST, "*********** Finalized ProjectWorker instance # " + workerId);
   }

   public String getName()
   {
      return "ProjectWorker#" + workerId;
   }

}
