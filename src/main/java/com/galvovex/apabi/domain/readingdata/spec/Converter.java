/*
 * Converts reading-data values to and from the text forms used in the reading data: dates,
 * whitespace-separated number lists, RGB colours, point lists, positions and line-style names.
 * Every method is static and stateless except two shared fields: one date formatter used by both
 * date methods, and a style-name map that is built on first use. The parsers all go through
 * split2Floats or split2Ints, so they share the same whitespace and empty-token rules. Each writer
 * produces text that its matching reader accepts.
 */
package com.galvovex.apabi.domain.readingdata.spec;

import com.galvovex.apabi.domain.FloatPoint;
import com.galvovex.apabi.domain.readingdata.basics.Position;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * @ClassName: Converter
 */
public class Converter {
	/**
	 * One formatter serves both dateToString and stringToDate, using the default time zone and
	 * locale. The '@' is a placeholder for the 'T' separator, because an unquoted 'T' is a
	 * reserved pattern letter in SimpleDateFormat and would be rejected.
	 */
	private static DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd@HH:mm:ss");
	
	public static String dateToString(Date date) {
		return mDateFormat.format(date).replace('@', 'T');
	}
	
	public static int dateToId(Date date) {
		// Milliseconds are truncated to whole seconds since the epoch. Values above
		// Integer.MAX_VALUE seconds wrap to negative numbers.
		return (int)(date.getTime() / 1000);
	}
	
	public static Date stringToDate(String formatedDate) {
		Date date = null;
		
		try {
			// Turns the 'T' back into the '@' the pattern expects. A null argument throws here,
			// before the try block can catch anything.
			String s = formatedDate.replace('T', '@');
			date = mDateFormat.parse(s);
		} catch (ParseException e) {
			e.printStackTrace();
		} 
				
		// Null when parsing failed; the exception is only printed.
		return date;
	}

	/**
	 * Convert a string containing many numbers into an integer list.
	 */
	public static ArrayList<Integer> split2Ints(String text) {
		// Splits on runs of whitespace. Leading whitespace yields an empty first token, and the
		// limit keeps trailing empty tokens, so both are skipped below. An empty string gives an
		// empty list, and a non-integer token such as "1.5" throws NumberFormatException.
		String[] results = text.split("[\\s]+", Integer.MAX_VALUE);
		ArrayList<Integer> ret = new ArrayList<Integer>();
		for (String e : results) {
			if (e.length() == 0) {
				continue;
			}
			ret.add(Integer.parseInt(e));
		}
		
		return ret;		
	}
	
	/**
	 * Convert a string containing many decimals into an int list.
	 */
	public static ArrayList<Integer> split2Ints_FloatCompatible(String text) {
		ArrayList<Float> floats = split2Floats(text);
		Integer intValue;
		ArrayList<Integer> ret = new ArrayList<Integer>();
		for (Float e : floats) {
			// Truncates toward zero, so "12.9 -3.7" becomes 12 and -3.
			intValue = (int)e.floatValue();
			ret.add(intValue);
		}
		
		return ret;		
	}
	
	/**
	 * Convert a string containing many numbers into a float list.
	 */
	public static ArrayList<Float> split2Floats(String text) {
		String[] results = text.split("[\\s]+", Integer.MAX_VALUE);
		ArrayList<Float> ret = new ArrayList<Float>();
		for (String e : results) {
			if (e.length() == 0) {
				continue;
			}
			ret.add(Float.parseFloat(e));
		}
		
		return ret;		
	}
	
	/**
	 * Convert a string into an integer presenting a color.
	 */
	public static int stringToColor(String text, int valForFailed) {
		ArrayList<Integer> argb = split2Ints_FloatCompatible(text);
		// Fewer than three numbers returns the fallback unchanged. A fourth number is ignored and
		// alpha is always forced to 0xff, so "255 128 0" gives 0xffff8000.
		if (argb.size() >= 3) {
			int r = argb.get(0);
			int g = argb.get(1);
			int b = argb.get(2);
			valForFailed =  0xff000000 | (r << 16) | (g << 8) | b;
		}
		
		return valForFailed;		
	}
	
	/**
	 * Convert a color into string.
	 */
	public static String colorToString(int color) {
		// Alpha is dropped, so 0xffff8000 becomes "255 128 0", which stringToColor reads back.
		int r = (0x00ff0000 & color) >> 16;
		int g = (0x0000ff00 & color) >> 8;
		int b = 0x000000ff & color;
		return String.format("%d %d %d", r, g, b);		
	}

	/**
	 * Convert a string containing many float numbers into
	 * a FloatPoint list. The numbers must be pairs.
	 */
	public static ArrayList<FloatPoint> stringToPoints(String text) {
		ArrayList<Float> floats = split2Floats(text);
		int size = floats.size();			
		ArrayList<FloatPoint> ret;
		// An odd count returns null instead of dropping the last value. An empty string yields an
		// empty list.
		if ((size & 1) == 1) {
			ret = null;
		} else {
			ret = new ArrayList<FloatPoint>();
			for (int i = 0; i < size; i += 2) {
				FloatPoint p = new FloatPoint(floats.get(i), floats.get(i + 1));
				ret.add(p);
			}
		}
		
		return ret;
	}
	
	/**
	 * Convert a point list into a string containing many float numbers.
	 */
	public static String pointsToString(List<FloatPoint> ptsList) {
		// Both null and empty input give "", which stringToPoints reads back as an empty list.
		if (ptsList == null || ptsList.size() == 0) {
			return "";
		}

		StringBuffer ret = new StringBuffer();
		
		int sizeExceptLast = ptsList.size() - 1;
		FloatPoint pt;
		
		for (int i = 0; i < sizeExceptLast; i++) {
			pt = ptsList.get(i);

			ret.append(String.valueOf(pt.x));
			ret.append(" ");
			ret.append(String.valueOf(pt.y));
			ret.append(" ");
		}
		
		// The last point is written outside the loop so the result has no trailing space. Two
		// points (1,2) and (3.5,4) give "1.0 2.0 3.5 4.0".
		pt = ptsList.get(sizeExceptLast);

		ret.append(String.valueOf(pt.x));
		ret.append(" ");
		ret.append(String.valueOf(pt.y));
		
		return ret.toString();
	}
	
	/**
	 * Convert a string containing floats into points.
	 */
	public static List<FloatPoint> stringToFloatPoints(String formattedStr) {
		List<FloatPoint> ret = null;
		// Unlike stringToPoints, null or empty input returns null here rather than an empty list.
		if (formattedStr == null || formattedStr.length() == 0) {
			return ret;
		}

		ArrayList<Float> floats = Converter.split2Floats(formattedStr);
		if ((floats.size() & 1) != 0) {
			ret = null;
		} else {
			ret = new ArrayList<FloatPoint>();
			int n = floats.size();
			for (int i = 0; i < n; i += 2) {
				ret.add(new FloatPoint(floats.get(i), floats.get(i + 1)));
			}
		}
		
		return ret;
	}
	
	// line styles
	private static final String LINESTYLE_SOLID = "Solid";
	private static final String LINESTYLE_DASH = "Dash";
	private static final String LINESTYLE_DOT = "Dot";
	private static final String LINESTYLE_DOTDASH = "DotDash";
	
	/**
	 * Maps style names to codes 1 to 4. It stays null until the first string lookup calls
	 * createLineStyleMapCache.
	 */
	private static Map<String, Integer> styles = null;
	
	public static String convertLineStyle(int style) {
		String s;
		// Any code outside 1 to 4 falls back to "Solid", the same as code 1.
		switch (style) {
		case 1:
			s = LINESTYLE_SOLID;
			break;
		case 2:
			s = LINESTYLE_DASH;
			break;
		case 3:
			s = LINESTYLE_DOT;
			break;
		case 4:
			s = LINESTYLE_DOTDASH;
			break;
		default:
			s = LINESTYLE_SOLID;
			break;
		}
		
		return s;
	}
	
	public static int convertLineStyle(String style) {
		return convertLineStyle(style, 1);
	}
	
	public static int convertLineStyle(String style, int defaultIfFailed) {
		if (style != null) {
			// Null never triggers the map build. Lookups are case-sensitive, so "solid" returns
			// the default.
			if (styles == null) {
				createLineStyleMapCache();
			}
		
			Integer value = styles.get(style);
			if (value != null) {
				defaultIfFailed = value.intValue();
			}
		}
		
		return defaultIfFailed;
	}
	
	public static String lineStyleToString(int lineStyle) {
		return convertLineStyle(lineStyle);
	}
	
	/**
	 * Convert a string to a position. It is assmued that the position
	 * contains 2 float numbers.
	 */
	public static Position stringToPosition(String strPos) {
		Position position = null;
		
		if (strPos != null) {
			ArrayList<Float> results = split2Floats(strPos);
			// Anything other than exactly two numbers yields null, for example "1 2 3".
			if (results != null && results.size() == 2) {
				position = new Position(results.get(0), results.get(1));
			}
		}
		
		return position;
	}
	
	public static String positionToString(Position pos) {
		if (pos == null) {
			return "";
		}
		
		// Locale.US keeps '.' as the decimal mark. %f prints six decimals, so (1.5, 2) becomes
		// "1.500000 2.000000", which stringToPosition parses back.
		return String.format(Locale.US, "%f %f", pos.x, pos.y);
	}
	
	// private funcs
	private static void createLineStyleMapCache() {
		styles = new HashMap<String, Integer>();
		styles.put(LINESTYLE_SOLID, 1);
		styles.put(LINESTYLE_DASH, 2);
		styles.put(LINESTYLE_DOT, 3);
		styles.put(LINESTYLE_DOTDASH, 4);
	}	
}
