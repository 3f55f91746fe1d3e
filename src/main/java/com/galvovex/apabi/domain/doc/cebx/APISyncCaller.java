/*
 * Funnels initialisation, initialised-check and teardown of a CEBXFileWrapper through one static
 * lock, so these three calls never run concurrently from different threads.
 */
package com.galvovex.apabi.domain.doc.cebx;

import com.galvovex.cebxkit.CEBXFileWrapper;

public final class APISyncCaller {
	/**
	 * Shared by every instance and every wrapper, so calls on different documents also wait on
	 * each other.
	 */
	private static Object mLock = new Object();
	public static boolean isInitialized(CEBXFileWrapper ds){
		synchronized(mLock){
			return ds.IsInitialized();
		}
	}
	public static boolean init(CEBXFileWrapper ds, String resDirPath,
			String memorryDirPath){
		synchronized(mLock){
			return KernelCalls.init(ds, resDirPath, memorryDirPath);
		}
	}
	public static boolean unInit(CEBXFileWrapper ds){
		synchronized(mLock){
			return ds.Destroy();
		}
	}
}
