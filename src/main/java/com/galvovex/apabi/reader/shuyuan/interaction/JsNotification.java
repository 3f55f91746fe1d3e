/*
 * Item queued by jsNotificationReceiver: either download progress for one meta ID or an exit
 * signal from the boolean constructor, which leaves progress at 0 and metaID null.
 */
package com.galvovex.apabi.reader.shuyuan.interaction;

public class JsNotification {
    private int progress;
    private String metaID;
    private boolean isExited;
    
    public JsNotification(int progress, String metaID) {
    	this.progress = progress;
    	this.metaID = metaID;
    	isExited = false;
    }
    
    public JsNotification(boolean isExited) {
    	this.isExited = isExited;
    }

    public int getProgress() {
        return progress;
    }

    public String getMetaID() {
        return metaID;
    }
    
    public boolean isExited() {
    	return isExited;
    }
}
