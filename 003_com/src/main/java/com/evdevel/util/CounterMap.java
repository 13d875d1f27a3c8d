/*
 * Tallies an int count per int id in an IntHashTable, creating a Counter that starts at 0 the
 * first time increment or add sees an id; ids never touched read as 0 and create no entry.
 */
package com.evdevel.util;

import java.util.Set;

public class CounterMap {
   private IntHashTable counters = new IntHashTable();

   public void increment(int id) {
        Counter c = (Counter) counters.get(id);
        if (c == null) {
            c = new Counter();
            counters.put(id, c);
        }
        c.increment();        
   }


   public void add(int id, int i) {
        Counter c = (Counter) counters.get(id);
        if (c == null) {
            c = new Counter();
            counters.put(id, c);
        }
        c.addAmount(i);
   }

   public int getCount(int id) {
        Counter c = (Counter) counters.get(id);
        return c == null ? 0 : c.count;
   }

   public int[] getKeys() {
       return counters.keySetInt();
   }

   public Set getKeySet() {
       return counters.keySetInteger();
   }

   static class Counter {
       int count = 0;
       public Counter() {}

       public void increment() {
            ++count;
       }

       /**
        * Negative amounts lower the count, so a count can go below 0, e.g. add(5, -3) on a new id
        * leaves -3.
        */
       public void addAmount(int amount) {
           count += amount;
       }
   }
}
