/*
 * Keeps a registry of download tasks, looked up by task type and a case-insensitive download ID.
 * Adding and removing lock on the list, but the loops in delDownloadTask and getDownloadTask read
 * it without holding that lock. The DWONLOADTASK constants are the type values the lookups compare
 * against getTaskType.
 */
package com.galvovex.apabi.download;

import android.util.Log;

import java.util.ArrayList;

public final class DownloadCenter {

    public static final int DWONLOADTASK_NULL = 0;
    public static final int DWONLOADTASK_FANSHU = 1;
    public static final int DWONLOADTASK_APABI = 2;
    public static final int DWONLOADTASK_WAREHOUSE = 3;
    public static final int DOLOADTASK_LOCAL=4;

    public DownloadCenter() {
        mDownloadTasks = new ArrayList<DownloadTask>();
    }

    /**
     * Null tasks are skipped, duplicates are allowed, and the result is always true.
     */
    public boolean addDownloadTask(DownloadTask downloadTask) {
        if (downloadTask != null) {
            try {
                synchronized (mDownloadTasks) {
                    mDownloadTasks.add(downloadTask);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return true;
    }

    /**
     * Only the first matching task is removed. A null id throws NullPointerException once a
     * non-null task is reached.
     */
    public void delDownloadTask(int taskType, String id) {
        DownloadTask task = null;
        for (int i = 0; i < mDownloadTasks.size(); i++) {
            task = mDownloadTasks.get(i);
            if (task == null || task.getTaskType() != taskType || !id.equalsIgnoreCase(task.getDownloadID())) {
                continue;
            }

            try {
                synchronized (mDownloadTasks) {
                    mDownloadTasks.remove(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }
    }

    /**
     * Returns the first match, or null. The logging reads task fields before the null check, so a
     * null entry in the list throws here.
     */
    public DownloadTask getDownloadTask(int taskType, String id) {
        DownloadTask task = null;
        for (int i = 0; i < mDownloadTasks.size(); i++) {
            task = mDownloadTasks.get(i);

            Log.e("getDownloadTask", "--->(in)");
			Log.e("getDownloadTask", "downloadID = " + task.getDownloadID());
			Log.e("getDownloadTask", "downloadID = " + task.getTaskType());
			Log.e("getDownloadTask", "--->(out)");

			if(task != null && task.getTaskType() == taskType && id.equalsIgnoreCase(task.getDownloadID()) ){
				return task;
			}

        }

        return null;
    }

    public int getDownloadTaskSize() {
        if (mDownloadTasks == null) {
            return -1;
        }
        
        return mDownloadTasks.size();
    }

    // private stuff
    private ArrayList<DownloadTask> mDownloadTasks = null;
    
}
