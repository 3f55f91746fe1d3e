/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.modelbase): base of the requests exchanged
 * with the WeChat app.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	public String transaction;

	public abstract int getType();
}
