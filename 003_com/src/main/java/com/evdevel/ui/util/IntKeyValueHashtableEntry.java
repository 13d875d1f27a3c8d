package com.evdevel.ui.util;

/**
 * A bucket entry of a hash table with int keys and int values (see IntHashtableEnumerator): the
 * key, its value and the next entry of the same bucket.
 */
class IntKeyValueHashtableEntry
{
    int hash;
    int key;
    int value;
    /**
     * Null at the end of a bucket's chain.
     */
    IntKeyValueHashtableEntry next;
}
