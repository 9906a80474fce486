/*
 * Receives one outcome of a user-info fetch: the data, a failure message, or a cancel.
 */
package com.qihoo.gamecenter.sdk.demosp.utils;

public interface QihooUserInfoListener
{
	public void onGotUserInfo(QihooUserInfo userInfo);
	public void onGotUserInfoFailed(String msg);
	public void onGotUserInfoCanceled();
}
