/*
 * Keeps two spare page wrappers, one for the next page and one for the previous, and renders them
 * in background tasks. A page turn can then take over a finished drawing result instead of
 * rendering on demand. On each turn there are three outcomes. If the spare is idle and its
 * position matches, its result moves into the target and the spare is prepared again. If the spare
 * is still rendering, nothing is drawn. Otherwise the target renders synchronously and the spare
 * is re-primed. init must run first, because both draw methods dereference the spare holders.
 */
package com.galvovex.apabi.reader.view;

import com.galvovex.apabi.reader.view.common.PagePosInfo;
import com.galvovex.apabi.reader.view.reusable.BackgroundTask;
import com.galvovex.apabi.reader.view.reusable.OnBackGroundTask;
import com.galvovex.apabi.util.ReaderLog;

/**
 * This class execute background tasks which concern about parsing and rendering.
 */
public class ViewAyncDrawer {
	/**
	 * Pairs a spare wrapper with a flag that is true while its background preparation is in
	 * flight.
	 */
	private static class PageInfo {
		PageViewWrapper cachedPage = null;
		
		boolean isInRunning = false;
	}
	

	private PageInfo mCachedNextPage = null;

	private PageInfo mCachedPrevPage = null; 

	private final String TAG = "TXTViewAyncDrawer";	
	
	public ViewAyncDrawer() {
	}
	
	public void init(PageViewWrapper prePage, PageViewWrapper nextPage) {
		mCachedNextPage = new PageInfo();
		mCachedNextPage.cachedPage = nextPage;
		mCachedPrevPage = new PageInfo();
		mCachedPrevPage.cachedPage = prePage;
	}

	public void refresh() {
	}
		
	public void drawNextPage(PagePosInfo startPos, PageViewWrapper pageView) {
		// The target must differ from the spare, since a cache hit copies the spare's result into
		// the target. A matching pair is logged and left undrawn.
		if(mCachedNextPage.cachedPage == pageView){
			ReaderLog.e(TAG, "Illegal state error.");
			return;
		}
		
		boolean isInRunning = mCachedNextPage.isInRunning;
		
		boolean startEqStart = false;
		if(mCachedNextPage.cachedPage != null){
			startEqStart = startPos.isEqualStart(mCachedNextPage.cachedPage.getStartPosInfo());
		}		
		
		// Short-circuit order matters: the drawing result is moved only when the spare is idle and
		// starts where the requested page starts. After a hit, the spare is repositioned from its
		// own start and rendered again in the background.
		if (!isInRunning && startEqStart && drawFuturePageWhenReady(mCachedNextPage, pageView)){
			PagePosInfo curOffset = mCachedNextPage.cachedPage.getStartPosInfo();
			mCachedNextPage.cachedPage.setPosForFlipNext(curOffset);
			prepareNextPage(mCachedNextPage);
		}else if(isInRunning){
			// While the spare is still rendering, this turn leaves the target unchanged.
			ReaderLog.t(TAG, "drawNextPage", "bad luck, the next page is being rendered!");
		}else{
			// On a miss, or when the result transfer fails, the target renders on this thread. The
			// spare is then positioned from the target's start and prepared in the background.
			drawNextPageSyncly(startPos, pageView);
			
			PagePosInfo currentOffset = pageView.getStartPosInfo();

			mCachedNextPage.cachedPage.setPosForFlipNext(currentOffset);			
			prepareNextPage(mCachedNextPage);
			ReaderLog.t(TAG, "drawNextPage", "draw the current page syncly, and prepare the next page.");
		}
	}
    
	public void drawPrevPage(PagePosInfo curEndPos, PageViewWrapper target) {
		if(mCachedPrevPage.cachedPage == target){
			ReaderLog.e(TAG, "Illegal state error.");
			return;
		}
		
		boolean isInRunning = mCachedPrevPage.isInRunning;
		boolean endEqEnd = false;
		if(mCachedPrevPage.cachedPage != null) {
			endEqEnd = curEndPos.isEqualEnd(mCachedPrevPage.cachedPage.getEndPosInfo());
		}
        
		// Same scheme as drawNextPage, except a hit requires the spare to end where the requested
		// page ends.
		if (!isInRunning && endEqEnd && drawFuturePageWhenReady(mCachedPrevPage, target)){
			preparePrevPage(mCachedPrevPage);
		}else if (isInRunning){
			ReaderLog.t(TAG, "drawPrevPage", "bad luck, the previous page is being rendered!");
		}else {
			drawPrevPageSyncly(curEndPos, target);
			
			// The spare is positioned relative to the freshly drawn target before its background
			// preparation starts.
			mCachedPrevPage.cachedPage.setPosForFlipPrev(target);
			preparePrevPage(mCachedPrevPage);
			ReaderLog.t(TAG, "drawPrevPage", "draw the current page syncly, and prepare the previous page.");
		}
	}	
	
	private boolean drawFuturePageWhenReady(PageInfo futurePageInfo, PageViewWrapper target){
		ReaderLog.t(TAG, "drawFuturePage", "Future page is ready, terrific!");
		
		if(futurePageInfo.cachedPage == null){
			ReaderLog.e(TAG, "program error");
			return false;
		}

		PageViewWrapper srcPage = futurePageInfo.cachedPage;		
		// Returning false when the target rejects the result sends the caller down its synchronous
		// path; flushForRender on the source runs only after a successful transfer.
		boolean drawn = target.setDrawingResult(srcPage.getDrawingResult());
		if(!drawn) return false;
		
		srcPage.flushForRender();
		return true;
	}
	
	private boolean drawPrevPageSyncly(PagePosInfo targetCurrentOffset, PageViewWrapper pageView){
		// The wrapper is positioned relative to itself, then previous-page data is prepared unless
		// it is already at the beginning. Returns whether data was prepared.
		pageView.setPosForFlipPrev(pageView);
		if(!pageView.isBegin()) {
			pageView.preparePrevPageData();
			return true;
		}
		
		return false;
	}
		
	private boolean drawNextPageSyncly(PagePosInfo startPosInfo, PageViewWrapper pageView){
		// Positions the wrapper from startPosInfo, then prepares next-page data unless it is at
		// the end. Returns whether data was prepared.
		pageView.setPosForFlipPrev(startPosInfo);

		if(!pageView.isEnd()){
			pageView.prepareNextPageData();
			return true;
		}
		
		return false;
	}	


	private void prepareNextPage(final PageInfo futurePageInfo) {
	    final PageViewWrapper dstPage = futurePageInfo.cachedPage;		
	    
	    if(dstPage == null){
		    ReaderLog.e(TAG, "input error");
		    return;
	    }
	    
	    BackgroundTask bgTask = new BackgroundTask();
	    OnBackGroundTask task = new OnBackGroundTask() {
		
		@Override
		public Integer onBackgroundRunning() {
		    // The holder's page is read again on the worker, and a null page gives -1.
		    if(futurePageInfo.cachedPage == null){
			return -1;
		    }
		    
		    return futurePageInfo.cachedPage.prepareNextPageData()? 0 : -1;
		}
		
		@Override
		public void onPostExecute(Integer drawResult) {
		    // The 0 or -1 result is not inspected; completion only clears the busy flag so later
		    // turns can use the spare.
		    futurePageInfo.isInRunning =  false;
		}
	    };

	    // The flag is set before execute, so a turn that arrives before the task finishes sees the
	    // spare as busy.
	    futurePageInfo.isInRunning = true;
	    bgTask.init(task);
	    bgTask.execute();
	}
	
	private void preparePrevPage(final PageInfo futurePageInfo) {
	    final PageViewWrapper dstPage = futurePageInfo.cachedPage;
	    
	    if(dstPage == null){
		ReaderLog.e(TAG, "input error");
		return;
	    }
        
	    BackgroundTask bgTask = new BackgroundTask();
	    OnBackGroundTask task = new OnBackGroundTask() {
		
		@Override
		public Integer onBackgroundRunning() {
		    if(futurePageInfo.cachedPage == null){
			return -1;
		    }
		    
		    return futurePageInfo.cachedPage.preparePrevPageData()? 0 : -1;
		}
		
		@Override
		public void onPostExecute(Integer drawResult) {
		    futurePageInfo.isInRunning =  false;
		}
	    };
        
	    // As in prepareNextPage, the spare is marked busy before the task starts.
	    futurePageInfo.isInRunning = true;
	    bgTask.init(task);
	    bgTask.execute();
	}	
}
