/*
 * Runs one SDK operation picked by the launching Intent's extras (logout, quit, or login by
 * default), reports the result to the game through CCAPHelper, then finishes. Login is two steps:
 * Matrix replies with JSON holding an access token, and that token is handed to QihooUserInfoTask.
 * Only when the user info arrives are the token and the info written to FlowTestPayBaseActivity's
 * static fields, where payments read them. Logout clears those same fields. onDestroy cancels a
 * pending user-info fetch, so a reply that arrives later is reported as a cancel.
 */
package com.qihoo.gamecenter.sdk.demosp.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.demosp.utils.QihooUserInfo;
import com.qihoo.gamecenter.sdk.demosp.utils.QihooUserInfoListener;
import com.qihoo.gamecenter.sdk.demosp.utils.QihooUserInfoTask;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.zentedex.framework.CCAPHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录、注销与退出: 默认登录, reqLogout 注销, reqQuit 退出
 */
public class FlowTestLoginActivity extends Activity
{
	/**
	 * These codes go into the "function_code" extra of every Intent handed to Matrix, and they
	 * choose the operation Matrix performs.
	 */
	public static final int FUNCTION_CODE_LOGIN = 1001;
	public static final int FUNCTION_CODE_LOGOUT = 1002;
	public static final int FUNCTION_CODE_QUIT = 1003;

	private boolean mIsLandscape;
	private String mAccessToken = null;
	private QihooUserInfoTask mUserInfoTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent pIntent = getIntent();
		// Landscape is the default when the launcher sets no orientation, and getSdkIntent
		// forwards the same value to Matrix.
		mIsLandscape = pIntent.getBooleanExtra("screen_orientation", true);
		// 横屏或竖屏
		setRequestedOrientation(mIsLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// reqLogout takes priority when both flags are set; when neither is set, login runs.
		if (pIntent.getBooleanExtra("reqLogout", false))
		{
			doSdkLogout();
		}
		else if (pIntent.getBooleanExtra("reqQuit", false))
		{
			doSdkQuit();
		}
		else
		{
			doSdkLogin(pIntent.getBooleanExtra("show_im_from_qinjia", false));
		}
	}

	@Override
	protected void onDestroy()
	{
		// The task exists only after Matrix has reported a successful login, so a logout or quit
		// activity skips this. Cancelling makes the pending reply arrive as onGotUserInfoCanceled
		// rather than as a success.
		if (mUserInfoTask != null)
		{
			mUserInfoTask.doCancel();
		}
		super.onDestroy();
	}

	/**
	 * Every Matrix request carries this activity's orientation, so the SDK screens match it.
	 */
	private Intent getSdkIntent(int functionCode)
	{
		Intent intent = new Intent();
		intent.putExtra("screen_orientation", mIsLandscape);
		intent.putExtra("function_code", functionCode);
		return intent;
	}

	private void doSdkLogin(boolean showIm)
	{
		Intent intent = getSdkIntent(FUNCTION_CODE_LOGIN);
		intent.putExtra("show_im_from_qinjia", showIm);
		Matrix.invokeActivity(this, intent, mLoginCallback);
	}

	private void doSdkLogout()
	{
		// No callback is passed and nothing waits for Matrix: the stored token and user info are
		// dropped at once and the activity closes.
		Matrix.execute(this, getSdkIntent(FUNCTION_CODE_LOGOUT), null);
		FlowTestPayBaseActivity.mAccessToken = null;
		FlowTestPayBaseActivity.mQihooUserInfo = null;
		finish();
	}

	private void doSdkQuit()
	{
		Matrix.invokeActivity(this, getSdkIntent(FUNCTION_CODE_QUIT), new IDispatcherCallback()
		{
			@Override
			public void onFinished(String data)
			{
				try
				{
					// Only error_code 0 tells the game to quit; any other code closes this
					// activity without calling the game.
					if (new JSONObject(data).getInt("error_code") == 0)
					{
						CCAPHelper.OnAPQuit();
					}
				}
				catch (JSONException e)
				{
					// 无法读取: 留在游戏中
				}
				finish();
			}
		});
	}

	/**
	 * 登录的回调: error_code 0 取得 access token 后获取用户信息, -1 取消, 其它失败
	 */
	private IDispatcherCallback mLoginCallback = new IDispatcherCallback()
	{
		@Override
		public void onFinished(String data)
		{
			try
			{
				JSONObject jsonRes = new JSONObject(data);
				int errorCode = jsonRes.getInt("error_code");
				if (errorCode == 0)
				{
					// A missing "content" or "access_token" throws JSONException and is reported
					// as a failure below. On success the method returns before finish(), so the
					// activity stays open until the user-info listener answers.
					mAccessToken = jsonRes.getJSONObject("content").getString("access_token");
					mUserInfoTask = new QihooUserInfoTask();
					mUserInfoTask.doRequest(FlowTestLoginActivity.this, mAccessToken, mUserInfoListener);
					return;
				}
				else if (errorCode == -1)
				{
					CCAPHelper.OnAPLoginCancel();
				}
				else
				{
					// When error_msg is absent, the whole reply text is reported; for example,
					// {"error_code":4009} goes to the game as that JSON string.
					CCAPHelper.OnAPLoginFailed(jsonRes.optString("error_msg", data));
				}
			}
			catch (JSONException e)
			{
				CCAPHelper.OnAPLoginFailed(data);
			}
			finish();
		}
	};

	private QihooUserInfoListener mUserInfoListener = new QihooUserInfoListener()
	{
		@Override
		public void onGotUserInfo(QihooUserInfo userInfo)
		{
			// The token is stored only here, after both steps have succeeded, so a payment never
			// sees a token whose user info failed.
			FlowTestPayBaseActivity.mAccessToken = mAccessToken;
			FlowTestPayBaseActivity.mQihooUserInfo = userInfo;
			CCAPHelper.OnAPLoginSuccessed(userInfo.toJsonString());
			finish();
		}

		@Override
		public void onGotUserInfoFailed(String msg)
		{
			CCAPHelper.OnAPLoginFailed(msg);
			finish();
		}

		@Override
		public void onGotUserInfoCanceled()
		{
			CCAPHelper.OnAPLoginCancel();
			finish();
		}
	};
}
