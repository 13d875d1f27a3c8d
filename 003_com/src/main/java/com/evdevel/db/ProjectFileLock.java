/*
 * Manages two operating-system file locks per project, kept under the application folder's
 * data/<project> directory. The try methods probe whether another process holds a lock by briefly
 * locking and then releasing it. The acquire methods block until the lock is held and keep the
 * stream open. The release methods free the lock. Only a LocalLockManager owner may construct an
 * instance. Static counters, shared by every instance, tally acquires and releases and are logged
 * when a lock operation fails.
 */
package com.evdevel.db;

import com.evdevel.AbstractApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.logging.Level;

/**
 * File locks on the project's data/update.lock and data/backupRestore.lock files,
 * signaling an active update or backup/restore session.
 */ 
class ProjectFileLock
{
    private String projectName;
    
    /** Locking is done on this file */
    private static final String UPDATE_LOCK_FILE = "update.lock";
    private static final String BACKUP_RESTORE_LOCK_FILE = "backupRestore.lock";
    
    private FileLock updateLock = null;    
    private FileOutputStream updateLockStream = null;
    
    /**
     * Set only when acquireUpdateLock obtained the lock and cleared by releaseUpdateLock; while
     * true, tryUpdateLock reports locked without touching the file.
     */
    private boolean updateLocked = false;
    
    private FileLock backupLock = null;    
    private FileOutputStream backupLockStream = null;
    
    private boolean backupLocked = false;

    /**
     * Counters are static, so they sum across all projects. They are incremented only when the
     * acquire or release step did not throw.
     */
    private static int updateAcquireCount = 0;
    private static int updateReleaseCount = 0;
    private static int backupAcquireCount = 0;
    private static int backupReleaseCount = 0;
    
    ProjectFileLock(Object owner, String projectName)
    {
        // A null owner fails the instanceof test, and owner.getClass() then throws
        // NullPointerException instead of the logged IllegalArgumentException.
        if (owner instanceof LocalLockManager)
            this.projectName = projectName;
        else
        {
            IllegalArgumentException iae = new IllegalArgumentException("Invalid argument type :" + owner.getClass() + ".");
            AbstractApplication.log(Level.SEVERE, "Failed creating local project lock: ", iae);
            throw iae;
        }
    }
    
    String getProjectName()
    {
        return this.projectName;
    }        
    
    private String updateLockPath()
    {
        return AbstractApplication.GetApplicationFolder() + File.separator + "data" + File.separator + projectName + File.separator + UPDATE_LOCK_FILE;
    }
    
    private String backupLockPath()
    {
        return AbstractApplication.GetApplicationFolder() + File.separator + "data" + File.separator + projectName + File.separator + BACKUP_RESTORE_LOCK_FILE;
    }
    
    /**
     * Checks whether the update lock is held, without keeping the lock.
     *  
     * @return true if locked
     */
    public boolean tryUpdateLock()
    {
        if (updateLocked)
            return true;
        
        File lockFile = new File(updateLockPath());
        updateLockStream = null;
        try {
           // Opening the stream creates or truncates the lock file. tryLock returns null without
           // waiting when another process holds the lock.
           updateLockStream = new FileOutputStream(lockFile);
           updateLock = updateLockStream.getChannel().tryLock();
           if (updateLock == null) // There is already an update lock session active
           {
               return true;
           }
           
           return false;
        }
        catch (OverlappingFileLockException e) // Overlapping for the same jvm            
        {
            return false;
        }
        catch (FileNotFoundException e1)
        {
           return false;
        }
        catch (IOException e1) // consider locked
        {
           return true;
        }
        finally
        {
            // always release
            if (updateLock != null)
            {
               try {
                  updateLock.release();
               } catch (IOException e) {
                  // ignore
               }
            }
            if (updateLockStream != null)
            {
               try {
                  updateLockStream.close();
               } catch (IOException e) 
               {
                  // A failed close is only logged with the counters, and the probe's result
                  // stands.
                  logUpdateLockStats();
                  // ignore
               }                       
            }
        }
    }
    
    /**
     * Checks whether the backup/restore lock is held, without keeping the lock. 
     *  
     * @return true if locked
     */
    public boolean tryBackupLock()
    {
        // Mirrors tryUpdateLock for the backup/restore file.
        if (backupLocked)
            return true;
        
        File lockFile = new File(backupLockPath());
        backupLockStream = null;
        try {
        	backupLockStream = new FileOutputStream(lockFile);
            backupLock = backupLockStream.getChannel().tryLock();
            if (backupLock == null) // There is already a backup/restore lock session active
            {
                return true;
            }
            
            return false;
        }
        catch (OverlappingFileLockException e) // Overlapping for the same jvm            
        {
            return false;
        }
        catch (FileNotFoundException e1)
        {
           return false;
        }
        catch (IOException e1) // consider locked
        {
           return true;
        }
        finally
        {
            // always release
            if (backupLock != null)
            {
            	try {
            		backupLock.release();
            	} catch (IOException e) {
            		// ignore
            	}
            }
            if (backupLockStream != null)
            {
            	try {
            		backupLockStream.close();
            	} catch (IOException e) 
            	{
            		logBackupLockStats();
            		// ignore
            	}                       
            }
        }
    }
    

    public void acquireUpdateLock() throws FileNotFoundException, IOException
    {
    	// Unlike the probe, this keeps the stream open, because closing the channel would drop the
    	// lock. Pair each call with releaseUpdateLock. lock() blocks until no other process holds
    	// the file.
    	File lockFile = new File(updateLockPath());        
        updateLockStream = null;
        try {
           updateLockStream = new FileOutputStream(lockFile);
           updateLock = updateLockStream.getChannel().lock();
           
           if (updateLock != null)
               updateLocked = true;
        }
        catch (OverlappingFileLockException e)
        {
            // Already locked within this JVM; ignored
        }
        catch (java.nio.channels.ClosedChannelException e)
        {        
            logUpdateLockStats();
            throw e;
        }
        catch (IOException e)
        {
            // On failure the counters are logged before the exception is rethrown, so this attempt
            // is not counted.
            logUpdateLockStats();
            throw e;
        }        
        
        // stats
        updateAcquireCount ++;
    }
    
    public void acquireBackupLock() throws FileNotFoundException, IOException
    {
    	File lockFile = new File(backupLockPath());        
        File parentFolder = lockFile.getParentFile();
        
        // Unlike acquireUpdateLock, the project folder is created first, so a missing folder does
        // not raise FileNotFoundException.
        if (!parentFolder.exists()) {
        	parentFolder.mkdirs();
        }
        
        backupLockStream = null;
        try {
        	backupLockStream = new FileOutputStream(lockFile);
            backupLock = backupLockStream.getChannel().lock();
            
            if (backupLock != null)
                backupLocked = true;
        }
        catch (OverlappingFileLockException e)
        {
            // Already locked within this JVM; ignored
        }
        catch (ClosedChannelException e)
        {
            logBackupLockStats();
            throw e;
        }
        catch (IOException e)
        {
            logBackupLockStats();
            throw e;
        }        
 
        // stats
        backupAcquireCount ++;
    }
    

    public void releaseUpdateLock() throws IOException
    {
        try {
           // Releases the lock before closing its stream. updateLocked is cleared only when a lock
           // object exists.
           if (updateLock != null)
           {
        	   updateLock.release();
        	   updateLocked = false;
           }
           if (updateLockStream != null) 
        	   updateLockStream.close();
        } 
        catch (IOException ex)
        {
            logUpdateLockStats();
            throw ex;
        }
        // stats
        updateReleaseCount++;
    }
    
    public void releaseBackupLock() throws IOException
    {
        try {
           // Same order as releaseUpdateLock: release, clear backupLocked, then close the stream.
           if (backupLock != null)
           {
        	   backupLock.release();
        	   backupLocked = false;
           }
           if (backupLockStream != null) 
        	   backupLockStream.close();
        } 
        catch (IOException ex)
        {
            logBackupLockStats();
            throw ex;
        }
        // stats
        backupReleaseCount++;
    }
    
    private void logUpdateLockStats()
    {
        // Logged from failure paths to show how acquires and releases have paired up so far.
        AbstractApplication.log(Level.INFO, "Update file lock statistics: acquired = " + updateAcquireCount + " released = " + updateReleaseCount);
    }
    
    private void logBackupLockStats()
    {
        AbstractApplication.log(Level.INFO, "Backup/release file lock statistics: acquired = " + backupAcquireCount + " released = " + backupReleaseCount);
    }
}
