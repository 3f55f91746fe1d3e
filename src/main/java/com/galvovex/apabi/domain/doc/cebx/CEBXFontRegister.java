/*
 * Registers fonts with the CEBX kit through one shared CEBXFileWrapper. initialize loads the
 * system fonts, initializes the wrapper with the reader resource root and working dir, and maps
 * two default face names to the default ANSI and GB font paths. It then registers the user's
 * custom font files. registerFont adds a single file later and runs APISyncCaller.init again each
 * time, and destroy releases the wrapper only if initialization had succeeded.
 */
package com.galvovex.apabi.domain.doc.cebx;

import android.content.Context;

import com.galvovex.apabi.domain.FontInfo;
import com.galvovex.apabi.domain.doc.FontRegister;
import com.galvovex.apabi.juscenter.JusCenter;
import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.util.FileUtil;
import com.galvovex.cebxkit.CEBXFileWrapper;

import java.io.File;
import java.util.ArrayList;

public class CEBXFontRegister extends FontRegister {
	
	// ////////////////////////////////////////////////////////////////
	// members
	// ////////////////////////////////////////////////////////////////

	private CEBXFileWrapper mFileWrapper = null;
	/**
	 * Becomes true when the default names are registered or when custom registration returns true;
	 * destroy resets it.
	 */
	private boolean mIsKitInitialized = false;
	
	public CEBXFontRegister() {
		
	}
	
	@Override
	public boolean isInitialized() {
		return mIsKitInitialized;
	}
	
	@Override
	public boolean initialize(Context context) {

		if(mIsKitInitialized)
			return mIsKitInitialized;
		
		// 1, init fileWrapper
		boolean isSucc = ReaderDataEntry.getInstance().loadSysFonts(context);
		
		if(!isSucc) {
			return mIsKitInitialized;
		}
		
		if(mFileWrapper == null) {
			mFileWrapper = new CEBXFileWrapper();
		}
		
		String apabiReaderResRoot = getApabiReaderRoot();
		String workingDir = JusCenter.getWorkingDir();
		
		// 2, register default font names
		isSucc = APISyncCaller.init(mFileWrapper, apabiReaderResRoot, workingDir);
		if(!isSucc) {
			// fileWrapper initialization failed
		} else {
			// fileWrapper initialization succeeded

			// register some default font names
			String fontPath = getDefaultAnsiFontPath();
			String fontFaceName = "DefaultAnsiFontName";
			mFileWrapper.RegisterFontFaceName(fontFaceName, fontPath);
			fontPath = getDefaultGBFontPath();
			fontFaceName = "DefaultGBFontName";
			mFileWrapper.RegisterFontFaceName(fontFaceName, fontPath);
			
			mIsKitInitialized = true;
		}
		
		// 3, register user-selected font files
		ArrayList<FontInfo.SingleFontInfo> fontFileList = this.getCustomFontFileList();
		// The list from getCustomFontFileList is handed to FontInfo before registerCustomFonts
		// reads getCustomFontFileList again.
		FontInfo.getInstance().getCustomFontFileList(fontFileList);
		isSucc = registerCustomFonts(apabiReaderResRoot, workingDir);
		
		if(isSucc) {
			mIsKitInitialized = true;
		}
		
		return mIsKitInitialized;
	}
	
	private boolean registerCustomFonts(String resdir, String workingdir) {
		
		if(resdir == null && workingdir == null)
			return false;
		
		ArrayList<FontInfo.SingleFontInfo> fontFileList = this.getCustomFontFileList();
		// A null or empty custom list returns false, which leaves mIsKitInitialized as the default
		// registration set it.
		if(fontFileList == null || fontFileList.size() == 0) {
			return false;
		}
		
		if(mFileWrapper == null) {
			mFileWrapper = new CEBXFileWrapper();
		}
		
		boolean isInitialized = APISyncCaller.init(mFileWrapper, resdir, workingdir);
		if(!isInitialized) {
			
		} else {
			for(FontInfo.SingleFontInfo fontInfo : fontFileList) {
				
				if(fontInfo == null) {
					continue;
				}
				String fontPath = fontInfo.mFontFullPath;
				// Null paths and the two default font paths (compared ignoring case) are skipped,
				// since initialize already registers those under the default face names.
				if(	fontPath == null ||
						 	fontPath.equalsIgnoreCase(getDefaultGBFontPath()) ||
						 	fontPath.equalsIgnoreCase(getDefaultAnsiFontPath()))
				{
					continue;
				} else {
					registerFontIntoKit(fontInfo.mFontFullPath);
				}
				
			}
			// Returns true after the loop, whatever the individual registrations returned.
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean registerFont(String fontFilePath, String resDir) {
		boolean isSucc = false;

		if (fontFilePath == null || fontFilePath.length() == 0)
			return isSucc;

		if (resDir == null || resDir.length() == 0) {
			// A null or empty resDir falls back to the reader root; the working dir is the cache
			// tmp folder, which is null if creating it threw.
			resDir = getApabiReaderRoot();
		}
		String workingDir = createWorkingDir();

		if (mFileWrapper == null) {
			mFileWrapper = new CEBXFileWrapper();
		}

		isSucc = APISyncCaller.init(mFileWrapper, resDir, workingDir);
		if (isSucc == false) {
			return isSucc;
		}

		isSucc = registerFontIntoKit(fontFilePath);

		return isSucc;
	}
	
	/**
	 * the file name is used as the font face name.
	 */
	private boolean registerFontIntoKit(String fontFilePath) {
		boolean isSucc = false;

		if (fontFilePath == null || mFileWrapper == null)
			return isSucc;

		String fileName = FileUtil.getFileNameByPath(fontFilePath);
		
		// A path whose file name comes back null or empty is not registered, because that name is
		// used as the face name.
		if (fileName == null || fileName.length() == 0)
			return isSucc;

		isSucc = !mFileWrapper.RegisterFontFaceName(fileName, fontFilePath);
		return isSucc;
	}
	
	@Override
	public void destroy() {

		if(mFileWrapper == null)
			return;
		
		// Destroy runs only after initialize has succeeded; a wrapper created by registerFont
		// alone is not destroyed here.
		if(mIsKitInitialized) {
			mFileWrapper.Destroy();
			mIsKitInitialized = false;
			mFileWrapper = null;
		}
	}
	
	// ////////////////////////////////////////////////////////////////
	// assistant methods
	// ////////////////////////////////////////////////////////////////
	
	/**
	 * try to create the "tmp" directory under the cache root
	 */
	private String createWorkingDir() {
		
		// If mkdir fails without an exception, the path is still returned; only a
		// SecurityException turns it into null.
		String sysTempDir = getApabiReaderCacheRoot() + File.separator + "tmp";
		
		File sysTempFile = new File(sysTempDir);
		if(!sysTempFile.exists()) {
			try {
				sysTempFile.mkdir();
			} catch (SecurityException e) {
				e.printStackTrace();
				sysTempDir = null;
			}
		}
		
		return sysTempDir;
	}
	
}
