/*
 * Robolectric tests for the native-facing helpers: web requests through the WebUtils activity, the
 * yes/no exit prompt, the update download and installer launch, and two payment entry points. A
 * JDK HttpServer on a free loopback port serves fixed replies chosen by path. NativeSide.calls
 * records the native callbacks each flow makes.
 */
package com.zentedex.framework;

import static com.zentedex.framework.NativeSide.calls;
import static com.zentedex.framework.NativeSide.launch;
import static com.zentedex.framework.NativeSide.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.sun.net.httpserver.HttpServer;
import com.zentedex.qpfish.fish;
import com.zentedex.qpfish.wxapi.WXEntryActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CCJNIHelperTest {
   /**
    * Filled in setUp so the downloaded file can be compared with it byte for byte.
    */
   private static final byte[] APK = new byte[20000];

   private fish mGame;
   private HttpServer mServer;
   private String mBase;

   @Before
   public void setUp() throws Exception {
      mGame = Robolectric.buildActivity(fish.class).setup().get();
      calls.clear();
      Arrays.fill(APK, (byte) 7);
      // Port 0 lets the OS pick a free port, and mBase is built from the port actually bound.
      mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      mServer.createContext("/", exchange -> {
         String path = exchange.getRequestURI().getPath();
         byte[] body = exchange.getRequestBody().readAllBytes();
         // /update.apk returns the APK bytes and /pipe returns "a||b". Any other path echoes the
         // method and body, for example "POST a=1&b=2", and /error answers with status 500.
         byte[] reply = path.equals("/update.apk") ? APK
               : path.equals("/pipe") ? "a||b".getBytes()
               : (exchange.getRequestMethod() + " " + new String(body)).getBytes();
         exchange.sendResponseHeaders(path.equals("/error") ? 500 : 200, reply.length);
         OutputStream os = exchange.getResponseBody();
         os.write(reply);
         os.close();
      });
      mServer.start();
      mBase = "http://localhost:" + mServer.getAddress().getPort();
   }

   @After
   public void tearDown() {
      mServer.stop(0);
   }

   /**
    * post is the request body and isPost the "true" or "false" flag, matching DoWebUtils' second
    * and third params.
    */
   private void webRequest(String path, String post, String isPost) throws Exception {
      CCJNIHelper.DoWebUtils(new String[] { mBase + path, post, isPost });
      final Activity web = launch(shadowOf(mGame).getNextStartedActivity());
      waitFor(web::isFinishing);
   }

   @Test
   public void webRequestReportsTheReplyBodyOrTheFailure() throws Exception {
      webRequest("/get", "", "false");
      webRequest("/post", "a=1&b=2", "true");
      webRequest("/pipe", "", "false");
      // Plain bodies reach WebUtilsOnSuccessed unchanged, but /pipe's "a||b" is rejected with the
      // field-count message.
      assertEquals(Arrays.asList("WebUtilsOnSuccessed(GET )", "WebUtilsOnSuccessed(POST a=1&b=2)",
            "WebUtilsOnFailed(return data field count no matched!)"), calls);
      calls.clear();
      webRequest("/error", "", "false");
      // A 500 status reaches the game as IOException text that names the status.
      assertTrue(calls.toString(), calls.size() == 1 && calls.get(0).startsWith("WebUtilsOnFailed(java.io.IOException")
            && calls.get(0).contains("500"));
   }

   @Test
   public void webUtilsWithoutExtrasCloses() {
      // Without the U, P and B extras, WebUtils finishes straight away.
      assertTrue(Robolectric.buildActivity(WebUtils.class).setup().get().isFinishing());
   }

   private AlertDialog exitPrompt() throws Exception {
      CCJNIHelper.ShowMessageBoxYesOrNo(new String[] { "退出游戏", "确定要退出吗？" });
      waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals("退出游戏", shadowOf(dialog).getTitle().toString());
      assertEquals("确定要退出吗？", shadowOf(dialog).getMessage().toString());
      return dialog;
   }

   @Test
   public void exitPromptOkFinishesTheGameAndCancelKeepsIt() throws Exception {
      AlertDialog dialog = exitPrompt();
      // The negative button only closes the dialog and leaves the game running.
      dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      waitFor(() -> !dialog.isShowing());
      assertFalse(mGame.isFinishing());

      exitPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      waitFor(mGame::isFinishing);
   }

   @Test
   public void updateDownloadsTheApkAndStartsTheInstaller() throws Exception {
      CCJNIHelper.DoUpdate(new String[] { mBase + "/update.apk" });
      waitFor(() -> shadowOf(mGame).peekNextStartedActivity() != null);
      // The download is saved as cache/update.apk under the read-write path, and the installer
      // Intent points at that file.
      File apk = new File(CCJNIHelper.getReadWritePath() + "/cache/update.apk");
      Intent install = shadowOf(mGame).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, install.getAction());
      assertEquals(Uri.fromFile(apk), install.getData());
      assertEquals("application/vnd.android.package-archive", install.getType());
      assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
   }

   @Test
   public void updateFromAnUnreachableUrlShowsTheFailure() throws Exception {
      // Binding and then closing a socket yields a port nothing listens on, so the download is
      // refused and the failure dialog titled "更新失败" appears.
      ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
      closed.close();
      CCJNIHelper.DoUpdate(new String[] { "http://localhost:" + closed.getLocalPort() + "/update.apk" });
      waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && "更新失败".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
      assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
   }

   @Test
   public void alipayReportsFailure() {
      // Eleven entries, all "x"; this payment flow reports PayOnFailed with no text.
      String[] order = new String[11];
      Arrays.fill(order, "x");
      CCIAPHelper.DoPayAlipay(order);
      assertEquals(Arrays.asList("PayOnFailed()"), calls);
   }

   @Test
   public void weChatEntryHandsItsIntentToMatrixAndFinishes() {
      Activity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get();
      // Only the function code Matrix received is checked, along with the entry activity finishing
      // straight after.
      assertEquals(2070, Matrix.getLastIntent().getIntExtra("function_code", 0));
      assertTrue(entry.isFinishing());
   }
}
