/*
 * Android activity for the Cocos2d-x game. A static block loads the native library when the class
 * loads. onCreate sets up the JNI helper and then the Matrix SDK, and onDestroy releases Matrix
 * after the base teardown.
 */
package com.zentedex.qpfish;

import android.os.Bundle;
import android.util.Log;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.zentedex.framework.CCJNIHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

public class fish extends Cocos2dxActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState){
	
		super.onCreate(savedInstanceState);
		// The helper is given this activity only after the base onCreate has finished.
		CCJNIHelper.init(this);
		CCJNIHelper.getChannelID();
		Matrix.setFlag(1);
		Matrix.init(this);
		}
	
		@Override
			public void onDestroy(){
			super.onDestroy();
			Log.e("error", "onDemoActivityDestroy!!!!!");
			Matrix.destroy(this);
		}
	
	@Override
		protected void onResume(){
		super.onResume();
	}
	
	@Override
		protected void onPause(){
		super.onPause();
	}
	
	static{
		// Runs once when the class loads, before any lifecycle method is called.
		System.loadLibrary("fish");
	}

}
