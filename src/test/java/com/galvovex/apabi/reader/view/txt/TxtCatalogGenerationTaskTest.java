/*
 * Checks that generating a catalog from a GBK book finds every chapter heading, in order, with the
 * byte offset where each heading line starts. The test writes a book of 40 headings, each followed
 * by 30 body lines, and runs the task's doInBackground directly on the file path. It then compares
 * every title and offset with what it wrote, and checks that the catalog's size equals the book's
 * byte length.
 */
package com.galvovex.apabi.reader.view.txt;

import static org.junit.Assert.assertEquals;

import com.galvovex.apabi.TestApp;
import com.galvovex.apabi.domain.doc.txt.TxtCatalog;
import com.galvovex.apabi.domain.doc.txt.TxtCatalogElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TxtCatalogGenerationTaskTest {
	@Rule
	public final TestApp app = new TestApp();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void chapterTitlesOfAGbkBookBecomeTheCatalog() throws Exception {
		List<String> titles = new ArrayList<String>();
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= 40; i++) {
			// Even chapters get an Arabic-numbered heading and odd ones a bracketed heading; for
			// odd i, i % 10 is 1, 3, 5, 7 or 9, so i = 3 picks the character at index 3 of the
			// ten-character string.
			String title = (i % 2 == 0) ? "第" + i + "章 风起" : "第（" + "一二三四五六七八九十".charAt(i % 10) + "）回 云涌";
			titles.add(title);
			// Each heading line starts with two ideographic spaces and ends with CR LF, so the
			// offset checked below must point at the indent, not at the title text.
			text.append("　　").append(title).append("\r\n");
			for (int k = 0; k < 30; k++) {
				text.append("　　他说这一次的事情也说不清，只好慢慢写下去。\r\n");
			}
		}
		// The offsets the task returns are byte offsets into this GBK encoding, so the same array
		// is used to read text back at each offset.
		byte[] bytes = text.toString().getBytes("GBK");
		File book = tmp.newFile("book.txt");
		Files.write(book.toPath(), bytes);

		TxtCatalog catalog = new TxtCatalogGenerationTask().doInBackground(book.getPath());

		List<TxtCatalogElement> elements = catalog.getElements();
		assertEquals(titles.size(), elements.size());
		for (int i = 0; i < titles.size(); i++) {
			TxtCatalogElement element = elements.get(i);
			assertEquals(titles.get(i), element.getTitle());
			// the offset is that of the title line, where the reader jumps to
			String atOffset = new String(bytes, (int) element.getOffset(), 40, "GBK");
			assertEquals("　　" + titles.get(i), atOffset.substring(0, titles.get(i).length() + 2));
		}
		// The catalog's size is in bytes, not characters, so it is compared with the encoded
		// length.
		assertEquals(bytes.length, catalog.getCharactersSize());
	}
}
