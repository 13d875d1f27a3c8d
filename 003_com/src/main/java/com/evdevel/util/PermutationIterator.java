/*
 * The constructor sizes the index array and computes the total as size!. reset() restores the
 * identity order and the remaining count. nextPermutation() advances the same array in place and
 * returns it, so callers must copy it to keep a result. Call it only while hasNext() is true.
 */
package com.evdevel.util;

/**
 * Iterates over all permutations of the indices 0..size-1 in lexicographic order,
 * starting with the identity permutation.
 */
class PermutationIterator {
    private int values[];
    private int remaining;
    private int total;

    public PermutationIterator(int size){
        if(size < 1) throw new IllegalArgumentException("Min 1");
        values = new int[size];
        total = factorial(size);
        reset();
    }

    public void reset(){
        for(int i = 0; i < values.length; i++) {
            values[i] = i;
        }
        this.remaining = total;
    }

    public int getRemaining() {
        return remaining;
    }

    public int getTotal() {
        return total;
    }

    public boolean hasNext() {
        return remaining > 0;
    }

    private static int factorial(int n) {
        int result = 1;
        for(int factor = n; factor > 1; factor--){
            result *= factor;
        }
        return result;
    }

    public int[] nextPermutation() {
        // The first call returns the identity unchanged, which is why the count is checked before
        // any swapping.
        if (remaining == total) {
            remaining--;
            return values;
        }

        // For example, [0,2,1] gives i=0 and j=2. Swapping produces [1,2,0], and reversing the
        // tail produces [1,0,2].
        int i = values.length - 2;
        while (values[i] > values[i + 1]) {
            i--;
        }

        int j = values.length - 1;
        while (values[i] > values[j]) {
            j--;
        }

        int temp = values[j];
        values[j] = values[i];
        values[i] = temp;

        int start = i + 1, end = values.length - 1;
        while (end > start) {
            temp = values[start];
            values[start] = values[end];
            values[end] = temp;
            start++;
            end--;
        }
        remaining--;
        return values;
    }
}
