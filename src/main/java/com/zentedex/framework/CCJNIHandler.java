/*
 * Performs UI work on request: it shows a confirm dialog, downloads an update package behind a
 * progress dialog, and refreshes that progress. Callers send the handler field a Message whose
 * what is a HANDLER_ constant and whose obj is the matching class (DialogMessage, UrlMessage or
 * UpdateMessage); a mismatched obj fails with ClassCastException. The download runs on its own
 * thread and reports back through the same handler, so dialog changes happen on the handler's
 * thread. The static mProgress is shared between that thread and the handler. A finished download
 * ends in CCJNIHelper.runSetup on the saved file.
 */
package com.zentedex.framework;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.cocos2dx.lib.Cocos2dxActivity;

public class CCJNIHandler extends Handler {
   // Message
   public final static int HANDLER_SHOW_MESSAGEBOXYESORNO = 1;
   public final static int HANDLER_RUN_DOWNLOAD = 2; // Update
   public final static int HANDLER_THREAD_UPDATE = 3; // Update
   public final static int HANDLER_TENCENT_SHARE = 4; // 腾讯SHARE

   // Update
   private static ProgressDialog mProgress = null;

   /**
    * Message消息结构
    */
   public static class DialogMessage {
      public String title;
      public String message;

      public DialogMessage(String title, String message) {
         this.title = title;
         this.message = message;
      }
   }

   /**
    * Held weakly so the handler does not keep the activity alive; get() returns null once it has
    * been collected.
    */
   private WeakReference<Cocos2dxActivity> mActivity;

   public CCJNIHandler( Cocos2dxActivity mActivity ) {
      this.mActivity = new WeakReference<Cocos2dxActivity>(mActivity);
   }

   /** 
    * 消息处理
    */
   public Handler handler = new Handler() {
      // The no-argument Handler binds to the Looper of the thread that constructs CCJNIHandler, so
      // construction must happen on a thread with a Looper, normally the UI thread, for the
      // dialogs to work. Messages must go to this field; the outer object does not override
      // handleMessage.
      @Override
      public void handleMessage(Message msg) {
         switch (msg.what) {
               case HANDLER_SHOW_MESSAGEBOXYESORNO:
                  showDialog(msg);
                  break;
               case HANDLER_RUN_DOWNLOAD:
                  runDownload(msg);
                  break;
               case HANDLER_THREAD_UPDATE:// 要求更新界面。您的线程里面不可以，也不能用弹框。
                  UpdateMessage um = (UpdateMessage)msg.obj;
                  // Example: current 512000 and max 2048000 give ratio "25.00%", setProgress(25),
                  // and the text "500KB/1MB".
                  DecimalFormat df = new DecimalFormat("00.00%");
                  double x = um.current*1.0;
                  double y = um.max*1.0;
                  String ratio = df.format(x/y);
                  Log.e("debug", "handleMessage.ratio="+ratio);
                  // Relies on runDownload having created mProgress before any progress message
                  // arrives.
                  mProgress.setProgress((int)(x*100/y));
                  mProgress.setMessage("已经更新："+formatSize(um.current)+"/"+formatSize(um.max) + " ("+ratio+")");
                  break;
         }
      }
   };

   /**
    * Thresholds are strict and division is integer, so 1024 gives "1024B" and 5000000 gives
    * 5000000/1024/1024 = "4MB", always rounding down.
    */
   private String formatSize(long v) {
      if( v>1024*1024*1024 ) return v/1024/1024/1024+"GB";
      else if( v>1024*1024 ) return v/1024/1024+"MB";
      else if( v>1024 ) return v/1024+"KB";
      else return v+"B";
   }

   // ---------------------------------------------------------
   // 弹框的实现
   // ---------------------------------------------------------
   /**
    * 显示提示窗
    */
   private void showDialog(Message msg) {
      // The activity is read from the weak reference when the dialog is shown, not when the
      // message was posted.
      Cocos2dxActivity theActivity = mActivity.get();
      DialogMessage dmsg = (DialogMessage) msg.obj;

      AlertDialog.Builder b = new AlertDialog.Builder(theActivity).setTitle(
            dmsg.title).setMessage(dmsg.message).setPositiveButton(
            android.R.string.ok, new DialogInterface.OnClickListener() {
               // Confirming exits the application through CCJNIHelper.ExitApplication, while
               // cancelling only closes the dialog. The same dialog serves as the update-failure
               // prompt.
               public void onClick(DialogInterface dialog, int which) {
                  dialog.cancel();
                  CCJNIHelper.ExitApplication();
               }
            }).setNegativeButton(android.R.string.cancel,
            new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  dialog.cancel();
               }
            });
      AlertDialog dlg = b.create();
      dlg.show();
   }

   // ---------------------------------------------------------
   // 更新的实现
   // ---------------------------------------------------------

   public static class UpdateMessage {
      /**
       * Bytes read so far and the content length reported by the server.
       */
      public long current;
      public long max;

      public UpdateMessage(long current,long max) {
         this.current = current;
         this.max = max;
      }
   }

   public static class UrlMessage {
      public Context pContext;
      public String Url;

      public UrlMessage(Context c, String url) {
         this.pContext = c;
         this.Url = url;
      }
   }

   /**
    * 下载安装包
    */
   private void runDownload(Message msg) {
      // Only one progress dialog is tracked; a new download first dismisses any earlier one, so
      // the static field refers to the current dialog.
      if( mProgress!=null ) mProgress.cancel();

      final UrlMessage urlMsg = (UrlMessage) msg.obj;
      // Shown as indeterminate and not cancelable, on the context carried by the message rather
      // than on the held activity.
      mProgress = ProgressDialog.show(urlMsg.pContext, "正在更新 ...", "已经更新：-/-", true,
            false);
      Thread thread = new Thread() {
         @Override
         public void run() {
            HttpGet get = new HttpGet(urlMsg.Url);

            // The package is always written to cache/update.apk under
            // CCJNIHelper.getReadWritePath(), and FileOutputStream overwrites any earlier download
            // at that path.
            String filePath = CCJNIHelper.getReadWritePath()+"/cache/";
            File file = new File(filePath);
            file.mkdirs();
            file.setWritable(true);

            String fileName = "update.apk";
            try {
               HttpClient httpclient = new DefaultHttpClient();
               HttpResponse response = httpclient.execute(get);
               HttpEntity entity = response.getEntity();
               // The length as reported by the response; it becomes max in every progress message.
               long max = entity.getContentLength();

               Log.e( "debug", "runDownload.max="+max );

               InputStream is = entity.getContent();
               FileOutputStream fileOutputStream = null;
               if( is != null ) {
                  file = new File(filePath, fileName);
                  fileOutputStream = new FileOutputStream(file);
                  byte[] b = new byte[1024*4];
                  int count = -1;
                  long readCount = 0, lastTm = System.currentTimeMillis(), currTm;
                  while( (count = is.read(b)) != -1 ) {
                     fileOutputStream.write(b, 0, count);
                     readCount += count;
                     currTm = System.currentTimeMillis();
                     // report progress at most every 200 ms, and once when complete
                     if( (currTm-lastTm)>200 || readCount==max ) {
                        // Resetting lastTm here makes the 200 ms gap count from the last report
                        // rather than from the start.
                        lastTm = currTm;

                        Message message = new Message();
                        message.what = HANDLER_THREAD_UPDATE;
                        message.obj = new UpdateMessage(readCount, max);

                        handler.sendMessage(message);
                     }
                  }
                  is.close();
               }
               fileOutputStream.flush();
               if (fileOutputStream != null) {
                  fileOutputStream.close();
               }

               // On success the progress dialog is dismissed, and the setup step receives the full
               // file path.
               mProgress.cancel();
               CCJNIHelper.runSetup(filePath+fileName);
            } catch (Exception e) {
               // Any failure in the request, stream or file writing lands here and is reported as
               // a dialog posted to the handler, because this code runs off the handler's thread.
               e.printStackTrace();
               mProgress.cancel();

               Message message = new Message();
               message.what = HANDLER_SHOW_MESSAGEBOXYESORNO;
               message.obj = new DialogMessage("更新失败", "请检查网络连接是否顺畅！");
               handler.sendMessage(message);
            }
         }
      };
      thread.start();
   }

   // ---------------------------------------------------------
   // 腾讯SHARE
   // ---------------------------------------------------------
   /**
    * Message消息结构
    */
   public static class ShareMessage {
      /**
       * The fields start as empty strings, but the constructor overwrites all of them with its
       * arguments, including any nulls it is given.
       */
      public Context pContext;
      public String callbackUrl="";
      public String imgUrl="";
      public String title="";
      public String summary="";

      public ShareMessage(Context c, String cb,String iurl,String tt,String summary) {
         this.pContext = c;
         this.callbackUrl = cb;
         this.imgUrl = iurl;
         this.title = tt;
         this.summary = summary;
      }
   }
}
