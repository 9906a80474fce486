/*
 * Logs an Alipay payment request received as a String array and reports the outcome to native code
 * through the PayOn callbacks. Like the other helpers, it keeps the context from init in a static
 * field. fromIntent is never assigned, so every call logs the parameters and then calls
 * PayOnFailed with an empty string.
 */
package com.zentedex.framework;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

public class CCIAPHelper {
   public static Context sContext = null;

   public static void init( Cocos2dxActivity acontext ) {
      sContext = acontext;
   }

   /**
    * params needs at least ten entries for the logging below, indexes 0 to 9, or an
    * ArrayIndexOutOfBoundsException is thrown before any callback.
    */
   public static void DoPayAlipay( String[] params ) {
      Log.e("debug", "DoPayAlipay.Begin ...");
      Log.e("debug", "------------------------------------------------");
      Log.e("debug", "DoPayAlipay.szUserID="+params[0]);
      Log.e("debug", "DoPayAlipay.szOrderNo="+params[1]);
      Log.e("debug", "DoPayAlipay.szItemName="+params[2]);
      Log.e("debug", "DoPayAlipay.szItemDesc="+params[3]);
      Log.e("debug", "DoPayAlipay.szPrice="+params[4]);
      Log.e("debug", "DoPayAlipay.szGold="+params[5]);
      Log.e("debug", "DoPayAlipay.szFNotifyURL="+params[6]);
      Log.e("debug", "DoPayAlipay.szNotifyURL="+params[7]);
      Log.e("debug", "------------------------------------------------");
      Log.e("debug", "DoPayAlipay.szPartner="+params[8]);
      Log.e("debug", "DoPayAlipay.szSeller="+params[9]);
      // The private-key entry is written as a fixed mask; no parameter value is logged for it.
      Log.e("debug", "DoPayAlipay.szRsaPrivate=***");
      Log.e("debug", "------------------------------------------------");

      Intent fromIntent = null;

      if( fromIntent == null ) {
         Log.e("error", "DoPayAlipay.Failed");
         // The failure goes back into native code synchronously, on whatever thread called
         // DoPayAlipay.
         PayOnFailed("");
      }
      else {
         fromIntent.putExtra("P0", params[0]);
         fromIntent.putExtra("P1", params[1]);
         fromIntent.putExtra("P2", params[2]);
         fromIntent.putExtra("P3", params[3]);
         fromIntent.putExtra("P4", params[4]);
         fromIntent.putExtra("P5", params[5]);
         fromIntent.putExtra("P6", params[6]);
         fromIntent.putExtra("P7", params[7]);
         fromIntent.putExtra("P8", params[8]);
         fromIntent.putExtra("P9", params[9]);
         fromIntent.putExtra("P10", params[10]);
         fromIntent.putExtra("R", "1");

         sContext.startActivity(fromIntent);

         Log.e("debug", "DoPayAlipay.Done");
      }
   }

   // C++部分实现
   public static native void PayOnSuccessed( String arg0 );
   /**
    * Implemented in the loaded native library; PayOnFailed is the one this class itself invokes.
    */
   public static native void PayOnFailed( String arg0 );
   public static native void PayOnCancel();
}
