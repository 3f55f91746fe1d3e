/*
 * One shared first-in first-out queue of JsNotification objects: producers call addNotification,
 * and a consumer polls getNotification, which removes and returns the oldest entry, or null when
 * the queue is empty. Adding is gated by a flag that starts false, so notifications are dropped
 * until setCanAddNotify(true) is called. Every list access and flag write goes through one lock
 * object.
 */
package com.galvovex.apabi.reader.shuyuan.interaction;

import java.util.ArrayList;

public class jsNotificationReceiver {
	
	private static jsNotificationReceiver instance;
	
	private ArrayList<JsNotification> notificationList;
	
	private Object lock;
	private boolean isCanAddNotify;
	
    public jsNotificationReceiver() {
        notificationList = new ArrayList<JsNotification>();
        lock = new Object();
        isCanAddNotify = false;
    }
    
    public static jsNotificationReceiver getInstance() {
    	if(instance == null) {
    		instance = new jsNotificationReceiver();
    	}
    	
    	return instance;
    }
    
    public void addNotification(JsNotification notify) {
		synchronized (lock) {
			// The flag is read inside the lock, so once setCanAddNotify(false) returns no further
			// item gets in; null items are ignored.
			if(isCanAddNotify()) {
				if(notify != null) {
					notificationList.add(notify);
				}
			}
		}
    }
    
    public boolean isCanAddNotify() {
    	return isCanAddNotify;
    }
    
    public void setCanAddNotify(boolean isRunning) {
    	synchronized (lock) {
    		this.isCanAddNotify = isRunning;
		}
    }
    
    public JsNotification getNotification() {
    	synchronized (lock) {
			if(notificationList == null || notificationList.size() == 0) {
				return null;
			}
			
			JsNotification notification = notificationList.get(0);
			// Taking index 0 keeps first-in first-out order.
			notificationList.remove(0);
			
			return notification;
		}
    }

	/**
	 * Returns false when there was nothing to clear and true when entries were discarded.
	 */
	public boolean removeAllNotification() {
		synchronized (lock) {
			if(notificationList == null || notificationList.size() == 0) {
				return false;
			} else {
				notificationList.clear();
				return true;
			}
		}
	}
}
