/*
 * Robolectric tests of the game activity and the SDK under it. Each test launches a fresh activity
 * after clearing the recording stubs and any WinAdsSDK left by an earlier test, then drives the
 * activity through Start.call, which waits for the background requests. Assertions read what the
 * stubs recorded: server routes in SdkServer.requests, engine messages in UnityPlayer.messages,
 * statistics calls in StatSDKService.calls, billed pay codes in Purchase.ordered, and the
 * preferences file config.
 */
package com.elremex.doraemon_mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.baidu.mtjstatsdk.StatSDKService;
import com.unity3d.player.UnityPlayer;
import com.velsania.WinAdsSDK;
import com.velsania.entity.HDPaymentInfo;
import com.velsania.iapsdk.listener.IAPSdkPayCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import mm.purchasesdk.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import stubs.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerNativeActivityTest {
	private ActivityController<UnityPlayerNativeActivity> controller;
	private UnityPlayerNativeActivity activity;
	/**
	 * The same file the SDK keeps its token, daily sums and cached logs in, so tests can both seed
	 * and read it.
	 */
	private SharedPreferences config;

	@Before
	public void launch() throws Exception {
		// The recorders are static and outlive a test, so they are emptied before every launch;
		// Purchase goes back to answering UNPAID, the answer most tests buy with.
		UnityPlayer.messages.clear();
		StatSDKService.calls.clear();
		SdkServer.requests.clear();
		Purchase.ordered.clear();
		Purchase.answer(Purchase.UNPAID);
		// init returns early while an instance exists, so without this a previous test's SDK, with
		// its account and logs, would carry over and login would not run again.
		if (WinAdsSDK.getInstance() != null) {
			WinAdsSDK.getInstance().destory();
		}
		controller = Start.launch();
		activity = controller.get();
		config = activity.getSharedPreferences("config", 0);
	}

	private static List<String> routes() {
		// Each recorded request starts with its route and a space, so the first word is the route.
		return SdkServer.requests.stream().map(r -> r.split(" ")[0]).collect(Collectors.toList());
	}

	private static String request(int index) {
		return SdkServer.requests.get(index);
	}

	private static <T> List<T> last(List<T> list, int count) {
		// A view of the last count elements; a count larger than the size throws.
		return list.subList(list.size() - count, list.size());
	}

	@Test
	public void startShowsEngineFullScreenAndSetsUpBaidu() {
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(activity.mUnityPlayer, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(activity.mUnityPlayer.isFocused());
		// onResume comes last because launch's setup resumes the activity after creating it.
		assertEquals(List.of("BDGameSDK.setOn 1", "BDGameSDK.initGame", "setAppChannel 移动mm", "setAppVersionName 1.0",
				"setDebugOn true", "onResume"), StatSDKService.calls);
	}

	@Test
	public void lifecyclePausesResumesAndLogsPlayTimeOnDestroy() throws Exception {
		// Login makes requests 0 and 1, so the play-time upload on destroy is expected as request
		// 2.
		Start.call(activity, "Login", "player1");
		List<String> engine = activity.mUnityPlayer.calls;
		controller.pause();
		// last(engine, 1) checks only the newest engine call, so calls made during start-up don't
		// matter.
		assertEquals(List.of("pause"), last(engine, 1));
		controller.resume();
		assertEquals(List.of("onPause", "onResume"), last(StatSDKService.calls, 2));
		assertEquals(List.of("resume"), last(engine, 1));
		controller.pause().stop().destroy();
		Start.settle();
		assertEquals(List.of("quit"), last(engine, 1));
		// cpParams must be all digits and cpCode PlayTime; the two keys sit side by side because
		// of OrderRequest's field order.
		assertTrue(request(2).matches("order/batchadd .*\"cpParams\":\"\\d+\",\"cpCode\":\"PlayTime\".*"));
	}

	@Test
	public void inputFocusAndConfigurationGoToEngine() {
		List<String> engine = activity.mUnityPlayer.calls;
		// Cleared so that only this test's input is compared.
		engine.clear();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		// The third event uses the constructor for a string of characters and still counts as one
		// KeyEvent.
		activity.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0));
		MotionEvent motion = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
		activity.dispatchTouchEvent(motion);
		// The same motion goes in once as a touch and once as generic motion, which gives the two
		// MotionEvent entries.
		activity.onGenericMotionEvent(motion);
		activity.onWindowFocusChanged(false);
		activity.onConfigurationChanged(new Configuration());
		assertEquals(List.of("KeyEvent", "KeyEvent", "KeyEvent", "MotionEvent", "MotionEvent", "windowFocusChanged false",
				"configurationChanged"), engine);
	}

	@Test
	public void loginSignsInAndTellsGame() throws Exception {
		Start.call(activity, "Login", "player1");
		// A fresh install has no stored user, so a random user is fetched first and then
		// authorized.
		assertEquals(List.of("user/rand", "auth/authorize"), routes());
		// The trailing comma pins the whole stored value, so a stored value that is only a prefix
		// of the sent one fails.
		assertTrue(request(1).contains("password=" + config.getString("password", null) + ","));
		assertTrue(request(1).contains("username=" + config.getString("username", null) + ","));
		for (String key : List.of("access_token", "gameuserid", "user_id")) {
			assertTrue(config.contains(key));
		}
		// The result goes to the default receiver, with the account name as its argument.
		assertEquals(List.of("android_recv LogincSuccess player1"), UnityPlayer.messages);
	}

	@Test
	public void buyBillsItsMMPayCodeAndUploadsTheOrder() throws Exception {
		Start.call(activity, "Login", "player1");
		Start.call(activity, "_Buy", "1000000");
		Start.call(activity, "_Buy", "1000014");
		// 999999 is expected to bill nothing and send no message, so only two pay codes, two
		// results and two uploads appear.
		Start.call(activity, "_Buy", "999999");
		assertEquals(List.of("YOUR_MM_PAYCODE_01", "YOUR_MM_PAYCODE_15"), Purchase.ordered);
		assertEquals(List.of("android_recv RechargeResult 1000000,1", "android_recv RechargeResult 1000014,1"),
				last(UnityPlayer.messages, 2));
		assertEquals(List.of("order/batchadd", "order/batchadd"), last(routes(), 2));
		// Requests 2 and 3 follow the two login requests, one upload per successful buy, each
		// carrying the price the test expects for its code.
		assertTrue(request(2).contains("\"price\":\"2\"") && request(3).contains("\"price\":\"20\""));
	}

	@Test
	public void billingCodesGiveRechargeResultsAndPaymentsAddUp() throws Exception {
		Start.call(activity, "Login", "player1");
		// Each code becomes Purchase's answer for exactly one buy of the same item; the first
		// three are expected to report 0 and the last two 1.
		for (int code : new int[] {102, 104, 1001, 401, Purchase.UNPAID}) {
			Purchase.answer(code);
			Start.call(activity, "_Buy", "1000000");
		}
		assertEquals(List.of("1000000,0", "1000000,0", "1000000,0", "1000000,1", "1000000,1"),
				last(UnityPlayer.messages, 5).stream().map(m -> m.split(" ")[2]).collect(Collectors.toList()));
		// The sum is stored as a double's text, so it compares as "6.0", not "6".
		assertEquals("6.0", config.getString("MOBILEMM_LIMIT_ACCOUNT_SUM", null));
	}

	@Test
	public void failuresHaveTheirOwnCodes() throws Exception {
		Start.call(activity, "Login", "player1");
		List<String> failures = new ArrayList<>();
		// Only failures are recorded, as "code message".
		IAPSdkPayCallBack callBack = new IAPSdkPayCallBack() {
			public void onPaySuccess(int code, HashMap result) {
			}

			public void onPayFailed(int code, HashMap result) {
				failures.add(code + " " + result.get("result"));
			}

			public void onPayCancel(int code, HashMap result) {
			}
		};
		// 41599 is expected to be unknown (203); settle lets that attempt finish before the
		// preferences change.
		WinAdsSDK.getInstance().order(new HDPaymentInfo("", "41599", "", callBack), activity);
		Start.settle();
		// Seeding today's sum at 300, the cap in IapSdkImpl.limitAccount, makes the next order
		// fail on the limit (204).
		config.edit().putString("MOBILEMM_LIMIT_ACCOUNT_SUM", "300").commit();
		WinAdsSDK.getInstance().order(new HDPaymentInfo("", "41501", "", callBack), activity);
		// With the switch set to exactly "true", as getBoolSetting requires, payment is expected
		// to stop (205).
		config.edit().putString("m_DisablePayment", "true").commit();
		WinAdsSDK.getInstance().order(new HDPaymentInfo("", "41501", "", callBack), activity);
		assertEquals(List.of("203 该商品不存在!", "204 超过日支付限额!", "205 您的SIM卡运营商支付已经关停!"), failures);
		// None of the three reached billing.
		assertTrue(Purchase.ordered.isEmpty());
	}

	@Test
	public void orderLogsAreCachedUntilTheServerTakesThem() throws Exception {
		Start.call(activity, "Login", "player1");
		ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
		NetworkInfo online = network.getActiveNetworkInfo();
		// With no active network, commitLog caches the buy's line instead of sending it.
		shadowOf(network).setActiveNetworkInfo(null);
		Start.call(activity, "_Buy", "1000000");
		shadowOf(network).setActiveNetworkInfo(online);
		// The next answer has code 0, so ResultCodeHandler re-caches what that upload carried.
		SdkServer.next("{\"code\":\"0\"}");
		Start.call(activity, "UpLoadData", "level", "1");
		// Request 2 carries the cached buy line together with the new level line.
		assertTrue(request(2).contains("\"price\":\"2\"") && request(2).contains("\"cpCode\":\"level\""));
		// An empty buffer still sends the re-cached lines; request 3 equals request 2 because the
		// same lines return in the same order with the same s value.
		WinAdsSDK.getInstance().commitLog();
		Start.settle();
		assertEquals(request(2), request(3));
		// The default answer accepts them, so the key holds "" rather than being removed.
		assertEquals("", config.getString("cached_logs", null));
	}

	@Test
	public void upLoadDataCommitsOnTheFirstAndEveryFifthCall() throws Exception {
		Start.call(activity, "Login", "player1");
		// UpLoadData is expected to commit on its first call and then on every fifth, so six calls
		// make two uploads: one holding start, one holding the five level lines.
		Start.call(activity, "UpLoadData", "start", "");
		for (int i = 2; i <= 6; i++) {
			Start.call(activity, "UpLoadData", "level", "" + i);
		}
		assertEquals(List.of("user/rand", "auth/authorize", "order/batchadd", "order/batchadd"), routes());
		// channelId follows cpCode by field order and comes from the manifest's HDChannelId; the
		// username is the account and that id joined by an underscore.
		assertTrue(request(2).contains("\"cpCode\":\"start\",\"channelId\":\"YOUR_HD_CHANNEL_ID\""));
		assertTrue(request(2).contains("\"username\":\"player1_YOUR_HD_CHANNEL_ID\""));
		// Five matches split the text into six parts, hence the minus one.
		assertEquals(5, request(3).split("\"cpCode\":\"level\"").length - 1);
	}

	@Test
	public void storedUserIsAuthorizedAndAnAnswerWithoutTokenSignsInAnew() throws Exception {
		// A stored username and password skip the random-user step, so authorize comes first.
		config.edit().putString("username", "known").putString("password", "1").commit();
		// An authorize answer whose result has no token is expected to start over with a new
		// random user, hence the second authorize.
		SdkServer.next("{\"code\":\"0\",\"result\":{}}");
		Start.call(activity, "Login", "player1");
		assertEquals(List.of("auth/authorize", "user/rand", "auth/authorize"), routes());
		assertTrue(request(0).contains("username=known,"));
	}

	@Test
	public void storedTokenIsCheckedAndAFailedCheckSignsInAgain() throws Exception {
		Start.call(activity, "Login", "player1");
		// destory clears the singleton so the next Login runs init again; with a token now stored,
		// init posts a check instead of signing in.
		WinAdsSDK.getInstance().destory();
		Start.call(activity, "Login", "player1");
		// A stale token is expected to fail the check and lead to a new authorize, the fifth
		// route.
		config.edit().putString("access_token", "stale").commit();
		WinAdsSDK.getInstance().destory();
		Start.call(activity, "Login", "player1");
		assertEquals(List.of("user/rand", "auth/authorize", "auth/check", "auth/check", "auth/authorize"), routes());
	}

	@Test
	public void moreGameOpensTheMoreGamesPage() throws Exception {
		Start.call(activity, "Login", "player1");
		Start.call(activity, "MoreGame");
		// The page is started from the application context, so it is read from the application's
		// shadow.
		Intent page = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// game_id is the manifest's HDAppId meta-data.
		assertEquals("http://api.paysdk.example/index.php?r=game/more&game_id=YOUR_HD_APP_ID", page.getDataString());
	}

	@Test
	public void exitGameFinishesOnlyOnOk() throws Exception {
		Start.call(activity, "ExitGame");
		// The neutral button is expected to leave the game running.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Start.settle();
		assertFalse(activity.isFinishing());
		Start.call(activity, "ExitGame");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.settle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void showToastShowsTheMessage() throws Exception {
		Start.call(activity, "ShowToast", "hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void infoCallsAnswerFromBuildManifestAndSim() throws Exception {
		assertEquals(Build.MODEL + ",35," + Build.VERSION.RELEASE, Start.call(activity, "GetDeviceInfo"));
		assertEquals("1.0", Start.call(activity, "GetAppVersion"));
		assertEquals("YOUR_HD_APP_ID", Start.call(activity, "GetAPPID"));
		assertEquals("YOUR_HD_CHANNEL_ID", Start.call(activity, "GetChannel"));
		// Without a line number the activity is expected to answer with a fixed text.
		assertEquals("无法获取", Start.call(activity, "GetPhoneCardInfo"));
		shadowOf(activity.getSystemService(TelephonyManager.class)).setLine1Number("13800000000");
		assertEquals("13800000000", Start.call(activity, "GetPhoneCardInfo"));
	}

	@Test
	public void downloadOpensTheUrlAndInstallTheDownloadedApk() throws Exception {
		ShadowApplication app = shadowOf(activity.getApplication());
		Start.call(activity, "DownLoadAPK", "http://dl.example/game.apk");
		assertEquals("http://dl.example/game.apk", app.getNextStartedActivity().getDataString());
		Start.call(activity, "InstallNewVersion", "http://dl.example/game.apk");
		Intent install = app.getNextStartedActivity();
		// The install is expected to point at the file named by the URL's last segment in external
		// storage.
		assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "game.apk")), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void rechargeMessagesGoToTheNamedReceiver() throws Exception {
		// GAME_OBJECT_NAME is static, so finally restores the default even when a call fails,
		// keeping the receiver that later tests expect.
		Start.call(activity, "_SetMsgReciver", "shop");
		try {
			Start.call(activity, "RechargeSuccess", "3");
			Start.call(activity, "RechargeFail", "4");
		} finally {
			UnityPlayerNativeActivity.GAME_OBJECT_NAME = "android_recv";
		}
		assertEquals(List.of("shop RechargeSuccess 3", "shop RechargeFail 4"), UnityPlayer.messages);
	}

	@Test
	public void logPrintsTheMessage() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes every println reach printed before it is compared.
		System.setOut(new PrintStream(printed, true));
		try {
			Start.call(activity, "Log", "hello");
		} finally {
			System.setOut(out);
		}
		assertEquals("hello" + System.lineSeparator(), printed.toString());
	}

	@Test
	public void dailyAlarmZeroesTheOperatorsSums() throws Exception {
		Start.call(activity, "Login", "player1");
		List<String> sums = List.of("MOBILEMM", "CMGAME", "WOSTORE", "EGAME");
		for (String sum : sums) {
			config.edit().putString(sum + "_LIMIT_ACCOUNT_SUM", "12").commit();
		}
		// This is the alarm that WinAdsSDK.init scheduled; sending its PendingIntent runs
		// AlarmReceiver, which is expected to zero all four sums.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		alarm.operation.send();
		Start.settle();
		for (String sum : sums) {
			assertEquals("0", config.getString(sum + "_LIMIT_ACCOUNT_SUM", null));
		}
	}

	@Test
	public void payFollowsTheSimOperatorAndLetsTheSdkGo() {
		Pay pay = new Pay(activity, "player1_YOUR_HD_CHANNEL_ID");
		List<String> operators = List.of("310260", "46000", "46001", "46003");
		for (int i = 0; i < operators.size(); i++) {
			// The SIM is set on the application's service because WinAdsSDK.getOperator reads it
			// through appContext; the codes run through its patterns, so index i is the expected
			// result.
			shadowOf(activity.getApplication().getSystemService(TelephonyManager.class)).setSimOperator(operators.get(i));
			assertEquals(i, pay.getOperator());
		}
		// Pay's destory is expected to release the SDK as well, leaving getInstance null.
		pay.destory();
		assertNull(WinAdsSDK.getInstance());
	}
}
