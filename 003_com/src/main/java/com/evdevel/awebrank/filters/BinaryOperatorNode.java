/*
 * Tree node that joins two child nodes with AND or OR; ComplexFilter.BuildFilterTree builds it,
 * and Value evaluates it against one record.
 */
package com.evdevel.awebrank.filters;

class BinaryOperatorNode extends Node
{
  private int  mOpearator;
  private Node mLeft;
  private Node mRight;
  
  public final static long serialVersionUID = 1111111L;
  
  //----------------------------------------------------------------------
  
  BinaryOperatorNode (int operator, Node left, Node right)
  {
    mOpearator = operator;
    mLeft = left;
    mRight = right;
  }
  
  //----------------------------------------------------------------------
  
  // operator 1 is AND, 2 is OR
  @Override
  boolean Value(Object res)
  {
    // Short-circuits: the right child is evaluated only when the left one does not already settle
    // the result.
    if (mOpearator == FilterRegistry.LOGIC_AND)
      return mLeft.Value(res) && mRight.Value(res);
    else
      if (mOpearator == FilterRegistry.LOGIC_OR)
        return mLeft.Value(res) || mRight.Value(res);
    return false;
  }
}
