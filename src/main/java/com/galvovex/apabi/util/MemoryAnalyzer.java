/*
 * Logs, in kilobytes, the Java heap in use against its limit and the native heap allocated.
 */
package com.galvovex.apabi.util;

/**
 * Logs how much memory the Java heap and the native heap use at a point of interest.
 */
public final class MemoryAnalyzer {
	private static final String tag = "MemoryAnalyzer";

	private MemoryAnalyzer() {
	}

	public static void markCurrentQty() {
		Runtime rt = Runtime.getRuntime();
		// Reserved minus free heap; dividing by 1024 truncates, so 1500 bytes log as 1K.
		long javaUsed = (rt.totalMemory() - rt.freeMemory()) / 1024;
		long nativeUsed = android.os.Debug.getNativeHeapAllocatedSize() / 1024;
		ReaderLog.p(tag, "java heap used " + javaUsed + "K of " + rt.maxMemory() / 1024
				+ "K, native heap used " + nativeUsed + "K");
	}
}
