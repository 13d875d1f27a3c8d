package com.evdevel;

/**
 * Threads created by this class are added to the thread group maintained
 * by AbstractApplication.
 *
 */
public class GroupThread extends Thread {

    /**
     * The counter is not synchronized, so threads created at the same time may get the same
     * number.
     */
    private static int threadCount = 0;

    /**
     * Creates a new Thread in the application thread group with no Runnable.
     */
    public GroupThread() {
        // Gets a number-only name such as "GroupThread #0".
        this(null);
    }

    /**
     * Create a new Thread in the application thread group using the specified Runnable target.
     *
     * @param runnable runnable instance to target
     */
    public GroupThread(Runnable runnable) {
        super(AbstractApplication.GetApplicationThreadGroup(), runnable,
                "GroupThread #" + threadCount++);
    }

    public GroupThread(Runnable runnable, String name) {
        // Named as in "GroupThread #3 [name]".
        super(AbstractApplication.GetApplicationThreadGroup(), runnable,
                "GroupThread #" + threadCount++ + " [" + name + "]");
    }

}
