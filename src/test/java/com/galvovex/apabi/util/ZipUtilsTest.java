/*
 * Compresses a small notes XML with ZipUtils and checks that the result is a standard zip archive
 * whose first entry holds the input bytes, and that unCompress gives those bytes back.
 */
package com.galvovex.apabi.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipInputStream;

public class ZipUtilsTest {

	@Test
	public void compressedNotesComeBackAsTheyWent() throws Exception {
		byte[] xml = "<NotesData BookID=\"m.1\"><ReadingData Version=\"2.0\"/></NotesData>".getBytes("UTF-8");

		byte[] zipped = ZipUtils.compress(xml);

		// the cloud store reads the body as a zip archive (application/x-zip-compressed)
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipped));
		// A null result here would mean the archive holds no entry. A non-null result leaves the
		// stream at the start of that entry's data.
		assertNotNull(zis.getNextEntry());
		assertArrayEquals(xml, BufferConvertUtil.input2byte(zis));
		assertEquals(new String(xml, "UTF-8"), new String(ZipUtils.unCompress(zipped), "UTF-8"));
	}
}
