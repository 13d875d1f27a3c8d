/*
 * Holds a set of change kinds as bits in one int, so a listener can test several kinds at once.
 * Each FLAG_n constant takes the next power of two from nextFlagBit while the class initializes,
 * and the named constants alias FLAG_1 to FLAG_10. An instance can only gain bits through
 * addFlags.
 */
package com.evdevel.event;

public class ChangeFlags
{

    /**
     * Declared before the FLAG fields so its initializer runs first; placed after them, it would
     * reset the counter to 0 once they were assigned.
     */
    private static int lastFlagBit = 0;
    public static final int FLAG_1 = nextFlagBit();
    public static final int FLAG_2 = nextFlagBit();
    public static final int FLAG_3 = nextFlagBit();
    public static final int FLAG_4 = nextFlagBit();
    public static final int FLAG_5 = nextFlagBit();
    public static final int FLAG_6 = nextFlagBit();
    public static final int FLAG_7 = nextFlagBit();
    public static final int FLAG_8 = nextFlagBit();
    public static final int FLAG_9 = nextFlagBit();
    public static final int FLAG_10 = nextFlagBit();
    public static final int FLAG_11 = nextFlagBit();

    /** Names the framework's panels test (KeywordAnalyzerReport); REFRESH is the reload flag, as FLAG_1 is for EmailClient. */
    public static final int REFRESH = FLAG_1;
    public static final int INPUT_CHANGED = FLAG_2;
    public static final int PROJECT_CHANGED = FLAG_3;
    public static final int DISPLAY_CHANGED = FLAG_4;
    public static final int FILTER_CHANGED = FLAG_5;
    public static final int ANALYSIS_CHANGED = FLAG_6;
    public static final int DATA_CHANGED = FLAG_7;
    public static final int OPTIONS_CHANGED = FLAG_8;
    public static final int KEYWORDS_CHANGED = FLAG_9;
    public static final int SETTINGS_CHANGED = FLAG_10;

    private int flags;

    public ChangeFlags(int flags)
    {
        this.flags = flags;
    }

    public int getFlags()
    {
        return flags;
    }

    public void addFlags(int theFlags)
    {
        this.flags |= theFlags;
    }

    public boolean hasFlags(int theFlags)
    {
        // True only if every bit of theFlags is set: with flags 5, hasFlags(5) and hasFlags(1) are
        // true, hasFlags(3) is false, and hasFlags(0) is always true.
        return ((this.flags & theFlags) == theFlags);
    }

    protected static int nextFlagBit()
    {
        // The first call gives 1 and each later call doubles it, so FLAG_1 is 1 and FLAG_11 is
        // 1024.
        if (lastFlagBit == 0)
        {
            return lastFlagBit = 1;
        }
        else
        {
            return lastFlagBit *= 2;
        }
    }
}
