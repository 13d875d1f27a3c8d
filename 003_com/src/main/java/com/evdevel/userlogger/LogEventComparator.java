package com.evdevel.userlogger;

import com.evdevel.util.RadixComparator;

public class LogEventComparator extends RadixComparator{
    private boolean descending;

    /**
     * Creates new comparator
     * @param firstDigit first digit to examine
     * @param secondDigit second digit to sort by
     * @param thirdDigit third digit to sort by
     * @param fourthDigit fourth digit to sort by
     */
    public LogEventComparator(int firstDigit, int secondDigit, int thirdDigit, int fourthDigit){
        super(firstDigit, secondDigit, thirdDigit, fourthDigit);
    }

    /**
     * Sets the comparison mode; when set, events are not compared by project
     * @param desc the mode flag
     */
    public void setDescending(boolean desc){
        this.descending = desc;
    }
    
    /**
     * Compares digits of two object
     * @param obj1 first object
     * @param obj2 second object
     * @param digit digit to compare
     * @return returns a negative integer, zero, or a positive integer
     * as the first argument is less than, equal to, or greater than the
     * second.
     */
    @Override
    public int compareDigit(Object obj1, Object obj2, int digit){
        
        LogEvent e1, e2;
        e1 = (LogEvent) obj1;
        e2 = (LogEvent) obj2;
        
        if (e1 == e2){
            return 0;
        }
        // A null event orders before any non-null one, and two identical references compare equal.
        if (e1 == null){
            return -1;
        }
        if (e2 == null){
            return 1;
        }
        
        // When descending is false, digits 0 to 3 compare type name, source name, project and
        // timestamp. When it is true, project is skipped and digit 2 is the timestamp.
        if (!descending){
            switch (digit){
                case 0:
                    return e1.getTypeName().compareTo(e2.getTypeName());
                case 1:
                    return e1.getSourceName().compareTo(e2.getSourceName());
                case 2:
                    // project must be non-null for both events here.
                    return e1.project.compareTo(e2.project);
                case 3:
                    // A larger timestamp compares as smaller, so newer events come first for this
                    // digit.
                    if (e1.timestamp > e2.timestamp){
                        return -1;
                    }
                    if (e1.timestamp == e2.timestamp){
                        return 0;
                    }
                    return 1; 
                    
                default: return 0;
            }
        }
        // the project column is left out in this mode
        switch (digit){
            case 0:
                return e1.getTypeName().compareTo(e2.getTypeName());
            case 1:
                return e1.getSourceName().compareTo(e2.getSourceName());
            case 2:
                if (e1.timestamp > e2.timestamp){
                    return -1;
                }
                if (e1.timestamp == e2.timestamp){
                    return 0;
                }
                return 1; 
                
            default: return 0;
        }

        
    }
}
