/*
 * Keeps the reader's account data (Apabi ID, its password and token, and the Shuyuan organization,
 * user id, password and token) in a ShuyuanKeyStoreUtil under fixed string keys. The cloud-sync
 * tasks read and write it through the instance held by ReaderDataEntry. Token validity is judged
 * from two stored values: the token must be non-empty, and its saved access time must be at most
 * one day old. saveTimeToken is the only method that writes that access time, so it must be used
 * whenever a fresh token comes back from sign-in.
 */
package com.galvovex.apabi.reader.view.apabiid;

import android.util.Log;

import com.galvovex.apabi.util.ShuyuanKeyStoreUtil;

import java.util.Calendar;

/**
 * 此类主要是维护用户登录所需要必需的信息，包括用户的apabiid信息，
 * 云同步服务Token, 书源Token等.
 */
public class AccountAssistant
{

    /**
     * Backing store for every value this class handles; each getter and setter pair only works if
     * both sides use the same literal key.
     */
    private ShuyuanKeyStoreUtil storeUtil;

    /**
     * One day in seconds (24 * 60 * 60 = 86400). It is compared with the gap between now and the
     * stored token access time.
     */
    private final static int APABIIDTOKEN_OVERDUE = 24 * 60 * 60;

    private final static String AGENT_VALUE = "usp.edu.android.client";

    public AccountAssistant(ShuyuanKeyStoreUtil util)
    {
        storeUtil = util;
    }

    /**
     * The argument is only checked for emptiness and is never compared with the stored token; the
     * age check always uses the stored access time.
     */
    public boolean isApabiidTokenValid(String apabiidToken)
    {
        if (isInvalid(apabiidToken) || isApabiidTokenOverdue())
            return false;

        return true;
    }

    public boolean isApabiidTokenValid()
    {
        String token = getApabiidToken();
        return isApabiidTokenValid(token);
    }

    /**
     * Returns whole seconds since the epoch, cut to int, in the same units that saveTimeToken
     * stores.
     */
    private int getCurrentSecods()
    {
        int curTime = (int)(Calendar.getInstance().getTimeInMillis() / 1000);
        return curTime;
    }

    private boolean isApabiidTokenOverdue()
    {
        int lastTime = getApabiidTokenAccessTime();
        int curTime = getCurrentSecods();

        // For example, saved at 1000 and now 87401 gives a gap of 86401 > 86400, so the token is
        // overdue; a gap of exactly 86400 still counts as fresh.
        if (curTime - lastTime > APABIIDTOKEN_OVERDUE)
            return true;

        return false;
    }

    /**
     * ensureToken calls this before it signs in again. The agent is a constant, so in practice
     * only the stored id and password decide the result.
     */
    public boolean isApabiidAccountValid()
    {
        String apabiid = getApabiid();
        String apabiidPwd = getApabiidPwd();
        String agent = getAgent();

        if (isInvalid(apabiid) || isInvalid(apabiidPwd) || isInvalid(agent))
            return false;

        return true;
    }

    public boolean isApabiidValid()
    {
        String apabiid = getApabiid();

        if (isInvalid(apabiid))
            return false;

        return true;
    }

    // 获取ApabiidToken
    public String getApabiidToken()
    {
        return storeUtil.getString("ApabiidToken");
    }

    // 获取Apabiid账号
    public String getApabiid()
    {
        return storeUtil.getString("ApabiID");
    }

    // 获取Apabiid账号密码
    public String getApabiidPwd()
    {
        return storeUtil.getString("ApabiidPwd");
    }

    // 获取上一次下载时间
    public String getLastServerStamp(String metaID)
    {
        // Per-document key, e.g. metaID "abc" gives "abc_LastServerTimeStamp".
        String key = new StringBuilder().append(metaID).append("_").append(
                "LastServerTimeStamp").toString();
        String lastTimeStamp = storeUtil.getString(key);
        Log.e("LoadTimeStamp", "key = " + key + ", timeStamp = " + lastTimeStamp);
        // A missing stamp falls back to the epoch string, so download always gets the non-empty
        // stamp it requires.
        if (lastTimeStamp == null || lastTimeStamp.length() == 0)
        {
            lastTimeStamp = "1970-01-01T00:00:00";
        }
        return lastTimeStamp;
    }

    private int getApabiidTokenAccessTime()
    {
        return storeUtil.getInteger("ApabiidTokenLastAccessTime");
    }

    public String getAgent()
    {
        return AGENT_VALUE;
    }

    public String getOrganization()
    {
        return storeUtil.getString("Organization");
    }

    // 获取书源账号(用户注册时自己填写的)
    public String getShuyuanUserId()
    {
        return storeUtil.getString("UserID");
    }

    // 获取书源密码
    public String getShuyuanPwd()
    {
        return storeUtil.getString("Password");
    }

    public void saveOrganization(String org)
    {
        storeUtil.putString("Organization", org);
    }

    public void saveShuyuanUserid(String userId)
    {
        storeUtil.putString("UserID", userId);
    }

    public void saveShuyuanToken(String schoolToken)
    {
        storeUtil.putString("Token", schoolToken);
    }

    public void saveShuyuanPwd(String pwd)
    {
        storeUtil.putString("Password", pwd);
    }

    public void saveApabiid(String apabiid)
    {
        storeUtil.putString("ApabiID", apabiid);
    }

    public void saveApabiidPwd(String apabiidPwd)
    {
        storeUtil.putString("ApabiidPwd", apabiidPwd);
    }
    
    private boolean isInvalid(String str)
    {
        if(str == null || str.length() == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Writes the token alone and leaves the access time alone, so the one-day age is still counted
     * from the last saveTimeToken call.
     */
    public void saveToken(String token)
    {
        storeUtil.putString("ApabiidToken", token);
    }

    /**
     * Stores the token together with the current epoch seconds; isApabiidTokenValid depends on
     * this pair being written together.
     */
    public void saveTimeToken(String token)
    {
        storeUtil.putString("ApabiidToken", token);
        int lastTime = (int)(Calendar.getInstance().getTimeInMillis() / 1000);
        storeUtil.putInteger("ApabiidTokenLastAccessTime", lastTime);
    }

}
