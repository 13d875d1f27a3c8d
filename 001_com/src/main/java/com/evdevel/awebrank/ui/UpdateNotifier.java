/*
 * Event-thread task that, after a successful download, asks the user interface to show its
 * new-version message.
 */
package com.evdevel.awebrank.ui;

class UpdateNotifier implements Runnable {

    private final UpdateDialog.UpdateCheckThread thread;

    UpdateNotifier(UpdateDialog.UpdateCheckThread thread) {
        this.thread = thread;
    }

    public void run() {
        thread.dialog.userInterface.ShowNewVersionMessageBox();
    }

}
