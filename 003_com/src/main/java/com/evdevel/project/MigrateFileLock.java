/*
 * Serializes project data upgrades through an operating-system lock on a migrate.lock file in the
 * project folder. upgradeWithLock takes the lock without waiting, runs the optional callbacks and
 * the schema upgrade, then always clears the tool and releases the lock. The stream and lock
 * fields tie each acquire to a release on the same instance. The static counters are shared by all
 * instances and only appear in failure logs.
 */
package com.evdevel.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.StatefulTask;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.util.LocalizedStrings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.logging.Level;

public class MigrateFileLock {
    private FileOutputStream fos = null;
    private FileLock lock = null;
    
    private static int countAcquire = 0;
    private static int countRelease = 0;
    
    public boolean upgradeWithLock(DbSchemaUpgradeTool updateTool,
            String projectName, 
            String currentDataFolder,
            String targetDataFolder,
            StatefulTask statefulTask,
            StatefulTask afterLockWorker)
            throws ConfigurationException {
        // No separator is inserted, so "/data/" and "Sales" give "/data/Sales" and the lock file
        // "/data/Sales/migrate.lock". The result is never null, so lockFilePath never falls back
        // to the application folder here.
        String projectAndDir = currentDataFolder + projectName;
        try {
            // A null result means another process holds the lock; this exception still passes
            // through the finally block, which closes the stream the attempt opened.
            if (tryAcquireLock(projectAndDir, projectName) == null) {
                throw new ConfigurationException(
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                            "project.upgrade.running"));
            }
            if (afterLockWorker != null) {
                afterLockWorker.execute();
            } //~ End if.
            if (statefulTask != null) {
                statefulTask.execute();
            }
            // False is turned into a ConfigurationException with code 3, so true is returned only
            // after the upgrade reports success.
            if (!updateTool.upgrade(1,
                    currentDataFolder, targetDataFolder)) {
                throw new ConfigurationException(
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "prj.db.upg.fail"), 3);
            }
            return true;
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught ahead of IOException because it is a subclass;
            // both end in the same cannot-lock message.
            AbstractApplication.log(Level.INFO,
                    "Failed to acquire migrate lock when loading project '" + projectName + "'", e);
            throw new ConfigurationException(
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),
                        "project.convert.cannot.lock", projectName));
        } catch (IOException e) {
            AbstractApplication.log(Level.INFO,
                    "Failed to acquire migrate lock when loading project '" + projectName + "'", e);
            throw new ConfigurationException(
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),
                        "project.convert.cannot.lock", projectName));
        } finally {
            // Runs on success and on every exception, clearing the tool before the lock is
            // dropped. A release failure is only logged, so it cannot replace the method's result
            // or exception.
            updateTool.clearAll();
            try {
                releaseLock(projectAndDir, projectName);
            } catch (IOException e) {
                AbstractApplication.log(Level.INFO,
                        "Failed to release migrate lock when loading project '" + projectName + "'", e);
            }
        }
    }
    
    private FileLock tryAcquireLock(String projectAndDir, String projectName) throws FileNotFoundException, IOException {
        File lf = new File(lockFilePath(projectAndDir, projectName));
        // Cleared first so that if the stream constructor throws, releaseLock finds no stream to
        // close.
        fos = null;
        try {
            fos = new FileOutputStream(lf);
            // tryLock returns null without waiting when another process holds the lock. An
            // overlapping lock already held in this JVM throws instead; that exception is ignored
            // and the lock field keeps its earlier value.
            lock = fos.getChannel().tryLock();
        } catch (OverlappingFileLockException e) {
        }
        return lock;        
    }
    
    public void acquireLock(String projectDir, String projectName) throws FileNotFoundException, IOException {
        File lf = new File(lockFilePath(projectDir, projectName));
        fos = null;
        try {
            fos = new FileOutputStream(lf);
            lock = fos.getChannel().lock();
        } catch (OverlappingFileLockException e) {
        } catch(ClosedChannelException e) {
            // ClosedChannelException is handled before its superclass IOException; both log the
            // counters and rethrow.
            logLockStatistics();
            throw e;
        } catch (IOException e) {
            logLockStatistics();
            throw e;
        } 
        
        countAcquire++;
        AbstractApplication.log(Level.FINEST, "Migrate file lock acquired on: " + lockFilePath(projectDir, projectName));
    }
    
    public void releaseLock(String projectDir, String projectName) throws IOException {
        try {
            if (lock != null) {
                lock.release();
                AbstractApplication.log(Level.FINEST, "Migrate file lock released on: " + lockFilePath(projectDir, projectName));
            }
            if (fos != null) {
                fos.close();
            }
        } catch (IOException e) {
            logLockStatistics();
            throw e;
        }
        
        // Counts every call that does not throw, whether or not a lock was held.
        countRelease++;
    }
    
    private void logLockStatistics() {
        AbstractApplication.log(Level.INFO,
            "Project migrate file lock statistics: acquired = " + countAcquire +
            " released = " + countRelease);
    }
    
    private String lockFilePath(String projectDir, String projectName) {
        // A null directory falls back to the application's data folder for the project; for
        // example, projectDir "/x/P" gives "/x/P/migrate.lock".
        return (projectDir != null ? projectDir : 
            AbstractApplication.GetApplicationFolder() + "/data/" + projectName) + "/migrate.lock";
    }
    
} //~ End MigrateFileLock.java
