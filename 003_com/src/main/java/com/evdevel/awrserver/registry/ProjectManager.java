/*
 * Keeps a process-wide registry of projects keyed by path and of connected clients keyed by id,
 * each in its own Hashtable and guarded by synchronizing on that table. Clients are added by
 * openProject and dropped by closeProject or removeClient. Most other requests resolve the path to
 * a project through getOrCreateProject, which creates and configures a missing project on demand,
 * and then forward the call to it while holding the project's monitor. Lock requests pass straight
 * through to the project, and the delete and rename checks compare the project's thread ids
 * against the client table.
 */
package com.evdevel.awrserver.registry;

import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.LockException;
import com.evdevel.awrserver.db.BooleanResult;
import com.evdevel.awrserver.db.DeleteProjectStatus;
import com.evdevel.awrserver.db.ProjectOperationFailed;
import com.evdevel.awrserver.db.RenameProjectStatus;
import com.evdevel.awrserver.server.ServerApplication;
import com.evdevel.awrserver.server.ServerEntry;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

// The implementation of the 'registry' of projects on the server
public class ProjectManager
{
   /**
    * The single shared instance, created lazily by getInstance under the class lock.
    */
   private static ProjectManager instance = null;
   /**
    * Maps each project path to its AbstractProject; every access synchronizes on this table.
    */
   private Hashtable projects = new Hashtable();

   // records the client data
   private Hashtable clients = new Hashtable();
   /**
    * Message prefixes that logConnectedClients puts in front of open and close events.
    */
   private final static String openedPrefix = "Opened project ";
   private final static String closedPrefix = "Closed project ";

   /**
    * Private, so getInstance is the only way to obtain the manager.
    */
   private ProjectManager() {}

   /**
    * Accepts only a ServerApplication as the caller token. Any other type is logged as SEVERE and
    * rejected with IllegalArgumentException before an instance is created or returned.
    */
   synchronized public static ProjectManager getInstance(Object obj) 
   {
      if(!(obj instanceof ServerApplication))
      {
         IllegalArgumentException iae = new IllegalArgumentException("Invalid argument type :" + obj.getClass() + ".");
         ServerApplication.log(Level.SEVERE, "Failed creating the project manager : " + iae.getMessage());
         throw iae;
      }

      if(instance == null)
         instance = new ProjectManager();

      return instance;
   }	

   /**
    * Does nothing for a null path. Otherwise the project, created on demand, is asked to ensure
    * its configuration while its monitor is held.
    */
   public void releaseProject(String path) throws ConfigurationException
   {
      AbstractProject project = findProject(path);
      if(project==null)
         return;

      synchronized(project)
      {
         project.ensureConfigured();
      }
   }
   
   // service the client's request to open a project
   public void openProject(Integer clientId, ServerEntry server, boolean configure) throws ConfigurationException
   {
      // A null return means the path was null; in that case no client is recorded.
      AbstractProject project = getOrCreateProject(server.getPath(), true, configure);
      if(project == null)
         return;

      // The project learns of the client id first. The server entry is then stored under the
      // clients lock, replacing any earlier entry for the same id.
      project.onThreadAdded(clientId);
      synchronized(clients)
      {
         clients.put(clientId, server);
         ServerApplication.log(Level.FINEST,  "Opened project '" + server.getPath() + "' as user '" + server.getLabel() + "' " + "from host " + server.getName());
      }

      if(configure) // log only when we actually open the project (not when configure==false);
         logConnectedClients(openedPrefix + "'" + server.getPath() + "'");

   } // end openProject

   // service the client's request to close a project
   public void closeProject(Integer clientId, String path) throws ConfigurationException
   {
      try
      {
         // Looks the project up without creating it, so closing an unknown project only removes
         // the client entry in the finally block.
         AbstractProject project = getProject(path, false);
         if(project == null)
            return;

         synchronized(project)
         {
            // clean all locks held by the client
            project.releaseAllLocks(clientId);

            // When no threads remain, the project is reset while its monitor is still held.
            if (!project.hasThreads())
               project.reset();
         }

      } catch(ConfigurationException ex)
      {
         // The exception is rethrown unchanged; the finally block still removes the client whether
         // the close succeeded, returned early or threw.
         throw ex;
      }  
      finally
      {
         removeClient(clientId);
      }
   } // end closeProject

   /**
    * Removing an absent id logs nothing. The closing summary is logged only when an entry existed
    * and its server is not enabled.
    */
   public void removeClient(Integer clientId)
   {
      ServerEntry server = null;

      synchronized (clients)
      {
         server = (ServerEntry) clients.remove(clientId);
         if ( server != null)
            ServerApplication.log(Level.FINEST, "Removed information on user '" + server.getLabel() + "' " + "from host " + server.getName() + " connected to project '" + server.getPath() + "'");
      }

      if (server != null && !server.isEnabled()) // off line client
         logConnectedClients(closedPrefix + "'" + server.getPath() + "'");

      server=null;
   }

   /**
    * The client list is copied under the lock and formatted outside it. For example, with a on h1
    * at p1 and b on h2 at p2, the INFO line is msg + ". Connected clients (2):a@h1 connected to
    * 'p1'; b@h2 connected to 'p2'". With no clients it ends at "(0)".
    */
   private void logConnectedClients(String msg)
   {
      Vector value = null;
      synchronized(clients)
      {
         value = new Vector(clients.values());
      }

      StringBuffer sb = new StringBuffer();

      ServerEntry se = null;
      for(int i=0; i<value.size(); i++)
      {
         se = (ServerEntry)value.get(i);
         sb.append(se.getLabel()).append("@").append(se.getName());
         sb.append(" connected to '").append(se.getPath()).append("'");
         if (i < value.size()-1)
            sb.append("; ");
      }

      ServerApplication.log(
         Level.INFO, 
         msg + ". Connected clients (" + value.size() + ")"
         + (value.size() > 0 ? ":" + sb.toString() : ""));
   }

   /**
    * Resolves the project through findProject, creating it if needed, and reports the project's
    * busy state.
    */
   public boolean isInUse(String path) throws ConfigurationException
   {
      AbstractProject project = findProject(path);
      return project.isBusy();
   }

   /**
    * Reads the busy state before closeProject releases this client's locks and removes its entry,
    * so the result reflects the project while the client was still attached.
    */
   public boolean detachClient(String path, Integer clientId) throws ConfigurationException
   {
      boolean inUse = getOrCreateProject(path, true, false).isBusy();
      closeProject(clientId, path);
      return inUse;
   }

   /**
    * The methods using findProject create the project when it is missing, so they return false or
    * do nothing only for a null path.
    */
   public boolean acquireLock(Integer clientId, String path, boolean waitFlag) throws ConfigurationException
   {
      AbstractProject project = findProject(path);
      return project!=null ? project.acquireProjectLock(clientId, waitFlag) : false;
   }

   public boolean hasLock(Integer clientId, String path) throws ConfigurationException
   {
      AbstractProject project = findProject(path);
      return project!=null ? project.hasLock(clientId) : false;
   }

   /**
    * Registers the client id as a thread on the project.
    */
   public void releaseLock(Integer clientId, String path) throws ConfigurationException
   {
      AbstractProject project = findProject(path);
      if(project!=null)
         project.registerThread(clientId);
   }

   /**
    * Returns the project's result from releasing the client's project lock.
    */
   public boolean canAccess(Integer clientId, String path) throws ConfigurationException
   {
      AbstractProject project = findProject(path);
      return project!=null ? project.releaseProjectLock(clientId) : false;
   }

   /**
    * Acts only on a registered project, asking it to acquire the backup lock for the client.
    */
   public void unlock(Integer clientId, String path) throws ConfigurationException
   {
      AbstractProject project = getProject(path, false);
      if(project == null)
         return;
      project.acquireBackupLock(clientId);
   }

   /**
    * Acquires the project's update lock for the client when the project is registered.
    */
   public void pauseClient(Integer clientId, String path) throws ConfigurationException
   {
      AbstractProject project = getProject(path, false);
      if(project == null)
         return;
      project.acquireUpdateLock(clientId);
   }

   /**
    * True only when the project is registered and the client holds its update lock.
    */
   public boolean hasAccess(Integer clientId, String path) throws ConfigurationException
   {
      AbstractProject project = getProject(path, false);
      if(project != null)
         return project.isUpdateLockHeld(clientId);

      return false;
   }

   /**
    * Returns the paths of registered projects on which the client holds the update lock. hasAccess
    * never creates projects, so the scan adds none.
    */
   public ArrayList getProjectsForClient(Integer clientId) throws ConfigurationException
   {
      ArrayList resultset = new ArrayList();
      Collection c = null;
      // The key set is copied under the lock; iteration below runs unlocked over that copy.
      synchronized(projects)
      {
         c = new ArrayList(projects.keySet());
      }

      Iterator it = c.iterator();
      while(it.hasNext())
      {
         String path = (String)it.next();
         if (hasAccess(clientId, path))
            resultset.add(path);
      }
      return resultset;
   }

   public boolean isOwner(Integer clientId, String path) throws ConfigurationException
   {
      // return true if the client holds the backup lock  
      AbstractProject project = getProject(path, false);
      if(project != null)
         return project.isBackupLockHeld(clientId);
      return false;
   }

   /**
    * Releases the client's update lock, creating the project first if it is not registered.
    */
   public void refreshClient(Integer clientId, String path) throws ConfigurationException
   {
      AbstractProject project = findProject(path);
      if(project!=null)
         project.releaseUpdateLock(clientId);
   }

   /**
    * Releases the client's backup lock on a registered project.
    */
   public void releaseSession(Integer clientId, String path) throws ConfigurationException
   {
      AbstractProject project = getProject(path, false);
      if(project!=null)
         project.releaseBackupLock(clientId);
   }

   public void closeClientProjects(Integer clientId) throws ConfigurationException
   {
      // The clients lock is released before the project lock is taken, so the two are never
      // held together here.
      ServerEntry server = null;
      synchronized(clients)
      {
         server = (ServerEntry) clients.get(clientId);
      }

      if(server == null)
         return;

      // Only the project recorded in the client's server entry is processed, and a client without
      // an entry is ignored.
      AbstractProject project = findProject(server.getPath());
      if(project == null)
         return;

      synchronized(project)
      {
         // release the locks the client still holds
         if (project.isUpdateLockHeld(clientId))
         {
            // The update lock is released through refreshClient and then the backup lock through
            // releaseSession, before the project clears whatever locks remain.
            refreshClient(clientId, project.getProjectName());
         }
         if (project.isBackupLockHeld(clientId))
         {
            releaseSession(clientId, project.getProjectName());
         }
         // clean all locks held by the client
         project.releaseAllLocks(clientId);
      }
   }

   /**
    * Logs at INFO only when the client has a recorded entry; unknown ids return silently.
    */
   public void logClientTimeout(Integer clientId)
   {
      ServerEntry server = (ServerEntry) clients.get(clientId);

      if (server == null) 
         return;

      ServerApplication.log(Level.INFO, "The client " + server.getLabel() 
                            + " from " + server.getName() + " timed out on the project " + server.getPath());
   }

   // ===================== COMMON QUERY SUPPORT ================================================
   public void setProjectOption(String path, String option) throws ConfigurationException, SQLite.Exception
   {
      // The option string is executed on the project's session under its monitor.
      AbstractProject project = findProject(path);
      if(project == null)
         return;

      synchronized(project)
      {
         project.executeOnSession(option);
      }
   }

   public void importResultSet(String path, String tableName, AbstractResultSet set) throws ConfigurationException, SQLite.Exception
   {
      AbstractProject project = findProject(path);
      if(project == null)
         return;

      synchronized(project)
      {
         project.runQueryWithResult(tableName, set);
      }
   }

   /**
    * Returns -1 only for a null path, because findProject creates any other project. Otherwise it
    * returns the project's session row count.
    */
   public int getVersion(String path) throws ConfigurationException, SQLite.Exception
   {
      AbstractProject project = findProject(path);
      if(project == null)
         return -1;

      synchronized(project)
      {
         return project.countSessionRows();
      }
   }

   /**
    * The backup flag picks the target: false executes the SQL on the month store, true on the
    * backup.
    */
   public void applyChange(String path, String sql, boolean backup) throws ConfigurationException, SQLite.Exception
   {	
      AbstractProject project = findProject(path);
      if(project == null)
         return;

      synchronized(project)
      {
         if(!backup)
            project.executeOnMonthStore(sql);
         else
            project.executeBackup(sql);
      }
   }

   /**
    * Uses the same split as applyChange, but the query result is written into set.
    */
   public void applyResultSet(String path, String sql, AbstractResultSet set, boolean backup) throws ConfigurationException, SQLite.Exception
   {
      AbstractProject project = findProject(path);
      if(project == null)
         return;

      synchronized(project)
      {
         if (!backup)
            project.executeQueryOnMonthStore(sql, set);
         else
            project.queryBackup(sql, set);
      }
   }

   /**
    * Passes both the path and the date to the month store's openForDate.
    */
   public void setLastModified(String path, Date date) throws ConfigurationException
   {
      AbstractProject project = findProject(path);
      if(project == null)
         return;

      synchronized(project)
      {
         project.getMonthStore().openForDate(path, date);
      }
   }

   /**
    * Closes the current month in the project's month store.
    */
   public void commitDates(String path) throws ConfigurationException
   {
      AbstractProject project = findProject(path);
      if(project == null)
         return;

      synchronized(project)
      {
         project.getMonthStore().closeMonth();
      }
   }

   /**
    * Like getVersion, returns -1 only for a null path; otherwise it returns the project's row
    * count.
    */
   public int getRevision(String path) throws ConfigurationException, SQLite.Exception
   {
      AbstractProject project = findProject(path);
      if(project == null)
         return -1;

      synchronized(project)
      {
         return project.countRows();	
      }
   }

   /**
    * The store and replace methods forward a query, its result set and a Julian day or day range
    * to the project. The replace variants use the filtered query calls.
    */
   public void storeRange(String path, String sql, AbstractResultSet data, JulianDay begin, JulianDay end) throws ConfigurationException, SQLite.Exception
   {
      AbstractProject project = findProject(path);
      if(project == null)
         return;      
      synchronized(project)
      {
         project.queryRange(sql, data, begin, end);
      }
   }

   public void storeDay(String path, String sql, AbstractResultSet data, JulianDay day) throws ConfigurationException, SQLite.Exception
   {
      AbstractProject project = findProject(path);
      if(project == null)
         return;

      synchronized(project)
      {
         project.queryDay(sql, data, day);
      }
   }

   public void replaceDay(String path, String sql, AbstractResultSet data, JulianDay day) throws ConfigurationException, SQLite.Exception
   {
      AbstractProject project = findProject(path);
      if(project == null)
         return;

      synchronized(project)
      {
         project.queryDayFiltered(sql, data, day);
      }
   }

   public void replaceRange(String path, String sql, AbstractResultSet data, JulianDay begin, JulianDay end) throws ConfigurationException, SQLite.Exception
   {
      AbstractProject project = findProject(path);
      if(project == null)
         return;

      synchronized(project)
      {
         project.queryRangeFiltered(sql, data, begin, end);
      }
   }

   // SERVICE THE AWRC METHODS FOR THE CLIENT - REQUEST THEM FROM THE PROJECT
   private AbstractProject findProject(String path) throws ConfigurationException
   {
      // Resolves with createIfMissing true, so any non-null path yields a project.
      return getProject(path, true);
   }

   /**
    * The createIfMissing flag is passed on below, where it both permits configuring on
    * refresh and is paired with configure true.
    */
   private AbstractProject getProject(String path, boolean createIfMissing) throws ConfigurationException
   {
      return getOrCreateProject(path, createIfMissing, true);
   }

   /**
    * Lookup, creation and refresh all happen under the projects lock, so two callers for the same
    * path cannot both create it.
    */
   private AbstractProject getOrCreateProject(String path, boolean createIfMissing, boolean configure) throws ConfigurationException
   {
      if(path==null)
         return null;

      AbstractProject project = null;
      synchronized(projects)
      {
         project = (AbstractProject) projects.get(path);
         // A missing project is created, configured and stored only when createIfMissing is set; otherwise
         // null is returned.
         if(project == null) // so create
         {
            if(!createIfMissing)
               return null;
            // The project receives this manager and is configured before it becomes visible in the
            // table.
            project = ServerApplication.createProjectInstance(path, this);			
            project.configure(configure);
            projects.put(path, project);
         }
         else // so refresh
         {
            // An existing project is reconfigured only when it reports ready and creation is
            // allowed, so lookups with createIfMissing false never reconfigure.
            if(project.isReady() && createIfMissing)
               project.configure(configure);
         }
      }
      return project;
   }

   // ==================== SUPPORT FOR THE SERVER MANAGEMENT APP
   public DeleteProjectStatus deleteProject(Integer clientId, String path) throws ConfigurationException
   {
      // Deletion is refused, with the other clients' descriptions, while anyone else is attached.
      // A null or empty list lets the application storage delete the project.
      Vector clients = getOtherClients(clientId, path);
      if(clients != null && clients.size() > 0)
         return new DeleteProjectStatus(false, false, path, clients);

      return ServerApplication.GetApplicationStorage().deleteProject(path);
   }

   public Vector getConflictingClients( Integer clientId, String path) throws ConfigurationException
   {
      return getOtherClients(clientId, path);
   }

   /**
    * Returns a failure object whenever getOtherClients yields a list, even an empty one. It
    * returns null when the project is unregistered or has no threads.
    */
   public ProjectOperationFailed getFailure(Integer clientId, String path) throws ConfigurationException
   {
      Vector clients = getOtherClients(clientId, path);
      return  (clients != null) ? new ProjectOperationFailed(clients) : null;
   }

   /**
    * Locks the project monitor first and then the clients table. Returns null for an unregistered
    * project or one without threads. Otherwise it lists "label @ host" for each thread id other
    * than clientId. For ids [1, 2] with clientId 1 and id 2 mapped to b on h2, the result is ["b @
    * h2"]; if only the caller's id is present, it is an empty vector.
    */
   public Vector getOtherClients(Integer clientId, String path) throws ConfigurationException
   {
      AbstractProject project = getProject(path, false);
      if(project == null)
         return null;

      synchronized(project)
      {
         if(!project.hasThreads())
            return null;

         // Thread ids are copied so that the loop works on a snapshot.
         Vector idsSnapshot = project.copyThreadIds();
         Vector result = null;

         synchronized(this.clients)
         {
            for(int i=0; idsSnapshot!=null && i<idsSnapshot.size(); i++)
            {
               // The vector is created on the first id, so a null or empty snapshot leaves result
               // null.
               if(result==null)
                  result = new Vector();

               Integer hisId = (Integer)idsSnapshot.get(i);
               if(clientId != null && hisId.equals(clientId)) // skip own id
                  continue;

               ServerEntry value = (ServerEntry)this.clients.get(hisId);
               result.add(value.getLabel() + " @ " + value.getName());
            }
         }

         return result;
      }
   }

   /**
    * Same guard as deleteProject: the rename or copy goes to application storage only when no
    * other client is attached to the source.
    */
   public RenameProjectStatus renameProject(Integer clientId, String sourcePath, String destPath, boolean copy) throws ConfigurationException
   {
      Vector clients = getOtherClients(clientId, sourcePath);
      if(clients != null && clients.size() > 0)
         return new RenameProjectStatus(false, false, clients);

      return ServerApplication.GetApplicationStorage().renameProject(sourcePath, destPath, copy);
   }

   // ============================ EXPIRED DATA MANAGEMENT SUPPORT ========================
   // returns the list of database names for the specified range
   public ArrayList getRecords(Integer clientId, String projectPath, int begin, int end) throws ConfigurationException, LockException
   {
      // The expired-data methods create the project if needed and run under its monitor, returning
      // null or doing nothing only for a null path.
      AbstractProject project = getProject(projectPath, true);
      if(project == null)
         return null;
      synchronized(project)
      {
         return project.getDatabaseNamesInInterval(clientId, begin, end);
      }
   }

   /**
    * Checks the named month database through the project and returns its BooleanResult.
    */
   public BooleanResult validateName(String projectPath, String dbName) throws ConfigurationException
   {
      AbstractProject project = getProject(projectPath, true);
      if(project == null)
         return null;
      synchronized(project)
      {
         return project.checkMonthDatabase(dbName);
      }
   }

   /**
    * Deletes the named monthly database for the client, and any LockException from the project
    * propagates.
    */
   public void assignOwner(Integer clientId, String projectPath, String dbName) throws ConfigurationException, LockException
   {
      AbstractProject project = getProject(projectPath, true);
      if(project == null)
         return;
      synchronized(project)
      {
         project.deleteMonthDatabase(clientId, dbName);
      }
   }

   /**
    * Deletes the monthly data between begin and end from the named database.
    */
   public void storeData(Integer clientId, String projectPath, String dbName, int begin, int end) throws ConfigurationException, SQLite.Exception, LockException
   {
      AbstractProject project = getProject(projectPath, true);
      if(project == null)
         return;
      synchronized(project)
      {
         project.deleteMonthlyData(clientId, dbName, begin, end);
      }
   }

   /**
    * Deletes the project's previous monthly databases for the client.
    */
   public void commitProject(Integer clientId, String projectPath) throws ConfigurationException, LockException
   {
      AbstractProject project = getProject(projectPath, true);
      if(project == null)
         return;
      synchronized(project)
      {
         project.deletePreviousMonthDatabases(clientId);
      }
   }

   // =============================== SUPPORT CLOSING IDLE PROJECTS ===========
   public void closeIdleProjects()
   {
      // Runs entirely under the projects lock. Projects that report ready are skipped; every other
      // registered project is reset but stays in the table.
      synchronized(projects)
      {
         Iterator it = projects.values().iterator();
         AbstractProject project;
         while(it.hasNext())
         {
            project = (AbstractProject)it.next();
            if(project.isReady())
               continue;

            project.reset();
         }
      }
   }
}
