/*
 * Callback contract between ReadingDataManager and whatever holds a book's annotations. On save it
 * receives onStartSaving, then, for each of five types, a getAll* call followed by its
 * onSavePreparationOK4* call, then onSaveFinished. On load it receives onStartLoading, one
 * on*Loaded call per element and, from the load methods, onLoadFinished.
 */
package com.galvovex.apabi.domain.readingdata;

import com.galvovex.apabi.apabiid.account.UploadAccount;
import com.galvovex.apabi.apabiid.database.EditTableManger;

import java.util.ArrayList;

public interface ReadingDataSerializer
{
	/**
	 * The access mode is passed through to every callback: the document save uses default and
	 * save4Server uses upload.
	 */
	public static final int ACCESS_MODE_DEFAULT = 0;
	public static final int ACCESS_MODE_DOWNLOAD = 1;
	public static final int ACCESS_MODE_UPLOAD = 2;


	public void onSavePreparationOK4UnderLines			(int accessMode);
	public void onSavePreparationOK4DeleteLines			(int accessMode);
	public void onSavePreparationOK4Highlights			(int accessMode);
	public void onSavePreparationOK4Bookmarks			(int accessMode);
	public void onSavePreparationOK4Notes				(int accessMode);
	public void onBookmarkLoaded						(Bookmark bookmark, int accessMode,EditTableManger apabiidTable);
	public void onUnderlineLoaded						(UnderLine underline, int accessMode,EditTableManger apabiidTable);
	public void onNoteLoaded							(Note note, int accessMode,EditTableManger apabiidTable);
	public void onDeletelineLoaded						(DeleteLine deleteLine, int accessMode,EditTableManger apabiidTable);
	public void onHighlightLoaded						(Highlight highlight, int accessMode,EditTableManger apabiidTable );

	public ArrayList<Bookmark> getAllBookmarks			(int accessMode);
	public ArrayList<Highlight> getAllHighlights		(int accessMode);
	public ArrayList<UnderLine> getAllUnderlines		(int accessMode);
	public ArrayList<Note> getAllNotes					(int accessMode);
	public ArrayList<DeleteLine> getAllDeletelines		(int accessMode);

	public void onStartSaving							(int accessMode);
	public void onSaveFinished							(boolean result, int accessMode);
	public void onStartLoading							(int accessMode);
	public void onLoadFinished							(boolean result, int accessMode);

	/**  获取账号信息 */
	public UploadAccount getUploadAccount();

	/**
	 * Its attributes become the attributes of the upload NotesData root, and parsing loads them
	 * back.
	 */
	public ProgressInfo getProgressInfo();

	public Token getToken();

}
