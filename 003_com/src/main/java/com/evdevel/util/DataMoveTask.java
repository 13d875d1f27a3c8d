/*
 * Copies a source directory tree into a destination while a progress dialog shows the file count,
 * lets a subclass react through afterCopy, and then empties the source. run drives the whole move:
 * it counts the files, then calls the recursive copyDirectory, which calls updateProgress after
 * each copied file, and it checks the dialog's cancel flag between phases. processedFiles and
 * totalFiles are shared by these methods and never reset, so each instance serves one run. Files
 * whose names begin with "global.log" are neither copied nor deleted.
 */
package com.evdevel.util;

import com.evdevel.AbstractApplication;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 *  Moves data to another destination, showing a progress dialog. Files are
 * 	moved without checking for free space. Runs as its own task so the
 *  operation is kept apart from the main application flow.
 */

public abstract class DataMoveTask implements Runnable {
 
    /**
     * Created in the constructor and used for both the copy phase and the removal phase. Its
     * cancel flag is the only way to stop the copy early.
     */
    private ProgressDialog progressDialog;
    
    private JFrame parentFrame;
    private int processedFiles;
    private int totalFiles = 0;
    private ResourceBundle bundle;
    private File source;
    protected File destination;

    public DataMoveTask(File source, File destination, JFrame parent, ResourceBundle bundle) {
        this.bundle = bundle;
        this.parentFrame = parent;        
        this.destination = destination;
        this.source = source;
        progressDialog = new ProgressDialog(
                    parent, 
                    LocalizedStrings.getString(this.bundle, "pref.move.data.progress.title"), 
                    this.bundle
                );
    }
    
    public File getDestination() {
        return destination;
    }
    
    public File getSource() {
        return source;
    }
    
    /**
     * Called after the files have been copied, before the source data is removed.
     */
    public abstract void afterCopy();
    
    public void run() {
        
        progressDialog.setMessage(LocalizedStrings.format(this.bundle, "pref.move.data.progress.message", source.getName(), destination.getName()));        
        progressDialog.setNote(LocalizedStrings.getString(this.bundle, "pref.move.data.filenumber") + " " + source.getName());        
        progressDialog.pack();
        progressDialog.setLocationRelativeTo(parentFrame);
        progressDialog.setVisible(true);
        
        // Fixes the denominator that updateProgress uses, before any file is copied.
        totalFiles = FileUtils.countFiles(source, 0);
        try {
            // A false result means the source or the destination was not a directory at some level
            // of the tree. The source is left untouched in that case.
            if (!copyDirectory(source, destination)) {
                JOptionPane.showMessageDialog(parentFrame, 
                        LocalizedStrings.format(bundle, "files.copy.error", source.getPath(), destination.getPath()),
                        LocalizedStrings.getString(bundle, "error"), JOptionPane.ERROR_MESSAGE);
                return;
            }
        } catch (IOException e) {
            AbstractApplication.log(Level.SEVERE, LocalizedStrings.format(bundle, "files.copy.error", source.getPath(), destination.getPath()), e);
            return;
        }
        
        // copyDirectory also returns true when canceled, so this check keeps afterCopy and the
        // deletion from running on a partial copy.
        if (progressDialog.isCanceled()) {
            return;
        }
        afterCopy();
        // remove old data
        progressDialog.setMessage(LocalizedStrings.getString(bundle, "pref.move.data.remove"));
        progressDialog.setNote("");
        progressDialog.pack();
        // Lists only direct children. Subdirectories go through deleteRecursive, and the source
        // directory itself is kept.
        File[] list = source.listFiles((FileFilter)null);
        for (int i = 0; i < list.length; i++) {
            // indexOf(...) != 0 means the name does not start with "global.log", so those files
            // stay in the source, matching the copy step that skipped them.
            if (list[i].getName().indexOf("global.log") != 0) {
                if(list[i].isDirectory()) {
                    FileUtils.deleteRecursive(list[i]);
                } else {
                    list[i].delete();
                }
            }
        }        
        progressDialog.setVisible(false);
    }

    /**
     * Copies the contents of <code>dir</code> directory 
     * in <code>destinationDir</code> directory.
     *
     * @param dir            directory containing the contents to copy.
     * @param destinationDir destination directory.
     * @return false if either argument is not a directory
     * @throws IOException
     */
    private boolean copyDirectory(final File dir, final File destinationDir) throws IOException {
        if (dir.isDirectory() && destinationDir.isDirectory()) {
            File[] files = dir.listFiles();
            File file;
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    // If the file is a directory then copy the directory.
                    file = new File(destinationDir, files[i].getName());
                    // Each subdirectory is created in the destination before recursing into it. A
                    // false from any nested call aborts the whole copy.
                    file.mkdir();
                    if (!copyDirectory(files[i], file)) {
                        return false;
                    }
                } else {
                    if (progressDialog.isCanceled()) {
                        return true;
                    }
                    // Begin to copy regular files from the current directory.
                    if (files[i].getName().indexOf("global.log") == 0) {
                        // Counted as processed but not copied, and no progress update is shown for
                        // it.
                        ++processedFiles;
                    } else {
                        file = new File(destinationDir, files[i].getName());
                        FileUtils.copyFile(files[i], file);
                        updateProgress();   
                    }
                }
            }
        } else {
            return false;
        }
        return true;
    }
    
    private void updateProgress() {
        processedFiles++;
        // Integer percent of files handled. For example, 3 of 12 files gives 300 / 12 = 25, and
        // the note then shows 25, 9 remaining and 12 total.
        int progress = (processedFiles * 100) / totalFiles;
        progressDialog.setProgress(progress);
        String filesLeft = "0";
        if (totalFiles != 0) {
            filesLeft = Integer.toString(progress);
        }
        String note = 
            LocalizedStrings.format(
                    bundle, 
                    "backup.progress",
                    filesLeft, 
                    Integer.toString(totalFiles - processedFiles), 
                    Integer.toString(totalFiles)
                );
        progressDialog.setNote(note);
        progressDialog.pack();
    }

}
