package com.evdevel.util;

import java.util.Vector;

/**
 * A byte buffer that is implemented as a list of smaller byte arrays.
 * Grows without the expensive reallocation of a single large array.
 *
 */

public class ChunkedByteBuffer
{
	private byte[] buffer;
	private int count = 0;
	private Vector chunks;
	private final int chunkSize;

	/**
	 * Create an instance that will use 4K as the default chunkSize.
	 */
	public ChunkedByteBuffer()
	{
		this(4 * 1024);
	}

	/**
	 * Sets the byte buffer chunk size.
	 * @param chunkSize
	 */
	public ChunkedByteBuffer(int chunkSize)
	{
		this.chunkSize = chunkSize;
		chunks = new Vector();
	}

	/**
	 * Appends a byte range to the buffer.
	 * @param data
	 * @param offset
	 * @param length
	 */
	public void write(byte[] data, int offset, int length)
	{
		if (buffer == null) buffer = new byte[chunkSize];
		// Bytes past the end of data are dropped silently instead of throwing.
		int lim = Math.min(data.length, offset + length);
		for (int i = offset; i < lim; i++)
		{
			buffer[count++] = data[i];
			// The buffer is moved into chunks as soon as it is full, so count always stays below
			// chunkSize.
			if (count == chunkSize) flushChunk();
		}
	}

	private void flushChunk()
	{
		chunks.add(buffer);
		buffer = new byte[chunkSize];
		count = 0;
	}

	/**
	 * Converts to a byte array and returns it.
	 * @return byte[]
	 */
	public byte[] toByteArray()
	{
			// Every stored chunk is exactly chunkSize long. For example, 2 chunks of 4096 plus
			// count 10 gives 8202 bytes.
			byte[] ret = new byte[chunks.size() * chunkSize + count];

		int k = 0;
		for (int i = 0; i < chunks.size(); i++)
		{
			byte[] data = (byte[]) chunks.get(i);
			for (int j = 0; j < data.length; j++)
				ret[k++] = data[j];
		}

		for (int i = 0; i < count; i++)
			ret[k++] = buffer[i];

		return ret;
	}

}
