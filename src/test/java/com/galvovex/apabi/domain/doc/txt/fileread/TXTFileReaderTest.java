/*
 * Checks that TXTFileReader reassembles a GBK or UTF-8 text file exactly when its blocks are cut
 * to 13 bytes, reading forwards a few characters at a time and backwards a block at a time. It
 * also checks paragraph detection and offset correction at a chapter start. Finally,
 * TxtContentSearcher reads the same blocks and must report byte offsets of each match.
 */
package com.galvovex.apabi.domain.doc.txt.fileread;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvovex.apabi.domain.doc.txt.searchcore.TxtContentSearcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class TXTFileReaderTest {
	/**
	 * CRLF, LF, a blank line and full-width punctuation are mixed with ASCII, so multi-byte
	 * characters (2 bytes in GBK, 3 in UTF-8) straddle block edges.
	 */
	private static final String TEXT = "第一章 开端\r\n　　天下大势，分久必合，合久必分。Chapter one.\r\n\r\n"
			+ "第二章 继续\n这一段很长，没有换行，块的边界会落在汉字的中间，也会落在段落的中间。end";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void gbkFileReadsWholeAcrossBlockEdges() throws Exception {
		readAcrossBlockEdges("GBK");
	}

	@Test
	public void utf8FileReadsWholeAcrossBlockEdges() throws Exception {
		readAcrossBlockEdges("UTF-8");
	}

	private void readAcrossBlockEdges(String charset) throws Exception {
		byte[] bytes = TEXT.getBytes(charset);
		File file = tmp.newFile(charset + ".txt");
		Files.write(file.toPath(), bytes);
		TXTFileReader reader = new TXTFileReader();
		assertTrue(reader.openFile(file.getPath()));
		// 13-byte blocks end inside characters and paragraphs
		assertTrue(reader.updateBlockSize(13, true, true));

		// forwards as the page view reads: a page takes part of a block, the next starts after it
		StringBuilder forward = new StringBuilder();
		long start = reader.getFileStartPos();
		while (start < reader.getFileSize()) {
			reader.setCurrentOffset(start);
			String block = reader.readNextBlockData();
			String page = block.substring(0, Math.min(3, block.length()));
			forward.append(page);
			// computeLenOfString gives the page's length in file bytes, so the next page starts
			// right after it; a lost or doubled character breaks the final equality.
			start += reader.computeLenOfString(page);
		}
		assertEquals(TEXT, forward.toString());

		// backwards: each block ends where the one after it starts
		StringBuilder backward = new StringBuilder();
		long end = reader.getFileSize();
		while (end > reader.getFileStartPos()) {
			reader.setCurrentOffset(end);
			String block = reader.readPrevBlockData();
			// After readPrevBlockData, the current offset must lie exactly the block's byte length
			// before where reading began.
			assertEquals(end - reader.computeLenOfString(block), reader.getCurrentOffset());
			backward.insert(0, block);
			end = reader.getCurrentOffset();
		}
		assertEquals(TEXT, backward.toString());

		// chapter2 is the byte offset of 第二章, and the byte before it is the LF ending the first
		// chapter. chapter2+3 is expected to correct to chapter2 in both charsets, though it falls
		// inside 二 in GBK and at its start in UTF-8.
		long chapter2 = TEXT.substring(0, TEXT.indexOf("第二章")).getBytes(charset).length;
		assertTrue(reader.isNewParagraph(chapter2 - 1));
		assertEquals(chapter2, reader.getCorrectedOffset(chapter2 + 3));

		// the searcher reads the same blocks one after another; its offsets hit the key's bytes
		TxtContentSearcher searcher = new TxtContentSearcher();
		searcher.init(null, "合");
		searcher.setFileReaderAndReadingRange(reader, reader.getFileStartPos(), reader.getFileSize());
		byte[] key = "合".getBytes(charset);
		int found = 0;
		while (!searcher.isComplete()) {
			if (searcher.search()) {
				int at = (int) searcher.getResult().offset;
				assertArrayEquals(key, Arrays.copyOfRange(bytes, at, at + key.length));
				found++;
			}
		}
		// 合 occurs twice in TEXT, in 分久必合，合久必分.
		assertEquals(2, found);
		reader.closeFile();
	}
}
