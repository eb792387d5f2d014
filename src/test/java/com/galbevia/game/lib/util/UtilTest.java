/*
 * Checks Util's local helpers under Robolectric with no server: permission checks and requests,
 * settings read from application meta-data, the tracking channel id taken from an entry name in
 * the APK, strings kept in the "YNJarInfo" shared preferences, and toasts. setUp installs an empty
 * meta-data bundle that each test fills as it needs. Permission tests read the last request
 * Robolectric recorded, with its request code.
 */
package com.galbevia.game.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.galbevia.game.lib.callback.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	/**
	 * A runtime permission, so a missing grant leads to a request that the shadow activity can
	 * record.
	 */
	private static final String PERMISSION = Manifest.permission.READ_PHONE_STATE;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Activity activity;
	private Bundle metaData;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		metaData = new Bundle();
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
	}

	@Test
	public void checkAndRequestPermissionCallsBackWhenHeldElseAsks() {
		// A one-element array lets the anonymous callback set a flag that the test can read.
		final boolean[] called = new boolean[1];
		PermissionCallback callback = new PermissionCallback() {
			@Override
			public void onCallback() {
				called[0] = true;
			}
		};
		shadowOf(activity.getApplication()).grantPermissions(PERMISSION);
		Util.checkAndRequestPermission(activity, PERMISSION, callback);
		// While the permission is held, the callback runs at once and no request is made.
		assertTrue(called[0]);
		assertNull(shadowOf(activity).getLastRequestedPermission());

		called[0] = false;
		shadowOf(activity.getApplication()).denyPermissions(PERMISSION);
		Util.checkAndRequestPermission(activity, PERMISSION, callback);
		assertEquals(false, called[0]);
		// When denied there is no callback, and the expected request code is 1024, unlike the 1
		// used by applyForPermissions.
		assertRequested(1024);
	}

	@Test
	public void applyForPermissionsAsksOnlyWhenNotHeld() {
		shadowOf(activity.getApplication()).denyPermissions(PERMISSION);
		Util.applyForPermissions(activity, PERMISSION);
		// A denied permission must be requested with code 1.
		assertRequested(1);
	}

	@Test
	public void applyForPermissionsReadsThroughPermissionCheckerUnderTarget23() {
		// With target 22, a granted permission asks for nothing and a denied one is still expected
		// to be requested with code 1.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.targetSdkVersion = 22;
		shadowOf(activity.getApplication()).grantPermissions(PERMISSION);
		Util.applyForPermissions(activity, PERMISSION);
		assertNull(shadowOf(activity).getLastRequestedPermission());

		shadowOf(activity.getApplication()).denyPermissions(PERMISSION);
		Util.applyForPermissions(activity, PERMISSION);
		assertRequested(1);
	}

	/** A device before API 23 has no Activity.checkSelfPermission. */
	public static class DeviceUnder23Activity extends Activity {
		@Override
		public int checkSelfPermission(String permission) {
			throw new NoSuchMethodError("checkSelfPermission");
		}
	}

	@Test
	public void applyForPermissionsReadsThroughPermissionCheckerOnDeviceUnder23() {
		activity = Robolectric.buildActivity(DeviceUnder23Activity.class).setup().get();
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.targetSdkVersion = 23;
		shadowOf(activity.getApplication()).denyPermissions(PERMISSION);
		int sdk = Build.VERSION.SDK_INT;
		// ReflectionHelpers overrides the final SDK_INT for this call only, and the finally block
		// restores it so later tests see the real level; with 22 and a denied permission, the test
		// expects no request at all.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
		try {
			Util.applyForPermissions(activity, PERMISSION);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}

	private void assertRequested(int requestCode) {
		// If no request was made, request is null and the next line throws NullPointerException
		// instead of an assertion failure.
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(requestCode, request.requestCode);
		assertEquals(PERMISSION, request.requestedPermissions[0]);
	}

	@Test
	public void settingsComeFromMetaData() {
		metaData.putInt("GALBEVIA_GAMEID", 1001);
		metaData.putString("GALBEVIA_CHANNELTYPE", "yn");
		metaData.putInt("YNSDKCHANNEL_VERSION", 3);
		metaData.putString("YNSDKGAMECPID", "c42");
		metaData.putString("YNSDKGAMEAPPID", "a43");
		metaData.putString("YNSDKGAMEAPPKEY", "kkey");
		metaData.putString("YNSDKGAMEAPPSECRET", "ssecret");
		metaData.putString("YNSDKBUGLY", "bbug");
		metaData.putString("YNSDKGAMENAME", "游戏");
		metaData.putString("app_name", "app");
		metaData.putString("YNSDKTRACKKEY", "track");
		metaData.putString("ADTYPE", "AD");
		assertEquals("1001", Util.getGameId(activity));
		assertEquals("yn", Util.getChannel(activity));
		assertEquals(3, Util.getChannelVersion(activity));
		// Each of the cp id, app id, key, secret and bugly values is expected without its first
		// character ("c42" gives "42", "kkey" gives "key"), while the game name, app name, track
		// key and ad type come back whole; the game id is stored as int 1001 and read as "1001".
		assertEquals("42", Util.getCpId(activity));
		assertEquals("43", Util.getAppId(activity));
		assertEquals("key", Util.getAppKey(activity));
		assertEquals("secret", Util.getAppSecret(activity));
		assertEquals("bug", Util.getBugly(activity));
		assertEquals("游戏", Util.getGameName(activity));
		assertEquals("app", Util.getAppName(activity));
		assertEquals("track", Util.getTrackKey(activity));
		assertEquals("AD", Util.getAdType(activity));
	}

	@Test
	public void unsetSettingsFallBack() {
		metaData.putInt("YNSDKCHANNEL_VERSION", 0);
		// A channel version of 0 is expected to read as 1, a missing ADTYPE as "GALBEVIA", and a
		// missing cp id as null.
		assertEquals(1, Util.getChannelVersion(activity));
		assertEquals("GALBEVIA", Util.getAdType(activity));
		assertNull(Util.getCpId(activity));
	}

	@Test
	public void trackChannelIdComesFromApkEntryThenMetaData() throws Exception {
		metaData.putString("YNSDKTRACKCHANNELID", "meta");
		metaData.putString("GALBEVIA_CHANNELTYPE", "type");
		// sourceDir points at a zip with a single entry; the entry "META-INF/GALBEVIA_77" is
		// expected to give "77".
		activity.getApplicationInfo().sourceDir = apk("META-INF/GALBEVIA_77");
		assertEquals("77", Util.getTrackChannelId(activity));

		activity.getApplicationInfo().sourceDir = apk("META-INF/MANIFEST.MF");
		// Without such an entry, the value falls back to YNSDKTRACKCHANNELID and, once that key is
		// removed, to GALBEVIA_CHANNELTYPE.
		assertEquals("meta", Util.getTrackChannelId(activity));
		metaData.remove("YNSDKTRACKCHANNELID");
		assertEquals("type", Util.getTrackChannelId(activity));
	}

	private String apk(String entry) throws Exception {
		File file = folder.newFile();
		// Writes a zip with one empty entry to a new temporary file and returns its path; closing
		// the stream finishes both the entry and the archive.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry(entry));
		zip.close();
		return file.getPath();
	}

	@Test
	public void stringsAreStoredInYNJarInfo() {
		Util.putString(activity, "jarName", "plugin.jar");
		assertEquals("plugin.jar", Util.getString(activity, "jarName"));
		// The value must land in the "YNJarInfo" preferences under the same key, and a key that
		// was never written reads as null.
		assertEquals("plugin.jar", activity.getSharedPreferences("YNJarInfo", Context.MODE_PRIVATE).getString("jarName", null));
		assertNull(Util.getString(activity, "jarVersion"));
	}

	@Test
	public void toastShowsText() {
		Util.toast(activity, "你好");
		assertEquals("你好", ShadowToast.getTextOfLatestToast());
	}
}
