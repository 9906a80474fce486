// Stand-in for Cocos2d-x's Java side: the engine's activity. The engine and its renderer are not
// here; onCreate only creates the game view that Cocos2dxGLSurfaceView.getInstance() returns.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new Cocos2dxGLSurfaceView(this));
	}
}
