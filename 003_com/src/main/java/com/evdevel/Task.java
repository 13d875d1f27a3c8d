package com.evdevel;

/**
 * A background task: a thread of the application thread group (see GroupThread)
 * whose work is in run().
 */
public class Task extends GroupThread {

    /**
     * Adds nothing to GroupThread; each subclass supplies the work in run().
     */
    public Task() {
        super();
    }
}
