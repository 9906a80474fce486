/*
 * Static bridge the native game code calls into. init stores the Cocos2dx activity and builds the
 * handler that later calls use, so it must run before any other method here. Queries and simple
 * actions act on the activity directly. The exit prompt and the update download are posted as
 * Messages to CCJNIHandler's handler, and a web request is delegated to the WebUtils activity. The
 * native methods are how web-request results travel back.
 */
package com.zentedex.framework;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.util.Log;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;

public class CCJNIHelper {
   private static Cocos2dxActivity sActivity = null;
   private static CCJNIHandler sHandler = null;

   public static void init( Cocos2dxActivity acontext ) {
      sActivity = acontext;
      sHandler = new CCJNIHandler(acontext);
      // The payment helpers are initialised with the same activity, so one init call sets up all
      // three.
      CCAPHelper.init(acontext);
      CCIAPHelper.init(acontext);
   }

   /**
    * Returns 0 when the package cannot be found, which is also what Bundle.getInt gives for a
    * missing key, so a caller cannot tell the two cases apart.
    */
   public static int getChannelID() {
      try {
         return sActivity.getPackageManager().getApplicationInfo(sActivity.getPackageName(),
               PackageManager.GET_META_DATA).metaData.getInt("CHANNEL_ID");
      } catch (PackageManager.NameNotFoundException e) {
         Log.e("error", "getChannelID.Failed", e);
         return 0;
      }
   }

   /**
    * This is the app's private files directory; the update download is saved in its cache
    * subfolder as cache/update.apk.
    */
   public static String getReadWritePath() {
      return sActivity.getFilesDir().getAbsolutePath();
   }

   /**
    * Opens the system package installer on the APK at apkPath.
    */
   public static void runSetup( String apkPath ) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      sActivity.startActivity(intent);
   }

   public static void ExitApplication() {
      // This finishes only the stored game activity.
      sActivity.finish();
   }

   //
   // 网络请求: U, P, B
   //
   public static void DoWebUtils( String[] params ) {
      Log.e("debug", "DoWebUtils["+params[0]+"].Begin ..." );

      // params needs at least three entries: URL, post body, and the post flag ("true" or "false"
      // in the calls shown). Extra "R" is always "1" from here, and the result comes back through
      // WebUtilsOnSuccessed or WebUtilsOnFailed.
      Intent fromIntent = new Intent(sActivity, WebUtils.class);
      fromIntent.putExtra("U", params[0]);
      fromIntent.putExtra("P", params[1]);
      fromIntent.putExtra("B", params[2]);
      fromIntent.putExtra("R", "1");

      sActivity.startActivity(fromIntent);
      Log.e("debug", "DoWebUtils["+params[0]+"].Done" );
   }

   //
   // 退出提示: title, message
   //
   public static void ShowMessageBoxYesOrNo( String[] params ) {
      Message message = new Message();
      message.what = CCJNIHandler.HANDLER_SHOW_MESSAGEBOXYESORNO;
      // The title and message travel in a DialogMessage. The dialog they produce offers yes and
      // no, and its positive button finishes the game.
      message.obj = new CCJNIHandler.DialogMessage(params[0], params[1]);
      sHandler.handler.sendMessage(message);
   }

   //
   // 更新: url
   //
   public static void DoUpdate( String[] params ) {
      Message message = new Message();
      message.what = CCJNIHandler.HANDLER_RUN_DOWNLOAD;
      // The activity goes with the URL so the handler can save the file and start the installer
      // once the download completes.
      message.obj = new CCJNIHandler.UrlMessage(sActivity, params[0]);
      sHandler.handler.sendMessage(message);
   }

   // C++部分实现
   public static native void WebUtilsOnSuccessed( String arg0 );
   public static native void WebUtilsOnFailed( String arg0 );
}
