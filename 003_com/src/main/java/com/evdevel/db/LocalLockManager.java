/*
 * Keeps one process-wide map from file name to ProjectFileLock and routes update and backup lock
 * requests through it. Lock calls create and register the map entry, while unlock calls and the
 * is...Locked checks only look it up. When no entry exists, the checks fall back to a temporary
 * lock that is never stored. Map access is guarded by the map's monitor and each lock operation by
 * that lock's own monitor, so work on different files does not serialize. filterNames returns the
 * names whose update lock can be tried successfully.
 */
package com.evdevel.db;

import com.evdevel.AbstractApplication;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

class LocalLockManager implements FileStore{

    private HashMap locks = new HashMap();

    private static LocalLockManager instance;

    /**
     * Only an ApplicationPreferencesDatabase may obtain the manager. Any other argument is logged
     * at SEVERE and thrown as IllegalArgumentException, and every later valid call gets the same
     * object.
     */
    protected static LocalLockManager getInstance(Object obj) {

        if (!(obj instanceof ApplicationPreferencesDatabase)) {
            IllegalArgumentException e = new IllegalArgumentException("Invalid argument type :" + obj.getClass() + ".");
            AbstractApplication.log(Level.SEVERE, "Failed creating the local lock manager: ", e);
            throw e;
        }

        if (instance == null) {
            instance = new LocalLockManager();
        }

        return instance;
    }

    private LocalLockManager() {
        super();
    }

    public void lockUpdateFile(String fileName) throws IOException, FileNotFoundException {

        ProjectFileLock lock = getOrCreateLock(fileName, true);

        if (lock == null) {
            return;
        }

        synchronized (lock) {
            lock.acquireUpdateLock();
        }
    }

    /**
     * Returns what tryUpdateLock reports, either on the registered lock or, when none is
     * registered, on a throwaway lock, so this check never adds a map entry.
     */
    public boolean isUpdateFileLocked(String fileName) {

        ProjectFileLock lock = getOrCreateLock(fileName, false);

        if (lock == null) {
            lock = new ProjectFileLock(this, fileName);
        }

        synchronized (lock) {
            return lock.tryUpdateLock();
        }
    }

    public void unlockUpdateFile(String fileName) throws IOException {
        ProjectFileLock lock = getOrCreateLock(fileName, false);

        if (lock == null) {
            return;
        }

        synchronized (lock) {
            lock.releaseUpdateLock();
        }
    }

    public void lockBackupFile(String fileName) throws IOException, FileNotFoundException {

        ProjectFileLock lock = getOrCreateLock(fileName, true);

        if (lock == null) {
            return;
        }

        synchronized (lock) {
            lock.acquireBackupLock();
        }
    }

    public boolean isBackupFileLocked(String fileName) {
        ProjectFileLock lock = getOrCreateLock(fileName, false);

        if (lock == null) {
            lock = new ProjectFileLock(this, fileName);
        }

        synchronized (lock) {
            return lock.tryBackupLock();
        }
    }

    public void unlockBackupFile(String fileName) throws IOException {

        ProjectFileLock lock = getOrCreateLock(fileName, false);

        if (lock == null) {
            return;
        }

        synchronized (lock) {
            lock.releaseBackupLock();
        }
    }

    /**
     * Lookup and insertion happen under one hold of the map monitor, so two threads locking the
     * same new name receive the same ProjectFileLock.
     */
    private ProjectFileLock getOrCreateLock(String fileName, boolean create) {
        ProjectFileLock lock;

        synchronized (locks) {
            lock = (ProjectFileLock) locks.get(fileName);

            if (lock == null && create) {
                lock = new ProjectFileLock(this, fileName);
                locks.put(fileName, lock);
            }
        }

        return lock;
    }

    /**
     * Works on a copy of the input, so the caller's list is left unchanged; a null list counts as
     * empty.
     */
    public ArrayList filterNames(ArrayList fileNames) {

        ArrayList<String> names = null;
        ArrayList validNames = new ArrayList();
        Collection values = null;

        synchronized (locks) {
            // The registered locks are copied here so they can be iterated outside the monitor.
            values = new ArrayList(locks.values());
        }

        if (fileNames != null) {
            names = new ArrayList(fileNames);
        } else {
            names = new ArrayList();
        }

        for (Iterator i = values.iterator(); i.hasNext();) {
            ProjectFileLock l = (ProjectFileLock) i.next();

            // Every registered lock that succeeds adds its name, even when that name was not in
            // the input.
            if (l.tryUpdateLock()) {
                validNames.add(l.getProjectName());
                names.remove(l.getProjectName());
            }
        }

        // skip the names already checked through an existing lock
        names.removeAll(validNames);

        for (int i = 0; i < names.size(); i++) {
            ProjectFileLock l = new ProjectFileLock(this, names.get(i));

            if (l.tryUpdateLock()) {
                validNames.add(l.getProjectName());
            }
        }

        return validNames;
    }
}
