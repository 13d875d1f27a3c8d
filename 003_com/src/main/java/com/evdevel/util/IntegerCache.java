package com.evdevel.util;

/**
 * Simple integer cache to avoid producing multiple instances of the same {@link Integer}. The cache is not
 * synchronized.
 */
public class IntegerCache
{
	static final IntHashTable CACHE = new IntHashTable();

	/**
	 * Get the {@link Integer} value from the cache, if not already in cache add it to the cache.
	 * 
	 * @param value the value to be cached.
	 */
	public static final Integer getCachedInteger(int value)
	{
		Integer cachedInteger = (Integer) CACHE.get(value);
		if (cachedInteger == null)
		{
			// Boxing goes through Integer.valueOf. Concurrent callers may each store a different
			// instance for the same value.
			cachedInteger = value;
			CACHE.put(value, cachedInteger);
		}
		return cachedInteger;
	}
}
