/*
 * Turns an access token into a QihooUserInfo. doRequest reads the endpoint from the app's manifest
 * meta-data, runs a blocking GET on a new thread, and posts the reply to the main looper, where
 * onReply makes exactly one listener call. doCancel only sets a flag that onReply checks, so the
 * request still runs to completion and the cancel is reported when the reply arrives.
 */
package com.qihoo.gamecenter.sdk.demosp.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.zentedex.framework.WebUtils;

import org.json.JSONException;

/**
 * Fetches the user's info for an access token, off the main thread, from the sign-in service's
 * user-info endpoint (the QIHOO_USER_INFO_URL meta-data), and answers the listener on the main thread.
 */
public class QihooUserInfoTask
{
	private volatile boolean mIsCanceled = false;

	public void doRequest(Context context, final String accessToken, final QihooUserInfoListener listener)
	{
		final String url;
		try
		{
			url = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("QIHOO_USER_INFO_URL");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// This failure is reported synchronously, before any thread starts, so the listener
			// can be called while doRequest is still running.
			listener.onGotUserInfoFailed(e.toString());
			return;
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread()
		{
			@Override
			public void run()
			{
				// The HTTP call runs on this worker thread; only its result is posted back,
				// through the handler bound to the main looper.
				final String reply = WebUtils.http(url + "?access_token=" + accessToken, "GET", null);
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						onReply(reply, listener);
					}
				});
			}
		}.start();
	}

	private void onReply(String reply, QihooUserInfoListener listener)
	{
		// The flag is checked first, so a cancel wins even over a good reply.
		if (mIsCanceled)
		{
			listener.onGotUserInfoCanceled();
			return;
		}
		QihooUserInfo userInfo = null;
		// A reply such as "200||{"id":"360001",...}" is parsed from what follows the
		// five-character prefix. Any other reply, for example one starting "-1||", is passed whole
		// to onGotUserInfoFailed.
		if (reply.startsWith("200||"))
		{
			try
			{
				userInfo = new QihooUserInfo(reply.substring(5));
			}
			catch (JSONException e)
			{
				// no id: reported as failed below
			}
		}
		if (userInfo == null)
		{
			listener.onGotUserInfoFailed(reply);
		}
		else
		{
			listener.onGotUserInfo(userInfo);
		}
	}

	/** The activity closed: the reply, when it comes, is reported as canceled. */
	public void doCancel()
	{
		mIsCanceled = true;
	}
}
