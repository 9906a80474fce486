/*
 * Activity that adds a function code to its launching intent, passes it to Matrix.execute, and
 * closes itself at once.
 */
package com.zentedex.qpfish.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.qihoo.gamecenter.sdk.matrix.Matrix;

public class WXEntryActivity extends Activity {
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so both calls come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.requestWindowFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		// Reading an extra forces the intent's extras to unparcel; bail out if that fails.
		try {
			intent.getStringExtra("try");
		} catch (final Throwable e) {
			this.finish();
			return;
		}
		// The code is added to the received intent, so Matrix sees its original extras too.
		intent.putExtra("function_code", 2070);
		Matrix.execute(this, intent, null);
		this.finish();
	}
}
