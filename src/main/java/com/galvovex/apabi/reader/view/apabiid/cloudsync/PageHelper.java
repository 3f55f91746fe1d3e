package com.galvovex.apabi.reader.view.apabiid.cloudsync;

import com.galvovex.apabi.domain.readingdata.ProgressInfo;

/*
 * 进行页面切换/刷新的工具接口
 */
public interface PageHelper {

	/*
	 * 跳转到指定页码对应的位置
	 */
	public void gotoProgressPage(int pageNum);

	/*
	 * 刷新当前页面
	 */
	public void refreshPage();
	
	/*
	 * 获取当前的progressinfo
	 */
	public void getCurProgressInfo(ProgressInfo progressInfo);
}
