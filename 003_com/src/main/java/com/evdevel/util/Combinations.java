package com.evdevel.util;

/**
 * Mimics combinations like "n choose k" ("n over k").
 */
class Combinations {

  // tuple of interest
  private int[] indices;

  // chosen from
  private int items;

  // chose
  private int choose;

  // total combinations to the
  // terminal situation
  private int total;

  // number of remaining combinations
  private int remaining;

  /**
   * Requires 1 <= items and choose <= items; choose 0 gives a single empty tuple.
   */
  public Combinations(int items, int choose) {

    if (choose > items)
      throw new IllegalArgumentException();

    if (items < 1)
      throw new IllegalArgumentException();

    this.items = items;
    this.choose = choose;
    this.indices = new int[choose];

    // binomial coefficient
    long t = 1;
    for (int i = 0; i < choose; i++) {
      t = t * (items - i) / (i + 1);
    }
    this.total = (int) t;
    reset();
  }

  public void reset() {
    for (int i = 0; i < indices.length; i++) {
      indices[i] = i;
    }
    this.remaining = this.total;
  }

  public int getRemaining() {
    return this.remaining;
  }

  public boolean hasRemaining() {
    return this.remaining > 0;
  }

  public int getTotal() {
    return this.total;
  }

  /**
   * exposes enumeration increment
   */
  public int[] next() {
    // first time? return ground zero
    if (this.remaining == this.total) {
      this.remaining -= 1;
      // The same array is returned each call and changed by later calls; callers must copy it to
      // keep a tuple.
      return this.indices;
    }

    // locate the tuple index that we need to step up
    int stuck = this.choose - 1;
    // An index is at its maximum when equal to items - choose + position; calling past the last
    // tuple drives stuck below 0 and throws.
    while (this.indices[stuck] == this.items - this.choose + stuck) {
      stuck--;
    }

    // step it up
    this.indices[stuck] = this.indices[stuck] + 1;

    // reset the following indices
    for (int i = stuck + 1; i < this.choose; i++) {
      this.indices[i] = this.indices[stuck] + i - stuck;
    }

    this.remaining -= 1;
    return this.indices;
  }
}
