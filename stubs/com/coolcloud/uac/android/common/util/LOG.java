// Stand-in for the coolcloud SDK's LOG: hands on to android.util.Log.
package com.coolcloud.uac.android.common.util;

import android.util.Log;

public class LOG {
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
