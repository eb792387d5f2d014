/*
 * The library as a game uses it, under Robolectric, against the stand-in game API server
 * (stubs/gameapi). Not a test: run it with  mvn -B -q test -Dtest=ExampleGame
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.galbevia.game.GALBEVIALibConfig;
import com.galbevia.game.lib.callback.OneNineGameCallback;
import com.galbevia.game.lib.util.Util;

import gameapi.GameApiServer;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs under Robolectric so the Android classes work on the JVM. Each library call is followed by
 * settle so that answers posted to the main looper arrive before the next call.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
	/**
	 * Count of shown dialogs already printed, kept across settle calls so each dialog is printed
	 * once.
	 */
	private int dialogsSeen;
	/**
	 * Last "orderid" any success answer carried; it stays null if none did, and inquireOrderId
	 * then gets null.
	 */
	private String orderId;

	@Test
	public void play() throws Exception {
		// The id must equal the GALBEVIA_GAMEID set below, or the server refuses activation with
		// result 0.
		GameApiServer server = new GameApiServer("1001");
		// Rewrites the host and port of every non-final UrlManager address to this server, so it
		// has to run before any call reads them.
		server.pointUrlManagerHere();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The game's manifest meta-data.
		Bundle metaData = new Bundle();
		metaData.putInt("GALBEVIA_GAMEID", 1001);
		metaData.putString("GALBEVIA_CHANNELTYPE", "yn");
		// Installs the bundle in the package info Robolectric keeps, so later reads of this app's
		// meta-data see the game id and channel.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
		// The device.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		// Mounted storage and write access are set up for the files that init and checkJar are
		// expected to write under external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		Util.init(activity);
		settle();
		Util.checkLogin(activity, "player1", "token", "sso", "player", "", print("checkLogin"));
		settle();
		// "100001" is the userid the server gave player1, the first uid it saw (100001 plus 0
		// known uids).
		Util.getPayInfo(activity, "100001", "cp-1", 600, "gem60", "60 gems", "钻石", "个", "0", 10, "", "role1", "勇者", "s1", "一区", "", "0", "10", print("getPayInfo"));
		settle();
		Util.repUserInfo(activity, "100001", "s1", "一区", "role1", "勇者", 10, "", "0", "", 1, 0, 0);
		settle();
		// get(0) throws IndexOutOfBoundsException if the report did not arrive within settle.
		System.out.println("repUserInfo -> server took " + server.received("/GameInfo").get(0));
		// Holds the pay answer's orderid, "GB1" for the server's first order (its order count plus
		// 1).
		Util.inquireOrderId(activity, orderId, print("inquireOrderId"));
		settle();
		// Jar version "1" is below the server's 2, so a plugin download is expected.
		Util.checkJar(activity, "1.0", "1");
		settle();
		System.out.println("checkJar -> " + Util.getString(activity, "jarName") + " version " + Util.getString(activity, "jarVersion") + " in " + GALBEVIALibConfig.jarPath);
		server.stop();
	}

	/**
	 * Success also tries to read "orderid" from the answer; optString keeps the earlier value when
	 * the key is missing, and text that is not JSON only prints a stack trace.
	 */
	private OneNineGameCallback print(final String call) {
		return new OneNineGameCallback() {
			@Override
			public void onOneNineGameSucess(String msg) {
				System.out.println(call + " -> " + msg);
				try {
					orderId = new JSONObject(msg).optString("orderid", orderId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onOneNineGameFailure() {
				System.out.println(call + " -> failure");
			}

			@Override
			public void onOneNineGameCancel() {
				System.out.println(call + " -> cancel");
			}
		};
	}

	/** Lets the answers arrive on the main thread, then prints each dialog that they showed. */
	private void settle() throws InterruptedException {
		// Fifty rounds of idle and a 20 ms sleep give about one second with no completion check,
		// so a slower answer is printed after a later call or not at all.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
			// Starts from dialogsSeen, so dialogs printed by earlier settles are skipped; the cast
			// assumes every shown dialog is an AlertDialog.
			AlertDialog dialog = (AlertDialog) dialogs.get(dialogsSeen);
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		}
	}
}
