/*
 * Holds a shared list of pending cloud-sync tasks that can be added and then found or removed by
 * task type and document id. The type constants range from 0 to 5, and lookups reject any type
 * outside that range. Adding and removing lock the list, but the lookup loops read it without a
 * lock.
 */
package com.galvovex.apabi.reader.view.apabiid.cloudsync;

import java.util.ArrayList;

/**
 * 此类用来维护Apabiid云同步任务
 */
public final class ApabiidTaskCenter
{
    // 	打开文档
    public final static int APABIIDTASK_OPENDOC = 0; 
    // 点击同步
    public final static int    APABIIDTASK_CLICKSYNC = 1;           
    // 登录同步
    public final static int    APBIIDTASK_LOGINSYNC = 2;    
    // 上传
    public final static int    APABIIDTASK_UPLOAD = 3;        
    // 关闭文档
    public final static int APABIIDTASK_CLOSEDOC = 4;     
    // 云同步任务
    public final static int    APABIIDTASK_CLOUDSYNC = 5;            

    /**
     * Shared task list; callers should go through the add, delete and get methods rather than
     * touch it directly.
     */
    private ArrayList<CloudSyncTask> apabiidTasks = new ArrayList<CloudSyncTask>();

    public ApabiidTaskCenter(){}

    // 添加任务
    public boolean addCloudSyncTask(CloudSyncTask newObj)
    {
        if (newObj != null)
        {
            try
            {
                synchronized (apabiidTasks)
                {
                    apabiidTasks.add(newObj);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Returns true even when newObj is null or the add threw an exception.
        return true;
    }

    // 删除任务
    public void delCloudSyncTask(int taskType, String metaId)
    {
        // Only types from APABIIDTASK_OPENDOC (0) to APABIIDTASK_CLOUDSYNC (5) are accepted; an
        // empty or null metaId also returns early.
        if (metaId == null || metaId.length() == 0 
                || taskType > APABIIDTASK_CLOUDSYNC || taskType < APABIIDTASK_OPENDOC)
        {
            return;
        }

        // Only the first task that matches is removed, and metaId is compared without regard to
        // case, so "ABC" matches "abc".
        for (int i = 0; i < apabiidTasks.size(); i++)
        {
            CloudSyncTask curTask = apabiidTasks.get(i);
            if (curTask != null && curTask.getTaskType() == taskType 
                    && metaId.equalsIgnoreCase(curTask.getMetaID()))
            {
                try
                {
                    synchronized (apabiidTasks)
                    {
                        apabiidTasks.remove(i);
                    }
                    return ;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return ;
                }
            }
        }
    }

    // 获取任务
    public CloudSyncTask getCloudSyncTask(int taskType, String metaId)
    {
        if (metaId == null || metaId.length() == 0 
                || taskType > APABIIDTASK_CLOUDSYNC || taskType < APABIIDTASK_OPENDOC)
        {
            return null;
        }

        for (int i = 0; i < apabiidTasks.size(); i++)
        {
            CloudSyncTask curTask = apabiidTasks.get(i);
            // Same matching rule as delCloudSyncTask: type must be equal and metaId is compared
            // ignoring case; the first match wins.
            if (curTask != null && curTask.getTaskType() == taskType 
                    && metaId.equalsIgnoreCase(curTask.getMetaID()))
            {
                return curTask;
            }
        }

        return null;
    }

    /**
     * The -1 branch is taken only if the list is null.
     */
    public int getCloudSyncTaskSize()
    {
        if (apabiidTasks == null)
        {
            return -1;
        }

        return apabiidTasks.size();
    }

}
