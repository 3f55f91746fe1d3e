/*
 * Finds which text box and character a document point hits on a fixed-layout page, and how far the
 * run of same-type characters around that character reaches. The page text is a list of
 * CxTextCodeInfo boxes in stream order, and character types come from TextBroker.getCharType.
 * findSides picks the hit box, then the nearest character, then widens in both directions until
 * the type changes. It steps each side one character back toward the hit and collapses both sides
 * onto the hit character if they end up crossed. findTextCodesOnLine separately gives the index
 * range of boxes on one y coordinate.
 */
package com.galvovex.apabi.reader.view.cebx.readingdata;

import com.galvovex.apabi.reader.common.TextBroker;
import com.galvovex.apabi.reader.view.cebx.readingdata.defs.HitTextCodeInfo;
import com.galvovex.apabi.reader.view.cebx.readingdata.defs.HitTextSides4Fixedflow;
import com.galvovex.apabi.reader.view.readingdatacmndef.Range;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.cebxkit.CxTextCodeInfo;

import java.util.ArrayList;

public class CEBXContentBroker extends TextBroker {
	private static final String tag = "CEBXContentBroker";	
	
	public CEBXContentBroker() {
		super();
	}
	
	/**
	 * Returns an empty HitTextSides4Fixedflow when no box contains the point or the hit box cannot
	 * be resolved to a character.
	 */
	public HitTextSides4Fixedflow findSides(ArrayList<CxTextCodeInfo> textCodeStream, float docX, float docY) {
		int hitIndex = getHitTextCode(textCodeStream, docX, docY);
		HitTextSides4Fixedflow ret = null;
		
		if (hitIndex == -1) {
			ret = new HitTextSides4Fixedflow();
		} else {
			int hitCharIndex = getCharIndex(textCodeStream.get(hitIndex), docX, docY);
			if (hitCharIndex == -1) {
				ret = new HitTextSides4Fixedflow();
			} else {
				ret = findSides(textCodeStream, hitIndex, hitCharIndex);
			}
		}
			
		return ret;
	}
	
	/**
	 * The range is half-open: from is the first box whose vertical extent contains y, and to is
	 * just past the last consecutive such box. Example: with seven boxes where only 2 to 4 contain
	 * y, the result is 2 to 5; if 2 to 6 contain y, the scan reaches the end and to becomes 7.
	 */
	public Range findTextCodesOnLine(ArrayList<CxTextCodeInfo> textCodeStream, float y) {
		Range ret = new Range();
		
		for (int i = 0, n = textCodeStream.size(); i < n; ++i) {
			CxTextCodeInfo textcode = textCodeStream.get(i);
			
			// A null box is only logged while searching for the start, but it ends the range in
			// the second scan.
			if (textcode == null) {
				ReaderLog.e(tag, "kernel bug.");
			} else {
				if (textcode.box.containY(y)) {
					ret.from = i;
					break;
				}
			}
		}
		
		int i = ret.from;
		int n = textCodeStream.size();
		for (; i < n; ++i) {
			CxTextCodeInfo textcode = textCodeStream.get(i);
			
			if (textcode == null) {
				ReaderLog.e(tag, "kernel bug.");
				ret.to = i;
				break;
			} else {
				if (!textcode.box.containY(y)) {
					ret.to = i;
					break;
				}
			}
		}
		
		// the line runs to the end of the stream
		if (i == n) {
			ret.to = n;
		}
		
		return ret;
	}
	
	/**
	 * hitCharAtTextCode must be a valid index into the hit box's text; a character of type 2 is
	 * returned alone. Example, with letters of one type and spaces of another: hitting 'c' in "ab
	 * cd ef" finds head 2 and tail 5 (the spaces). The one-step moves turn them into 3 and 4,
	 * selecting "cd".
	 */
	public HitTextSides4Fixedflow findSides(ArrayList<CxTextCodeInfo> textCodeStream, int hitTextCode, int hitCharAtTextCode) {
		HitTextSides4Fixedflow ret = new HitTextSides4Fixedflow();
		
		CxTextCodeInfo hitTextCodeInfo = textCodeStream.get(hitTextCode);		
		char ch = hitTextCodeInfo.text.charAt(hitCharAtTextCode);
		
		if (super.getCharType(ch) == 2) {
			ret.head.textCode = hitTextCodeInfo;
			ret.head.charIndex = hitCharAtTextCode;
			ret.tail.textCode = hitTextCodeInfo;
			ret.tail.charIndex = hitCharAtTextCode;
		} else {
			boolean hasHead = searchForwardly(textCodeStream, hitTextCode, hitCharAtTextCode, ret);
			// With no head found, the head falls back to the first character of the first box.
			if (!hasHead) {
				ret.head.textCode = textCodeStream.get(0);
				ret.head.charIndex = 0;
			} else {
				moveBackOneStepIfShould(textCodeStream, ret.head);
			}
			
			boolean hasTail = searchBackwardly(textCodeStream, hitTextCode, hitCharAtTextCode, ret);
			// Likewise the tail falls back to the last character of the last box; its index is
			// left unchanged if that box has no text.
			if (!hasTail) {
				ret.tail.textCode = textCodeStream.get(textCodeStream.size() - 1);
				if (ret.tail.textCode.text != null) {
					ret.tail.charIndex = ret.tail.textCode.text.length() - 1;					
				}				
			} else {
				moveForwardOneStepIfShould(textCodeStream, ret.tail);
			}	
			
			correctIfNec(textCodeStream, ret, hitTextCode, hitCharAtTextCode);
		}
		
		return ret;
	}
		
	/**
	 * The first box containing the point wins, so overlapping boxes resolve to the earlier one.
	 */
	public int getHitTextCode(ArrayList<CxTextCodeInfo> textCodeStream, float x, float y) {
		for (int i = 0, n = textCodeStream.size(); i < n; ++i) {
			CxTextCodeInfo e = textCodeStream.get(i);
			
			if (e.box.contains(x, y)) {
				return i;
			}
		}		
		
		return -1;
	}
	
	/**
	 * Needs one margin per character, otherwise returns -1. Only x is compared, and ties go to the
	 * later character because of >=. Example: margins 10, 20 and 30 with x 24 give distances 14, 4
	 * and 6, so index 1; x 25 gives 15, 5 and 5, so index 2.
	 */
	private int getCharIndex(CxTextCodeInfo textCodeInfo, float hitDocX, float hitDocY) {
		int length = textCodeInfo.text.length();
		if (length != textCodeInfo.charmargins.length) {
			return -1;
		}
		
		int nearestIndex = 0;
		float nearest = Math.abs(hitDocX - getTextCodeCharPosCenterX(textCodeInfo, 0));
		for (int i = 1, n = length; i < n; ++i) {
			float currentCenterX = getTextCodeCharPosCenterX(textCodeInfo, i);
			float current = Math.abs(hitDocX - currentCenterX);
			if (nearest >= current) {
				nearest = current;
				nearestIndex = i;
			}		
		}
		return nearestIndex;
	}
	
	/**
	 * A box whose size() is 1 uses the middle of its bounding box instead of its margin entry.
	 */
	private float getTextCodeCharPosCenterX(CxTextCodeInfo textCodeInfo, int chIndex) {
		return textCodeInfo.size() == 1 ? (textCodeInfo.box.left + textCodeInfo.box.right) / 2.0f : (float) textCodeInfo.charmargins[chIndex];
	}
	
	/**
	 * Order is judged by stream index, then by character index within one box; crossed sides are
	 * replaced by the hit character.
	 */
	private void correctIfNec(ArrayList<CxTextCodeInfo> textCodeStream, HitTextSides4Fixedflow ret, 
			int hitTextCode, int hitCharAtTextCode) {
		int headAt = textCodeStream.indexOf(ret.head.textCode);
		int tailAt = textCodeStream.indexOf(ret.tail.textCode);
		CxTextCodeInfo hitTextCodeInfo = textCodeStream.get(hitTextCode);
		
		if (headAt > tailAt) {
			ret.head.textCode = hitTextCodeInfo;
			ret.head.charIndex = hitCharAtTextCode;
			ret.tail.textCode = hitTextCodeInfo;
			ret.tail.charIndex = hitCharAtTextCode;
		} else if (headAt == tailAt) {
			if (ret.head.charIndex > ret.tail.charIndex) {
				ret.head.textCode = hitTextCodeInfo;
				ret.head.charIndex = hitCharAtTextCode;
				ret.tail.textCode = hitTextCodeInfo;
				ret.tail.charIndex = hitCharAtTextCode;
			}			
		}
	}
	
	/**
	 * Scans toward the end of the stream from the hit character, skipping boxes without text, and
	 * puts the tail on the first character whose type differs from the hit's.
	 */
	private boolean searchBackwardly(ArrayList<CxTextCodeInfo> textCodeStream, int hitIndex, int hitCharIndex, HitTextSides4Fixedflow sides) {
		int pos = -1;
		
		char hitChar = textCodeStream.get(hitIndex).text.charAt(hitCharIndex);
		int hitCharType = super.getCharType(hitChar);
		
		for (int i = hitIndex, n = textCodeStream.size(); i < n; ++i) {
			CxTextCodeInfo e = textCodeStream.get(i);
			if (e.text == null)
				continue;
			
			String s = e.text;
			
			int from = (hitIndex == i ? hitCharIndex : 0);
			for (int j = from, m = s.length(); j < m; ++j) {
				char chr = s.charAt(j);
				int chrType = super.getCharType(chr);
				if (chrType != hitCharType) {
					pos = j;
					break;
				}
			}
			
			if (pos != -1) {
				sides.tail.textCode = textCodeStream.get(i);
				sides.tail.charIndex = pos;
				break;
			}
		}	
		
		return sides.tail.isCharIndexAvailable();
	}
	
	/**
	 * Same search in the other direction: walks toward the start of the stream and sets the head.
	 */
	private boolean searchForwardly(ArrayList<CxTextCodeInfo> textCodeStream, int hitIndex, int hitCharIndex, HitTextSides4Fixedflow sides) {
		int pos = -1;
		
		char hitChar = textCodeStream.get(hitIndex).text.charAt(hitCharIndex);
		int hitCharType = super.getCharType(hitChar);
		
		for (int i = hitIndex; i >= 0; --i) {
			CxTextCodeInfo e = textCodeStream.get(i);
			if (e.text == null)
				continue;
			
			String s = e.text;
			
			int from = (hitIndex == i ? hitCharIndex : s.length() - 1);
			for (int j = from; j >= 0; --j) {
				char chr = s.charAt(j);
				int chrType = super.getCharType(chr);
				if (chrType != hitCharType) {
					pos = j;
					break;
				}
			}
			
			if (pos != -1) {
				sides.head.textCode = textCodeStream.get(i);
				sides.head.charIndex = pos;
				break;
			}
		}	
		
		return sides.head.isCharIndexAvailable();
	}
	
	/**
	 * Moves the head one character toward the hit when the next character's type differs from the
	 * head's. The next character is in the same box, or is the first of the following box when the
	 * head is at its box's end. Returns false when the head box is not in the stream or no
	 * following character can be read.
	 */
	private boolean moveBackOneStepIfShould(ArrayList<CxTextCodeInfo> textCodeStream, HitTextCodeInfo startInfo) {
		boolean ret = false;
		int startTextCode = textCodeStream.indexOf(startInfo.textCode);
		if (startTextCode == -1) {
			ret = false;
		} else {
			int startCharType = getCharType(startInfo.getChar());
			if (startInfo.textCode.size() - 1 > startInfo.charIndex) {
				if (getCharType(startInfo.getPostChar()) == startCharType) {
					ret = true;
				} else {
					startInfo.charIndex += 1;
					ret = true;
				}
			} else {
				int nextTextCode = startTextCode + 1;
				if (nextTextCode >= textCodeStream.size()) {
					ret = false;
				} else {
					int length = textCodeStream.get(nextTextCode).size();
					if (length <= 0) {
						ReaderLog.e(tag, "text code 0 length!");
						ret = false;
					} else {					
						int i = getCharInTextCode(textCodeStream, nextTextCode, 0);
						if (i == -1) {
							ReaderLog.e(tag, "program error in moveBackOneStepIfCan");
							ret = false;
						} else {
							if (getCharType((char)i) == startCharType) {
								ret = true;
							} else {
								startInfo.textCode = textCodeStream.get(nextTextCode);
								startInfo.charIndex = 0;
								ret = true;
							}
						}
					}					
				}
			}
		}
		return ret;
	}
	
	/**
	 * Tail counterpart: steps one character back within its box, or onto the last character of the
	 * previous box when the tail is at index 0, if that neighbour's type differs.
	 */
	private boolean moveForwardOneStepIfShould(ArrayList<CxTextCodeInfo> textCodeStream, HitTextCodeInfo endInfo) {
		boolean ret = false;
		
		int endTextCode = textCodeStream.indexOf(endInfo.textCode);
		if (endTextCode == -1) {
			ret = false;
		} else {
			int endCharType = getCharType(endInfo.getChar());
			if (endInfo.charIndex >= 1) {
				if (getCharType(endInfo.getPreviousChar()) != endCharType) {
					endInfo.charIndex -= 1;
				}
				ret = true;
			} else {
				int previousTextCode = endTextCode - 1;
				if (previousTextCode < 0) {
					ret = false;
				} else {
					int length = textCodeStream.get(previousTextCode).size();					
					int i = getCharInTextCode(textCodeStream, previousTextCode, length - 1);
					if (i == -1) {
						ret = false;
					} else {
						if (getCharType((char)i) == endCharType) {
							ret = true;
						} else {
							endInfo.textCode = textCodeStream.get(previousTextCode);
							endInfo.charIndex = endInfo.textCode.size() - 1; 
							ret = true;
						}
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * The character is returned as an int so that -1 can mark a null box; callers cast it back to
	 * char.
	 */
	private int getCharInTextCode(ArrayList<CxTextCodeInfo> textCodeStream, int textCodeNo, int charIndex) {
		CxTextCodeInfo textCode = textCodeStream.get(textCodeNo); 
		return textCode == null ? -1 : (int)textCode.text.charAt(charIndex);
	}
}
