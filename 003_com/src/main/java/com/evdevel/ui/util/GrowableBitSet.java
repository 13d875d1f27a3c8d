package com.evdevel.ui.util;

/**
 * Growable set of non-negative indexes backed by a boolean array.
 * Not synchronized.
 */
public class GrowableBitSet
{
	boolean[] bits;
	private int growSize = 300000;
	private final static int DEFAULT_SIZE = 300000;
	static private boolean onValue = true, offValue = false;

	public GrowableBitSet()
	{
		this(DEFAULT_SIZE);
	}
	/**
	 * @param allocationSize initial size, and how much to grow the bit map by when an index larger than the current size is first accessed.
	 */
	public GrowableBitSet(int allocationSize)
	{
		super();

		// Zero would make grow allocate only index cells, so the new index itself would be out of
		// range.
		if(allocationSize < 1)
			throw new IllegalAccessError("Allocation size cannot be lower than 1");

		this.growSize = allocationSize;
		bits = new boolean[growSize];
		// Java already fills new boolean arrays with false, so this loop only sets the defaults
		// again.
		for( int i = 0; i < bits.length; i++ )
			bits[i] = offValue;
	} // GrowableBitSet
	/**
	 * Turn on a bit.  Grow the structure if needed.
	 *
	 * @return true if the bit was turned on, false if already was on or the index is negative.
	 */
	public boolean testAndSet(int index)
	{
		if( index < 0 )
			return false;

		// Growing always turns the bit on, so an index past the end reports true.
		if( index >= bits.length )
		{
			grow( index );
			return true;
		} // if
		else if( bits[index] == onValue )
			return false;
		else
		{
			bits[index] = onValue;
			return true;
		} // else
	} // testAndSet

	private void grow( int index )
	{
		boolean[] tmp = bits;
		// The new size is index plus growSize; with growSize 300000, index 300000 gives 600000
		// cells, so the next growth is not at the very next index.
		bits = new boolean[index+growSize];
		for( int i=0; i<tmp.length; i++ )
			bits[ i ] = tmp[ i ];
		bits[ index ] = onValue;
		// Cells after the index are already false; the loop repeats the default.
		for( int i=index+1; i<bits.length; i++ )
			bits[i] = offValue;
		tmp = null;
	} // grow

	/**
	 * Union this bitset with another (the structure <i>may</i> get bigger)
	 */
	public void unionWith(GrowableBitSet another)
	{
		// Walks the other set's whole array, so this set may grow to its size even when few bits
		// are on.
		for( int i = 0; i < another.bits.length; i++ )
			if( another.bits[ i ] == true )
				testAndSet( i );
	} // unionWith

	/**
	 * Fast contains test.
	 * @return true if the structure is bigger than this index and the bit is on.
	 */
	public boolean contains(int index)
	{
		if(index < 0)
			return false;
		// An index past the array reads as absent; contains never grows the array.
		if( bits != null && index < bits.length )
			return bits[index] == onValue;
		else
			return false;
	} // contains

	/**
	 * Trivial benchmark: times 100M contains calls after 100M testAndSet calls
	 * and prints the memory use.
	 */ 
	static public void benchmark(String args[])
	{
		Runtime rt = Runtime.getRuntime();
		final int N = 100000000;
		System.out.println("total: "+rt.totalMemory()/1024+" free: "+rt.freeMemory()/1024);
		GrowableBitSet bitSet = new GrowableBitSet();

		// 100M booleans take about 100 MB of heap, and each growth copies the whole array.
		for( int i=0; i<N; i++ )
			bitSet.testAndSet( i );
	
			long start = System.currentTimeMillis();
		for( int i=0; i<N; i++ )
			bitSet.contains( i );
		System.out.println("Time=" + (System.currentTimeMillis() - start));

		System.out.println("total: "+rt.totalMemory()/1024+" free: "+rt.freeMemory()/1024);
	} // benchmark

} // GrowableBitSet
