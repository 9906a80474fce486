// Stand-in for the 360 game SDK: the callback that Matrix answers with its JSON reply.
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
	public void onFinished(String data);
}
