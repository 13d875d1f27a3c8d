package com.evdevel;

/**
 * Base class for tasks, with a state flag shared by all of them.
 */
public abstract class StatefulTask {

    /**
     * One static flag is shared by every task, not kept per instance.
     */
    private static boolean stateFlag = false;

    protected StatefulTask() {}

    /**
     * Returns the shared state flag.
     * @return boolean
     */
    public final static boolean getStateFlag() {
        return stateFlag;
    }

    /**
     * Sets the shared state flag.
     * @param b boolean
     */
    public final static void setStateFlag(boolean b) {
        stateFlag = b;
    }

    /**
     * Subclasses perform the task's work here.
     */
    public abstract void execute();
}
