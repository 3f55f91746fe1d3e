package com.galvovex.apabi.reader.view.txt.selection;

import com.galvovex.apabi.reader.common.TextBroker;
import com.galvovex.apabi.reader.view.readingdatacmndef.Range;

/**
 * Finds the span of text to select around a hit character.
 */
public class TextSelectionDecider extends TextBroker
{

	/** range reached flag: indicate whether has range reached the start or end of the char string*/
	private static class RangeAssistInfo
	{
		boolean endReached;
		boolean startReached;
	}
	
	/** hit range searched over the whole string */
	public Range getHitRangeWithOption(String theString, int selected,SelectionOption option)
	{
		// Searches the whole string, from 0 to its length.
		Range range = new Range(0, theString.length());
		
		range = getHitRangeWithOption(theString, range, selected, option);
		
		return range;
	}
	
	public Range getHitRangeWithOption(String charString, Range searchRange,int charIndex,SelectionOption option)
	{
		Range ret = searchRange;
		
		//ensure the offset is inside the search range
		if(!searchRange.contains(charIndex))
		{
			// Returns the caller's searchRange object itself, not a copy.
			return ret;
		}
		
		final char c = charString.charAt(charIndex);
		if(isPunctuation(c))//a punctuation is a range of its own
		{
			ret = new Range(charIndex , charIndex+1);
			return ret;
		}
		
		option = (option == null?SelectionOption.getDefaultOption():option);
		
		RangeAssistInfo assistInfo = new RangeAssistInfo();
		ret = getMaxHitRange(charString, searchRange, charIndex, assistInfo);
		if(ret.isEmptyRange())
		{
			return ret;
		}
		
		// The max range includes the differing char on each side of the run. The options decide
		// whether to drop those chars. For example, a run at 2..4 with breakers at 1 and 5 gives
		// [1,6); with neither side kept it becomes [2,5).
		final boolean needFullRange = (option.containLeft()&&option.containRight());
		if(!needFullRange && !ret.haveLengthOfOne())
		{
			if(!option.containLeft() && !assistInfo.startReached)
			{
				ret.from += 1;
			}
			// The length is rechecked after the left trim, so the range never becomes empty.
			if(!option.containRight() && (!ret.haveLengthOfOne()) && (!assistInfo.endReached))
			{
				ret.to -= 1;
			}
		}
		
		return ret;
	}
	
	/** search for range with max hit area*/
	public Range getMaxHitRange(String charString, Range searchRange, int charIndex,RangeAssistInfo assistInfo)
	{
		Range ret = searchRange;
		
		//ensure the offset is inside the search range
		if(!searchRange.contains(charIndex))
		{
			return ret;
		}
		
		ret = new Range();
		// Out-of-bounds or null input returns a new default Range. Callers test it with
		// isEmptyRange.
		if(charString == null ||charIndex < 0 || charIndex >= charString.length())
		{
			return ret;
		}
		
		final char c = charString.charAt(charIndex);
		final int charType = getCharType(c);
		
		/* find the range of chars sharing the type of the hit char */
		if(charType != 2)
		{
			final int commonType = charType;
			
			// check the bound of the breaker search range
			int endpos = ( (searchRange.to <= charString.length())?
							searchRange.to : charString.length() );
			int rightBreakerIndex = -1;
			int theOffset = charIndex;
			// The scan starts at charIndex, which always matches its own type, so any breaker
			// found is after it.
			for(int i=theOffset; i<endpos; ++i)
			{
				if( getCharType(charString.charAt(i)) != commonType)
				{
					// The breaker char is kept inside the range.
					rightBreakerIndex = i + 1;//end after this char
					break;
				}
			}
			
			//right end
			assistInfo.endReached = (rightBreakerIndex == -1);
			if(assistInfo.endReached)
			{
				// With no breaker, the range ends at searchRange.to clamped to the string length.
				rightBreakerIndex = endpos;//maximal vicinity
			}
			
			//start index
			endpos = (searchRange.from < 0)?0:searchRange.from;
			int leftBreakerIndex = -1;
			for(int i=theOffset; i>=endpos; --i)
			{
				if( getCharType(charString.charAt(i)) != commonType)
				{
					// The left breaker char is kept inside the range, just like the right one.
					leftBreakerIndex = i;
					break;
				}
			}
			//left end
			assistInfo.startReached = (leftBreakerIndex<0);
			if(assistInfo.startReached)
			{
				leftBreakerIndex = searchRange.from;
			}
			
			ret.from = leftBreakerIndex;
			ret.to = rightBreakerIndex;
		}
		else//it's East-Asia character
		{
			ret.from = charIndex;
			ret.to = ret.from + 1;//only one char
		}
		
		return ret;
	}

}
