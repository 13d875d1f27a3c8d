package com.evdevel.ui.util;

/**
 * A bucket entry of a hash table with object keys and int values (see
 * IntValueHashtableEnumerator): the key, its value and the next entry of the same bucket.
 */
class IntValueHashtableEntry
{
    int hash;
    Object key;
    int value;
    IntValueHashtableEntry next;
}
