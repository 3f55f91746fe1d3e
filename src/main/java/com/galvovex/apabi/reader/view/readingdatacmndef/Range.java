/*
 * A mutable half-open span of indexes, with tests for emptiness, membership and unit length.
 * Callers read and write its public fields directly.
 */
package com.galvovex.apabi.reader.view.readingdatacmndef;

/**
 * Half-open range [from, to) of character or text-code indexes. Empty when to <= from.
 */
public class Range
{
	public int from = 0;
	public int to = 0;

	public Range()
	{
	}

	public Range(int from, int to)
	{
		this.from = from;
		this.to = to;
	}

	public boolean isEmptyRange()
	{
		return to <= from;
	}

	public boolean contains(int index)
	{
		return index >= from && index < to;
	}

	public boolean haveLengthOfOne()
	{
		// True for from=4, to=5. An inverted range such as from=5, to=4 gives -1 and is false.
		return to - from == 1;
	}

	public void clear()
	{
		from = 0;
		to = 0;
	}
}
