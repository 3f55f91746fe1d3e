/*
 * Holds the fields parsed from a purchase trigger file, along with the numeric type and format
 * that are derived from the text fields. updateTypeByRightsIssuerURIType and
 * updateContentFormatByFileFormat turn the text into codes, and checkActionConsistency checks that
 * Type still agrees with RightsIssuerURIType. DownloadTask reads RightsIssuerURI and Request to
 * get a voucher, and ContentURI to find the content URL.
 */
package com.galvovex.apabi.download;

/**
 * 记录购买触发文件的动作
 *
 */
public final class TriggerInfo {
	
	/**
	 * Text forms compared case-insensitively with RightsIssuerURIType.
	 */
	public static final String BUY_TYPE_TEXT = "Buy";
	public static final String BORROW_TYPE_TEXT = "Borrow";
	public static final String BUYONTIME_TYPE_TEXT = "BuyOntime";
	/**
	 * ONLINE_TYPE has no text form and is assigned to any text that is not recognized.
	 */
	public static final int UNKNOW_TYPE = -1;
	public static final int BUY_TYPE = 1;
	public static final int BORROW_TYPE = 2;
	public static final int ONLINE_TYPE = 3;
	public static final int BUYONTIME_TYPE = 4;
	
	public static final String CEBX_FORMAT_TEXT = "CEBX";
	public static final String EPUB_FORMAT_TEXT = "EPUB";
	public static final String PDF_FORMAT_TEXT = "PDF";
	public static final int UNKNOW_FORMAT = -1;
	public static final int CEBX_FORMAT = 1;
	public static final int EPUB_FORMAT = 2;
	public static final int PDF_FORMAT = 3;
	
	public String ShopName = "";
	/**
	 * Raw request bytes sent with the voucher request to RightsIssuerURI.
	 */
	public byte[] Request;

	public int Type = BUY_TYPE;  // 这个是通过Trigger文件内容判别得到，并不是trigger文件中的项目名称
	public int ContentFormat = CEBX_FORMAT; // 默认为cebx格式 // 这个是通过Trigger文件内容判别得到，并不是trigger文件中的项目名称
	
	public String TrigerID = "";  // 触发ID
	public String RightsIssuerURI = "";  // 这个是判权的路径
	public String RightsIssuerURIType = ""; // 这个信息可以用来区分类型是 buy Borrow , OnLine
	public String FileFormat = "";	
	/**
	 * Semicolon-separated list; DownloadTask uses the first entry that starts with HTTP.
	 */
	public String ContentURI = "";  // 实际下载地址参数
	public String ROTipsID = "";
	
	public TriggerInfo(){
		
	}
	
	/** 是否有关联的metaIId */
	public String getMetaId()
	{
		return ROTipsID;
	}
	public boolean haveMetaId()
	{
		// True only for a non-null, non-empty ROTipsID.
		return (ROTipsID != null && ROTipsID.length() != 0);
	}
    
    /** 根据Type转换到RightsIssuerURIType字符串 */
    public static String getRightsIssuerURIType(int type)
    {
        // ONLINE_TYPE and unknown codes both give null, because they have no text form.
        String strType = null;
        switch(type){
        case BUY_TYPE:
            strType = TriggerInfo.BUY_TYPE_TEXT;
            break;
        case BORROW_TYPE:
            strType = TriggerInfo.BORROW_TYPE_TEXT;
            break;
        case BUYONTIME_TYPE:
            strType = TriggerInfo.BUYONTIME_TYPE_TEXT;
            break;
        }
        return strType;
    }   
    
    /** 根据RightsIssuerURIType更新Type变量 */
    public boolean updateTypeByRightsIssuerURIType()
    {
        boolean bTypeValid = false;
        // A null text leaves Type unchanged and returns false; unrecognized text sets ONLINE_TYPE
        // but still returns false, so "Online" gives Type 3 and false, while "borrow" gives
        // BORROW_TYPE and true.
        if(RightsIssuerURIType != null)
        {
            if(RightsIssuerURIType.equalsIgnoreCase(TriggerInfo.BUY_TYPE_TEXT))
            {
                Type = BUY_TYPE;
                bTypeValid = true;
            }else if(RightsIssuerURIType.equalsIgnoreCase(TriggerInfo.BORROW_TYPE_TEXT))
            {
                Type = BORROW_TYPE;
                bTypeValid = true;
            }else if(RightsIssuerURIType.equalsIgnoreCase(TriggerInfo.BUYONTIME_TYPE_TEXT))
            {
                Type = BUYONTIME_TYPE;
                bTypeValid = true;
            }
            else{
                Type = ONLINE_TYPE;  // 按在线处理
            }
        }
        return bTypeValid;
    }
  
    
    /** 根据FileFormat更新ContentFormat变量 */
    public boolean updateContentFormatByFileFormat()
    {
        boolean bRet = false;
        // A null FileFormat leaves ContentFormat unchanged; "ePub" gives EPUB_FORMAT and true,
        // while unrecognized text such as "TXT" gives UNKNOW_FORMAT and false.
        if(FileFormat != null)
        {
            if(FileFormat.equalsIgnoreCase(TriggerInfo.CEBX_FORMAT_TEXT))
            {
                ContentFormat = TriggerInfo.CEBX_FORMAT;
                bRet = true;
            }else if(FileFormat.equalsIgnoreCase(TriggerInfo.EPUB_FORMAT_TEXT))
            {
                ContentFormat = TriggerInfo.EPUB_FORMAT;
                bRet = true;
            }else if(FileFormat.equalsIgnoreCase(TriggerInfo.PDF_FORMAT_TEXT))
            {
                ContentFormat = TriggerInfo.PDF_FORMAT;
                bRet = true;
            }
            else{
                ContentFormat = TriggerInfo.UNKNOW_FORMAT;
            }
            
        }
        return bRet;
    }
    
    /** 检测查Trigger文件是否有正确的行为项目 */
    public boolean checkActionConsistency()
    {
        boolean bCheckPassed = false;
        if(RightsIssuerURIType != null)
        {
            // UNKNOW_TYPE and any other code match no case and fail; right after
            // updateTypeByRightsIssuerURIType, any non-null text passes.
            switch(Type) {
            case BUY_TYPE:
                bCheckPassed = RightsIssuerURIType.equalsIgnoreCase(TriggerInfo.BUY_TYPE_TEXT);
                break;
            case BORROW_TYPE:
                bCheckPassed = RightsIssuerURIType.equalsIgnoreCase(TriggerInfo.BORROW_TYPE_TEXT);
                break;
            case BUYONTIME_TYPE:
                bCheckPassed = RightsIssuerURIType.equalsIgnoreCase(TriggerInfo.BUYONTIME_TYPE_TEXT);
                break;
            case ONLINE_TYPE:
                bCheckPassed = true;
                break;
            }
        }
        
        return bCheckPassed;
    }
   
}
