/*
 * Keeps one shared FileContentDatabase per process. getInstance closes the stored one and stores a
 * fresh object for the given folder, while open builds an extra object that is never stored.
 * onClosed clears the shared reference only when the stored object itself closes, so closing an
 * object from open leaves the stored one in place. The content, entry and backup methods return
 * null, false or do nothing.
 */
package com.evdevel.db;

import com.evdevel.awrserver.db.FileContentResult;

import java.util.ArrayList;

public class FileContentDatabase extends ApplicationPreferencesDatabase{

    private static FileContentDatabase instance;

    public static FileContentDatabase getInstance(String folder) {
        if (instance == null) {
            instance = new FileContentDatabase(folder);
        } else {
            instance.close();
            instance =  new FileContentDatabase(folder);
        }

        return instance;
    }

    /**
     * A database of another folder opened beside the running program's, which stays open and
     * remains the instance.
     */
    public static FileContentDatabase open(String folder) {
        return new FileContentDatabase(folder);
    }

    private FileContentDatabase(String folder) {
        super(folder);
    }

    @Override
    protected void onClosed() {
        if (instance == this)
            instance = null;
    }

    public FileContentResult getFileContent(String param) {
        return null;
    }

    @Override
    public boolean isConfigured(){
        return false;
    }


    @Override
    public boolean close() {
        return super.close();
    }

    public void removeEntry(String param) {

    }

    public void clearEntry(String param) {
        
    }

    public ArrayList listBackups(String param) {
        return null;
    }
}
