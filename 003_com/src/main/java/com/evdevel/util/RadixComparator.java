package com.evdevel.util;

import java.util.Comparator;

public abstract class RadixComparator implements Comparator {
  
  private int state;
  private int length;
  private int halfRadix;
  private int radix;
  
  /**
   * Create a new RadixComparator. The state is an integer holding
   * 'length' digits in the given radix; each digit selects a comparison
   * passed to compareDigit(). Digits from halfRadix upward select the
   * same comparison as (digit - halfRadix), in reverse order.
   * 
   * Extending classes need only define compareDigit(), which is
   * called for each digit during compare(). Each call to push() will
   * push the given digit onto the state as the new least significant
   * digit.
   */
  public RadixComparator(int state, int length, int halfRadix, int radix) {
    this.state = state;
    this.length = length;
    this.halfRadix = halfRadix;
    this.radix = radix;
  }
    
  /**
   * For digits below halfRadix, calls compareDigit(x, y, digit).
   * Otherwise calls it with the complement digit, returning the
   * negated value.
   */
  public int compare(Object x, Object y) {
    // Digit 0, the least significant, is the primary comparison. The first nonzero result decides.
    for (int i = 0; i < length; i++) {
      int digit = digit(state, i);
      int diff = 
          digit < halfRadix ?
          compareDigit(x, y, digit) :
          -(compareDigit(x, y, complementDigit(digit)));
      if (diff != 0)
        return diff;
    }
    return 0;
  }
  
  public abstract int compareDigit(Object x, Object y, int digit);
  
  /**
   * Maps d to d+halfRadix and back. With radix equal to 2*halfRadix, every digit has a complement.
   */
  private int complementDigit(int digit) {
    return digit < halfRadix ? digit + halfRadix : digit - halfRadix;
  }
  
  private int power(int p) {
    int power = 1;
    for (int i = 0; i < p; i++)
      power *= radix;
    return power;
  }
  
  private int digit(int state, int place) {
    int truncated = state / power(place);
    // This is truncated mod radix. For example, radix 10, state 472, place 1: 472/10 = 47, then 47
    // - 10*4 = 7.
    return truncated - radix * (truncated / radix);
  }
  
  public int getLowestDigit(int state) {
    return digit(state, 0);
  }
  
  public int getNormalizedDigit(int state) {
    int digit = getLowestDigit(state);
    return digit < halfRadix ? digit : digit - halfRadix;
  }
  
  /**
   * Replaces the lowest digit of the state with its complement,
   * reversing the order of that comparison.
   */
  public void normalize() {
    int digit = getLowestDigit(state);
    int complement = complementDigit(digit);
    // For example, with halfRadix 5, radix 10 and state 37, the lowest digit 7 becomes 2 and state
    // becomes 32.
    int diff = complement - digit;
    state += diff;
  }

  public void push(int digit) {
    int topPower = power(length - 1);
    // Drops the top digit, shifts up and appends. For example, length 3, radix 10, state 472,
    // push(5): 72*10+5 = 725.
    int leftover = state - topPower * (state / topPower);
    state = leftover * radix + digit;
  }
  
  public int getState() {
    return state;
  }
}
