/*
 * Base record of one annotation edit: it keeps the annotation id, type name and edit flag as
 * given, and in the constructor turns the two strings into EditAnnoEnum codes, which the int
 * getters then return.
 */
package com.galvovex.apabi.apabiid.database;

public class EditItem {
	private int annoID;
	private String annoType;
	private String editFlag;

	private int annoTypeEnum;
	private int editFlagEnum;

	public EditItem(int annoID, String annoType, String editFlag) {
		this.annoID = annoID;
		this.annoType = annoType;
		this.editFlag = editFlag;

		annoTypeEnum = getAnnoTypeEnum(annoType);
		editFlagEnum = getEditFlagEnum(editFlag);
	}

	public int getAnnoID() {
		return annoID;
	}

	public String getAnnoType() {
		return annoType;
	}

	public String getEditFlag() {
		return editFlag;
	}

	/**
	 * Only the string changes; getEditFlagEnum() keeps the code derived in the constructor.
	 */
	public void modifyEditFlag(String editFlag) {
		this.editFlag = editFlag;
	}

	// 只识别高亮、删除线、下划线、书签、附注，其余按未知处理
	private int getAnnoTypeEnum(String annoType) {
		// Matching ignores case: "underline" gives ANNOTYPE_UNDERLINE (1), while null, "Highlight"
		// and unlisted names such as "Ellipse" keep ANNOTYPE_UNKNOWN.
		int type = EditAnnoEnum.ANNOTYPE_UNKNOWN;

		if (annoType != null && !annoType.equalsIgnoreCase(EditAnnoTag.ANNO_TYPE_HIGHTlIGHT)) {
			if (annoType.equalsIgnoreCase(EditAnnoTag.ANNO_TYPE_DELETELINE))
				type = EditAnnoEnum.ANNOTYPE_DELETELINE;
			else if (annoType.equalsIgnoreCase(EditAnnoTag.ANNO_TYPE_UNDERLINE))
				type = EditAnnoEnum.ANNOTYPE_UNDERLINE;
			else if (annoType.equalsIgnoreCase(EditAnnoTag.ANNO_TYPE_BOOKMARK))
				type = EditAnnoEnum.ANNOTYPE_BOOKMARK;
			else if (annoType.equalsIgnoreCase(EditAnnoTag.ANNO_TYPE_NOTE))
				type = EditAnnoEnum.ANNOTYPE_NOTE;
		}

		return type;
	}

	private int getEditFlagEnum(String editFlag){
		// Matching ignores case: "delete" gives EDITFLAG_DELETE (1); null or any other text such
		// as "Remove" gives EDITFLAG_ERROR (-1).
		int flag = EditAnnoEnum.EDITFLAG_ERROR;

		if (editFlag != null) {
			if (editFlag.equalsIgnoreCase(EditAnnoTag.EDIT_FLAG_ADD))
				flag = EditAnnoEnum.EDITFLAG_ADD;
			else if (editFlag.equalsIgnoreCase(EditAnnoTag.EDIT_FLAG_DELETE))
				flag = EditAnnoEnum.EDITFLAG_DELETE;
			else if (editFlag.equalsIgnoreCase(EditAnnoTag.EDIT_FLAG_UPDATE))
				flag = EditAnnoEnum.EDITFLAG_UPDATE;
		}

		return flag;
	}
	
	public int getAnnoTypeEnum() {
		return annoTypeEnum;
	}

	public int getEditFlagEnum() {
		return editFlagEnum;
	}
}
