/*
 * Keeps a set of int values in two growable boolean arrays: one indexed by non-negative values,
 * the other by the magnitude of negative values. The public add, contains and remove methods pick
 * the array by sign and pass the magnitude to private helpers. Adding may replace either array
 * with a longer copy, which the helper stores back into the matching field. Zero always goes to
 * the positive array, so index 0 of the negative array is never set by add.
 */
package com.evdevel.util;

public class ExpandingBitSet 
{  
    boolean[] positiveBits;
    boolean[] negativeBits;
    /**
     * The initial length of each array, and also the amount by which an array grows past the
     * requested index.
     */
    private int size = 150000;
    private static final int defaultSize = 150000;   
    private static boolean setValue = true;
    private static boolean clearValue = false;
    
    
    public ExpandingBitSet() {
    	this(defaultSize);            
	}

    public ExpandingBitSet(int size) {
        if ( size < 1 )
            throw new IllegalAccessError("Allocation size cannot be lower than 1");
        this.size = size;
        
        positiveBits = new boolean[this.size];
        for (int i = 0; i<positiveBits.length; i++) {
            positiveBits[i] = clearValue;
        }        
        
        negativeBits  = new boolean[this.size];
        for (int i = 0; i<negativeBits.length; i++) {
            negativeBits[i] = clearValue;
        }         
    }    

    public boolean add(int num) {
        // Negating Integer.MIN_VALUE leaves it negative, so that value would index the array with
        // a negative number and throw.
        if (num<0) {
            return addToArray(-num, negativeBits);
        } else {
            return addToArray(num, positiveBits);
        }
    }

    
    /**
     * Returns true when the bit was newly set, including every grow, and false if it was already
     * set.
     */
    private boolean  addToArray(int num, boolean[] bits) {
        if ( num >= bits.length ) {
            growAndSet(num, bits);
            return true;
        }
        
        if(bits[num] == setValue) {
            return false;
        }
        
        bits[num] = setValue;
        return true;
    }
        
    /**
     * Because bits is only a local copy of the reference, the new array is stored back by
     * comparing the old reference with the positive field. With size 150000, add(200000) builds an
     * array of 350000 and copies the first 150000 entries.
     */
    private void growAndSet(int num, boolean[] bits) {
        boolean[] old = bits;
        bits = new boolean[num+this.size];
        for (int i = 0; i<old.length; i++) {
            bits[i] = old[i];
        }
        bits[num] = setValue;
        for (int i = num+1; i<bits.length; i++) {
            bits[i] = clearValue;
        }                
        // keep the grown array in place of the one it replaces
        if (old == positiveBits) {
            positiveBits = bits;
        } else {
            negativeBits = bits;
        }
        old = null;
    }
    
    public boolean contains(int num) {
        if ( num < 0) {
            return bitAt(-num, negativeBits);
        } else {
            return bitAt(num, positiveBits);
        }    
    }
        
    private static boolean bitAt(int num, boolean[] bits) {
        if ( bits == null || num >= bits.length)
            return false;
        
            return bits[num];

    }
    
    public boolean remove(int num) {
        if (num < 0) {
            return clearBit(-num, negativeBits);
        } else {
            return clearBit(num, positiveBits);
        }
    }
    
    /**
     * Returns true whenever the index is in range, even if the bit was already clear. An
     * out-of-range value returns false and never grows the array.
     */
    private static boolean clearBit(int num, boolean[] bits) {
        if ( bits == null || num >= bits.length)
            return false;
       
            bits[num] = clearValue;
            return true;
    }
        
    
    /**
     * Positive indexes are scanned from the top down, down to and including 0. When none are found,
     * the lowest set negative index is returned as a positive number.
     */
    public int lastSetBit() {
        int i=positiveBits.length-1;
        for (; i>=0; --i) {
            if (positiveBits[i] == setValue) {
                return i;
            }
        }    
        
        i=0;
        for (; i<negativeBits.length; ++i) {
            if (negativeBits[i] == setValue) {
                return i;
            } 
        }
        return Integer.MIN_VALUE;
    }
    
    /**
     * Negative magnitudes are scanned from the top down, stopping before 0, and are returned as
     * positive numbers. For the set {-5, 3} this returns 5, while lastSetBit returns 3. Returns
     * Integer.MAX_VALUE when nothing is set.
     */
    public int firstSetBit() {
        int i=negativeBits.length-1;
        for (; i>=1; --i) {
            if (negativeBits[i] == setValue) {
                return i;
            } 
        }
        i=0;
        for (; i<positiveBits.length; ++i) {
            if (positiveBits[i] == setValue) {
                return i;
            }
        }    
        return Integer.MAX_VALUE;
    }
 
    /**
     * Adds 0 through 6,999,999, which repeatedly grows the positive array by the default step. It
     * then times contains over the same range and prints memory in kilobytes before and after.
     */
    public static void runBenchmark(String argv[]) {
        Runtime r = Runtime.getRuntime();
        System.out.println("total: "+(r.totalMemory()/1024) + " free: "+(r.freeMemory()/1024));
        ExpandingBitSet bs = new ExpandingBitSet();
        for (int i = 0; i<7*1000*1000; i++ ) {
            bs.add(i);
        }
        long t1 = System.currentTimeMillis();
        for (int i = 0; i<7*1000*1000; i++ ) {
            bs.contains(i);
        }
        long t2 = System.currentTimeMillis();
        System.out.println("Time=" + (t2-t1));
        System.out.println("total: "+(r.totalMemory()/1024) + " free: "+(r.freeMemory()/1024));
    }
}
