/*
 * Works out, and creates on disk, the folders and file paths the reader uses: a root folder with a
 * Cache folder under it, a Resource tree, and font, web, weibo and online-shop folders. init tries
 * storage locations in a fixed order, keeps the chosen root and cache paths in fields, and
 * persists them through PathStore. An instance that never ran init can then read them back lazily.
 * Most getters build their path from the root or cache root, create the last folder with
 * File.mkdir if it is missing, and cache the result in a field. Because mkdir creates only one
 * level, deep paths need their parents created first, either by the same getter or by an earlier
 * call.
 */
package com.galvovex.apabi.reader;

import android.content.Context;
import android.os.Environment;

import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

public class FilePathMgr {

    /**
     * File names of the bundled default fonts; getApabiGBFontPath and getApabiAnsiFontPath append
     * them to the Resource/Font folder.
     */
    public static final String DEFAULT_GB_FILENAME = "DroidSansFallback.ttf";
    public static final String DEFAULT_ANSI_FILENAME = "DroidSerif-Regular.ttf";

    public static final String DEFAULT_GB_FONTNAME = "DefaultGBFontName";
    public static final String DEFAULT_ANSI_FONTNAME = "DefaultAnsiFontName";

    /**
     * Name of the folder that the two-argument createResourceFileDir creates under a storage root,
     * used for external storage and the sdcard fallbacks.
     */
    public static final String READER_ROOT_DIR = "ShuyuanReader";
    public static final String READER_ROOT_CACHE_NAME = "Cache";
    public static final String READER_ROOT_RESOURCE_NAME = "Resource";
    public static final String READER_FONT_DIRECTORY_NAME = "Font";
    public static final String READER_USER_DEFINATION_FONT_DIRECTORY_NAME = "CustomFont";
    public static final String APABI_USER_DOWNLOAD_STATUS_DIRECTORY_PATH = "UserDownloadStatus";
    /**
     * Resource subfolder names, addressed by index throughout the class: index 2 is "Font" (used
     * by getFontResourDirPath) and index 7 is "www", the parent of the web folders below.
     */
    public static final String[] READER_RES_SUB_DIRS = { "BinarySchema", "CodeConvert", "Font", "Hyphen",
            "CIDToUnicode", "CMap", "GuessLanguage", "www" };
    public static final String WEB_ROOT_DIR = "www";
    public static final String WEB_DEFAULT_ORGANIZATION_DIR = "default";
    public static final String WEB_ZIP_DIR = "zip";
    /**
     * Folders under Resource/www/default, created by createDirForWebDefalutOrgRes.
     */
    public static final String[] READER_RES_SUB_WEB_DEFAULT_ORG_DIRS = { "bin", "css", "images", "js" };
    /**
     * Folders directly under Resource/www, so index 0 ("default") must exist before any of the
     * default-organization folders can be made.
     */
    public static final String[] READER_RES_SUB_WEB_DIRS = { WEB_DEFAULT_ORGANIZATION_DIR, WEB_ZIP_DIR };
    /**
     * File names resolved by getResFilePath to paths relative to the reader root.
     */
    public static final String[] READER_RES_FILES = { "Cmyk2rgb.dat", "empty.cebx" };

    /**
     * Absolute root folder; null until init or the setter runs, after which getApabiReaderRootPath
     * falls back to the persisted value.
     */
    private String mApabiReaderRoot;

    private String mRecentFilePath;

    /**
     * Cached working folder under the cache root, filled by getWorkingDir.
     */
    private String mApabiReaderTmpDir;

    private String mResourDir;

    private String mCustomFontResDir;

    /**
     * Per-index caches checked by the createDirFor* methods; entries start null and are only read
     * there, so a caller-supplied entry overrides the computed path.
     */
    public String[] mResourceSubDirs = new String[READER_RES_SUB_DIRS.length];
    public String[] mResourceSubWebDefaultOrgDirs = new String[READER_RES_SUB_WEB_DEFAULT_ORG_DIRS.length];
    public String[] mResourceSubWebDirs = new String[READER_RES_SUB_WEB_DIRS.length];

    /**
     * Starts as an empty string, so the lazy getters treat it as "not yet known".
     */
    private String mApabiReaderCacheRoot = "";

    private static final String RECENT_FIEL_BANE = "recentfiles.xml";

    private static final String SETTING_FILE_NAME = "Settings.xml";

    private String mSinaWeiboUserInfoDir = null;

    private String mTencentWeiboUserInfoDir = null;

    private String mShopListInfoPath = null;

    private String mSettingsFilePath = null;

    private String mDefaultGBFontPath = null;

    private String mDefaultAnsiFontPath = null;

    private static final String WEIBO_DIRECTORY_PATH = "weibo";

    private static final String SHOP_LIST_INFO_FILE_PATH = "shoplist.xml";

    private static final String SINA_WEIBO_FILE_PATH = "sina.xml";


    private static final String TENCENT_WEIBO_FILE_PATH = "tencent.xml";

    /**
     * Leaves every path unresolved; getters then load the root from PathStore on first use.
     */
    public FilePathMgr() {

    }

    /**
     * The success flag from init is dropped here, so callers of this constructor check
     * isInitialized afterwards.
     */
    public FilePathMgr(Context context) {
        init(context);
    }

    public boolean init(Context context) {
        return findWritableDir(context);
    }

    /**
     * mApabiReaderCacheRoot starts as an empty string and is never assigned null in the code
     * shown, so the result hinges on whether a root was ever set, even by an attempt that failed.
     */
    public boolean isInitialized() {
        return mApabiReaderRoot != null && mApabiReaderCacheRoot != null;
    }

    /**
     * Tries locations in order: mounted external storage (root becomes <storage>/ShuyuanReader),
     * the app files folder itself, the system data folder with a package-named subfolder, and
     * finally /mnt/sdcard or /sdcard. The first whose Cache folder exists wins and is persisted.
     * Each attempt overwrites the root and cache fields before it can fail. If every attempt fails
     * but a root is already set, that root is still persisted and the method reports success. Only
     * when no root is known does it return false.
     */
    private boolean findWritableDir(Context context) {
        boolean findMatch = true;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                && createResourceFileDir(context, Environment.getExternalStorageDirectory())) {
            writePath(mApabiReaderRoot, mApabiReaderCacheRoot);
        }
        else if (context.getFilesDir().exists() && context.getFilesDir().canWrite()
                && createResourceFileDir(context, context.getFilesDir(), false)) {
            writePath(mApabiReaderRoot, mApabiReaderCacheRoot);
        }
        else if (Environment.getDataDirectory().exists() && Environment.getDataDirectory().canWrite()
                && createResourceFileDir(context, Environment.getDataDirectory(), true)) {
            writePath(mApabiReaderRoot, mApabiReaderCacheRoot);
        }
        else {
            // Hard-coded sdcard mount points are the last resort; /mnt/sdcard is tried first, then
            // /sdcard.
            File sdcardDir = new File(File.separator + "mnt" + File.separator + "sdcard");
            if (!sdcardDir.exists()) {
                sdcardDir = new File(File.separator + "sdcard");
            }
            if (sdcardDir.exists() && sdcardDir.canWrite() && createResourceFileDir(context, sdcardDir)) {
                writePath(mApabiReaderRoot, mApabiReaderCacheRoot);
            }
            else if (mApabiReaderRoot != null && mApabiReaderRoot.length() != 0) {
                writePath(mApabiReaderRoot, mApabiReaderCacheRoot);
            }
            else {
                findMatch = false;
            }
        }
        return findMatch;
    }

    /**
     * Persists the root and cache pair through a fresh PathStore; readFromStore reads the same
     * pair back for instances that were never initialized.
     */
    private void writePath(String filePath, String cacheRoot) {
        PathStore pathStore = new PathStore();
        FilePathInfo info = new FilePathInfo(filePath, cacheRoot);
        pathStore.writeFilePath(info);
    }

    /**
     * Picks a readable base folder without touching any fields or the store. The order is external
     * storage if mounted, then the system root, data folder, app files folder and app cache
     * folder. Returns null when none qualifies or the chosen one fails the final exists/canRead
     * check.
     */
    public String getReadablePath(Context context) {
        File fileDir = null;
        String dirStr = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            fileDir = Environment.getExternalStorageDirectory();
        }
        else if (Environment.getRootDirectory().canRead()) {
            fileDir = Environment.getRootDirectory();
        }
        else if (Environment.getDataDirectory().canRead()) {
            fileDir = Environment.getDataDirectory();
        }
        else if (context.getFilesDir().canRead()) {
            fileDir = context.getFilesDir();
        }
        else if (context.getCacheDir().canRead()) {
            fileDir = context.getCacheDir();
        }
        if (fileDir != null && fileDir.exists() && fileDir.canRead()) {
            dirStr = fileDir.getAbsolutePath();
        }
        return dirStr;
    }

    /**
     * Used for external storage and the sdcard fallbacks. Sets the root to <dir>/ShuyuanReader and
     * the cache to <root>/Cache, creating each if missing, and reports success only if the Cache
     * folder exists afterwards. Both fields stay assigned even when it returns false.
     */
    private boolean createResourceFileDir(Context context, File writableFileDir) {
        boolean isExistCacheRoot = false;
        if (!writableFileDir.canWrite())
            return isExistCacheRoot;
        mApabiReaderRoot = writableFileDir.getAbsolutePath() + File.separator + READER_ROOT_DIR;
        File uReaderRootPath = new File(mApabiReaderRoot);
        if (!uReaderRootPath.exists()) {
            uReaderRootPath.mkdir();
        }

        mApabiReaderCacheRoot = mApabiReaderRoot + File.separator + READER_ROOT_CACHE_NAME;
        File cacheRootPath = new File(mApabiReaderCacheRoot);
        if (!cacheRootPath.exists()) {
            cacheRootPath.mkdir();
        }
        isExistCacheRoot = cacheRootPath.exists();
        return isExistCacheRoot;
    }

    /**
     * With isCreateSubDir true the root is <dir>/<package name>, used for the data folder. With
     * false the given folder is the root itself, used for the app files folder. Otherwise it
     * behaves like the two-argument overload: the fields are set first and success means the Cache
     * folder exists.
     */
    private boolean createResourceFileDir(Context context, File writableFileDir, boolean isCreateSubDir) {
        boolean isExistCacheRoot = false;
        if (!writableFileDir.canWrite())
            return isExistCacheRoot;
        if (isCreateSubDir) {
            mApabiReaderRoot = writableFileDir.getAbsolutePath() + File.separator + context.getPackageName();
            File uReaderRootPath = new File(mApabiReaderRoot);
            if (!uReaderRootPath.exists()) {
                uReaderRootPath.mkdir();
            }
        }
        else {
            mApabiReaderRoot = writableFileDir.getAbsolutePath();
        }
        mApabiReaderCacheRoot = mApabiReaderRoot + File.separator + READER_ROOT_CACHE_NAME;
        File cacheRootPath = new File(mApabiReaderCacheRoot);
        if (!cacheRootPath.exists()) {
            cacheRootPath.mkdir();
        }
        isExistCacheRoot = cacheRootPath.exists();
        return isExistCacheRoot;
    }

    /**
     * Returns the in-memory root if non-empty, otherwise loads and caches it from PathStore.
     * Returns "" rather than null when nothing is stored, so callers test the length.
     */
    private String getApabiReaderRootPath() {
        if (mApabiReaderRoot == null || mApabiReaderRoot.length() == 0) {
            FilePathInfo info = readFromStore();
            if (info == null) {
                return "";
            }

            mApabiReaderRoot = info.getRootPath();
            return mApabiReaderRoot == null ? "" : mApabiReaderRoot;

        }
        return mApabiReaderRoot;
    }

    /**
     * Same lazy pattern as getApabiReaderRootPath, but for the cache path recorded in the store.
     */
    private String getApabiReaderCacheRootPath() {
        if (mApabiReaderCacheRoot == null || mApabiReaderCacheRoot.length() == 0) {
            FilePathInfo info = readFromStore();
            if (info == null) {
                return "";
            }

            mApabiReaderCacheRoot = info.getCachePath();
            return mApabiReaderCacheRoot == null ? "" : mApabiReaderCacheRoot;
        }
        return mApabiReaderCacheRoot;
    }

    private FilePathInfo readFromStore() {
        PathStore pathStore = new PathStore();
        return pathStore.readFilePath();
    }

    /**
     * Builds <root>/Resource/Font. Each level gets its own mkdir because File.mkdir creates only
     * the last folder. Returns "" when no root is known, so the font path getters then yield just
     * a separator plus the file name.
     */
    private String getReaderFontDirPath() {
        String fontDir = "";
        if (getApabiReaderRootPath() == null || getApabiReaderRootPath().length() == 0)
            return fontDir;
        fontDir = getApabiReaderRootPath() + File.separator + READER_ROOT_RESOURCE_NAME;
        File file = new File(fontDir);
        if (!file.exists()) {
            file.mkdir();
        }
        fontDir = fontDir + File.separator + READER_FONT_DIRECTORY_NAME;
        file = new File(fontDir);
        if (!file.exists()) {
            file.mkdir();
        }
        return fontDir;
    }

    /**
     * Only builds <root>/Resource/CustomFont and never creates it, unlike getCustomFontResDir;
     * returns "" without a root.
     */
    public String getCustomFontDirPath() {
        String destfontFilePath = "";
        if (getApabiReaderRootPath() == null || getApabiReaderRootPath().length() == 0)
            return destfontFilePath;
        destfontFilePath = getApabiReaderRootPath() + File.separator + READER_ROOT_RESOURCE_NAME + File.separator
                + READER_USER_DEFINATION_FONT_DIRECTORY_NAME;
        if (destfontFilePath == null) {
            destfontFilePath = "";
        }
        return destfontFilePath;
    }

    /**
     * Empty or null values are ignored, and nothing is persisted, so the change lasts only for
     * this instance.
     */
    public void setApabiReaderCacheRoot(String cacheRoot) {
        if (cacheRoot == null || cacheRoot.length() == 0) {
            return;
        }
        mApabiReaderCacheRoot = cacheRoot;
    }

    /**
     * Returns null when no root resolves. If the cache field is empty, it derives <root>/Cache and
     * creates it. It does not consult the stored cache path, unlike getApabiReaderCacheRootPath.
     */
    public String getApabiReaderCacheRoot() {
        String cacheRoot = null;
        if (getApabiReaderRootPath() == null || getApabiReaderRootPath().length() == 0) {
            return cacheRoot;
        }
        if (null == mApabiReaderCacheRoot || mApabiReaderCacheRoot.length() == 0) {
            // mApabiReaderRoot is non-empty here because getApabiReaderRootPath above loads it
            // from the store when needed.
            mApabiReaderCacheRoot = mApabiReaderRoot + File.separator + READER_ROOT_CACHE_NAME;
            if (!FileUtil.isFileExist(mApabiReaderCacheRoot)) {
                File file = new File(mApabiReaderCacheRoot);
                file.mkdir();
            }

        }
        cacheRoot = mApabiReaderCacheRoot;
        return cacheRoot;
    }

    /**
     * With no root the result is just a separator plus "Resource"; none of these three getters
     * creates folders.
     */
    public String getApabiReaderResourceRoot() {
        return getApabiReaderRoot() + File.separator + READER_ROOT_RESOURCE_NAME;
    }

    public String getApabiReaderWebResourceRoot() {
        return getApabiReaderResourceRoot() + File.separator + WEB_ROOT_DIR;
    }

    public String getApabiReaderWebResourceZipDir() {
        return getApabiReaderWebResourceRoot() + File.separator + WEB_ZIP_DIR;
    }

    /**
     * Ignores empty input; setting the root does not reset the cache or any other derived path
     * already cached.
     */
    public void setApabiReaderRoot(String rootPath) {
        if (rootPath == null || rootPath.length() == 0) {
            return;
        }
        mApabiReaderRoot = rootPath;
    }

    public String getApabiReaderRoot() {
        return getApabiReaderRootPath();
    }

    public void setRecentFilesDataFilePath(String filePath) {
        mRecentFilePath = filePath;
    }

    /**
     * Derives <cache>/recentfiles.xml once and caches it. A null cache root returns null and
     * leaves the field empty, so a later call tries again.
     */
    public String getRecentDatasFilePath() {
        if (mRecentFilePath == null || mRecentFilePath.length() == 0) {
            String cachepath = getApabiReaderCacheRoot();
            if (cachepath == null) {
                return null;
            }
            mRecentFilePath = cachepath + File.separator + RECENT_FIEL_BANE;
        }
        return mRecentFilePath;
    }

    /**
     * Derives <cache>/tmp. The field is assigned before mkdir, so after a SecurityException this
     * call returns null but later calls return the cached path without retrying creation.
     */
    public String getWorkingDir() {
        String dir = null;
        if (mApabiReaderTmpDir == null || mApabiReaderTmpDir.length() == 0) {
            String cachePath = getApabiReaderCacheRoot();
            if (cachePath == null) {
                return dir;
            }
            mApabiReaderTmpDir = cachePath + File.separator + "tmp";
            File file = new File(mApabiReaderTmpDir);
            if (!file.exists()) {
                try {
                    file.mkdir();
                } catch (SecurityException e) {
                    e.printStackTrace();
                    return dir;
                }
            }
        }
        dir = mApabiReaderTmpDir;
        return dir;
    }

    /**
     * Cached on first call; later changes to the root do not change the returned path.
     */
    public String getTencentWeiboFilePath() {
        if (mTencentWeiboUserInfoDir == null) {
            mTencentWeiboUserInfoDir = getWeiboDirPath() + File.separator + TENCENT_WEIBO_FILE_PATH;
        }
        return mTencentWeiboUserInfoDir;
    }

    public String getSinaWeiboFilePath() {
        if (mSinaWeiboUserInfoDir == null) {
            mSinaWeiboUserInfoDir = getWeiboDirPath() + File.separator + SINA_WEIBO_FILE_PATH;
        }
        return mSinaWeiboUserInfoDir;
    }

    /**
     * Recomputed on every call and creates <cache>/weibo if missing; the file path getters above
     * depend on it for the folder's existence.
     */
    public String getWeiboDirPath() {

        String weiboDirPath = getApabiReaderCacheRoot() + File.separator + WEIBO_DIRECTORY_PATH;
        if (!FileUtil.isFileExist(weiboDirPath)) {
            File file = new File(weiboDirPath);
            file.mkdir();
        }
        return weiboDirPath;
    }

    /**
     * Creates the local online-shop folder before building the path, so the folder for
     * shoplist.xml exists when the path is first returned; later calls return the cached path
     * without checking.
     */
    public String getShopListFilePath() {
        if (mShopListInfoPath != null) {
            return mShopListInfoPath;
        }
        String tmp = getOnlineShopLocalDirPath();

        File file = new File(tmp);
        if (!file.exists()) {
            file.mkdir();
        }

        mShopListInfoPath = tmp + File.separator + SHOP_LIST_INFO_FILE_PATH;
        return mShopListInfoPath;
    }

    /**
     * mSettingsFilePath is only read here, so the path is normally rebuilt from the cache root on
     * each call; null when no cache root resolves.
     */
    public String getSettingsFilePath() {
        String path = null;
        if (mSettingsFilePath != null && mSettingsFilePath.length() != 0) {
            return mSettingsFilePath;
        }
        String cacheDir = getApabiReaderCacheRoot();
        if (cacheDir == null)
            return path;
        path = cacheDir + File.separator + SETTING_FILE_NAME;
        return path;
    }

    /**
     * The folder name from JusCenter is appended directly to the cache root with no separator
     * added here. The same holds for the default and local variants below.
     */
    public String getOnlineShopCurrentDirPath() {
        String onlineShopDirPath = getApabiReaderCacheRoot() + JusCenter.getOnlineShopCurrentDirName();
        if (!FileUtil.isFileExist(onlineShopDirPath)) {
            File file = new File(onlineShopDirPath);
            file.mkdir();
        }
        return onlineShopDirPath;
    }

    public String getOnlineShopDefaultDirPath() {
        String onlineShopDirPath = getApabiReaderCacheRoot() + JusCenter.getOnlineShopDefaultDirName();
        File file = new File(onlineShopDirPath);
        if (!file.exists()) {
            file.mkdir();
        }
        return onlineShopDirPath;
    }

    public String getOnlineShopLocalDirPath() {
        String onlineShopDirPath = getApabiReaderCacheRoot() + JusCenter.getOnlineShopLocalDirName();
        File file = new File(onlineShopDirPath);
        if (!file.exists()) {
            file.mkdir();
        }
        return onlineShopDirPath;
    }

    /**
     * Cuts the path just after the first occurrence of UserDownloadStatus and creates that folder
     * if missing. For example "/a/s1/UserDownloadStatus/b.xml" gives "/a/s1/UserDownloadStatus".
     * Null, empty or non-matching input returns null.
     */
    public String getApabiDirPathByFile(String filePath) {
        String apabiStoreDirPath = null;
        if (filePath == null || filePath.length() == 0 || !filePath.contains(APABI_USER_DOWNLOAD_STATUS_DIRECTORY_PATH))
            return apabiStoreDirPath;
        int index = filePath.indexOf(APABI_USER_DOWNLOAD_STATUS_DIRECTORY_PATH);
        if (index < 0) {
            return apabiStoreDirPath;
        }
        apabiStoreDirPath = filePath.substring(0, index + APABI_USER_DOWNLOAD_STATUS_DIRECTORY_PATH.length());
        File localUserfile = new File(apabiStoreDirPath);
        if (!localUserfile.exists()) {
            localUserfile.mkdir();
        }
        return apabiStoreDirPath;
    }

    /**
     * A plain substring test for "<default shop dir name><separator><default apabi dir name>"
     * anywhere in the path; no filesystem access.
     */
    public boolean isDafaultApabiDir(String filePath) {
        boolean isDafaultApabi = false;
        if (filePath == null) {
            return isDafaultApabi;
        }
        String defaultApabiPath = JusCenter.getOnlineShopDefaultDirName() + File.separator
                + JusCenter.getApabiDefaultDirName();
        if (filePath.contains(defaultApabiPath))
            isDafaultApabi = true;
        return isDafaultApabi;
    }

    /**
     * Creates the default shop folder first, inside getOnlineShopDefaultDirPath, so the single
     * mkdir here can make its child.
     */
    public String getDefaultApabiDir() {
        String onlineShopDir = getOnlineShopDefaultDirPath();
        String defaultApabiDir = onlineShopDir + File.separator + JusCenter.getApabiDefaultDirName();
        if (!FileUtil.isFileExist(defaultApabiDir)) {
            File file = new File(defaultApabiDir);
            file.mkdir();
        }
        return defaultApabiDir;
    }

    /**
     * Precondition: filename starts with the local shop folder path, one separator, then a server
     * id followed by "/". Otherwise substring throws StringIndexOutOfBoundsException. Example:
     * with local folder D and filename "D/s1/book.cebx", temp is "s1/book.cebx", serverId is "s1",
     * and the result is "D/s1", created if missing.
     */
    public String getApabiLocalDir(String filename) {
        String currentDirPath = null;
        if (null == filename)
            return currentDirPath;
        String onlineShopDir = getApabiReaderCacheRoot() + JusCenter.getOnlineShopLocalDirName();
        File file = new File(onlineShopDir);
        if (!file.exists()) {
            file.mkdir();
        }
        String temp = filename.substring(onlineShopDir.length() + 1);
        int nIndex = temp.indexOf("/");
        String serverId = temp.substring(0, nIndex);
        currentDirPath = onlineShopDir + File.separator + serverId;
        File currentFile = new File(currentDirPath);
        if (!currentFile.exists()) {
            currentFile.mkdir();
        }
        return currentDirPath;
    }

    /**
     * Lists each subfolder of the local shop folder and returns <subfolder>/UserDownloadStatus for
     * it without creating or checking that path. Returns null, not an empty list, when the folder
     * has no entries. Order follows File.listFiles, which is unspecified.
     */
    public ArrayList<String> getApabiLocalUserDirList() {
        ArrayList<String> userDirList = null;

        String apabiLocalDir = getApabiReaderCacheRoot() + JusCenter.getOnlineShopLocalDirName();
        File file = new File(apabiLocalDir);
        if (!file.exists()) {
            file.mkdir();
        }
        File[] fileList = file.listFiles();
        if (null == fileList || fileList.length == 0)
            return userDirList;
        for (File fileTemp : fileList) {
            if (null == fileTemp)
                continue;
            if (fileTemp.exists() && !fileTemp.isFile()) {
                String path = fileTemp.getAbsolutePath();
                if (path == null)
                    continue;

                if (userDirList == null) {
                    userDirList = new ArrayList<String>();
                }
                path = path + File.separator + APABI_USER_DOWNLOAD_STATUS_DIRECTORY_PATH;
                if (path == null || path.length() == 0) {
                    continue;
                }
                userDirList.add(path);
            }
        }

        return userDirList;
    }

    /**
     * Returns null for a null or empty id; otherwise creates <local shop dir>/<serverId>, and
     * getOnlineShopLocalDirPath makes the parent first.
     */
    public String getApabiLocalDirPath(String serverId) {
        String localStoreDirPath = null;
        if (serverId == null || serverId.length() == 0)
            return null;
        localStoreDirPath = getOnlineShopLocalDirPath() + File.separator + serverId;
        File file = new File(localStoreDirPath);
        if (!file.exists()) {
            file.mkdir();
        }
        return localStoreDirPath;
    }

    /**
     * Shares getApabiLocalDir's precondition on filename, then appends and creates
     * UserDownloadStatus under the server folder.
     */
    public String getApabiLocalUserDir(String filename) {
        String apabiStoreDirPath = null;
        if (filename == null)
            return null;

        String localDir = getApabiLocalDir(filename);
        if (null == localDir)
            return null;

        apabiStoreDirPath = localDir + File.separator + APABI_USER_DOWNLOAD_STATUS_DIRECTORY_PATH;
        File file = new File(apabiStoreDirPath);
        if (!file.exists()) {
            file.mkdir();
        }

        return apabiStoreDirPath;
    }

    /**
     * Builds <current shop dir>/<current apabi dir>/UserDownloadStatus, creating each level in
     * turn, since each mkdir needs its parent to exist already.
     */
    public String getApabiUserDownloadStatusDir() {
        String apabiStoreDirPath = null;

        String onlineShopDirPath = getOnlineShopCurrentDirPath();
        if (!FileUtil.isFileExist(onlineShopDirPath)) {
            File file = new File(onlineShopDirPath);
            file.mkdir();
        }

        String apabiDirPath = onlineShopDirPath + File.separator + JusCenter.getApabiCurrentDirName();
        if (!FileUtil.isFileExist(apabiDirPath)) {
            File file = new File(apabiDirPath);
            file.mkdir();
        }

        apabiStoreDirPath = apabiDirPath + File.separator + APABI_USER_DOWNLOAD_STATUS_DIRECTORY_PATH;
        if (!FileUtil.isFileExist(apabiStoreDirPath)) {
            File file = new File(apabiStoreDirPath);
            file.mkdir();
        }

        return apabiStoreDirPath;
    }

    public String getApabiGBFontPath() {
        return getReaderFontDirPath() + File.separator + DEFAULT_GB_FILENAME;
    }

    public String getApabiAnsiFontPath() {
        return getReaderFontDirPath() + File.separator + DEFAULT_ANSI_FILENAME;
    }

    /**
     * Ignores null or empty paths; the getter returns null until a value is set, as nothing here
     * derives a default.
     */
    public void setDefaultGBFontPath(String path) {
        if (path == null || path.length() == 0)
            return;
        mDefaultGBFontPath = path;
    }

    public String getDefaultGBFontPath() {
        return mDefaultGBFontPath;
    }

    public void setDefaultAnsiFontPath(String path) {
        if (path == null || path.length() == 0)
            return;
        mDefaultAnsiFontPath = path;
    }

    public String getDefaultAnsiFontPath() {
        return mDefaultAnsiFontPath;
    }

    /**
     * Caches the Resource folder path; empty values are ignored so a failed lookup never clears
     * the cache.
     */
    private void setResourDir(String fontDir) {
        if (fontDir == null || fontDir.length() == 0) {
            return;
        }
        mResourDir = fontDir;
    }

    /**
     * Returns the cached Resource path if set. Otherwise it returns null when no root resolves,
     * unlike other getters that return "", else builds, caches and creates <root>/Resource.
     */
    public String getResourDir() {
        String resourDir = "";
        if (null != mResourDir && mResourDir.length() != 0) {
            return mResourDir;
        }
        if (getApabiReaderRootPath() == null || getApabiReaderRootPath().length() == 0) {
            return null;
        }
        resourDir = getApabiReaderRootPath() + File.separator + "Resource";
        setResourDir(resourDir);
        File file = new File(resourDir);
        if (!file.exists()) {
            file.mkdir();
        }
        return resourDir;
    }

    /**
     * Index 2 of READER_RES_SUB_DIRS is "Font", so this returns and creates <root>/Resource/Font.
     */
    public String getFontResourDirPath() {
        return createDirForSubRes(2);
    }

    public int getCountOfSubRes() {
        return READER_RES_SUB_DIRS.length;
    }

    public int getCountOfWebDefaultOrgRes() {
        return READER_RES_SUB_WEB_DEFAULT_ORG_DIRS.length;
    }

    public int getCountOfWebRes() {
        return READER_RES_SUB_WEB_DIRS.length;
    }

    public int getCountOfResFiles() {
        return READER_RES_FILES.length;
    }

    /**
     * Returns a path relative to the reader root; index 0 gives "Resource/Cmyk2rgb.dat".
     * Out-of-range indexes return null.
     */
    public String getResFilePath(int index) {
        String resPath = null;
        if (index < 0 || index >= READER_RES_FILES.length) {
            return resPath;
        }

        resPath = READER_ROOT_RESOURCE_NAME + File.separator + READER_RES_FILES[index];
        return resPath;
    }

    /**
     * Bounds use the cache array, which is the same length as READER_RES_SUB_DIRS. A cached
     * non-empty entry is returned as is. Otherwise <root>/Resource/<name> is built and created,
     * and returned without being written back into the array.
     */
    public String createDirForSubRes(int i) {
        String subRes = null;
        if (i < 0 || i >= mResourceSubDirs.length) {
            return subRes;
        }
        subRes = mResourceSubDirs[i];
        if (null == subRes || subRes.length() == 0) {
            String resRoot = getResourDir();
            if (null == resRoot)
                return null;

            subRes = resRoot + File.separator + READER_RES_SUB_DIRS[i];
            File file = new File(subRes);
            if (!file.exists()) {
                file.mkdir();
            }
        }
        return subRes;
    }

    /**
     * Builds <Resource>/www/default/<name>. mkdir makes only the last folder, so it succeeds only
     * after createDirForSubRes(7) and createDirForWebRes(0) have made www and www/default. The
     * path is returned whether or not creation worked.
     */
    public String createDirForWebDefalutOrgRes(int i) {
        String subRes = null;
        if (i < 0 || i >= mResourceSubWebDefaultOrgDirs.length) {
            return subRes;
        }
        subRes = mResourceSubWebDefaultOrgDirs[i];
        if (null == subRes || subRes.length() == 0) {
            String resRoot = getResourDir();
            if (null == resRoot)
                return null;

            File file;
            subRes = resRoot + File.separator + WEB_ROOT_DIR + File.separator + WEB_DEFAULT_ORGANIZATION_DIR
                    + File.separator + READER_RES_SUB_WEB_DEFAULT_ORG_DIRS[i];
            file = new File(subRes);
            if (!file.exists()) {
                file.mkdir();
            }
        }
        return subRes;
    }

    /**
     * Builds <Resource>/www/<name>; needs www to exist already, for example from
     * createDirForSubRes(7), for the mkdir to succeed.
     */
    public String createDirForWebRes(int i) {
        String subRes = null;
        if (i < 0 || i >= mResourceSubWebDirs.length) {
            return subRes;
        }
        subRes = mResourceSubWebDirs[i];
        if (null == subRes || subRes.length() == 0) {
            String resRoot = getResourDir();
            if (null == resRoot)
                return null;

            File file;
            subRes = resRoot + File.separator + WEB_ROOT_DIR + File.separator + READER_RES_SUB_WEB_DIRS[i];
            file = new File(subRes);
            if (!file.exists()) {
                file.mkdir();
            }
        }
        return subRes;
    }

    /**
     * The getDirFor* methods only compose paths relative to the reader root, with no filesystem
     * access; index 7 gives "Resource/www".
     */
    public String getDirForSubRes(int i) {
        String subRes = null;
        if (i < 0 || i >= mResourceSubDirs.length) {
            return subRes;
        }

        subRes = READER_ROOT_RESOURCE_NAME + File.separator + READER_RES_SUB_DIRS[i];
        return subRes;
    }

    public String getDirForSubWebDefaultOrgRes(int i) {
        String subRes = null;
        if (i < 0 || i >= mResourceSubWebDefaultOrgDirs.length) {
            return subRes;
        }

        subRes = READER_ROOT_RESOURCE_NAME + File.separator + WEB_ROOT_DIR + File.separator
                + WEB_DEFAULT_ORGANIZATION_DIR + File.separator + READER_RES_SUB_WEB_DEFAULT_ORG_DIRS[i];
        return subRes;
    }

    public String getDirForSubWebRes(int i) {
        String subRes = null;
        if (i < 0 || i >= mResourceSubWebDirs.length) {
            return subRes;
        }

        subRes = READER_ROOT_RESOURCE_NAME + File.separator + WEB_ROOT_DIR + File.separator
                + READER_RES_SUB_WEB_DIRS[i];
        return subRes;
    }

    /**
     * Case-insensitive match against the web folder names and the default-organization folder
     * names, so "CSS" and "Zip" both match. A null name matches nothing and returns false.
     */
    public boolean isWebSubDir(String name) {
        for (int i = 0; i < READER_RES_SUB_WEB_DIRS.length; i++) {
            if (READER_RES_SUB_WEB_DIRS[i].equalsIgnoreCase(name)) {
                return true;
            }
        }

        for (int j = 0; j < READER_RES_SUB_WEB_DEFAULT_ORG_DIRS.length; j++) {
            if (READER_RES_SUB_WEB_DEFAULT_ORG_DIRS[j].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the bare folder name at index i, or null when i is outside READER_RES_SUB_DIRS.
     */
    public String getDirNameForSubRes(int i) {
        String subRes = null;
        if (i < 0 || i >= mResourceSubDirs.length) {
            return subRes;
        }
        subRes = READER_RES_SUB_DIRS[i];
        return subRes;
    }

    /**
     * Stored as given, even null or empty; the getter then derives a fresh path.
     */
    public void setCustomFontResDir(String dir) {
        mCustomFontResDir = dir;
    }

    /**
     * Returns the set or cached path. Otherwise it builds <Resource>/CustomFont, caches it and
     * creates it. Returns null when the Resource folder cannot be resolved.
     */
    public String getCustomFontResDir() {
        if (null != mCustomFontResDir && mCustomFontResDir.length() != 0) {
            return mCustomFontResDir;
        }
        String resourDir = getResourDir();
        if (null == resourDir) {
            return null;
        }
        mCustomFontResDir = resourDir + File.separator + READER_USER_DEFINATION_FONT_DIRECTORY_NAME;
        File file = new File(mCustomFontResDir);
        if (!file.exists()) {
            file.mkdir();
        }
        return mCustomFontResDir;
    }
}
