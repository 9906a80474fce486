/*
 * Reads payment parameters from the launching intent, copies them with the base class's access
 * token and user id into a QihooPayInfo, and starts the payment screen through
 * Matrix.invokeActivity with mPayCallback. All of the work happens in onCreate, and no click does
 * anything. mIsLandscape, mAccessToken, mQihooUserInfo, mPayCallback, getPayIntent and
 * onDemoActivityDestroy come from FlowTestPayBaseActivity.
 */
package com.qihoo.gamecenter.sdk.demosp.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.coolcloud.uac.android.common.util.LOG;
import com.qihoo.gamecenter.sdk.demosp.payment.QihooPayInfo;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

public class FlowTestPayActivity extends FlowTestPayBaseActivity implements View.OnClickListener
{
	/**
	 * Pay-type identifiers sent as "pay_type_definition"; the default "zfb" set in onCreate is one
	 * of these entries.
	 */
	private static final String[] PAY_TYPE_VAL = { "BANK_QUICKPAY", "zfb", "MOBILE_CARD", 
		"JCARD", "360bi" };


	/**
	 * These "" defaults are replaced in onCreate, and getStringExtra returns null for a missing
	 * key, so any of these fields may be null afterwards.
	 */
	private String mMoneyAmount = "";
    private String mExchangeRate = "";
    private String mProductName = "";
    private String mProductId = "";
    private String mNotifyUri = "";
    private String mAppName = "";
    private String mAppUserName = "";
    private String mAppUserId = "";
    private String mAppExt1 = "";
    private String mAppExt2 = "";
    private String mAppOrderId = "";

	@Override
	public void onClick(View v)
	{
		int id = v.getId();

		switch (id)
		{
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent pIntent = getIntent();
		// With no intent, nothing is read and no payment screen is started.
		if (pIntent != null)
		{
			// A missing extra defaults to true, so the screen is landscape unless the caller
			// passes false.
			mIsLandscape = pIntent.getBooleanExtra("screen_orientation", true);
			// 横屏或竖屏
			setRequestedOrientation(mIsLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    		mMoneyAmount = pIntent.getStringExtra("MoneyAmount");					//人民币兑换游戏币总金额
            mExchangeRate = pIntent.getStringExtra("ExchangeRate");					//游戏币兑换人民币比例
            mProductName = pIntent.getStringExtra("ProductName");	    		    //产品名称
            mProductId = pIntent.getStringExtra("ProductId");						//产品ID
            mNotifyUri = pIntent.getStringExtra("NotifyUri");						//自定义回调支付URL
            // The app name comes from the application's label resource, not from the intent.
            mAppName = getResources().getString(getApplicationInfo().labelRes);						//APP名称
            mAppUserName = pIntent.getStringExtra("AppUserName");					//APP用户名
            mAppUserId = pIntent.getStringExtra("AppUserId");						//APP用户ID
            mAppExt1 = pIntent.getStringExtra("AppExt1");							//APP扩展信息1
            mAppExt2 = pIntent.getStringExtra("AppExt2");	    					//APP扩展信息2
            mAppOrderId = pIntent.getStringExtra("AppOrderId");	    				//APP自定义订单ID

            LOG.e("error", "mMoneyAmount[" + mMoneyAmount + "]");
            LOG.e("error", "mExchangeRate[" + mExchangeRate + "]");
            LOG.e("error", "mProductName[" + mProductName + "]");
            LOG.e("error", "mProductId[" + mProductId + "]");
            LOG.e("error", "mNotifyUri[" + mNotifyUri + "]");
            LOG.e("error", "mAppName[" + mAppName + "]");
            LOG.e("error", "mAppUserName[" + mAppUserName + "]");
            LOG.e("error", "mAppUserId[" + mAppUserId + "]");
            LOG.e("error", "mAppExt1[" + mAppExt1 + "]");
            LOG.e("error", "mAppExt2[" + mAppExt2 + "]");
            LOG.e("error", "mAppOrderId[" + mAppOrderId + "]");

            // Must run after the fields above are filled, because getQihooPayInfo copies them as
            // they stand at this point.
            QihooPayInfo qihooPayInfo = getQihooPayInfo(true);
            Intent intent = getPayIntent(true, qihooPayInfo);

            Bundle extras = new Bundle();
            // Adds the allowed pay types and the preselected one to the pay intent's extras,
            // merging with what getPayIntent already put there.
            extras.putStringArray("pay_type_definition", PAY_TYPE_VAL);
            extras.putString("pay_type_default", "zfb");
            intent.putExtras(extras);
            intent.putExtra("function_code", 1025);

            // Activity跳转，并设置回调函数
            Matrix.invokeActivity(this, intent, mPayCallback);
		}
	}

	/**
	 * Hands teardown to the base class's onDemoActivityDestroy with false.
	 */
	@Override
	protected void onDestroy()
	{
		onDemoActivityDestroy(false);
	}
	
	/**
	 * 自定义充值信息
	 */
	@Override
	protected QihooPayInfo getQihooPayInfo(boolean isFixed)
	{
		// Fills a fresh QihooPayInfo on each call; mQihooUserInfo must be non-null, or getId()
		// throws a NullPointerException.
		QihooPayInfo qihooPayInfo = new QihooPayInfo();
		qihooPayInfo.setAccessToken(mAccessToken);											// access token
		qihooPayInfo.setQihooUserId(mQihooUserInfo.getId());								//360账号ID
		qihooPayInfo.setMoneyAmount(mMoneyAmount);											//人民币兑换游戏币总金额
		qihooPayInfo.setExchangeRate(mExchangeRate);										//游戏币兑换人民币比例
		qihooPayInfo.setProductName(mProductName);											//产品名称
		qihooPayInfo.setProductId(mProductId);												//产品ID
		qihooPayInfo.setNotifyUri(mNotifyUri);												//自定义回调支付URL
		qihooPayInfo.setAppName(mAppName);													//APP名称
	    qihooPayInfo.setAppUserName(mAppUserName);	  										//APP用户名
	    qihooPayInfo.setAppUserId(mAppUserId);	    										//APP用户ID
	    qihooPayInfo.setAppExt1(mAppExt1);	    											//APP扩展信息1
	    qihooPayInfo.setAppExt2(mAppExt2);	    											//APP扩展信息2
	    qihooPayInfo.setAppOrderId(mAppOrderId);	    									//APP自定义订单ID
		return qihooPayInfo;
	}
}
