/*
 * Holds the metadata of one document file (path, format, title, author, publisher, dates, page
 * count, group and source ids) together with the path of a cached cover image and an in-memory
 * cover bitmap that is not serialized. Equality and hashing use only the file path, compared
 * without regard to case, so hash maps and sets treat two records for the same path as one.
 * updateSmartly merges another record for the same path by filling only the fields still unset
 * here. Cover decoding reads the cover file twice through BitmapFactory, first for its bounds and
 * then downsampled, while holding the object's lock.
 */
package com.galvovex.apabi.domain;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.galvovex.apabi.reader.common.ConstantHolder;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.ImageDecodingUtil;
import com.galvovex.apabi.util.ReaderLog;

import java.io.Serializable;
import java.sql.Date;

/**
 * an internal class to save info of documents' data. String fields default to
 * empty strings and the file source id defaults to -1, meaning not set.
 */

public final class BookInfo implements Serializable {

    private static final long serialVersionUID = 832259617658084856L;

    private String mTitle = "";

    private String mFilePath = "";

    private String mFileFormat = "";

    private String mAuthor = "";

    private String mPublisher = "";

    /**
     * Unlike the string fields it has no default and stays null until set.
     */
    private Date mPublishDate;

    private long mCopyInTime;

    private int mTotolPageCount;

    private String mCoverPath = ""; // cover cache file path.

    /**
     * Transient, so it is null after deserialization and must be decoded again from mCoverPath.
     */
    private transient Bitmap mCoverBmp;

    /**
     * Not copied by the copy constructor and not compared by isExactlySame, so a copy always
     * starts unselected.
     */
    private boolean mIsSelected;

    // 0 means the group id is not set.
    private long mGroupId;

    // -1 means the file source is not set.
    private int mFileSourceId = -1;

    /**
     * Copied and compared, but getFileSize reads the size from disk rather than returning this
     * field.
     */
    private long mFileSize;

    /* Constructor */
    public BookInfo() {
        super();
    }

    /**
     * Shallow copy: the cover bitmap and the date are shared by reference with the source record.
     */
    public BookInfo(BookInfo in) {
        mFilePath = in.mFilePath;
        mFileFormat = in.mFileFormat;
        mGroupId = in.mGroupId;
        mFileSourceId = in.mFileSourceId;
        mTitle = in.mTitle;
        mAuthor = in.mAuthor;
        mPublisher = in.mPublisher;
        mPublishDate = in.mPublishDate;
        mCopyInTime = in.mCopyInTime;
        mTotolPageCount = in.mTotolPageCount;
        mCoverPath = in.mCoverPath;
        mCoverBmp = in.mCoverBmp;
        mFileSize = in.mFileSize;
    }

    public BookInfo(String filePath) {
        mFilePath = filePath;
    }

    /**
     * Unlike equals, compares every stored field except selection; the bitmap is compared by
     * identity, so two records that decoded the same cover file separately are not the same. The
     * argument must be non-null.
     */
    public boolean isExactlySame(BookInfo in) {
        return mFilePath.equals(in.mFilePath)
                && mFileFormat.equals(in.mFileFormat)
                && mGroupId == in.mGroupId
                && mFileSourceId == in.mFileSourceId
                && mTitle.equals(in.mTitle)
                && mAuthor.equals(in.mAuthor)
                && mPublisher.equals(in.mPublisher)
                && mPublishDate.equals(in.mPublishDate)
                && mCopyInTime == in.mCopyInTime
                && mTotolPageCount == in.mTotolPageCount
                && mCoverPath.equals(in.mCoverPath)
                && mCoverBmp == in.getCoverBmp()
                && mFileSize == in.mFileSize;
    }

    public void reverseSelectedState() {
        mIsSelected = !mIsSelected;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean selected) {
        mIsSelected = selected;
    }

    /**
     * A null or empty path makes the record invalid; updateDbFileInfo relies on this to refuse
     * writes.
     */
    public boolean isValid() {
        return !(mFilePath == null || mFilePath.length() == 0);

    }

    /**
     * Depends only on the cover file on disk, not on whether a bitmap has been decoded yet.
     */
    public boolean isReadyForDraw() {
        return haveValidCoverPath();
    }

    public boolean haveCoverPath() {
        return !(mCoverPath == null || mCoverPath.length() == 0);
    }

    public boolean haveValidCoverPath() {
        return haveCoverPath() && !FileUtil.isEmptyFile(mCoverPath, true);
    }

    /**
     * A differing path aborts the merge, while a null path in the input skips the check. Otherwise
     * it fills only unset fields, e.g. source id -1 here and 3 in the input becomes 3, but 2 here
     * stays 2; title, publisher and dates are never taken from the input.
     */
    public void updateSmartly(BookInfo in) {
        if (in == null) {
            return;
        }
        if (in.getFilePath() != null) {
            if (!in.getFilePath().equals(mFilePath)) {
                Log.e(tag, "invalid update, this function is not what you want.");
                return;
            }
        }

        updateCoverPath(in.getCoverPath());
        updateGroupId(in.getGroupId());
        updateAuthor(in.getAuthor());
        updateFileSrcId(in.getFileSourceId());
    }

    private void updateFileSrcId(int fileSrcId) {
        if (fileSrcId != -1 && mFileSourceId == -1) {
            mFileSourceId = fileSrcId;
        }
    }

    /**
     * Acts only while the current author is empty, and mAuthor must be non-null because its length
     * is read.
     */
    public void updateAuthor(String in) {
        if (mAuthor.length() == 0) {
            if (in == null || in.length() == 0) {
                Log.w(tag, "input illegal,author not updated for no author.");
            } else {
                setAuthor(in);
            }
        }
    }

    // returns false only when no cover path is set and the input is empty.
    public boolean updateCoverPath(String newCoverPath) {
        // An existing path is kept even when newCoverPath differs, and the call still returns
        // true.
        if (!haveCoverPath()) {
            if (newCoverPath == null || newCoverPath.length() == 0) {
                return false;
            } else {
                setCoverPath(newCoverPath);
                return true;
            }
        }
        return true;
    }

    // at least one of the new GroupID and the existed book group id should be
    // valid, if the existed book group id be invalid, it will be set new value.
    public void updateGroupId(long newGroupId) {
        // Validity here is decided by ConstantHolder, not by the zero test used in isGroupIdSet.
        long localGroupId = getGroupId();
        if (!ConstantHolder.getInstance().isValidGroupId(localGroupId)) {
            if (!ConstantHolder.getInstance().isValidGroupId(newGroupId)) {
                Log.e(tag, "both group Id are invalid");
            } else {
                setGroupId(newGroupId);
            }
        }
    }

    public void setFilePath(String FilePath) {
        mFilePath = FilePath;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFileFormat(String FileFormat) {
        mFileFormat = FileFormat;
    }

    public String getFileFormat() {
        return mFileFormat;
    }

    /**
     * The boxed argument is unboxed into a primitive field, so it must not be null.
     */
    public void setGroupId(Long newGroupId) {
        mGroupId = newGroupId;
    }

    public Long getGroupId() {
        return mGroupId;
    }

    public boolean isGroupIdSet() {
        return mGroupId != 0;
    }

    public void setFileSourceId(int newFileSrc) {
        if (newFileSrc == -1) {
            mFileSourceId = -1;
        } else {
            mFileSourceId = newFileSrc;
        }
    }

    public int getFileSourceId() {
        return mFileSourceId;
    }

    public void setTitle(String FileTitle) {
        mTitle = FileTitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setAuthor(String Author) {
        mAuthor = Author;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setPublisher(String Publisher) {
        mPublisher = Publisher;
    }

    public String getPublisher() {
        return mPublisher;
    }

    public void setPublishDate(Date PublishDate) {
        mPublishDate = PublishDate;
    }

    public Date getPublishDate() {
        return mPublishDate;
    }

    /**
     * Converts to and from epoch milliseconds; inDate must be non-null.
     */
    public static long publishDate2Time(Date inDate) {
        return inDate.getTime();
    }

    public static Date timeToPublishDate(long time) {
        return new Date(time);
    }

    public void setCopyInTime(long CopyInTime) {
        mCopyInTime = CopyInTime;
    }

    public long getCopyInTime() {
        return mCopyInTime;
    }

    public void setTotolPageCount(int TotolPageCount) {
        mTotolPageCount = TotolPageCount;
    }

    public int getTotolPageCount() {
        return mTotolPageCount;
    }

    /**
     * Null is logged and ignored, so this setter never leaves mCoverPath null.
     */
    public void setCoverPath(String CoverPath) {
        if (CoverPath == null) {
            Log.e(tag, "null cover path");
        } else {
            mCoverPath = CoverPath;
        }
    }

    public String getCoverPath() {
        return mCoverPath;
    }

    private static final transient String tag = "BookInfo";

    @Override
    public String toString() {
        String out = mFilePath + " " + mCoverPath + "," + Long.toString(mGroupId)
                + ", file source " + Integer.toString(mFileSourceId);
        return out;
    }

    /**
     * Synchronized on this, the same lock held while decodeCoverBmpFromFile decodes.
     */
    public synchronized void setCoverBmp(Bitmap bmp) {
        mCoverBmp = bmp;
    }

    public synchronized Bitmap getCoverBmp() {
        return mCoverBmp;
    }

    /**
     * True only means decoding was attempted; the stored bitmap can still be null when the file
     * cannot be decoded.
     */
    public boolean decodeCoverBmpIfCoverDataExists() {
        boolean rst = true;

        if (!haveValidCoverPath()) {
            String path = mFilePath == null ? "" : mFilePath;
            ReaderLog.t(tag, "invalid cover path", path);
            rst = false;
        } else {
            decodeCoverBmpFromFile(getCoverPath());
        }
        return rst;
    }

    /**
     * The first pass, with inJustDecodeBounds set, fills outWidth and outHeight without allocating
     * pixels; the sample size computed from them shrinks the second decode, e.g. 4 gives a quarter
     * of the width and height. The caller's options object is modified. A failed decode stores
     * null, discarding any earlier bitmap.
     */
    public void decodeCoverBmpFromFile(BitmapFactory.Options option) {
        if(mCoverPath == null) {
            return;
        }
        synchronized (this){
            Bitmap cover = null;
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mCoverPath, option);
            option.inJustDecodeBounds = false;

            int scale;
            scale = ImageDecodingUtil.calcBookCoverSampleSize(
                    option.outWidth, option.outHeight);

            option.inSampleSize = scale;

            cover = BitmapFactory.decodeFile(mCoverPath, option);
            if (cover == null) {
                ReaderLog.t(tag, mCoverPath, "failed to decode, null bitmap result.");
            }
            setCoverBmp(cover);

        }
    }

    /**
     * Replaces the stored cover path before decoding; a null argument leaves the old path in
     * place, because setCoverPath ignores null.
     */
    public void decodeCoverBmpFromFile(String coverPath) {
        BitmapFactory.Options option = new BitmapFactory.Options();
        setCoverPath(coverPath);
        decodeCoverBmpFromFile(option);
    }

    /**
     * A record with a null or empty path equals nothing, not even itself.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof BookInfo) {
            BookInfo o = (BookInfo) other;
            if (mFilePath == null || mFilePath.length() == 0) {
                return false;
            }

            return mFilePath.equalsIgnoreCase(o.getFilePath());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Folds case the same way equalsIgnoreCase does, so equal paths hash alike.
        int h = 0;
        // mFilePath must be non-null. Overflow wraps as in String.hashCode; e.g. "Ab" and "aB"
        // both give 31*97+98 = 3105.
        for (int i = 0; i < mFilePath.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(mFilePath.charAt(i)));
        }
        return h;
    }

    /**
     * Queries the file on disk on every call and returns 0 for an empty path.
     */
    public long getFileSize() {
        if (mFilePath == null || mFilePath.length() == 0) {
            return 0;
        }

        return FileUtil.getFileSize(mFilePath);
    }

}
