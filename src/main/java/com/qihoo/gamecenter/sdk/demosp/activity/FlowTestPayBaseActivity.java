/*
 * Base for pay activities: it copies a QihooPayInfo into the Intent extras the SDK reads and maps
 * the SDK's JSON pay reply onto CCAPHelper callbacks, finishing the activity after each reply.
 * Subclasses supply the order through getQihooPayInfo and choose, through onDemoActivityDestroy,
 * whether Matrix is torn down too. The static token and user info are written by
 * FlowTestLoginActivity after a login and cleared on logout. Every instance shares them, and they
 * last as long as the process.
 */
package com.qihoo.gamecenter.sdk.demosp.activity;

import android.app.Activity;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.demosp.payment.QihooPayInfo;
import com.qihoo.gamecenter.sdk.demosp.utils.QihooUserInfo;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.zentedex.framework.CCAPHelper;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FlowTestPayBaseActivity extends Activity
{
	protected boolean mIsLandscape;

	// 登录成功后保存，供之后的支付使用
	protected static String mAccessToken = null;
	protected static QihooUserInfo mQihooUserInfo = null;

	/**
	 * 支付的回调: error_code 0 成功, -1 取消, 其它失败
	 */
	protected IDispatcherCallback mPayCallback = new IDispatcherCallback()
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
					// Success hands the game the whole raw reply, not just a message.
					CCAPHelper.OnAPPaySuccessed(data);
				}
				else if (errorCode == -1)
				{
					CCAPHelper.OnAPPayCancel();
				}
				else
				{
					// When the reply has no error_msg, the raw reply text is reported instead.
					CCAPHelper.OnAPPayFailed(jsonRes.optString("error_msg", data));
				}
			}
			catch (JSONException e)
			{
				CCAPHelper.OnAPPayFailed(data);
			}
			finish();
		}
	};

	protected abstract QihooPayInfo getQihooPayInfo(boolean isFixed);

	/**
	 * 支付的Intent: 充值信息逐项放入 extras
	 */
	protected Intent getPayIntent(boolean isLandScape, QihooPayInfo pay)
	{
		Intent intent = new Intent();
		intent.putExtra("screen_orientation", isLandScape);
		intent.putExtra("access_token", pay.getAccessToken());
		intent.putExtra("qihoo_user_id", pay.getQihooUserId());
		intent.putExtra("amount", pay.getMoneyAmount());
		intent.putExtra("exchange_rate", pay.getExchangeRate());
		intent.putExtra("product_name", pay.getProductName());
		intent.putExtra("product_id", pay.getProductId());
		intent.putExtra("notify_uri", pay.getNotifyUri());
		intent.putExtra("app_name", pay.getAppName());
		intent.putExtra("app_user_name", pay.getAppUserName());
		intent.putExtra("app_user_id", pay.getAppUserId());
		intent.putExtra("app_ext_1", pay.getAppExt1());
		intent.putExtra("app_ext_2", pay.getAppExt2());
		intent.putExtra("app_order_id", pay.getAppOrderId());
		return intent;
	}

	/**
	 * This calls super.onDestroy() itself, so a subclass calling it from its onDestroy uses it in
	 * place of super.onDestroy(). Matrix.destroy runs afterwards, and only when destroyMatrix is
	 * true.
	 */
	protected void onDemoActivityDestroy(boolean destroyMatrix)
	{
		super.onDestroy();
		if (destroyMatrix)
		{
			Matrix.destroy(this);
		}
	}
}
