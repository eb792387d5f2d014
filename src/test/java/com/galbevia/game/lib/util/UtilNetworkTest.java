/*
 * Drives Util's network calls end to end under Robolectric against a local HTTP server, checking
 * what reaches the game callback, what the server received, which dialogs and toasts appear, and
 * which files get written. Each test gets a fresh server on a free port with every UrlManager
 * address pointed at it, game id 1001 and channel "yn" in the meta-data, a fixed ANDROID_ID,
 * mounted storage with write permission, and a temporary plugin directory. Answers are posted from
 * worker threads to the main looper, so waitFor idles that looper until the expected state shows.
 */
package com.galbevia.game.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.galbevia.game.GALBEVIALibConfig;
import com.galbevia.game.LogUtil;
import com.galbevia.game.lib.callback.OneNineGameCallback;
import com.galbevia.game.lib.net.UrlManager;

import gameapi.GameApiServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilNetworkTest {
	/**
	 * Its first six characters, "a1b2c3", make the simulated debug userid "testa1b2c3"; the init
	 * marker file is expected to contain the whole value.
	 */
	private static final String DEVICE_ID = "a1b2c3d4e5f60718";

	/**
	 * A new folder for each test, removed afterwards, so a plugin downloaded in one test cannot
	 * satisfy another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private GameApiServer server;
	private Activity activity;
	/**
	 * Kept so a test can change an entry after setUp installed the bundle, as the unknown-game
	 * test does with the game id.
	 */
	private Bundle metaData;

	/** Records what the library hands the game. */
	static class Answer implements OneNineGameCallback {
		String msg;
		boolean failed;

		@Override
		public void onOneNineGameSucess(String msg) {
			this.msg = msg;
		}

		@Override
		public void onOneNineGameFailure() {
			failed = true;
		}

		@Override
		public void onOneNineGameCancel() {
		}

		/**
		 * Parses the recorded success text; call it only after waitFor saw msg set.
		 */
		JSONObject json() throws Exception {
			return new JSONObject(msg);
		}
	}

	@Before
	public void setUp() throws Exception {
		server = new GameApiServer("1001");
		server.pointUrlManagerHere();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		metaData = new Bundle();
		metaData.putInt("GALBEVIA_GAMEID", 1001);
		metaData.putString("GALBEVIA_CHANNELTYPE", "yn");
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// jarPath is static, so this value stays in effect for every later reader in the run.
		GALBEVIALibConfig.jarPath = folder.getRoot().getPath() + "/jar";
	}

	@After
	public void tearDown() {
		server.stop();
		// ISDEBUGUSER is static; turning it off keeps the simulated userid from leaking into later
		// tests.
		LogUtil.ISDEBUGUSER = false;
	}

	/** Idles the main looper until done, for up to 15 s. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 1500 rounds of 10 ms make the 15 s; if the state never arrives, the final assertTrue
		// fails with no message.
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private static String dialogMessage() {
		// Reads the newest dialog, which must be an AlertDialog or the cast throws.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	private static File storage(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	@Test
	public void initWritesMarkerAndShowsAnnouncements() throws Exception {
		Util.init(activity);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		// The server accepts game 1001 and lists two announcements, so the expected text is the
		// base message followed by each line on its own row.
		assertEquals("公告内容\n登录送100金币\n周末双倍经验", dialogMessage());
		assertEquals(DEVICE_ID, new String(Files.readAllBytes(storage("init/.init").toPath())));
		assertEquals("yn", server.received("/Activate").get(0).getString("channel"));
	}

	@Test
	public void initShowsRefusalForUnknownGame() throws Exception {
		// 9 differs from the server's 1001, so Activate answers result 0 with "游戏未开通"; the test
		// expects that text in a dialog that cannot be cancelled, and no marker file.
		metaData.putInt("GALBEVIA_GAMEID", 9);
		Util.init(activity);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("游戏未开通", dialogMessage());
		assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
		assertFalse(storage("init/.init").exists());
	}

	@Test
	public void initStoresShowsThenDeletesNotice() throws Exception {
		// While a notice is set, every Activate answer is result 2 with code 1 and this text,
		// whatever the game id.
		server.setNotice("服务器维护中");
		Util.init(activity);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("服务器维护中", dialogMessage());
		assertTrue(storage("info/info/.info.info").exists());

		// withdrawNotice changes the code to 2 and keeps the text; the test then expects the
		// stored notice file deleted and no second dialog.
		server.withdrawNotice();
		Util.init(activity);
		// Waits for both the second Activate post and the removal of the file, because the
		// deletion follows that answer.
		waitFor(() -> server.received("/Activate").size() == 2 && !storage("info/info/.info.info").exists());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void checkLoginAnswersGameThenChecksVersion() throws Exception {
		Answer answer = new Answer();
		// The first uid the server sees gets userid 100001 (100001 plus the 0 uids already known),
		// and uid and ext come back as posted.
		Util.checkLogin(activity, "u1", "tok", "sso", "name", "ext1", answer);
		// Also waits for a /Version post, since the test expects a version check after a
		// successful login.
		waitFor(() -> answer.msg != null && !server.received("/Version").isEmpty());
		JSONObject json = answer.json();
		assertEquals(1, json.getInt("result"));
		assertEquals("100001", json.getString("userid"));
		assertEquals("u1", json.getString("uid"));
		assertEquals("ext1", json.getString("ext"));
		assertTrue(json.getString("sessionid").length() > 0);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("登录成功"));
	}

	@Test
	public void checkLoginFailsForEmptyToken() throws Exception {
		Answer answer = new Answer();
		// The server answers an empty token with HTTP 200 and result 0, so the expected failure
		// has to come from reading result, not from the status code.
		Util.checkLogin(activity, "u1", "", "sso", "name", "", answer);
		waitFor(() -> answer.failed);
		assertNull(answer.msg);
	}

	@Test
	public void debugUserIsSimulatedAndPayUsesRealUserid() throws Exception {
		// Switched on before login so that the userid in the answer is replaced; tearDown switches
		// it off.
		LogUtil.ISDEBUGUSER = true;
		Answer login = new Answer();
		Util.checkLogin(activity, "u1", "tok", "sso", "name", "", login);
		waitFor(() -> login.msg != null);
		String userid = login.json().getString("userid");
		assertEquals("test" + DEVICE_ID.substring(0, 6), userid);

		Answer pay = new Answer();
		// Pays with the simulated userid, while the assertion below expects the /Pay post to carry
		// the real 100001.
		Util.getPayInfo(activity, userid, "cp1", 600, "p1", "desc", "钻石", "个", "0", 1, "", "r1", "role", "s1", "server", "", "0", "10", pay);
		waitFor(() -> pay.msg != null);
		assertEquals("100001", server.received("/Pay").get(0).getString("userid"));
	}

	@Test
	public void checkVersionShowsUpdateDialogOnlyForFlagOne() throws Exception {
		// With 0, no non-negative posted version_code is lower, so flag is 0; with 5, any posted
		// code under 5 gives flag 1.
		server.versionCode = 0;
		Util.checkVersion(activity);
		// Waiting on the post count lets the first call finish before the second starts; the final
		// count of 1 shows that flag 0 opened no dialog.
		waitFor(() -> server.received("/Version").size() == 1);
		server.versionCode = 5;
		Util.checkVersion(activity);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("请您更新游戏版本", dialogMessage());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void bothPayFormsPostOrderAndAnswerGame() throws Exception {
		Answer first = new Answer();
		Util.getPayInfo(activity, "100001", "cp1", 600, "p1", "desc", "钻石", "个", "0", 1, "", "r1", "role", "s1", "server", "", "0", "10", first);
		Answer second = new Answer();
		// This form takes an extra userinfo argument before the callback; the server copies each
		// whole post into the order and its answer, so cporderid, productunit and userinfo come
		// back only if they were posted under those names.
		Util.getPayInfo(activity, "100001", "cp2", 300, "p2", "desc", "金币", "枚", "0", 1, "", "r1", "role", "s1", "server", "", "0", "10", "info", second);
		waitFor(() -> first.msg != null && second.msg != null);
		assertEquals(1, first.json().getInt("result"));
		assertEquals("cp1", first.json().getString("cporderid"));
		assertEquals("个", first.json().getString("productunit"));
		assertEquals("枚", second.json().getString("productunit"));
		assertEquals("info", second.json().getString("userinfo"));
	}

	@Test
	public void inquireOrderIdAnswersKnownAndUnknownOrders() throws Exception {
		Answer pay = new Answer();
		Util.getPayInfo(activity, "100001", "cp1", 600, "p1", "desc", "钻石", "个", "0", 1, "", "r1", "role", "s1", "server", "", "0", "10", pay);
		waitFor(() -> pay.msg != null);
		Answer known = new Answer();
		// The server numbers orders GB1, GB2 and so on in arrival order and answers order queries
		// on /Version; the first order is "unpaid", and "none" gets result 0.
		Util.inquireOrderId(activity, pay.json().getString("orderid"), known);
		Answer unknown = new Answer();
		Util.inquireOrderId(activity, "none", unknown);
		waitFor(() -> known.msg != null && unknown.msg != null);
		assertEquals("unpaid", known.json().getString("state"));
		assertEquals(0, unknown.json().getInt("result"));
	}

	@Test
	public void roleReportForActionThreeIsRetriedAfterFailure() throws Exception {
		String reportUrl = UrlManager.REPINFO_URL;
		// /Down is a path the server records but answers with 404, so the first report fails;
		// restoring the real address lets a later retry reach /GameInfo.
		UrlManager.REPINFO_URL = server.baseUrl() + "/Down";
		Util.repUserInfo(activity, "100001", "s1", "server", "r1", "role", 5, "", "0", "", 3, 0, 0);
		waitFor(() -> server.received("/Down").size() == 1);
		UrlManager.REPINFO_URL = reportUrl;
		// Nothing in the test triggers the retry, so it must come by itself within 15 s, carrying
		// the same action and level.
		waitFor(() -> server.received("/GameInfo").size() == 1);
		JSONObject report = server.received("/GameInfo").get(0);
		assertEquals(3, report.getInt("action"));
		assertEquals(5, report.getInt("level"));
	}

	@Test
	public void checkJarDownloadsNewerPluginOnly() throws Exception {
		// A posted jar version of "2" is not below the server's 2, so /HotUpdate answers result 0;
		// the test expects the "插件不需要更新" log and no stored jar name.
		Util.checkJar(activity, "1.0", "2");
		waitFor(() -> ShadowLog.getLogsForTag("YN").stream().anyMatch(log -> log.msg.equals("插件不需要更新")));
		assertNull(Util.getString(activity, "jarName"));

		// "1" is below 2, so the server answers with the plugin URL; the test expects the file in
		// jarPath and the name, jar version "2" and SDK version "1.0" stored.
		Util.checkJar(activity, "1.0", "1");
		waitFor(() -> Util.getString(activity, "jarName") != null);
		assertEquals(GameApiServer.JAR_NAME, Util.getString(activity, "jarName"));
		assertEquals("2", Util.getString(activity, "jarVersion"));
		assertEquals("1.0", Util.getString(activity, "sdkVersion"));
		assertEquals("plugin bytes", new String(Files.readAllBytes(new File(GALBEVIALibConfig.jarPath, GameApiServer.JAR_NAME).toPath())));
	}
}
