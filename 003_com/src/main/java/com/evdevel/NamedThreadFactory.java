/*
 * Creates GroupThread instances that all carry the given name in their thread name, and sets each
 * to a fixed priority, MIN_PRIORITY unless another is passed.
 */
package com.evdevel;

import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {
    private String name = null;

    private int priority;

    public NamedThreadFactory(String name) {
        this(name, java.lang.Thread.MIN_PRIORITY);

    }

    public NamedThreadFactory(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    public Thread newThread(Runnable r) {
        Thread th = new GroupThread(r, name);
        if (th.getPriority() != priority)
            th.setPriority(priority);
        return th;
    }
}
