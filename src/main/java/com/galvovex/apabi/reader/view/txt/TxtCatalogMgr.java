/*
 * Keeps the table of contents for the text file being shown: it loads a stored copy, generates a
 * new one, saves it as XML and answers offset lookups. Both loading and generation run as tasks
 * that report back through postLoading and postTxtCatalogGeneration. Those callbacks store the
 * result and its flag and forward them to the displayer. The tried, cleared and deleted flags,
 * together with the stored result codes, drive the queries on whether the catalog changed and
 * whether it should be saved with or without asking. initialize must run before loadCatalog,
 * because the missing-file branch calls the displayer without a null check.
 */
package com.galvovex.apabi.reader.view.txt;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.galvovex.apabi.domain.SystemConfiguration;
import com.galvovex.apabi.domain.doc.txt.TxtCatalog;
import com.galvovex.apabi.domain.doc.txt.TxtCatalogElement;
import com.galvovex.apabi.domain.doc.txt.catalogcore.LocationBinFinder;
import com.galvovex.apabi.domain.doc.txt.catalogcore.LocationFinder;
import com.galvovex.apabi.util.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public final class TxtCatalogMgr implements ReceiverOfLoadedTxtCatalog,ReceiverOfGeneratedTxtCatalog,Serializable
{
	private static final long serialVersionUID=7862408500400921603L;
	private static final transient String TAG="TxtCatalogMgr";
	private static final transient int DEFAULT_BUFF_MEM_SIZE=8192;
	private final transient String mCatalogRootTag="CatalogRecords";
	
	/**
	 * Transient, so it is null after deserialization until initialize supplies a displayer again.
	 */
	private transient TxtCatalogDisplayer 	mTxtCatalogDisplayer=null;
	private TxtCatalog 						mCatalog=null;
	
	private String							mCachedDirectory=null;
	/**
	 * Result code of the last load: -1 while pending or failed, 2 when no stored file exists, 0 on
	 * success, and 1 is read by isCancelledinLastGeneration.
	 */
	private int 							mLoadFlag;
	/**
	 * Result code of the last generation; 0 leads to saving without asking, and 6 leads to asking
	 * the user.
	 */
	private int								mGeneratedFlag;
	
	private boolean							mLoadTried=false;
	private boolean							mGenerationTried=false;
	private boolean							mClearedByUser=false;
	private boolean 						mDeletedByUser=false;
	
	private String							mFilePathShowing=null;
	private int								mBuffMemorySize=DEFAULT_BUFF_MEM_SIZE;
	
	public TxtCatalogMgr()
	{
		
	}
	
	/**
	 * Resets only the per-session flags; the catalog, both result codes and the buffer size keep
	 * their previous values.
	 */
	public boolean initialize(TxtCatalogDisplayer displayer,String filePath,String cachedDir)
	{
		mTxtCatalogDisplayer=displayer;
		mFilePathShowing=filePath;
		mCachedDirectory=cachedDir;
		mClearedByUser=false;
		mGenerationTried=false;
		mLoadTried=false;
		mDeletedByUser=false;
		
		return true;
	}
	
	/**
	 * A negative size falls back to the default and returns false; zero is accepted as given.
	 */
	public boolean initialize(TxtCatalogDisplayer display,String filePath,String cachedDir,int buffMemForStorage)
	{
		initialize(display,filePath,cachedDir);
		if(buffMemForStorage<0)
		{
			Log.w(TAG,"buff size must be positive! set to default size");
			mBuffMemorySize=DEFAULT_BUFF_MEM_SIZE;
			return false;
		}
		else
		{
			mBuffMemorySize=buffMemForStorage;
		}
		
		return true;
	}
	
	public boolean isCatalogFileExists()
	{
		File file=new File(getPathForLoading());
		
		return file.exists();
	}
	
	/** 目录变化了，即本次交互中目录已经被手动更改、重新生成或已成功加载;*/
	public boolean isCatalogChanged()
	{
		// Also true after a load that yielded a non-empty catalog, even if nothing was edited.
		return mGenerationTried||mClearedByUser||mDeletedByUser||isCatalogLoadedOK();
	}
	
	public boolean isCatalogLoadedOK()
	{
		// A load counts as successful only when it was attempted, ended with code 0 and produced
		// at least one element.
		return mLoadTried&&mLoadFlag==0
				&&getCatalogList()!=null&&!getCatalogList().isEmpty();
	}
	
	public boolean isCatalogReady()
	{
		return getCatalogList()!=null&&(getCatalogList().size()!=0);
	}
	
	public TxtCatalogElement getCatalogElementByOffset(long charPos)
	{
		// Builds a fresh binary-search finder on every call and returns null when it cannot be
		// initialized with the current catalog.
		LocationFinder finder=new LocationBinFinder();
		if(!finder.initialize(getCatalog()))
		{
			return null;
		}
		
		return finder.findElement(charPos);
	}
	
	public List<TxtCatalogElement> getCatalogList()
	{
		return mCatalog==null?null:mCatalog.getElements();
	}
	
	public TxtCatalog getCatalog()
	{
		return mCatalog;
	}
	
	public void generateCatalog(Context context,String txtFilePath)
	{
		// Marked before validation; a path that is not a regular file is only logged, and the task
		// is still started.
		mGenerationTried=true;
		File file=new File(txtFilePath);
		if(!file.isFile())
		{
			Log.e(TAG,"file path not right!");
		}
		
		TxtCatalogGenerationTask genTask=new TxtCatalogGenerationTask();
		if(!genTask.init(context, this))
		{
			Log.e(TAG,"failed to initialize catalog generation task.");
			return;
		}
		else
		{
			// Runs asynchronously, so the catalog is set later in postTxtCatalogGeneration, not by
			// the time this returns.
			genTask.execute(txtFilePath);
		}
		
		return;
	}
	
	public void clearOldData()
	{
		mClearedByUser=true;
		mLoadTried=false;
		mGenerationTried=false;
		// Forces isCatalogLoadedOK to false, and the deletion below makes the next load report the
		// missing-file code.
		mLoadFlag=-1;
		mCatalog=null;
		
		//删除目录文件
		String filePath=getPathForLoading();
		File file=new File(filePath);
		if(file.isFile())
		{
			file.delete();
		}
	}
	
	public void loadCatalog(Context context)
	{
		mLoadTried=true;

		if(mFilePathShowing==null)
		{
			Log.e(TAG,"null pointer ! file path showing"); 
			mLoadFlag=-1;
		}
		else
		{
			// Set to -1 so a loader that never calls back leaves a failure code instead of a stale
			// success.
			mLoadFlag=-1;//reset for check usage
			
			File file=new File(getStorageFilePath(mFilePathShowing));
			if(!file.exists()==true)
			{
				// A missing stored file yields code 2 and a null catalog. Because mLoadTried is
				// already true, shouldCatalogBeSavedWithoutAskingUser then returns true.
				mLoadFlag=2;
				mTxtCatalogDisplayer.showAfterLoading(mLoadFlag, null);
				return;
			}
			LoadingTxtCatalogTask loader=new LoadingTxtCatalogTask();
			if(!loader.init(this,context))
			{
				Log.e(TAG,"catalog loading task not initialized well.");
				return;
			}
			// The load is asynchronous; postLoading receives the catalog and the real code.
			loader.execute(mFilePathShowing);
		}
		
		return;
	}
	
	/** ignores negative sizes*/
	public void setBuffMemorySizeForSave(int buffCharCount)
	{
		if(buffCharCount>=0)
		{
			mBuffMemorySize=buffCharCount;
		}
	}
	
	public boolean shouldCatalogBeSavedWithoutAskingUser()
	{
		// Example: load attempted with code 2 and no generation gives true; load code 0 with
		// generation code 3 gives false.
		return (mLoadTried&&mLoadFlag==2)
				||(mGenerationTried&&mGeneratedFlag==0);
	}
	
	public boolean shouldAskWhetherToSaveCatalog()
	{
		// Asks only when a stored catalog was loaded first, a generation then ended with code 6,
		// and there is a non-empty catalog to keep.
		return mLoadTried&&mGenerationTried&&mGeneratedFlag==6
				&&mCatalog!=null&&mCatalog.getElements()!=null&&mCatalog.getElements().size()>0;
	}

	public void saveCatalog()
	{
		if(mCatalog==null||mCatalog.getElements()==null)
		{
			Log.w(TAG, "nothing to save!");
			return;
		}
		
		if(mCatalog.getFilePath()==null)
		{
			Log.w(TAG, "file path is empty.");
		}
		
		if(mCatalog.getCharactersSize()<=0)
		{
			Log.w(TAG, "file char size is 0.");
		}
		
		if(mFilePathShowing==null)
		{
			Log.e(TAG, "current file path is null! do not save.");
			return;
		}
		// The target is derived from the path of the file being shown, not from
		// mCatalog.getFilePath(); the two warnings above do not stop the save.
		String filePathForSaving=mFilePathShowing;
		String storageFilePath=createStorageFilePath(filePathForSaving);
		if(storageFilePath==null)
		{
			Log.e(TAG, "storage file path is null! do not save.");
			return;
		}
		File file=new File(storageFilePath);
		try 
		{
			// FileWriter replaces any existing content, so an earlier stored catalog is
			// overwritten.
			if(!file.exists())
			{
				file.createNewFile();
			}
			writeContentToFile(file,mBuffMemorySize,filePathForSaving);
		} 
		catch (FileNotFoundException e)
		{
			Log.e("I/O", e.toString());
		}
		catch (IOException e)
		{
			Log.e("I/O", e.toString());
		}
	}
	
	/** 删除chapterIndex(从0开始计)所指定的目录*/
	public boolean deleteCatalogElement(int chapterIndex)
	{
		if(!mCatalog.deleteElement(chapterIndex))
		{
			return false;
		}
		
		mDeletedByUser=true;
		return true;
	}
	
	public boolean isEmptyCatalog()
	{
		return mCatalog==null?true:mCatalog.isEmpty();
	}
	
	private void writeContentToFile(File file,int buffCharCount,String filePathName) throws IOException
	{
		// Writes, for example, root CatalogRecords Version="1", then FilePath, then CharSize, then
		// one CatalogNode per element holding Title and PosInChar.
		XmlSerializer xmlSerializer=Xml.newSerializer();
		FileWriter readWriter=new FileWriter(file);
		BufferedWriter bufWriter=new BufferedWriter(readWriter);
		
		xmlSerializer.setOutput(bufWriter);
		xmlSerializer.startDocument("UTF-8", true);
		xmlSerializer.startTag("", mCatalogRootTag);
		xmlSerializer.attribute("", "Version", "1");
			//record file path name
			xmlSerializer.startTag("", "FilePath");
			xmlSerializer.text(filePathName);
			xmlSerializer.endTag("", "FilePath");
			
			//record total char size
			xmlSerializer.startTag("", "CharSize");
			xmlSerializer.text(Long.toString(mCatalog.getCharactersSize()));
			xmlSerializer.endTag("", "CharSize");
			
			List<TxtCatalogElement> elements=mCatalog.getElements();
			int count=elements.size();
			
			for(int i=0;i<count;i++)
			{
				TxtCatalogElement element=elements.get(i);
				xmlSerializer.startTag("", "CatalogNode");
				
					xmlSerializer.startTag("", "Title");
					xmlSerializer.text(element.title);
					xmlSerializer.endTag("", "Title");
					
					xmlSerializer.startTag("", "PosInChar");
					xmlSerializer.text(String.valueOf(element.pos));
					xmlSerializer.endTag("", "PosInChar");
					
				xmlSerializer.endTag("", "CatalogNode");
			}
			
		xmlSerializer.endTag("", mCatalogRootTag);
		xmlSerializer.endDocument();
		// Closing the buffered writer flushes it; without this call the XML could stay in the
		// buffer.
		bufWriter.close();
	}
	
	private boolean createCatalogDirectoryIfNotExist()
	{
		File sddir;
		
		String directory=getCatalogDirectory();
		
		sddir=new File(directory);
		if(!sddir.exists())
        {
			sddir.mkdirs();
        }
		
		return sddir.exists();
	}
	
	private String getCatalogDirectory()
	{
		return mCachedDirectory+File.separator+SystemConfiguration.getInstance().getTxtCatalogFolderName();
	}
	
	private String createTxtCatalogFolderIfNotExist()
	{
		// Returns null only when the folder still does not exist after mkdirs.
		return !createCatalogDirectoryIfNotExist()?null:getCatalogDirectory();
	}
	
	/** for saving*/
	private String createStorageFilePath(String txtFilePath)
	{
		String filePath=null;
		
		String folder=createTxtCatalogFolderIfNotExist();
		if(folder==null)
		{
			return null;
		}
		
		
		String fileName=FileUtil.getUniqueFileName(txtFilePath);
		
		if(fileName.length()==0)
		{
			return null;
		}
		
		filePath=folder+File.separator+fileName+".xml";
		
		return filePath;
	}
	
	/** for loading*/
	private String getStorageFilePath(String txtFilePath)
	{
		String filePath=null;
		
		String folder=getCatalogDirectory();
		if(folder==null)
		{
			return null;
		}
		
		
		String fileName=FileUtil.getUniqueFileName(txtFilePath);
		
		if(fileName.length()==0)
		{
			return null;
		}
		
		filePath=folder+File.separator+fileName+".xml";
		
		return filePath;
	}
	
	@Override
	public String getPathForLoading()
	{
		return getStorageFilePath(mFilePathShowing);
	}
	
	@Override
	public void postLoading(int loadFlag, TxtCatalog catalog)
	{
		mLoadTried=true;
		mLoadFlag=loadFlag;
		mCatalog=catalog;
		if (mTxtCatalogDisplayer != null)
		{
			mTxtCatalogDisplayer.showAfterLoading(loadFlag, catalog);
		}
	}
	
	@Override
	public void postTxtCatalogGeneration(int generationFlag, TxtCatalog catalog)
	{
		mGenerationTried=true;
		mGeneratedFlag=generationFlag;
		mCatalog=catalog;
		if (mTxtCatalogDisplayer != null)
		{
			mTxtCatalogDisplayer.showAfterGeneration(generationFlag, mCatalog);
		}
	}
	/**
	 * Reads the load result code, returning true only after a load attempt that ended with code 1.
	 */
	public boolean isCancelledinLastGeneration()
	{
		return mLoadTried && mLoadFlag == 1;
	}

	public boolean isGenerationTried() {	
		return mGenerationTried;
	}
	
	public boolean isLoadingTried() {
		return mLoadTried;
	}
	
}
