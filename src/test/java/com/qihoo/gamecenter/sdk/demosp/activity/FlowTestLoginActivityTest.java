/*
 * Robolectric tests of the login, logout, quit and pay flows, driven from the game side through
 * CCAPHelper's Do* entry points. Each test starts the game activity, launches the activity it
 * started next, and waits for that activity to finish. It then checks the native callbacks
 * recorded in NativeSide.calls and the static token and user info. Matrix replies are scripted per
 * function code. A local UserInfoServer knows one token and listens on the port named in the
 * manifest's user-info URL.
 */
package com.qihoo.gamecenter.sdk.demosp.activity;

import static com.zentedex.framework.NativeSide.calls;
import static com.zentedex.framework.NativeSide.launch;
import static com.zentedex.framework.NativeSide.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.gamecenter.sdk.server.UserInfoServer;
import com.zentedex.framework.CCAPHelper;
import com.zentedex.qpfish.fish;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FlowTestLoginActivityTest {
	/**
	 * The nine entries handed to DoAPPay. The assertions show "order-7" becoming app_order_id and
	 * "600" becoming amount. The last entry is split on "||" into exchange rate "10" and the two
	 * ext values.
	 */
	private static final String[] ORDER = { "1", "order-7", "app-user-3", "Player", "600", "p-60", "60 gold",
			"http://localhost/notify", "10||ext-a||ext-b" };

	private fish mGame;
	private UserInfoServer mServer;

	@Before
	public void setUp() throws Exception {
		mGame = Robolectric.buildActivity(fish.class).setup().get();
		String url = mGame.getPackageManager().getApplicationInfo(mGame.getPackageName(),
				PackageManager.GET_META_DATA).metaData.getString("QIHOO_USER_INFO_URL");
		// The port is taken from the same meta-data URL that QihooUserInfoTask reads, so its GET
		// reaches this server.
		mServer = new UserInfoServer(Uri.parse(url).getPort());
		mServer.addUser("tok-1", "360001", "player");
		// calls is static, so it is emptied before each test. A null scripted reply is what the
		// cancel cases rely on: with it, login and pay report their cancel callbacks.
		calls.clear();
		Matrix.setReply(FlowTestLoginActivity.FUNCTION_CODE_LOGIN, null);
		Matrix.setReply(FlowTestLoginActivity.FUNCTION_CODE_QUIT, null);
		// 1025 is the pay function code, as the pay test's "function_code" assertion shows.
		Matrix.setReply(1025, null);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Launches the Intent the game started most recently and blocks until that activity is
	 * finishing.
	 */
	private Activity runNext() throws Exception {
		final Activity activity = launch(shadowOf(mGame).getNextStartedActivity());
		waitFor(activity::isFinishing);
		return activity;
	}

	private void login(String token) throws Exception {
		Matrix.setReply(FlowTestLoginActivity.FUNCTION_CODE_LOGIN,
				"{\"error_code\":0,\"content\":{\"access_token\":\"" + token + "\"}}");
		// AP type 1 is the one these flows answer; anotherApTypeStartsNothing shows that type 2
		// starts no activity.
		CCAPHelper.DoAPLogin(new int[] { 1 });
		runNext();
	}

	@Test
	public void loginFetchesTheUserInfoAndKeepsTheTokenForPay() throws Exception {
		login("tok-1");
		// The game receives the server's user-info JSON unchanged, because QihooUserInfo keeps the
		// original text.
		assertEquals(Arrays.asList("OnAPLoginSuccessed({\"id\":\"360001\",\"name\":\"player\"})"), calls);
		assertEquals("tok-1", FlowTestPayBaseActivity.mAccessToken);
		assertEquals("360001", FlowTestPayBaseActivity.mQihooUserInfo.getId());
		assertEquals(FlowTestLoginActivity.FUNCTION_CODE_LOGIN, Matrix.getLastIntent().getIntExtra("function_code", 0));
	}

	@Test
	public void loginWithARefusedTokenFails() throws Exception {
		login("tok-unknown");
		assertEquals(1, calls.size());
		// The server refuses the unknown token with 401. That reply starts "-1||" rather than
		// "200||", so its whole text goes to OnAPLoginFailed.
		assertTrue(calls.get(0), calls.get(0).startsWith("OnAPLoginFailed(-1||") && calls.get(0).contains("401"));
	}

	@Test
	public void loginCancelledOrFailedInMatrixReachesTheGame() throws Exception {
		CCAPHelper.DoAPLogin(new int[] { 1 });
		runNext();
		// 4009 is neither 0 nor -1, so the game receives the error_msg "denied".
		Matrix.setReply(FlowTestLoginActivity.FUNCTION_CODE_LOGIN, "{\"error_code\":4009,\"error_msg\":\"denied\"}");
		CCAPHelper.DoAPLogin(new int[] { 1 });
		runNext();
		assertEquals(Arrays.asList("OnAPLoginCancel()", "OnAPLoginFailed(denied)"), calls);
	}

	@Test
	public void closingTheLoginBeforeTheUserInfoArrivesCancels() throws Exception {
		Matrix.setReply(FlowTestLoginActivity.FUNCTION_CODE_LOGIN,
				"{\"error_code\":0,\"content\":{\"access_token\":\"tok-1\"}}");
		CCAPHelper.DoAPLogin(new int[] { 1 });
		ActivityController<FlowTestLoginActivity> login = Robolectric.buildActivity(FlowTestLoginActivity.class,
				shadowOf(mGame).getNextStartedActivity()).create();
		// Runs only Matrix's posted reply, which starts the user-info request. Destroying the
		// activity next sets the cancel flag before the reply lands, so a valid token still ends
		// in OnAPLoginCancel.
		shadowOf(Looper.getMainLooper()).runOneTask(); // Matrix's reply: the user info is asked for
		login.destroy();
		waitFor(() -> !calls.isEmpty());
		assertEquals(Arrays.asList("OnAPLoginCancel()"), calls);
	}

	@Test
	public void anotherApTypeStartsNothing() {
		CCAPHelper.DoAPLogin(new int[] { 2 });
		CCAPHelper.DoAPLogout(new int[] { 2 });
		CCAPHelper.DoAPQuit(new int[] { 2 });
		assertNull(shadowOf(mGame).getNextStartedActivity());
	}

	@Test
	public void logoutForgetsTheToken() throws Exception {
		login("tok-1");
		CCAPHelper.DoAPLogout(new int[] { 1 });
		runNext();
		assertEquals(FlowTestLoginActivity.FUNCTION_CODE_LOGOUT, Matrix.getLastIntent().getIntExtra("function_code", 0));
		// Logout clears both statics even though Matrix.execute was given no callback.
		assertNull(FlowTestPayBaseActivity.mAccessToken);
		assertNull(FlowTestPayBaseActivity.mQihooUserInfo);
	}

	@Test
	public void quitReachesTheGameOnlyWhenConfirmed() throws Exception {
		CCAPHelper.DoAPQuit(new int[] { 1 });
		runNext();
		// Without a scripted reply, no quit callback reaches the game.
		assertTrue(calls.isEmpty());
		Matrix.setReply(FlowTestLoginActivity.FUNCTION_CODE_QUIT, "{\"error_code\":0,\"error_msg\":\"quit\"}");
		CCAPHelper.DoAPQuit(new int[] { 1 });
		runNext();
		assertEquals(Arrays.asList("OnAPQuit()"), calls);
	}

	@Test
	public void payAfterLoginHandsMatrixTheOrderAndReportsItsReply() throws Exception {
		login("tok-1");
		calls.clear();
		CCAPHelper.DoAPPay(ORDER);
		// The pay activity is built and destroyed at once; its result still arrives, as
		// OnAPPayCancel with no scripted reply.
		Robolectric.buildActivity(FlowTestPayActivity.class, shadowOf(mGame).getNextStartedActivity())
				.setup().destroy();
		waitFor(() -> !calls.isEmpty());
		Intent pay = Matrix.getLastIntent();
		assertEquals(1025, pay.getIntExtra("function_code", 0));
		assertEquals("tok-1", pay.getStringExtra("access_token"));
		assertEquals("360001", pay.getStringExtra("qihoo_user_id"));
		assertEquals("order-7", pay.getStringExtra("app_order_id"));
		assertEquals("600", pay.getStringExtra("amount"));
		assertEquals("10", pay.getStringExtra("exchange_rate"));
		assertEquals("ext-b", pay.getStringExtra("app_ext_2"));
		// "qpfish" comes from the app itself, not from ORDER.
		assertEquals("qpfish", pay.getStringExtra("app_name"));
		assertEquals(Arrays.asList("OnAPPayCancel()"), calls);

		Matrix.setReply(1025, "{\"error_code\":0,\"error_msg\":\"paid\"}");
		CCAPHelper.DoAPPay(ORDER);
		runNext();
		Matrix.setReply(1025, "{\"error_code\":1,\"error_msg\":\"no money\"}");
		CCAPHelper.DoAPPay(ORDER);
		runNext();
		// Success passes the raw reply JSON, while failure passes only error_msg.
		assertEquals(Arrays.asList("OnAPPayCancel()", "OnAPPaySuccessed({\"error_code\":0,\"error_msg\":\"paid\"})",
				"OnAPPayFailed(no money)"), calls);
	}

	@Test
	public void payWithTheWrongCountStartsNothing() {
		// Eight or ten entries start nothing; DoAPPay acts only on exactly nine.
		CCAPHelper.DoAPPay(Arrays.copyOf(ORDER, 8));
		CCAPHelper.DoAPPay(Arrays.copyOf(ORDER, 10));
		assertNull(shadowOf(mGame).getNextStartedActivity());
	}
}
