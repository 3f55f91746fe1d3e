/*
 * Runs under Robolectric with the TestApp and TemporaryFolder rules. It points the reader's
 * FilePathMgr roots at a temporary folder and creates an empty file where
 * JusCenter.getContentFileName puts a borrowed EPUB in the default shop directory. It then checks
 * that FileUtil maps the meta ID to that exact path and maps the path back to the meta ID.
 */
package com.galvovex.apabi.util;

import static org.junit.Assert.assertEquals;

import com.galvovex.apabi.TestApp;
import com.galvovex.apabi.download.TriggerInfo;
import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.reader.FilePathMgr;
import com.galvovex.apabi.reader.ReaderDataEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The store finds a downloaded book by its meta ID where the download put it, and the reader
 * gets the meta ID back from that path.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadPathByMetaIdTest {
	@Rule
	public final TestApp app = new TestApp();

	/**
	 * JUnit makes a fresh folder for each test and deletes it afterwards, so the file created
	 * below cannot be found by another test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void contentPathAndMetaIdAgreeWithTheDownload() throws Exception {
		FilePathMgr paths = ReaderDataEntry.getInstance().getFilePathMgr();
		// Both the lookup and the download path are built from these roots, so they must point at
		// the temporary folder before either is used.
		paths.setApabiReaderRoot(tmp.getRoot().getAbsolutePath());
		paths.setApabiReaderCacheRoot(tmp.newFolder("Cache").getAbsolutePath());
		JusCenter.resetDefaultOnlineShopDirName();
		String metaID = "m.20240305-ABC-001";
		// Before the file exists, the lookup gives the empty string rather than null.
		assertEquals("", FileUtil.getContentPathByMetaID(metaID));

		// where DownloadTask stores a borrowed EPUB of the store (ShuyuanCfxGetter's shop)
		String downloaded = JusCenter.getContentFileName(metaID, JusCenter.getApabiDefaultDirName(),
				TriggerInfo.EPUB_FORMAT, TriggerInfo.BORROW_TYPE, true);
		// An empty file is enough here, because neither assertion below reads the file's content.
		new File(downloaded).createNewFile();

		// The expected value is the exact string the download path builder returned, so the lookup
		// must build the same path from the same root and directory name.
		assertEquals(downloaded, FileUtil.getContentPathByMetaID(metaID));
		assertEquals(metaID, FileUtil.getMetaIDByContentPath(downloaded));
	}
}
