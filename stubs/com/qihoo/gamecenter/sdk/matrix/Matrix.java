// Stand-in for the 360 game SDK's Matrix (sign-in, pay, quit, WeChat): it shows no screen. It keeps
// what it was given and answers a callback, on the main looper, with the reply that a test's own
// call set for the intent's function_code; else the player closed it: cancelled, so not signed in
// and unpaid. Replies are JSON: error_code 0 done, -1 cancelled, any other failed; error_msg.
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.HashMap;

public class Matrix {
	private static final String CANCEL = "{\"error_code\":-1,\"error_msg\":\"cancel\"}";
	private static final HashMap<Integer, String> sReplies = new HashMap<Integer, String>();
	private static int sFlag;
	private static Activity sActivity;
	private static Intent sLastIntent;

	public static void setFlag(int flag) {
		sFlag = flag;
	}

	public static void init(Activity activity) {
		sActivity = activity;
	}

	public static void destroy(Context context) {
		sActivity = null;
	}

	public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
		execute(context, intent, callback);
	}

	public static void execute(Context context, Intent intent, final IDispatcherCallback callback) {
		sLastIntent = intent;
		if (callback == null) {
			return;
		}
		String reply = sReplies.get(intent.getIntExtra("function_code", 0));
		final String data = reply == null ? CANCEL : reply;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onFinished(data);
			}
		});
	}

	/** A test's own call: the reply for a function_code, or null for the default cancel. */
	public static void setReply(int functionCode, String reply) {
		if (reply == null) {
			sReplies.remove(functionCode);
		} else {
			sReplies.put(functionCode, reply);
		}
	}

	public static int getFlag() {
		return sFlag;
	}

	public static Activity getActivity() {
		return sActivity;
	}

	public static Intent getLastIntent() {
		return sLastIntent;
	}
}
