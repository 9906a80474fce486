/*
 * Stands in for the game's native code: each shadow replaces a static callback on CCAPHelper,
 * CCIAPHelper or CCJNIHelper and appends a text record of the call to the shared calls list, so
 * tests can assert on which callbacks arrived, in what order and with what arguments. The shadows
 * take effect only when Robolectric loads them. Tests start the real activity with launch and then
 * use waitFor, which keeps idling the main looper so that work posted there can run and reach
 * these callbacks. Nothing here clears calls, so records pile up across tests unless a caller
 * clears them.
 */
package com.zentedex.framework;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Plays the native game: records what reaches its callbacks (shadows named in robolectric.properties). */
public class NativeSide {
   /**
    * A copy-on-write list lets shadows append from any thread while a test reads it or prints it,
    * as waitFor's failure message does.
    */
   public static final List<String> calls = new CopyOnWriteArrayList<String>();

   /** Idles the main looper until done holds, for at most 10 s. */
   public static void waitFor(BooleanSupplier done) throws InterruptedException {
      long end = System.currentTimeMillis() + 10000;
      while (true) {
         // Idling before each check runs everything already posted to the main looper, such as a
         // reply the Matrix stub posts.
         shadowOf(Looper.getMainLooper()).idle();
         if (done.getAsBoolean()) return;
         // done is checked first, so a condition that already holds returns even past the
         // deadline; fail throws, which ends the loop.
         if (System.currentTimeMillis() > end) fail("timed out; native calls: " + calls);
         Thread.sleep(10);
      }
   }

   /** Starts, as Android would, the activity that the given intent names. */
   public static Activity launch(Intent intent) throws ClassNotFoundException {
      // An intent with no component throws NullPointerException here; a class that is not an
      // Activity throws ClassCastException.
      Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      return Robolectric.buildActivity(c, intent).setup().get();
   }

   @Implements(CCAPHelper.class)
   public static class ShadowCCAPHelper {
      /**
       * Each record is the method name and its argument text, for example "OnAPPayFailed(x)"; a
       * null argument records as "null".
       */
      @Implementation protected static void OnAPLoginSuccessed(String arg0) { calls.add("OnAPLoginSuccessed(" + arg0 + ")"); }
      @Implementation protected static void OnAPLoginFailed(String arg0) { calls.add("OnAPLoginFailed(" + arg0 + ")"); }
      @Implementation protected static void OnAPLoginCancel() { calls.add("OnAPLoginCancel()"); }
      @Implementation protected static void OnAPQuit() { calls.add("OnAPQuit()"); }
      @Implementation protected static void OnAPPaySuccessed(String arg0) { calls.add("OnAPPaySuccessed(" + arg0 + ")"); }
      @Implementation protected static void OnAPPayFailed(String arg0) { calls.add("OnAPPayFailed(" + arg0 + ")"); }
      @Implementation protected static void OnAPPayCancel() { calls.add("OnAPPayCancel()"); }
   }

   @Implements(CCIAPHelper.class)
   public static class ShadowCCIAPHelper {
      @Implementation protected static void PayOnFailed(String arg0) { calls.add("PayOnFailed(" + arg0 + ")"); }
   }

   @Implements(CCJNIHelper.class)
   public static class ShadowCCJNIHelper {
      @Implementation protected static void WebUtilsOnSuccessed(String arg0) { calls.add("WebUtilsOnSuccessed(" + arg0 + ")"); }
      @Implementation protected static void WebUtilsOnFailed(String arg0) { calls.add("WebUtilsOnFailed(" + arg0 + ")"); }
   }
}
