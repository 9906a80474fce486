// Stand-in for Cocos2d-x's Java side: the game view. There is no GL thread here, so queueEvent runs
// the event at once on the calling thread.
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

/**
 * A plain View here; Cocos2d-x's class extends GLSurfaceView.
 */
public class Cocos2dxGLSurfaceView extends View {
	private static Cocos2dxGLSurfaceView mInstance;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		mInstance = this;
	}

	public static Cocos2dxGLSurfaceView getInstance() {
		return mInstance;
	}

	public void queueEvent(Runnable event) {
		event.run();
	}
}
