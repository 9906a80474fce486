/*
 * Checks that the package's launcher intent names the fish activity and that starting it wires the
 * game's bridges. After setup, fish is the static context of CCAPHelper and CCIAPHelper, the
 * channel id is 1, and the Matrix stub holds fish with flag 1. Destroying the activity must clear
 * Matrix's activity again.
 */
package com.zentedex.qpfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.zentedex.framework.CCAPHelper;
import com.zentedex.framework.CCIAPHelper;
import com.zentedex.framework.CCJNIHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FishTest {
   @Test
   public void launcherStartsFishWhichJoinsTheBridgesAndMatrix() {
      // This gives null when the manifest has no launcher activity for the package, and the next
      // line then fails with NullPointerException.
      Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.zentedex.qpfish");
      assertEquals(fish.class.getName(), launch.getComponent().getClassName());

      ActivityController<fish> controller = Robolectric.buildActivity(fish.class, launch).setup();
      fish activity = controller.get();
      System.out.println("fish started: channel id " + CCJNIHelper.getChannelID()
            + ", Matrix flag " + Matrix.getFlag() + ", Matrix activity " + Matrix.getActivity());

      assertSame(activity, CCAPHelper.sContext);
      assertSame(activity, CCIAPHelper.sContext);
      assertEquals(1, CCJNIHelper.getChannelID());
      assertSame(activity, Matrix.getActivity());
      assertEquals(1, Matrix.getFlag());

      // Matrix.destroy is the only code shown that resets the Matrix activity to null, so
      // onDestroy of fish has to reach it.
      controller.destroy();
      assertNull(Matrix.getActivity());
   }
}
