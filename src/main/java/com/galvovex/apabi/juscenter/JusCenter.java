/*
 * Manages the on-device files and DRM license traffic for reader books. It builds cache paths for
 * content, voucher (license) and trigger files from a meta ID, shop name, format code and type
 * code. It also derives a voucher path back from a content path by swapping the format folder for
 * Voucher. Vouchers are read through LicenseProcessorWrapper to count remaining days, while
 * trigger bytes are parsed through DRMProcessorAssistant into a TriggerInfo whose request is
 * POSTed to the rights issuer and whose reply is saved as a voucher. Return, renew and re-borrow
 * follow that same sequence: create wrapper, set file, build request, POST, validate or save,
 * destroy wrapper. Two static fields hold the current shop name and download root directory shared
 * by the path builders.
 */
package com.galvovex.apabi.juscenter;

import android.content.Context;

import com.galvovex.apabi.domain.FileTypeRecognizer;
import com.galvovex.apabi.download.TriggerInfo;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.shuyuan.BooksManager;
import com.galvovex.apabi.reader.shuyuan.interaction.ShuyuanLoginResponse;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.apabi.util.ReaderLog;
import com.galvovex.drmkit.DRMProcessorWrapper;
import com.galvovex.drmkit.DmBytesArray;
import com.galvovex.drmkit.DmList;
import com.galvovex.drmkit.DmString;
import com.galvovex.drmkit.LicenseProcessorWrapper;
import com.umeng.common.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class JusCenter {
    private static final String tag = "JusCenter";
    
    /**
     * When true, getRelRequestData rewrites one host name in the rights issuer URI before
     * connecting; the field is not reassigned anywhere in this class.
     */
    private static boolean DEBUG = true;
    
    // error code of getting expire datetime of voucher file.
    public static int ERROR_REMAINTIME_NOVOUCHER = -1001;
    public static int ERROR_REMAINTIME_INVALIDVOUCHER = -1002;
	/**
	 * ERROR_REMAINTIME_BUY is positive, unlike the other remaining-time codes. isExpiredByVoucher
	 * and isExpiredByContentPath test for a negative value, so they report a voucher without a
	 * start or end datetime as not expired.
	 */
	public static int ERROR_REMAINTIME_BUY = 1003;
	/**
	 * Also returned by getBetweenDays when the start date is after the end date or either date
	 * fails to parse, so callers see the same value for a parse failure and for an ended period.
	 */
	public static int ERROR_REMAINTIME_OUT = -1004;

    // voucher file extensions
    public static final String VOUCHER_EXTENSION = "cvx";
    /**
     * Compound extensions are kept whole: an EPUB voucher ends in epub.cvx, a PDF voucher in
     * pdf.cvx, and a CEBX voucher in plain cvx.
     */
    public static final String VOUCHER_EPUB_EXTENSION = "epub.cvx";
    public static final String VOUCHER_PDF_EXTENSION = "pdf.cvx";

    // download dirctory
    public static final String PARENT_DIRECTORY_OF_DOWNLOADED = "/ShuyuanReader/Cache";
    private static final String ONLINESHOP_PATH = "/OnlineShop";
    private static final String CUSTOM_PATH = "/CustomShop";
    private static final String ONLINESHOP_APABI_NAME = "apabi";
    
    /**
     * Download root chosen by getVoucherFilePath and getContentFileName when isOnlineShop is
     * false.
     */
    public static String LOCALSHOP_PATH = "/LocalShop";
    /**
     * isOfDownloaded appends each entry to PARENT_DIRECTORY_OF_DOWNLOADED and looks for the result
     * inside a path to recognise downloaded files.
     */
    public static String[] SHOP_PATHS = new String[] {ONLINESHOP_PATH, CUSTOM_PATH, LOCALSHOP_PATH};

    // defult onlineshop name
    private static String mOnlineShopApabiName = ONLINESHOP_APABI_NAME;
    /**
     * Starts null, and getOnlineShopCurrentDirName lazily fills it with ONLINESHOP_PATH.
     * getVoucherFilePath and the other builders read the field directly, so that getter, a setter
     * or the reset must run before them for the path to carry a real directory.
     */
    private static String mOnlineShopDirName = null;
    public static String ONLINESHOP_WAREHOUSE_NAME = "warehouse";

    /**
     * Voucher, CEBX, EPUB and PDF folders sit under one of three type folders. In the path
     * builders below, triggerType 1 picks EBook, 2 picks ELib and 4 picks EBuyOntime.
     */
    public static String ELIB_VOURCHER_PATH = "/ELib/Voucher";
    public static String EBOOK_VOURCHER_PATH = "/EBook/Voucher";
    public static String EBUYONTIME_VOURCHER_PATH = "/EBuyOntime/Voucher";

    public static String ELIB_CEBX_PATH = "/ELib/CEBX";
    public static String ELIB_EPUB_PATH = "/ELib/EPUB";
    public static String ELIB_PDF_PATH = "/ELib/PDF";

    public static String EBOOK_CEBX_PATH = "/EBook/CEBX";
    public static String EBOOK_EPUB_PATH = "/EBook/EPUB";
    public static String EBOOK_PDF_PATH = "/EBook/PDF";

    public static String EBUYONTIME_CEBX_PATH = "/EBuyOntime/CEBX";
    public static String EBUYONTIME_EPUB_PATH = "/EBuyOntime/EPUB";
    public static String EBUYONTIME_PDF_PATH = "/EBuyOntime/PDF";

    /**
     * Folder under the shop directory where getTriggerFileName places .cfx trigger files.
     */
    public static String TRIGGERFILES_Name = "/TriggerFiles";

    public static int RENEW_REMAINTIME_OUT = 1;
    public static int RENEW_OK = 2;
    public static int RENEW_ERROR = 3;
    
    /**
     * get current OnlineShop's Apabi shop name.
     */
    public static String getApabiCurrentDirName() {
        // Guards against a null field even though setApabiCurrentDirName rejects null, so the
        // default apabi name is returned until a non-empty name is set.
        if (mOnlineShopApabiName == null) {
            mOnlineShopApabiName = ONLINESHOP_APABI_NAME;
        }

        return mOnlineShopApabiName;
    }
    
    /**
     * get default OnlineShop's Apabi shop name.
     */
    public static String getApabiDefaultDirName() {
        return ONLINESHOP_APABI_NAME;
    }

    /**
     * set current OnlineShop's Apabi shop name.
     */
    public static void setApabiCurrentDirName(String onlineShopApabiCurrentName) {
        // Null or empty names are ignored, so the previous name stays in effect;
        // resetOnlineShopApabiCurrentName restores the default.
        if (onlineShopApabiCurrentName == null
                || onlineShopApabiCurrentName.length() == 0) {
            return;
        }

        mOnlineShopApabiName = onlineShopApabiCurrentName;
    }

    /**
     * reset current OnlineShop's current shop name to default value
     */
    public static void resetOnlineShopApabiCurrentName() {
        mOnlineShopApabiName = ONLINESHOP_APABI_NAME;
    }


    /**
     * get current OnlineShop dir name.
     */
    public static String getOnlineShopCurrentDirName() {
        // Lazily fills the shared download root with ONLINESHOP_PATH on first read, which also
        // fixes the value seen by builders that read mOnlineShopDirName directly.
        if (mOnlineShopDirName == null) {
            mOnlineShopDirName = ONLINESHOP_PATH;
        }

        return mOnlineShopDirName;
    }
    
    /**
     * get default OnlineShop dir name.
     */
    public static String getOnlineShopDefaultDirName() {
        return ONLINESHOP_PATH;
    }
    

    /**
     * CUSTOM_PATH is both a marker isBorrowedBook looks for and the root setApabiLocalsDirName
     * installs.
     */
    public static String getOnlineShopLocalDirName()
    {
    	return CUSTOM_PATH;
    }

    /**
     * set current OnlineShop dir name.
     */
    public static void setOnlineShopCurrentDirName(String onlineShopDirCurrentName) {
        // Null or empty names are ignored, keeping whichever root was last set.
        if (onlineShopDirCurrentName == null
                || onlineShopDirCurrentName.length() == 0) {
            return;
        }

        mOnlineShopDirName = onlineShopDirCurrentName;
    }
    
    /**
     * Switches the shared download root to CUSTOM_PATH, so later online-shop calls to
     * getContentFileName and getVoucherFilePath build paths under /CustomShop.
     */
    public static void setApabiLocalsDirName() {
        mOnlineShopDirName =CUSTOM_PATH;
    	
    }

    /**
     * reset current OnlineShop dir name to default value
     */
    public static void resetDefaultOnlineShopDirName() {
        mOnlineShopDirName = ONLINESHOP_PATH;
    }

    //
    // check expiry by the remaining days of the voucher file.
    //
    public static boolean isExpiredByVoucher(String voucherPath) {
        // Negative means expired. A missing voucher (-1001) or a period that has ended or not yet
        // started (-1004) counts as expired; zero days left, or the positive ERROR_REMAINTIME_BUY,
        // does not.
        int restDays = getRemainDatetimeFromVoucherFile(voucherPath);

        return (restDays < 0);
    }

    public static boolean isExpiredByContentPath(String contentFilePath) {
        // Goes through getVoucherPathByContentPath, so a content path outside a CEBX, EPUB or PDF
        // format folder yields -1001 and is treated as expired.
        int restDays = getRemainDatetimeFromContentFile(contentFilePath);

        return (restDays < 0);
    }
    
    public static int getRemainDatetimeFromContentFile(
            String contentFilePath) {
    	
        // Derivation only swaps the folder and extension; existence of the voucher is checked
        // later in getRemainDatetimeFromVoucherFile.
        String voucherPath = getVoucherPathByContentPath(contentFilePath);
        
        if (voucherPath == null) {
        	return ERROR_REMAINTIME_NOVOUCHER;
        }

        return getRemainDatetimeFromVoucherFile(voucherPath);
    }

    private static int getRemainDatetimeFromVoucherFile(String voucherPath) {
        // Checked before opening a LicenseProcessorWrapper so a missing file returns -1001
        // directly.
        if (!FileUtil.isFileExist(voucherPath)) {
            ReaderLog.e(tag, "voucher path doesn't exist : " + voucherPath);
            return ERROR_REMAINTIME_NOVOUCHER;
        }

        // Both XPaths read the Datetime constraint of the View permission. Either may come back
        // null when the voucher lacks it, and computeRemainDate turns that into
        // ERROR_REMAINTIME_BUY.
        String startTime = JusCenter.getRelXMLParasInfo(voucherPath,
                "/License/Agreement/Permission/View/Constraint/Datetime/Start");

        String endTime = JusCenter.getRelXMLParasInfo(voucherPath,
                "/License/Agreement/Permission/View/Constraint/Datetime/End");
        
        return computeRemainDate(startTime, endTime);
    }
    
    
    
    /**
     * Returns the days from today to the end date, or a code. ERROR_REMAINTIME_BUY means either
     * bound is null; ERROR_REMAINTIME_OUT means the start is after today or today is after the
     * end. All comparisons use yyyy-MM-dd strings, so the time of day is dropped.
     */
    public static int computeRemainDate(String startTime, String endTime) {
        int remainTime = 0;
        
        if (startTime == null || endTime == null) {
            remainTime = ERROR_REMAINTIME_BUY;
        } else {
            String curTime = getDefaultTime();
            String startFormatTime = JusCenter.formatRelTime(startTime);
            String endFormatTime = JusCenter.formatRelTime(endTime);
            
            
            // getBetweenDays(start, today) is negative only when the start lies after today or a
            // date fails to parse. Example: start day-of-year 40 and today 45 in the same year
            // give 5, so the end is checked next.
            if (JusCenter.getBetweenDays(startFormatTime, curTime) < 0) {
                remainTime = ERROR_REMAINTIME_OUT;
            } else {
                // Example: today on day 45 and the end on day 60 of the same year give 15 days
                // left. Today equal to the end gives 0, which the isExpired methods treat as still
                // valid.
                remainTime = JusCenter.getBetweenDays(curTime, endFormatTime);
            }
        }
        
        return remainTime;
    }
    
    public static boolean isDownloadedContentFile(String filePath) {
        boolean ret = false;
        
        if (filePath != null) {
            if (isOfDownloaded(filePath)) {
                // Only files the recognizer reports as type 2 count; other types under the
                // download folders return false.
                FileTypeRecognizer ri = new FileTypeRecognizer();
                if (ri.getFileType(filePath) == 2) {
                    ret = true;
                }
            }
        }
        
        return ret;
    }
    
    public static boolean isOfDownloaded(String path) {
        boolean ret = false;

        if (path != null) {
            String seg = null;
            // Matches by substring, so the segment may appear anywhere in the path. For example, a
            // path containing /ShuyuanReader/Cache/LocalShop matches on the third entry.
            for (String item : SHOP_PATHS)
            {
                seg = PARENT_DIRECTORY_OF_DOWNLOADED + item;
                if (path.contains(seg)) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }
    
    // if contentFilePath is CEBX or EPUB or PDF, try to replace '/CEBX/', '/EPUB/', '/PDF/' with '/Voucher/'
    // and change ext to '.cvx'
    
    public static String getVoucherPathByContentPath(String contentFilePath) {
        // This overload always maps the path and skips the downloaded-file check that the
        // fast=false overload applies.
        return replaceContentPathSegWithVoucherPathSeg(contentFilePath);
    }
    
    public static String getVoucherPathInSameDir(String contentFilePath, boolean checkIfExists) {    
        // Keeps the content file's own folder and only changes the extension to cvx, unlike the
        // Voucher-folder mapping used elsewhere.
        String voucherPath = FileUtil.renameFileExt(contentFilePath, VOUCHER_EXTENSION);
        
        // With checkIfExists false the returned path may not exist; with it true, a missing file
        // turns the result to null.
        if (checkIfExists && (voucherPath != null)) {
            if (!FileUtil.isFileExist(voucherPath)) {
                voucherPath = null;
            }
        }
        
        return voucherPath;
    }
    
    
    
    public static String getVoucherPathByContentPath(String contentFilePath,
            boolean fast) {
        String voucherPath;
        
        // fast=false first requires the path to lie under a download folder and be recognised as
        // type 2. fast=true maps any path and returns null only when no format folder matches.
        if (!fast) {
            if (isDownloadedContentFile(contentFilePath)) {
                voucherPath = replaceContentPathSegWithVoucherPathSeg(contentFilePath);
            } else {
                voucherPath = null;
            }
        } else {
            voucherPath = replaceContentPathSegWithVoucherPathSeg(contentFilePath);
        }

        return voucherPath;
    }

    public static String getVoucherFilePath(String metaID, String shopName,
            int triggerFormat, int triggerType, boolean isOnlineShop) {
        // Online vouchers go under the shared mOnlineShopDirName and offline ones under
        // LOCALSHOP_PATH; the format code then picks the extension in getVoucherFileName2.
        return getVoucherFileName2(metaID, shopName, triggerFormat, triggerType, (isOnlineShop) ? mOnlineShopDirName : LOCALSHOP_PATH);
    }

    public static String getVoucherFileName(String metaID, String shopName,
            int triggerType) {
        // Always uses the shared online root and the plain cvx extension, whatever the content
        // format.
        return getVoucherFileName(metaID, shopName, triggerType,
                mOnlineShopDirName);
    }
    
    public static String getVoucherFileName2(String metaID, String shopName,
            int triggerFormat, int triggerType, String downloadRootDir) {
        // Builds cacheRoot + downloadRootDir + "/" + shopName, then adds the type folder; for
        // example, type 2 gives .../ELib/Voucher. Types other than 1, 2 and 4 leave the path at
        // the shop folder.
        String voucherPath = ReaderDataEntry.getInstance()
                .getApabiReaderCacheRoot()
                + downloadRootDir + "/" + shopName;

        if (triggerType == 1) {
            voucherPath += EBOOK_VOURCHER_PATH;
        } else if (triggerType == 2) {
            voucherPath += ELIB_VOURCHER_PATH;
        } else if (triggerType == 4)
        {
        	voucherPath += EBUYONTIME_VOURCHER_PATH; 
        }

        // The directory is created before the file name is appended, so the parent exists when the
        // path is returned; the mkdirs result is not checked.
        File cacheRootPath = new File(voucherPath);
        if (!cacheRootPath.exists()) {
            cacheRootPath.mkdirs();
        }
        // Format 1 gives metaID.cvx, 2 gives metaID.epub.cvx and 3 gives metaID.pdf.cvx, after
        // FileUtil.filterInvalidChar cleans the meta ID. Any other format returns the directory
        // path with no file name.
        if (triggerFormat == 1) {
            voucherPath += "/" + FileUtil.filterInvalidChar(metaID)
            + "." + VOUCHER_EXTENSION;
        } else if (triggerFormat == 2) {
            voucherPath += "/" + FileUtil.filterInvalidChar(metaID)
            + "." + VOUCHER_EPUB_EXTENSION;
        } else if (triggerFormat == 3) {
            voucherPath += "/" + FileUtil.filterInvalidChar(metaID)
            + "." + VOUCHER_PDF_EXTENSION;
        }

        return voucherPath;
    }
    
    public static String getVoucherFileName(String metaID, String shopName,
            int triggerType, String downloadRootDir) {
        // Same layout as getVoucherFileName2, but the file name is always metaID.cvx.
        String voucherPath = ReaderDataEntry.getInstance()
                .getApabiReaderCacheRoot()
                + downloadRootDir + "/" + shopName;

        if (triggerType == 1) {
            voucherPath += EBOOK_VOURCHER_PATH;
        } else if (triggerType == 2) {
            voucherPath += ELIB_VOURCHER_PATH;
        } else if (triggerType == 4)
        {
        	voucherPath += EBUYONTIME_VOURCHER_PATH;
        }

        File cacheRootPath = new File(voucherPath);
        if (!cacheRootPath.exists()) {
            cacheRootPath.mkdirs();
        }

        voucherPath += "/" + FileUtil.filterInvalidChar(metaID)
                + "." + VOUCHER_EXTENSION;

        return voucherPath;
    }
    
    

    public static String getContentFileName(String metaID, String shopName,
            int triggerType, String downloadRootDir) {
        // Pairs with getVoucherFileName: same root, shop and type folder, but with the CEBX folder
        // and a .cebx name. For example, type 1 gives .../EBook/CEBX/metaID.cebx, whose voucher
        // mapping lands in .../EBook/Voucher/.
        String contentPath = ReaderDataEntry.getInstance()
                .getApabiReaderCacheRoot()
                + downloadRootDir + "/" + shopName;

        if (triggerType == 1) {
            contentPath += EBOOK_CEBX_PATH;
        } else if (triggerType == 2) {
            contentPath += ELIB_CEBX_PATH;
        } else if (triggerType == 4)
        {
        	contentPath += EBUYONTIME_CEBX_PATH;
        }

        File cacheRootPath = new File(contentPath);
        if (!cacheRootPath.exists()) {
            cacheRootPath.mkdirs();
        }

        contentPath += "/";
        contentPath += FileUtil.filterInvalidChar(metaID)
                + ".cebx";

        return contentPath;
    }
    
    
    public static String getContentFileName2(String metaID, String shopName,
            int triggerFormat, int triggerType, String downloadRootDir) {
        String contentPath = ReaderDataEntry.getInstance()
                .getApabiReaderCacheRoot()
                + downloadRootDir + "/" + shopName;

        // Type selects EBook, ELib or EBuyOntime, and format selects CEBX, EPUB or PDF inside it.
        // An unknown combination adds no folder, leaving the file directly in the shop folder.
        if (triggerType == 1) {
        	switch (triggerFormat)
        	{
        	case 1:
        		contentPath += EBOOK_CEBX_PATH;
        		break;
            case 2:
		        contentPath += EBOOK_EPUB_PATH;
		        break;
		    case 3:
		        contentPath += EBOOK_PDF_PATH;
		        break;
        	}
        } else if (triggerType == 2) {
            switch (triggerFormat)
        	{
        	case 1:
        		contentPath += ELIB_CEBX_PATH;
        		break;
            case 2:
		        contentPath += ELIB_EPUB_PATH;
		        break;
		    case 3:
		        contentPath += ELIB_PDF_PATH;
		        break;
        	}
        } else if (triggerType == 4)
        {
        	switch (triggerFormat)
        	{
        	case 1:
        		contentPath += EBUYONTIME_CEBX_PATH;
        		break;
            case 2:
		        contentPath += EBUYONTIME_EPUB_PATH;
		        break;
		    case 3:
		        contentPath += EBUYONTIME_PDF_PATH;
		        break;
        	}
        }

        File cacheRootPath = new File(contentPath);
        if (!cacheRootPath.exists()) {
            cacheRootPath.mkdirs();
        }

        contentPath += "/";
        // The extension follows the same format code as the folder, which lets
        // replaceContentPathSegWithVoucherPathSeg find /CEBX/, /EPUB/ or /PDF/ later. An unknown
        // format appends only the trailing separator.
        switch (triggerFormat)
        {
        case 1:
        	contentPath += FileUtil.filterInvalidChar(metaID)
            + ".cebx";
        	break;
        case 2:
        	contentPath += FileUtil.filterInvalidChar(metaID)
            + ".epub";
        	break;
        case 3:
        	contentPath += FileUtil.filterInvalidChar(metaID)
            + ".pdf";
        	break;
        }

        return contentPath;
    }
    
    public static String getContentFileName(String metaID, String shopName,
            int triggerType) {
        return getContentFileName(metaID, shopName, triggerType, mOnlineShopDirName);
    }

    public static String getContentFileName(String metaID, String shopName,
            int triggerFormat, int triggerType, boolean isOnlineShop) {
        // Same root choice as getVoucherFilePath, so the content and voucher for one trigger share
        // the shop and type folders.
        return getContentFileName2(metaID, shopName, triggerFormat, triggerType, (isOnlineShop) ? mOnlineShopDirName : LOCALSHOP_PATH);
    }
    
    public static String getContentFileName(
            String metaID, String shopName) {
        // No type or format folder here: the .cebx file sits directly in the shop folder under the
        // shared online root. The voucher mapping needs a /CEBX/ segment, so it applies to these
        // paths only if one appears elsewhere in them.
        String path = ReaderDataEntry.getInstance().getApabiReaderCacheRoot()
                + mOnlineShopDirName + File.separator + shopName;

        File dirFile = new File(path);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        path += (File.separator + FileUtil.filterInvalidChar(metaID) + ".cebx");

        return path;
    }
    
    public static String getTriggerFileName(String metaID, String shopName) {
        // Trigger files live in a TriggerFiles folder under the shop folder and take a .cfx name
        // built from the filtered meta ID.
        String path = ReaderDataEntry.getInstance()
                .getApabiReaderCacheRoot()
                + mOnlineShopDirName + File.separator + shopName + TRIGGERFILES_Name;

        File dirFile = new File(path);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        path += File.separator;
        path += FileUtil.filterInvalidChar(metaID)
                + ".cfx";

        return path;
    }



    //  yyyy-MM-dd
    public static String getDefaultTime() {
        // Builds today's date as yyyy-MM-dd by hand. Calendar.MONTH is zero-based, so one is
        // added, and a leading zero is inserted for months and days up to 9; for example, month 3
        // and day 7 give -03-07.
        TimeZone tz = TimeZone.getDefault();
        Calendar ca = Calendar.getInstance(tz);
        String strYear = String.valueOf(ca.get(Calendar.YEAR));
        String strMonth = String.valueOf(ca.get(Calendar.MONTH) + 1);
        String strDate = String.valueOf(ca.get(Calendar.DAY_OF_MONTH));
        String sysDate = strYear + "-";
        sysDate = ((ca.get(Calendar.MONTH) + 1) <= 9) ? (sysDate + "0")
                : sysDate;
        sysDate += strMonth + "-";
        sysDate = (ca.get(Calendar.DAY_OF_MONTH) <= 9) ? (sysDate + "0")
                : sysDate;
        sysDate += strDate;
        return sysDate;
    }
    
    public static int getBetweenDays(String strStartTime, String strEndTime) {
        int nGapDays = 0;

        // Parses with the default locale and time zone, matching getDefaultTime; any time part was
        // already stripped by formatRelTime.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {

            Date startTime = format.parse(strStartTime);
            Date endTime = format.parse(strEndTime);
            Calendar cal = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            cal.setTime(startTime);
            cal2.setTime(endTime);
            // Equal dates pass this test and yield 0; a start after the end returns
            // ERROR_REMAINTIME_OUT rather than a negative count.
            if (!cal.after(cal2)) {
                int nFirstYear = cal2.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
                // Starts from the day-of-year difference, which can be negative across years; for
                // example, day 10 of the later year minus day 300 gives -290. It then adds
                // cal.getMaximum(Calendar.DAY_OF_YEAR) once per year crossed.
                int nFirstDay = cal2.get(Calendar.DAY_OF_YEAR)
                        - cal.get(Calendar.DAY_OF_YEAR);

                nGapDays = nFirstDay;

                for (int i = 0; i < nFirstYear; i++) {
                    cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
                    nGapDays += cal.getMaximum(Calendar.DAY_OF_YEAR);
                }

             } else {
                return ERROR_REMAINTIME_OUT;
             }

        } catch (ParseException e) {
            e.printStackTrace();
            // An unparsable string is reported as ERROR_REMAINTIME_OUT, so computeRemainDate
            // cannot tell a bad date from an ended period.
            return ERROR_REMAINTIME_OUT;
        }

        return nGapDays;
    }

    /**
     * Cuts a voucher datetime down to yyyy-MM-dd. When a P is present, the first and last
     * characters are dropped; then anything from the first T on is removed, so
     * Pyyyy-MM-ddThh:mm:ssZ gives yyyy-MM-dd. Text with neither letter is returned unchanged.
     */
    public static String formatRelTime(String strISOTime) {
        String strToken = null;
        if (strISOTime.indexOf("P") == -1) {
            strToken = strISOTime;
        } else {
            strToken = strISOTime.substring(1, strISOTime.length() - 1); // remove
            // P and
            // Z
        }

        String strDate = null;
        int nIndex = strToken.indexOf("T");
        if (nIndex == -1) {
            strDate = strToken;
        } else {
            strDate = strToken.substring(0, nIndex);
        }

        return strDate;
    }
    
    /**
     * Substring test on the default shop name apabi or on /CustomShop. A path under
     * .../OnlineShop/apabi/ counts; a LocalShop path with another shop name does not. A null path
     * throws, because contains is called on it directly.
     */
    public static boolean isBorrowedBook(String contentFilePath) {
        return (contentFilePath.contains(getApabiDefaultDirName()) || contentFilePath.contains(JusCenter.getOnlineShopLocalDirName()));
    }
    
    /**
     * Returns null on success and a message otherwise. The checks before any DRM call return the
     * localized failure text, while later steps return fixed English texts or the server's error
     * text.
     */
    public static String returnBook(String contentFilePath, Context context) {
        String failMessage = context.getResources().getString(R.string.return_book_fial);


        if (!FileUtil.isFileExist(contentFilePath)) {
            return failMessage;
        }
        String voucherPath = JusCenter.getVoucherPathByContentPath(contentFilePath);

        if (voucherPath == null) {
            return failMessage;
        }

        // An expired or not-yet-started voucher is not sent for return.
        if (isExpiredByContentPath(contentFilePath)) {
            return failMessage;
        }
        
        // Every return below this line first calls destroyDRMWrapper, so the wrapper is released
        // on each failure path and after success.
        DRMProcessorWrapper dpw = DRMProcessorAssistant.create(
                JusCenter.getWorkingDir(),
                JusCenter.getDeviceId());

        int result = DRMProcessorAssistant.SetLicenseFileName(dpw, voucherPath);

        if (result != 0) {
            JusCenter.destroyDRMWrapper(dpw);
            return "Failed when SetLicenseFileName.";
        }

        // The Return action goes in as ReaderData extension data before the return URL and request
        // bytes are fetched from the wrapper.
        String strParaXPath = "/ROLogOffRequest/ReaderData";
        String strParaValue = "$UserID=$Reader_Version=$Action=Return";
        result = DRMProcessorAssistant.AddExtentionData(dpw, strParaXPath, strParaValue);

        if (result != 0) {
            JusCenter.destroyDRMWrapper(dpw);
            return "Failed when add extention data.";
        }

        DmList urlList = new DmList();
        result = DRMProcessorAssistant.GetReturnLicenseUrl(dpw, urlList);
        if (result != 0) {
            JusCenter.destroyDRMWrapper(dpw);
            return "Failed when GetReturnLicenseUrl";
        }

        DmBytesArray request = new DmBytesArray();
        result = DRMProcessorAssistant.GetReturnRequest(dpw, request);
        if (result != 0) {
            JusCenter.destroyDRMWrapper(dpw);
            return "Failed when GetReturnRequest";
        }
       
        RelFailedInfo failedInfo = new RelFailedInfo();
        // Only the first return URL is used. A non-200 reply or a network error gives null, which
        // ends the return here.
        byte[] resultData = getRelRequestData(urlList.list.get(0), request.result, failedInfo);
        DmString outError = new DmString();

        if (resultData == null) {
            JusCenter.destroyDRMWrapper(dpw);
            outError.result = "Failed is null";
            return outError.result;
        }
        
        // ValidateReturn checks the server reply. Only when it passes are the voucher file and the
        // reader's record of the content path deleted; a failed return leaves both in place.
        result = DRMProcessorAssistant.ValidateReturn(dpw, resultData, outError);
        if (result != 0) {
            JusCenter.destroyDRMWrapper(dpw);
            if (outError.result == null) {
                return "Failed";
            } else {
                return outError.result;
            }
        } else {
            FileUtil.delFile(voucherPath);
            ReaderDataEntry.getInstance().deleteFileRecord(contentFilePath);
            JusCenter.destroyDRMWrapper(dpw);

            return null;
        }
    }
    
    public static void destroyDRMWrapper(DRMProcessorWrapper drmProcessor) {
        DRMProcessorAssistant.Destroy(drmProcessor);
    }

    public static void destroyLicenseWrapper(LicenseProcessorWrapper licenseProcessor) {
        // Release method of LicenseProcessorWrapper; each license wrapper opened in this class is
        // passed here once after reading.
        licenseProcessor.Destory();
    }
    
    /**
     * Follows returnBook's sequence with the Renew action and renew URL. Instead of deleting the
     * voucher, it passes the server reply to createRelFile, which saves the new license at the
     * same voucherPath.
     */
    public static String renewBook(String contentFilePath, Context context) {

        String failMessage = context.getResources().getString(R.string.renew_book_fail);

        if (!FileUtil.isFileExist(contentFilePath)) {
            return failMessage;
        }
      
        String voucherPath = JusCenter.getVoucherPathByContentPath(contentFilePath);
        
        // Unlike returnBook, the voucher file must also exist here before the DRM wrapper is
        // created.
        if (voucherPath == null || !FileUtil.isFileExist(voucherPath)) {
            return failMessage;
        }

        if (isExpiredByContentPath(contentFilePath)) {
            return failMessage;
        }

       
        DRMProcessorWrapper dpw = DRMProcessorAssistant.create(
                JusCenter.getWorkingDir(),
                JusCenter.getDeviceId());

        int result = DRMProcessorAssistant.SetLicenseFileName(dpw, voucherPath);

        if (result != 0) {

            JusCenter.destroyDRMWrapper(dpw);
            return "Failed";
        }

        String strParaXPath = "/RORequest/ReaderData";
        String strParaValue = "$UserID=$Reader_Version=$Action=Renew";

        result = DRMProcessorAssistant.AddExtentionData(dpw, strParaXPath, strParaValue);

        if (result != 0) {
            JusCenter.destroyDRMWrapper(dpw);
            return "Failed when add extention data.";
        }

        DmList urlList = new DmList();
        result = DRMProcessorAssistant.GetRenewLicenseUrl(dpw, urlList);

        if (result != 0) {
            JusCenter.destroyDRMWrapper(dpw);
            return "Failed when GetRenewLicenseUrl.";
        }

        DmBytesArray request = new DmBytesArray();
        result = DRMProcessorAssistant.GetRenewRequest(dpw, request);

        if (result != 0) {
            JusCenter.destroyDRMWrapper(dpw);
            return "Failed when GetRenewRequest.";
        }
       
        RelFailedInfo failedInfo = new RelFailedInfo();  
        byte[] resultData = getRelRequestData(urlList.list.get(0), request.result, failedInfo);

        ExtraInfoForVoucher extraDestInfo = new ExtraInfoForVoucher();
        // On failure, createRelFile may put the server's or license's error text into
        // extraDestInfo.errorMsg, and that text is preferred over the localized message.
        boolean bSuccess = createRelFile(resultData, extraDestInfo, voucherPath);

        if (bSuccess) {
            JusCenter.destroyDRMWrapper(dpw);
            return null;
        }

        JusCenter.destroyDRMWrapper(dpw);

        if (extraDestInfo.errorMsg != null) {
            return extraDestInfo.errorMsg;
        }
        
        return failMessage;
    }
    
    /**
     * Re-borrows in four steps: log on for a token, fetch a fresh trigger for the voucher's file
     * name, parse it as a borrow (type 2), and download a new voucher with the Borrow action.
     * Returns null on success or a message.
     */
    public static String reBorrowBook(String contentFilePath,
            String baseUrl, String organization, String user, String pwd, Context context) {
        String failMessage = context.getResources().getString(R.string.reborrow_book_fail);

        if (!FileUtil.isFileExist(contentFilePath)) {
            return failMessage;
        }
        
        String voucherPath = JusCenter.getVoucherPathByContentPath(contentFilePath);
        
        if (voucherPath == null || !FileUtil.isFileExist(voucherPath)) {
        	return failMessage;
        }

        // A null response means logon failed outright; a non-zero return code passes the server's
        // own message back to the caller.
        ShuyuanLoginResponse response = BooksManager.getTokenByLogon(baseUrl,
                organization,
                user, pwd);

        if (response == null) {
            failMessage = context.getResources().getString(R.string.error_logon_failed);

            Log.e("BooksManager getTokenByLogon()--->", "Login Shuyuan Error");
            return failMessage;
        }
        
        if (response.getReturnCode() != 0) {
            return response.getMessage();
        }

        String token = response.getUspToken();

        if (token == null || token.length() == 0) {
            failMessage = context.getResources().getString(R.string.error_logon_failed);

            return failMessage;
        }
        // The voucher's file name serves as the ID sent to getTriggerInfo.
        String fileUID = FileUtil.getFileNameByPath(voucherPath);

        byte[] trigerBugger = BooksManager.getTriggerInfo(fileUID, baseUrl, token);

        if (trigerBugger == null
        		|| trigerBugger.length <= 0) {
        	failMessage = context.getResources().getString(R.string.error_download_triggerfile);
        	return failMessage;
        }

        // 2: borrow download type
        TriggerInfo trigInfo = JusCenter.parseTrigger(
            trigerBugger, JusCenter.getApabiCurrentDirName(), 2);

        if (trigInfo == null) {
            failMessage = context.getResources().getString(R.string.error_download_triggerfile);
            return failMessage;
        }

        ExtraInfoForVoucher extraDestInfo = new ExtraInfoForVoucher();

        // online=true stores the new voucher under the shared mOnlineShopDirName root, with the
        // shop name the trigger was parsed with.
        boolean ret = downloadVoucherFile(trigInfo, "Borrow", true, extraDestInfo);

        if (ret) {
            return null;
        } else if (extraDestInfo.errorMsg != null) {
            return extraDestInfo.errorMsg;
        }

        return failMessage;
    }
    
    /**
     * Posts the trigger's prepared request to its rights issuer URI and saves the reply as a
     * voucher at the path built from the trigger's meta ID, shop, format and type. Returns false
     * when there is no meta ID, the POST yields nothing, or saving fails.
     */
    protected static boolean downloadVoucherFile(
            TriggerInfo trigInfo,
            String action, boolean online, ExtraInfoForVoucher extraDestInfo) {
        boolean success = false;
        
        if (trigInfo.haveMetaId()) {
            String strURL = trigInfo.RightsIssuerURI;
            RelFailedInfo failedInfo = new RelFailedInfo();
            
            byte[] resultData = JusCenter.getRelRequestData(strURL,
                    trigInfo.Request, failedInfo);

            if (resultData != null) {
                String voucherFilePath = getVoucherFilePath(
                        trigInfo.getMetaId(), trigInfo.ShopName,
                        trigInfo.ContentFormat, trigInfo.Type, online);
                success = JusCenter.createRelFile(resultData,
                        extraDestInfo, voucherFilePath);
            }
        }

        return success;
    }
    
    public static byte[] getRelRequestData(String rightsIssuerURI, byte[] buffer) {
        // Convenience overload that discards the HTTP failure details.
        return getRelRequestData(rightsIssuerURI, buffer, null);
    }
    
    /**
     * POSTs buffer as the body and returns the whole response body on HTTP 200. Returns null for
     * an empty URI, for a non-200 code (recorded in failedInfo when one is given), or for any
     * exception, which is only printed.
     */
    public static byte[] getRelRequestData(String rightsIssuerURI, byte[] buffer, RelFailedInfo failedInfo) {
        byte[] result = null;
        
        if (rightsIssuerURI == null || rightsIssuerURI.length() == 0) {
            return result;
        }
        
        if (DEBUG) {
            // Replaces only the host text; the rest of the URI stays as received.
            rightsIssuerURI = rightsIssuerURI.replace("rights-dev.example", "172.18.88.61");
        }
        ReaderLog.t(tag, "rightsIssuerURI = ", rightsIssuerURI);
        
        HttpURLConnection con = null;

        try {
            URL url = new URL(rightsIssuerURI);

            con = (HttpURLConnection) url.openConnection();
            // Output must be enabled before getOutputStream, and writing the body is what carries
            // the POST payload; caching is disabled twice to the same effect.
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);

            con.setRequestMethod("POST");
            con.setInstanceFollowRedirects(true);
            con.setUseCaches(false);

            OutputStream outStream = con.getOutputStream();

            outStream.write(buffer);

            outStream.flush();
            outStream.close();

            // Reading the response code completes the exchange, so it comes after the body is
            // written and the output stream closed.
            int retCode = con.getResponseCode();
            if (retCode == 200) {

                InputStream inputStream = con.getInputStream();
                if (inputStream != null) {
                    result = readStream(inputStream);
                    inputStream.close();
                } else {
                    ReaderLog.e(tag, "input stream is null.");
                }

            } else {
                if (failedInfo != null) {
                    failedInfo.isConnectionFailed = true;
                    failedInfo.errorCodeOfHttpRequest = retCode;
                }

                return null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // Reached after success or an exception; the non-200 branch has already returned.
        if (con != null) {
            con.disconnect();
        }
        return result;
    }
    
    /**
     * Copies the stream in 1024-byte chunks until end of stream. Any read error discards what was
     * read and returns null. The caller closes the input stream.
     */
    private static byte[] readStream(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        byte[] buff = new byte[1024];
        int len;
        
        try {
            while ((len = is.read(buff)) != -1) {
                baos.write(buff, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        
        return baos.toByteArray();
    }
    
    /**
     * Saves the server reply as a license at voucherFilePath, then reads it back to check for an
     * error element. Returns true only when SaveLicense returns 0 and the first Asset has no Error
     * text. Error text from either step goes to extraDestInfo.errorMsg when one is given.
     */
    public static boolean createRelFile(byte[] resultData,
            ExtraInfoForVoucher extraDestInfo, String voucherFilePath) {
        boolean success = false;
        String workDir = getWorkingDir();
        String devId = getDeviceId();
        
        // A missing work dir or device ID is only logged; the wrapper is still created with those
        // values.
        if (workDir == null || workDir.length() == 0) {
            ReaderLog.e(tag, "Work dir not created, program error.");
        }
        
        if (devId == null || devId.length() == 0) {
            ReaderLog.e(tag, "Work dir not created, program error.");
        }
        
        DRMProcessorWrapper drmWrapper = DRMProcessorAssistant.create(workDir, devId);
        int result = DRMProcessorAssistant.SetLicenseFileName(drmWrapper, voucherFilePath);
        
        if (result != 0) {
            ReaderLog.e(tag, "Failed to SetLicenseFileName when createRelFile, voucher path : " + voucherFilePath);
            destroyDRMWrapper(drmWrapper);
            return success;
        }

        DmString errorInfo = new DmString();
        // errorInfo may come back null; it is set to empty so that the logging and the message
        // copied to extraDestInfo are never null.
        result = DRMProcessorAssistant.SaveLicense(drmWrapper, resultData, errorInfo);
        
        if (errorInfo.result == null) {
            errorInfo.result = "";
        }

        if (errorInfo.result.length() == 0)
        	Log.e("JusCenter--->", "下载图书无提示信息，result = " + result);
        else
        	Log.e("JusCenter--->", "下载图书提示信息是：" + errorInfo.result + "; result = " + result);
            
        if (result != 0) {
            if (extraDestInfo != null) {
                extraDestInfo.errorMsg = errorInfo.result;
            }
            
            destroyDRMWrapper(drmWrapper);

        } else {
            // The DRM wrapper is released first; the saved voucher is then read separately through
            // a LicenseProcessorWrapper.
            destroyDRMWrapper(drmWrapper);
            LicenseProcessorWrapper licenseWrapper = new LicenseProcessorWrapper(voucherFilePath);

            DmString errorInfoValue = new DmString();
            // A saved voucher can still carry Error text under its first Asset, and a non-empty
            // one makes the call fail with that text.
            licenseWrapper.GetXMLInfo("/License/Agreement/Asset[1]/Error", errorInfoValue);

            if (errorInfoValue.result != null && errorInfoValue.result.length() > 0) {
                if (extraDestInfo != null) {
                    extraDestInfo.errorMsg = errorInfoValue.result;
                }

                destroyLicenseWrapper(licenseWrapper);
            } else {
                destroyLicenseWrapper(licenseWrapper);
                success = true;
            }
        }
        
        return success;
    }
    
    /**
     * Reads the type attribute of RightsIssuerURI from a trigger file through
     * getTriggerXMLParasInfo.
     */
    public static String getActionType(String triggerFilePath) {
        return getTriggerXMLParasInfo(triggerFilePath, "/Trigger/RORequestTrigger/ROTips/Asset/RightsIssuerURI/@type");
    }
    
    /**
     * ClientData is read as key=value, and the text after the first = is trimmed; for example, "
     * x= 12 " gives 12. No =, a trailing =, or only spaces after it give null.
     */
    public static String getShopID(String triggerFilePath) {
        String shopID = null;
        String clientData = getTriggerXMLParasInfo(triggerFilePath, "/Trigger/RORequestTrigger/ROTips/Asset/ClientData");
        
        if (clientData != null) {
            int pos = clientData.indexOf("=");
            if (pos != -1 && pos != (clientData.length() - 1)) {
                String rawShopID = clientData.substring(pos + 1);
                if (rawShopID != null && rawShopID.length() != 0) {
                    shopID = rawShopID.trim();
                    if (shopID == null || shopID.length() == 0) {
                        shopID = null;
                    }
                }
            }
        }
        
        return shopID;
    }
    
    /**
     * Opens the trigger file in a fresh DRM wrapper, reads one XPath and destroys the wrapper.
     * Only outData.result is returned, whatever the return codes of the two calls.
     */
    private static String getTriggerXMLParasInfo(String xmlFilePath, String itemTreePath) {
        DRMProcessorWrapper pCFXProcessor = DRMProcessorAssistant.create(
                getWorkingDir(), getDeviceId());

        DmString outData = new DmString();
        DRMProcessorAssistant.SetCFXFileName(pCFXProcessor, xmlFilePath);

        DRMProcessorAssistant.GetCFXData(pCFXProcessor, itemTreePath, outData);
        destroyDRMWrapper(pCFXProcessor);

        return outData.result;
    }
    
    /**
     * Each call opens and releases its own LicenseProcessorWrapper, so reading both start and end
     * opens the voucher twice.
     */
    private static String getRelXMLParasInfo(String xmlFilePath, String itemTreePath) {
            LicenseProcessorWrapper licenseWrapper = new LicenseProcessorWrapper(xmlFilePath);
            DmString valueStr = new DmString();
            licenseWrapper.GetXMLInfo(itemTreePath, valueStr);
            destroyLicenseWrapper(licenseWrapper);

        return valueStr.result;
    }
    
    /**
     * Maps the download type to the action name sent in the request and parses the trigger with
     * it. It then overwrites Type with downType, replacing the type that
     * updateTypeByRightsIssuerURIType derived from the trigger.
     */
    public static TriggerInfo parseTrigger(
            byte[] trigerBuffer, String shopName, int downType) {
        String actionType = TriggerInfo.getRightsIssuerURIType(downType);
        if (actionType == null) {
            return null;
        } else {
            TriggerInfo triggerInfo = parseTrigger(trigerBuffer, actionType, shopName);
            if (triggerInfo == null) {
                return null;
            } else {
                triggerInfo.Type = downType;
            }
            
            return triggerInfo;
        }
    }
    
    
    
    
    /**
     * Loads the trigger bytes into a DRM wrapper, builds the license request, and collects the
     * license URL, content URL, ROTips id, rights issuer type and file format into a TriggerInfo.
     * Any failed step destroys the wrapper and returns null.
     */
    public static TriggerInfo parseTrigger(byte[] triggerBuffer, String action,
            String shopName) {
        TriggerInfo triggerInfo;
        String workingDir = getWorkingDir();

        // The working dir must exist; getWorkingDir tries to create it and returns null on
        // failure.
        if (workingDir == null || !FileUtil.isDirectoryExist(workingDir)) {
            ReaderLog.e(tag, "Diretory desn't exist : " + workingDir);
            return null;
        }

        String deviceId = getDeviceId();

        // An empty device ID is only logged, and parsing continues with it.
        if (deviceId == null || deviceId.length() == 0) {
            ReaderLog.e(tag, "Device ID is invalid");
        }

        DRMProcessorWrapper drmWrapper = DRMProcessorAssistant.create(
                workingDir, deviceId);

        int ret = DRMProcessorAssistant.SetCFXStream(drmWrapper, triggerBuffer);

        if (ret != 0) {
            ReaderLog.e(tag, "error code for  is SetCFXStream " + ret);
            destroyDRMWrapper(drmWrapper);
            return null;
        }

        DmBytesArray request = new DmBytesArray();
        
        // The action becomes part of the ReaderData extension, which is added before GetRequest
        // builds the request bytes.
        String LinkParam = getLinkParam(action);
        
        int result = DRMProcessorAssistant.AddExtentionData(drmWrapper,
                "/RORequest/ReaderData", LinkParam);

        // The code from AddExtentionData is replaced here; only GetRequest's code decides failure.
        result = DRMProcessorAssistant.GetRequest(drmWrapper, request);

        if (result != 0) {
            ReaderLog.e(tag, "Request error code is " + result);

            destroyDRMWrapper(drmWrapper);
            return null;
        }

        triggerInfo = new TriggerInfo();
        triggerInfo.Request = request.result;

        DmList urlList = new DmList();
        triggerInfo.ShopName = shopName;

        // Only the first license URL is kept; the same DmList is then refilled by GetContentUrl.
        ret = DRMProcessorAssistant.GetLicenseUrl(drmWrapper, urlList);

        if (ret != 0) {
            ReaderLog.e(tag, "return code of GetLicenseUrl is " + ret);

            destroyDRMWrapper(drmWrapper);
            return null;

        } else if (urlList.list == null || urlList.list.isEmpty()) {
        	ReaderLog.e(tag,
                    (urlList.list == null) ? "null url list of GetLicenseUrl." : "empty url list of GetLicenseUrl.");
            destroyDRMWrapper(drmWrapper);
            return null;
        } else {
            triggerInfo.RightsIssuerURI = urlList.list.get(0);
        }

        ret = DRMProcessorAssistant.GetContentUrl(drmWrapper, urlList);
        if (ret != 0) {
            ReaderLog.e(tag, "return code of GetContentUrl is " + ret);

            destroyDRMWrapper(drmWrapper);
            return null;

        } else if (urlList.list == null || urlList.list.isEmpty()) {
        	ReaderLog.e(tag,
                (urlList.list == null) ? "null url list of GetContentUrl." : "empty url list of GetContentUrl.");

            destroyDRMWrapper(drmWrapper);
            return null;
            
        } else {
            triggerInfo.ContentURI = urlList.list.get(0);
        }
        
        // One DmString is reused for three XPath reads, and each value is copied out before the
        // next call overwrites it.
        DmString data = new DmString();

        ret = DRMProcessorAssistant.GetCFXData(drmWrapper, "/Trigger/RORequestTrigger/ROTips/@id", data);
        if (ret != 0) {
            ReaderLog.e(tag, "return code of GetCFXData ROTips/@id is " + ret);

            destroyDRMWrapper(drmWrapper);
            return null;
        }

        triggerInfo.ROTipsID = data.result;

        ret = DRMProcessorAssistant.GetCFXData(drmWrapper, "/Trigger/RORequestTrigger/ROTips/Asset/RightsIssuerURI/@type", data);

        if (ret != 0) {
            ReaderLog.e(tag, "return code of GetCFXData RightsIssuerURI/@type is " + ret);

            destroyDRMWrapper(drmWrapper);
            return null;
            
        } else {
            triggerInfo.RightsIssuerURIType = data.result;
            
            // The type attribute must map to a known type, or the trigger is rejected.
            if (!triggerInfo.updateTypeByRightsIssuerURIType()) {
                ReaderLog.e(tag, "Failed to updateTypeByRightsIssuerURIType.");

                destroyDRMWrapper(drmWrapper);
                return null;
            }
        }

        ret = DRMProcessorAssistant.GetCFXData(drmWrapper, "/Trigger/RORequestTrigger/ROTips/Asset/FileFormat", data);
        
        if (ret != 0) {
            ReaderLog.e(tag, "return code of GetCFXData Asset/FileFormat is " + ret);

            destroyDRMWrapper(drmWrapper);
            return null;
        }
        
        triggerInfo.FileFormat = data.result;
        
        // FileFormat must likewise map to a content format, which later selects the voucher
        // extension and the content folder.
        if (!triggerInfo.updateContentFormatByFileFormat()) {
            ReaderLog.e(tag, "Failed to updateContentFormatByFileFormat.");
            
            destroyDRMWrapper(drmWrapper);
            return null;
        }
        
        destroyDRMWrapper(drmWrapper);

        return triggerInfo;
    }
    
    /**
     * Builds the $-separated ReaderData string from fixed values and the action. For example,
     * action Borrow gives $UserID=$Reader_Version=1001001$Action=Borrow$Client_type=Android.
     */
    private static String getLinkParam(String strAction)
    {
    	String strUserID = "1001001";
        String deviceInfo = "Android";
        
        return "$UserID=" + "$Reader_Version=" + strUserID + "$Action=" + strAction + "$Client_type=" + deviceInfo;
    }
    
    // if contentFilePath is CEBX or EPUB or PDF, try to replace '/CEBX/', '/EPUB/', '/PDF/' with '/Voucher/'
    // and change ext to '.cvx'
    private static String replaceContentPathSegWithVoucherPathSeg(
            String contentFilePath) {
        // Detects the format through FileUtil, swaps the first matching format folder for
        // /Voucher/, and hands the result to renameFileExt with the matching voucher extension.
        // For example, .../EBook/EPUB/id.epub is moved into .../EBook/Voucher/ with extension
        // epub.cvx. No matching folder, or an unrecognised format, returns null.
        String voucherPath = null;
        
        if (contentFilePath != null) {
            if (FileUtil.isCEBXFile(contentFilePath)) {
                ReaderLog.i(tag, "replaceContentPathSegWithVoucherPathSeg isCEBXFile");
                String CEBX_PATH = "/CEBX/";
                String VOUCHER_PATH = "/Voucher/";

                if (contentFilePath.indexOf(CEBX_PATH) != -1) {
                    voucherPath = contentFilePath.replaceFirst(CEBX_PATH, VOUCHER_PATH);
                    voucherPath = FileUtil.renameFileExt(voucherPath, VOUCHER_EXTENSION);
                }
            } else if (FileUtil.isEPUBFile(contentFilePath)) {
                
            	ReaderLog.i(tag, "replaceContentPathSegWithVoucherPathSeg isEPUBFile");
            	String EPUB_PATH = "/EPUB/";
                String VOUCHER_PATH = "/Voucher/";

                if (contentFilePath.indexOf(EPUB_PATH) != -1) {
                    voucherPath = contentFilePath.replaceFirst(EPUB_PATH, VOUCHER_PATH);
                    voucherPath = FileUtil.renameFileExt(voucherPath, VOUCHER_EPUB_EXTENSION);
                }
            } else if (FileUtil.isPDFFile(contentFilePath))
            {
                ReaderLog.i(tag, "replaceContentPathSegWithVoucherPathSeg isPDFFile");
            	
                String PDF_PATH = "/PDF/";
                String VOUCHER_PATH = "/Voucher/";

                if (contentFilePath.indexOf(PDF_PATH) != -1) {
                	voucherPath = contentFilePath.replaceFirst(PDF_PATH, VOUCHER_PATH);
                	voucherPath = FileUtil.renameFileExt(voucherPath, VOUCHER_PDF_EXTENSION);
                }
            }
        }

        return voucherPath;
    }
    
    /**
     * Each call re-checks the directory, may create it, and returns null if it cannot.
     */
    public static String getWorkingDir() {
        return createWorkingDir();
    }
    
    /**
     * Uses mkdir, not mkdirs, so the cache root must already exist; a failed mkdir or a
     * SecurityException yields null.
     */
    private static String createWorkingDir() {
        String tmpDir = ReaderDataEntry.getInstance()
                .getApabiReaderCacheRoot()
                + File.separator + "workdir";
        
        File tempDir = new File(tmpDir);
        
        if (!tempDir.exists()) {
            try {
                if (!tempDir.mkdir()) {
                    tmpDir = null;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
                tmpDir = null;
            }
        }

        return tmpDir;
    }
    
    private static String getDeviceId() {
        // The device ID comes from ReaderDataEntry and is passed to every DRM wrapper created
        // here.
        return ReaderDataEntry.getInstance().getDeviceId();
    }
}
