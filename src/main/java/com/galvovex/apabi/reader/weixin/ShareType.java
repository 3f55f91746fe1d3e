/*
 * Share targets with fixed ints; findShareType maps 0 or 1 back to its constant and returns null
 * for any other value.
 */
package com.galvovex.apabi.reader.weixin;

public enum ShareType {
	ShareToFriend(0),ShareToGroup(1);
	
	private ShareType(int value) {
		this.value = value;
	}
	
	private int value = 0;
	
	public int getValue() {
		return value;
	}
	
	public static ShareType findShareType(int i) {
		for (ShareType shareType : ShareType.values()) {
			if (shareType.getValue() == i) {
				return shareType;
			}
		}
		
		return null;
	}
}
