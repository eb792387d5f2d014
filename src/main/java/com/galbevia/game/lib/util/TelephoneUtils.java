/*
 * Reads device and app facts from Android services, Build fields and network interfaces. The
 * getters wrapped in try return an empty string, or 0 for the version code, when anything throws,
 * such as a missing permission or service. getDeviceId, the screen sizes, the API level and the
 * Build getters have no catch, and a null that a service returns is passed on as is.
 */
package com.galbevia.game.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

//设备信息，取不到（无权限、无服务）时返回空串
public class TelephoneUtils {

	public static String getDeviceId(Context context) {
		// Gives null when the setting is absent; the tests write a fixed value through
		// Settings.Secure.putString.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getIMEI(Context context) {
		try {
			// A SecurityException for a missing phone permission, or a null service, ends in the
			// empty string.
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getIMSI(Context context) {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getMacAddress(Context context) {
		try {
			// Uses the application context for the Wi-Fi service; a null connection info causes a
			// NullPointerException that is caught and turned into the empty string.
			return ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getNetWorkType(Context context) {
		try {
			// With no active network, getActiveNetworkInfo is null and the caught
			// NullPointerException yields the empty string.
			return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().getTypeName();
		} catch (Exception e) {
			return "";
		}
	}

	public static int getScreenWidth(Context context) {
		// Pixels from the display metrics of the resources, with no catch.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}

	public static String getMachineName() {
		return Build.MODEL;
	}

	public static String getDeviceInfo() {
		return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
	}

	//第一个非回环的IPv4地址
	public static String getPhoneIp() {
		try {
			// A null interface list makes Collections.list throw, and the catch then falls through
			// to the empty string.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// Four address bytes picks IPv4 over 16-byte IPv6; the first match in
					// interface order wins, and no match gives the empty string.
					if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static int getVersionCode(Context context) {
		try {
			// NameNotFoundException or any other error gives 0.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}
}
