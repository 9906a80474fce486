/*
 * Launches per-channel login, logout, quit and payment screens from a static context. The target
 * activity and its extras are chosen by the channel type in params[0]. init must run first,
 * because every Do method builds its Intent against sContext and starts the activity through it.
 * Only channel type 1 is recognised; any other value leaves the Intent null and is only logged.
 * Results are meant to come back through the native On... methods declared at the end.
 */
package com.zentedex.framework;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.qihoo.gamecenter.sdk.demosp.activity.FlowTestLoginActivity;
import com.qihoo.gamecenter.sdk.demosp.activity.FlowTestPayActivity;

import org.cocos2dx.lib.Cocos2dxActivity;

public class CCAPHelper {
   /**
    * Set by init and shared by every Do method; it stays null until then, so a Do method called
    * before init has no context to start from.
    */
   public static Context sContext = null;

   public static void init( Cocos2dxActivity acontext ) {
      sContext = acontext;
   }

   //
   // 渠道方法
   //
   public static void DoAPLogin( int[] params ) {
      // params must hold at least one element; params[0] selects the channel, and only 1 produces
      // an Intent carrying the orientation and IM flags.
      int APType = params[0];
      Log.e("debug", "DoAPLogin["+APType+"].Begin ..." );

      Intent fromIntent = null;

      switch( APType ) {
         case 1: {
            fromIntent = new Intent(CCAPHelper.sContext, FlowTestLoginActivity.class);
            fromIntent.putExtra("screen_orientation", true);
            fromIntent.putExtra("show_im_from_qinjia", true);
         }
      }

      // A null Intent means the type was not matched; nothing is launched and no native callback
      // is made from here.
      if( fromIntent == null ) {
         Log.e("debug", "DoAPLogin["+APType+"].Intent.invalid!" );
      }
      else {
         sContext.startActivity(fromIntent);
         Log.e("debug", "DoAPLogin["+APType+"].Done" );
      }
   }

   public static void DoAPLogout( int[] params ) {
      // Same flow as DoAPLogin and the same target activity, differing only by the reqLogout
      // extra.
      int APType = params[0];
      Log.e("debug", "DoAPLogout["+APType+"].Begin ..." );

      Intent fromIntent = null;

      switch( APType ) {
         case 1: {
            fromIntent = new Intent(CCAPHelper.sContext, FlowTestLoginActivity.class);
            fromIntent.putExtra("screen_orientation", true);
            fromIntent.putExtra("reqLogout", true);
            fromIntent.putExtra("show_im_from_qinjia", true);
         }
      }

      if( fromIntent == null ) {
         Log.e("debug", "DoAPLogout["+APType+"].Intent.invalid!" );
      }
      else {
         sContext.startActivity(fromIntent);
         Log.e("debug", "DoAPLogout["+APType+"].Done" );
      }
   }

   public static void DoAPQuit( int[] params ) {
      // Same flow again, differing from DoAPLogin only by the reqQuit extra.
      int APType = params[0];
      Log.e("debug", "DoAPQuit["+APType+"].Begin ..." );

      Intent fromIntent = null;

      switch( APType ) {
         case 1: {
            fromIntent = new Intent(CCAPHelper.sContext, FlowTestLoginActivity.class);
            fromIntent.putExtra("screen_orientation", true);
            fromIntent.putExtra("reqQuit", true);
            fromIntent.putExtra("show_im_from_qinjia", true);
         }
      }

      if( fromIntent == null ) {
         Log.e("debug", "DoAPQuit["+APType+"].Intent.invalid!" );
      }
      else {
         sContext.startActivity(fromIntent);
         Log.e("debug", "DoAPQuit["+APType+"].Done" );
      }
   }

   public static void DoAPPay( String[] params ) {
      // The channel type arrives as text here; equalsIgnoreCase("1") matches only the string "1",
      // so " 1" or "01" fall through to the invalid-Intent log.
      String APType = params[0];
      Log.e("debug", "DoAPPay["+APType+"].Begin ..." );

      Intent fromIntent = null;

      if( APType.equalsIgnoreCase("1") ) {
         fromIntent = new Intent(CCAPHelper.sContext, FlowTestPayActivity.class);
         fromIntent.putExtra("screen_orientation", true);

         int number = params.length;

         // The count is checked after the Intent is built, so a wrong count returns without
         // launching and without reaching the invalid-Intent log; for example, 8 params logs
         // count[8].invalid.
         if( number != 9 ) {
            Log.e("debug", "DoAPPay["+APType+"].params.count["+number+"].invalid!" );
            return;
         }

         String AppOrderId = params[1];
         String AppUserId = params[2];
         String AppUserName = params[3];

         String MoneyAmount = params[4];
         String ProductId = params[5];
         String ProductName = params[6];

         String NotifyUri = params[7];
         // params[8] packs three values split on the literal "||"; the -1 limit keeps trailing
         // empty fields, so "1.5||a||" gives ["1.5","a",""]. At least two separators are needed,
         // or reading index 2 below throws.
         String[] ExchangeRate_AppExt1_AppExt2 = params[8].split("\\|\\|", -1);  // double|AppExt1|AppExt2

         // Every value is stored as a String extra, the amount and exchange rate included.
         fromIntent.putExtra("MoneyAmount", MoneyAmount);
         fromIntent.putExtra("ExchangeRate", ExchangeRate_AppExt1_AppExt2[0]);
         fromIntent.putExtra("ProductName", ProductName);
         fromIntent.putExtra("ProductId", ProductId);
         fromIntent.putExtra("NotifyUri", NotifyUri);
         fromIntent.putExtra("AppUserName", AppUserName);
         fromIntent.putExtra("AppUserId", AppUserId);
         fromIntent.putExtra("AppExt1", ExchangeRate_AppExt1_AppExt2[1]);
         fromIntent.putExtra("AppExt2", ExchangeRate_AppExt1_AppExt2[2]);
         fromIntent.putExtra("AppOrderId", AppOrderId);
      }

      if( fromIntent == null ) {
         Log.e("debug", "DoAPPay["+APType+"].Intent.invalid!" );
      }
      else {
         sContext.startActivity(fromIntent);
         Log.e("debug", "DoAPPay["+APType+"].Done" );
      }
   }

   // C++部分实现
   public static native void OnAPLoginSuccessed( String arg0 );
   /**
    * Declared native, so their bodies live in the loaded native library; the String argument
    * carries whatever the native side is given, with no format fixed here.
    */
   public static native void OnAPLoginFailed( String arg0 );
   public static native void OnAPLoginCancel();

   public static native void OnAPQuit();

   public static native void OnAPPaySuccessed( String arg0 );
   public static native void OnAPPayFailed( String arg0 );
   public static native void OnAPPayCancel();
}
