/*
 * Round-trips reading data through its XML form. Items of each kind are stored in the DataAccessor
 * singleton, written to a string by ReadingDataManager, the store is cleared, and the string is
 * loaded back, so every value asserted comes from the load alone. A second test repeats this for a
 * note under a decimal-comma locale. A third writes a free-hand line with the static save and
 * reads its element back by hand.
 */
package com.galvovex.apabi.domain.readingdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import com.galvovex.apabi.TestApp;
import com.galvovex.apabi.domain.FloatPoint;
import com.galvovex.apabi.domain.doc.cebx.DataAccessor;
import com.galvovex.apabi.domain.readingdata.basics.RefPos;
import com.galvovex.apabi.domain.readingdata.datadefs.BaseData;
import com.galvovex.apabi.domain.readingdata.datadefs.CommonBaseForUnderLineAndDeleteLine;
import com.galvovex.apabi.domain.readingdata.spec.Converter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ReadingDataRoundTripTest {
	@Rule
	public final TestApp app = new TestApp();

	@Test
	public void everyKindComesBackWithItsAttributes() throws Exception {
		DataAccessor data = DataAccessor.getInstance();
		// Clearing first keeps items from elsewhere out of the counts asserted after the load.
		data.clearData(ReadingDataSerializer.ACCESS_MODE_DEFAULT);

		Highlight highlight = new Highlight();
		highlight.color = 0xff10a0c0;
		// Each kind gets its own object ID (101, 102, 103), so a range loaded onto the wrong kind
		// fails assertRange.
		setRange(highlight.getStartRefPos(), highlight.getEndRefPos(), 101);
		UnderLine underline = new UnderLine();
		underline.setWidth(5.5f);
		underline.setLineStyle(2);
		setRange(underline.getStartRefPos(), underline.getEndRefPos(), 102);
		DeleteLine deleteline = new DeleteLine();
		deleteline.setColor(0xff00ff00);
		deleteline.setLineStyle(4);
		setRange(deleteline.getStartRefPos(), deleteline.getEndRefPos(), 103);
		Note note = new Note();
		note.setFixedPos(8, 12.5f, 30.25f);
		note.paraIndex = 14;
		note.elemIndex = 6;
		// The angle brackets and ampersand must be escaped on save and restored on load, and the
		// Chinese text checks the encoding.
		note.setContent("批注 <a & b>");
		Bookmark bookmark = new Bookmark();
		bookmark.setPageNo(7);
		bookmark.setParaIndex(3);
		bookmark.setElemIndex(4);
		bookmark.setContent("第一章");
		int id = 1000;
		// ++id runs first, so the five items get IDs 1001 to 1005 and authors reader1001 to
		// reader1005.
		for (BaseData item : Arrays.<BaseData> asList(highlight, underline, deleteline, note, bookmark)) {
			item.setAnnoID(++id);
			item.author = "reader" + id;
		}
		data.storeToDb(highlight);
		data.storeToDb(underline);
		data.storeToDb(deleteline);
		data.storeToDb(note);
		// Bookmarks are stored as a whole list rather than one by one.
		data.updateAllBookmarks(new ArrayList<Bookmark>(Arrays.asList(bookmark)));

		String xml = new ReadingDataManager().getReadingDataString4Save(data,
				ReadingDataSerializer.ACCESS_MODE_DEFAULT);
		// Clearing before the load makes sure the items asserted below were created by the load
		// and not left over.
		data.clearData(ReadingDataSerializer.ACCESS_MODE_DEFAULT);
		assertTrue(new ReadingDataManager().load(xml.getBytes(), data,
				ReadingDataSerializer.ACCESS_MODE_DEFAULT, null, "book"));

		// Exactly one of each shows that the load added no duplicates.
		assertEquals(1, data.getAllHighlights(0).size());
		assertEquals(1, data.getAllNotes(0).size());
		Highlight h = data.getAllHighlights(0).get(0);
		assertBase(highlight, h);
		assertEquals(highlight.color, h.color);
		assertRange(h.getStartRefPos(), h.getEndRefPos(), 101);
		UnderLine u = data.getAllUnderlines(0).get(0);
		assertLine(underline, u);
		assertRange(u.getStartRefPos(), u.getEndRefPos(), 102);
		DeleteLine d = data.getAllDeletelines(0).get(0);
		assertLine(deleteline, d);
		assertRange(d.getStartRefPos(), d.getEndRefPos(), 103);
		Note n = data.getAllNotes(0).get(0);
		assertBase(note, n);
		assertEquals(8, n.pageNum);
		assertEquals(12.5f, n.mPos.x, 0.001f);
		assertEquals(30.25f, n.mPos.y, 0.001f);
		assertEquals(14, n.paraIndex);
		assertEquals(6, n.elemIndex);
		assertEquals("批注 <a & b>", n.getContent());
		Bookmark b = data.getAllBookmarks(0).get(0);
		assertBase(bookmark, b);
		assertEquals(7, b.getPageNo());
		assertEquals(3, b.getParaIndex());
		assertEquals(4, b.getElemIndex());
		assertEquals("第一章", b.getContent());
	}

	@Test
	public void notePositionComesBackUnderADecimalCommaLocale() throws Exception {
		Locale locale = Locale.getDefault();
		// In Locale.GERMANY, locale-sensitive formatting writes 30.25 as 30,25, so the position
		// must be written and read in ways that agree.
		Locale.setDefault(Locale.GERMANY);
		try {
			DataAccessor data = DataAccessor.getInstance();
			data.clearData(ReadingDataSerializer.ACCESS_MODE_DEFAULT);
			Note note = new Note();
			note.setFixedPos(8, 12.5f, 30.25f);
			data.storeToDb(note);
			String xml = new ReadingDataManager().getReadingDataString4Save(data,
					ReadingDataSerializer.ACCESS_MODE_DEFAULT);
			data.clearData(ReadingDataSerializer.ACCESS_MODE_DEFAULT);
			assertTrue(new ReadingDataManager().load(xml.getBytes(), data,
					ReadingDataSerializer.ACCESS_MODE_DEFAULT, null, "book"));
			assertEquals(30.25f, data.getAllNotes(0).get(0).mPos.y, 0.001f);
		} finally {
			// The default locale is JVM-wide, so it is restored even when an assertion fails.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void freeLineComesBackWithItsPoints() throws Exception {
		FreeLine line = new FreeLine();
		line.setAnnoID(2001);
		line.author = "reader";
		line.pageNum = 5;
		line.color = 0xff123456;
		line.width = 4.5f;
		line.setPoints(Arrays.asList(new FloatPoint(1.5f, 2f), new FloatPoint(10f, 20.25f)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The static save writes only the given list to the stream.
		ReadingDataManager.save(Arrays.<BaseData> asList(line), out);

		// read back as the manager reads an element of its type
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new ByteArrayInputStream(out.toByteArray()), "UTF-8");
		// The first nextTag lands on the root element and the second on the first item, which is
		// written as FreeHand.
		parser.nextTag();
		parser.nextTag();
		assertEquals("FreeHand", parser.getName());
		FreeLine loaded = new FreeLine();
		// load reads from the start tag the parser stands on.
		loaded.load(parser, false);

		assertBase(line, loaded);
		assertEquals(5, loaded.pageNum);
		assertEquals(0xff123456, loaded.color);
		assertEquals(4.5f, loaded.width, 0.001f);
		List<FloatPoint> points = loaded.getPoints();
		assertEquals(2, points.size());
		assertEquals(1.5f, points.get(0).x, 0.001f);
		assertEquals(20.25f, points.get(1).y, 0.001f);
	}

	/**
	 * Start and end differ in every field (object ID n and n+1, page 3 and 4, and so on), so
	 * swapped or mixed-up ends fail assertRange.
	 */
	private static void setRange(RefPos start, RefPos end, int objId) {
		start.setRefPosFixedPart(objId, 3, 9);
		start.paragraphIndex = 20;
		start.elementIndex = 1;
		end.setRefPosFixedPart(objId + 1, 4, 2);
		end.paragraphIndex = 22;
		end.elementIndex = 17;
	}

	private static void assertRange(RefPos start, RefPos end, int objId) {
		assertEquals(objId, start.getObjId());
		assertEquals(3, start.pageNum);
		assertEquals(9, start.objectElemIndex);
		assertEquals(20, start.paragraphIndex);
		assertEquals(1, start.elementIndex);
		assertEquals(objId + 1, end.getObjId());
		assertEquals(4, end.pageNum);
		assertEquals(2, end.objectElemIndex);
		assertEquals(22, end.paragraphIndex);
		assertEquals(17, end.elementIndex);
	}

	private static void assertLine(CommonBaseForUnderLineAndDeleteLine expected,
			CommonBaseForUnderLineAndDeleteLine actual) {
		assertBase(expected, actual);
		assertEquals(expected.getColor(), actual.getColor());
		assertEquals(expected.getWidth(), actual.getWidth(), 0.001f);
		assertEquals(expected.getLineStyle(), actual.getLineStyle());
	}

	/**
	 * Times are compared as the text Converter.dateToString makes, so only what that text carries
	 * has to survive the round trip.
	 */
	private static void assertBase(BaseData expected, BaseData actual) {
		assertEquals(expected.getAnnoID(), actual.getAnnoID());
		assertEquals(expected.author, actual.author);
		assertEquals(Converter.dateToString(expected.creationTime),
				Converter.dateToString(actual.creationTime));
	}
}
