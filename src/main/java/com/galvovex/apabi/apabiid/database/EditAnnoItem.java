/*
 * Carries one annotation edit as public string fields grouped by annotation kind; the id, type
 * name and edit flag go to EditItem, which derives their integer codes.
 */
package com.galvovex.apabi.apabiid.database;

public class EditAnnoItem extends EditItem {
	public EditAnnoItem(int annoID, String annoType, String editFlag) {
		super(annoID, annoType, editFlag);
	}

	// 公用
	public String lastModeTime;
	/**
	 * The groups below line up with the table tags in EditAnnoTag; every field starts as null
	 * until the caller sets it.
	 */
	public String color;
	public String position;

	// 下划线 删除线 高亮
	public String startPageNum;
	public String startParaIndex;
	public String startElemIndex;
	public String startPos;
	public String endPageNum;
	public String endParaIndex;
	public String endElemIndex;
	public String endPos;
	public String startObjID;
	public String startObjElemIndex;
	public String endObjID;
	public String endObjElemIndex;
	public String startPosFill;
	public String startPosFillColor;
	public String startPosStyle;
	public String endPosFill;
	public String endPosFillColor;
	public String endPosStyle;

	// 附注
	public String pageNum;
	public String paraIndex;
	public String elemIndex;
	public String createTime;
	public String content;
	public String author;

	// 手绘 矩形 椭圆 多边形
	public String points;
	public String boundary;
	public String width;
	public String style;
	public String fill;
	public String fillColor;
}
