/*
 * Static helpers for an Android game library: they read configuration from the app manifest's
 * meta-data and from a META-INF entry name inside the installed APK, keep small values in the
 * private "YNJarInfo" shared preferences, request runtime permissions, and post requests to server
 * endpoints. Each network call starts from getPublicData, which gathers device and app fields plus
 * game id, channel and channel version. Callers add their own fields, GALBEVIAData.getData turns
 * the map into the request body, and GALBEVIANet.postRequest sends it to a UrlManager URL with a
 * callback. Replies are JSON whose integer "result" selects what follows, such as showing an
 * InitDialog, forwarding a rewritten login payload, downloading a plugin jar or retrying a report.
 * The static counter times is shared between init and the report retry path.
 */
package com.galbevia.game.lib.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galbevia.game.LogUtil;
import com.galbevia.game.GALBEVIALibConfig;
import com.galbevia.game.lib.callback.OneNineGameCallback;
import com.galbevia.game.lib.callback.PermissionCallback;
import com.galbevia.game.lib.down.DownloadUtil;
import com.galbevia.game.lib.net.UrlManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
	/**
	 * Counts failed reports with action 3 in repUserInfo. It is reset to 0 by a successful report
	 * and by each init call, and is otherwise only written to the log.
	 */
	static int times = 0;
	//6.0及以上检查动态权限
		@TargetApi(Build.VERSION_CODES.M)
		public static void checkAndRequestPermission(Context context,String permission,PermissionCallback callback){
			// Only one permission is checked, so the list holds zero or one entry. The cast means
			// context must be an Activity. The callback fires only when the permission is already
			// granted; after a request, the answer arrives in the Activity's
			// onRequestPermissionsResult with request code 1024, and nothing here calls the
			// callback then.
			List<String> lackedPermission = new ArrayList<String>();
			if(((Activity) context).checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED){
				lackedPermission.add(permission);
			}
			if(lackedPermission.size() == 0){//所需权限均已授予
				callback.onCallback();
			}else{
				//权限未授予，向用户申请
				String [] requestPermissions = new String[lackedPermission.size()];
				lackedPermission.toArray(requestPermissions);
				((Activity) context).requestPermissions(requestPermissions, 1024);
			}
		}
		
		/**
		 * Requests one permission without a callback. The Activity's runtime check is used only
		 * when both the app's targetSdkVersion and the device are at API 23 or higher; otherwise
		 * the support-library PermissionChecker decides. A request with code 1 is made only when
		 * the permission is missing, the device is API 23 or higher, and
		 * shouldShowRequestPermissionRationale returns false; when a rationale should be shown,
		 * nothing happens.
		 */
		public static void applyForPermissions(Context context,String permission){
			PackageInfo info;
			try {
				info = context.getPackageManager().getPackageInfo( context.getPackageName(), 0);
				int targetSdkVersion = info.applicationInfo.targetSdkVersion;
				int permissionFlag;
				if (targetSdkVersion >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					permissionFlag = ((Activity)context).checkSelfPermission(permission);
				}else {
					permissionFlag =  PermissionChecker.checkSelfPermission(context, permission);
				}
				if (permissionFlag != PackageManager.PERMISSION_GRANTED) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !((Activity)context).shouldShowRequestPermissionRationale(permission)) {
						((Activity)context).requestPermissions( new String[] {permission}, 1);
						return ;
					}
				}else {
					LogUtil.showLog(permission+"权限已申请");
					return ;
				}
			} catch (PackageManager.NameNotFoundException e) {
				// The lookup is for the app's own package, and a failure is only logged.
				e.printStackTrace();
			}

		}
		
	/**
	 * Reads the integer meta-data YNSDKCHANNEL_VERSION and clamps it to at least 1. A missing key
	 * reads as 0 through Bundle.getInt and becomes 1, as does a negative value, while 3 stays 3. A
	 * missing meta-data bundle throws, is logged, and also leaves 1.
	 */
	public static int getChannelVersion(Context context){
		int channel_version = 1;
		try {
			channel_version = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getInt("YNSDKCHANNEL_VERSION");
		} catch (Exception e){
			e.printStackTrace();
		}
		if (channel_version <= 1) {
			channel_version = 1;
		}
		return channel_version;
	}

	/**
	 * Resolves the channel id by trying three sources in order: the suffix of a META-INF entry
	 * name in the APK (key GALBEVIA), then the YNSDKTRACKCHANNELID meta-data string, then
	 * GALBEVIA_CHANNELTYPE. Each fallback runs only while the value so far is null or empty. If
	 * the meta-data bundle is absent, the exception is logged and the value found so far is
	 * returned, which can be an empty string from the APK lookup.
	 */
	public static String getTrackChannelId(Context context){
		String channelid = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);

			channelid = getDataFromApk(context,"GALBEVIA");
			if(channelid == null || TextUtils.isEmpty(channelid)){
				channelid = appInfo.metaData.getString("YNSDKTRACKCHANNELID");
				if (channelid != null) {
					LogUtil.showLog("第三种channelid = "+channelid);
				}
			}
			if (channelid == null || TextUtils.isEmpty(channelid)) {
				channelid = appInfo.metaData.getString("GALBEVIA_CHANNELTYPE");
				if (channelid != null) {
					LogUtil.showLog("第四种channelid = "+channelid);
				}
			}

		}catch (Exception e){
			e.printStackTrace();
		}
		return channelid;
	}

	/**
	 * Opens the installed APK at sourceDir as a zip and takes the name of the first entry that
	 * starts with META-INF/ plus the key. The channel is the text between the first and second
	 * underscore of that name. Example: an entry META-INF/GALBEVIA_123 splits on "_" into
	 * "META-INF/GALBEVIA" and "123", giving 123. With no matching entry, a read error or no
	 * underscore, the result is an empty string rather than null.
	 */
	private static String getDataFromApk(Context context, String channelKey){
		ApplicationInfo appinfo = context.getApplicationInfo();
		String sourceDir = appinfo.sourceDir;
		String key = "META-INF/"+channelKey;
		String ret = "";
		ZipFile zipfile = null;
		ZipEntry entry = null;
		try {
			zipfile = new ZipFile(sourceDir);
			Enumeration<? extends ZipEntry> entries = zipfile.entries();
			while (entries.hasMoreElements()){
				entry = entries.nextElement();
				String entryName = entry.getName();
				if (entryName.startsWith(key)){
					ret = entryName;
					break;
				}
			}
		} catch (IOException e){
			e.printStackTrace();
		}finally {
			// Closing in finally releases the file handle even when opening or iterating the zip
			// fails.
			if (zipfile != null){
				try {
					zipfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		String[] split = ret.split("_");
		String channel = "";
		if (split != null && split.length >= 2) {
			channel = split[1];
		}
		LogUtil.showLog("第二种channelid = "+channel);
		return channel;
	}
	/**
	 * Reads YNSDKBUGLY and drops its first character through cutString. Any failure, including a
	 * missing key, is swallowed without logging and yields null.
	 */
	public static String getBugly(Context context){
		String bugly = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			bugly = cutString(appInfo.metaData.getString("YNSDKBUGLY"));
		}catch (Exception e){

		}
		return bugly;
	}
	/**
	 * Returns the ADTYPE meta-data string and falls back to GALBEVIA when it is absent, empty, or
	 * the lookup throws.
	 */
	public static String getAdType(Context context){
		String adtype = "GALBEVIA";
		try {
			adtype = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("ADTYPE");
			if (adtype == null || TextUtils.isEmpty(adtype)) {
				adtype = "GALBEVIA";
			}
		} catch (Exception e){
			e.printStackTrace();
			adtype = "GALBEVIA";
		}
		return adtype;
	}

	/**
	 * Stores one string in the private YNJarInfo preferences, the same file getString reads;
	 * downloadJar uses it to record the plugin's versions and file name.
	 */
	public static void putString(Context context,String name,String value){
		SharedPreferences sp = context.getSharedPreferences("YNJarInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(name, value);
		// commit writes synchronously, so the value is saved by the time this method returns.
		ed.commit();
	}

	public static String getString(Context context,String name){
		SharedPreferences sp =  context.getSharedPreferences("YNJarInfo", Context.MODE_PRIVATE);
		// A key that was never written gives null.
		String result = sp.getString(name, null);
		return result;
	}
	/**
	 * Returns the app_name meta-data or null; errors are swallowed without logging.
	 */
	public static String getAppName(Context context){
		String app_name = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			app_name = appInfo.metaData.getString("app_name");
		}catch (Exception e){

		}
		return app_name;
	}
	/**
	 * Returns the YNSDKTRACKKEY meta-data or null; errors are swallowed without logging.
	 */
	public static String getTrackKey(Context context){
		String trackkey = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			trackkey = appInfo.metaData.getString("YNSDKTRACKKEY");
		}catch (Exception e){

		}
		return trackkey;
	}
	/**
	 * Reads GALBEVIA_GAMEID as an integer and turns it into a string, so a missing key gives "0"
	 * rather than null. Null is returned only when the meta-data lookup throws.
	 */
	public static String getGameId(Context context){
		String gameid = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			int gameidInt = appInfo.metaData.getInt("GALBEVIA_GAMEID");
			gameid = gameidInt + "";
		} catch (Exception e){
			e.printStackTrace();
		}
		return gameid;
	}

	/**
	 * Same key as the last fallback in getTrackChannelId; getPublicData sends this value as the
	 * channel field of every request.
	 */
	public static String getChannel(Context context){
		String channel = null;
		try {
			channel = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("GALBEVIA_CHANNELTYPE");
		} catch (Exception e){
			e.printStackTrace();
		}
		return channel;
	}

	/**
	 * As in getAppId, getAppKey and getAppSecret, the stored value has its first character removed
	 * by cutString before use. A missing value fails inside the try and the method returns null.
	 */
	public static String getCpId(Context context){
		String cpid = null;
		try {
			cpid = cutString(context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("YNSDKGAMECPID"));
		}catch (Exception e){
			e.printStackTrace();
		}
		return cpid;
	}

	/**
	 * Unlike the neighbouring getters, the value is returned as stored, without cutString.
	 */
	public static String getGameName(Context context){
		String gamename = null;
		try {
			gamename = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("YNSDKGAMENAME");
			return gamename;
		}catch (Exception e){
			e.printStackTrace();
		}
		return gamename;
	}

	public static String getAppId(Context context){
		String appid = null;
		try {
			appid = cutString(context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("YNSDKGAMEAPPID"));
		}catch (Exception e){
			e.printStackTrace();
		}
		return appid;
	}

	public static String getAppKey(Context context){
		String appkey = null;
		try {
			appkey = cutString(context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("YNSDKGAMEAPPKEY"));
		}catch (Exception e){
			e.printStackTrace();
		}
		return appkey;
	}

	public static String getAppSecret(Context context){
		String appsecret = null;
		try {
			appsecret = cutString(context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("YNSDKGAMEAPPSECRET"));
		}catch (Exception e){
			e.printStackTrace();
		}
		return appsecret;
	}

	/**
	 * Drops exactly the first character: "x12345" becomes "12345", and a one-character value
	 * becomes empty. Each caller wraps the call in a try that catches Exception, which is how a
	 * null or empty input ends as a null result from the getter.
	 */
	private static String cutString(String str){
		str = str.substring(1);
		return str;
	}
	
	/**
	 * Builds a pay request from the public device data plus order, product, role and server fields
	 * and posts it to PAY_URL; the server reply goes straight to the caller's callback. The uid is
	 * first mapped through LogUtil.getOneNineGameUidOfPay, and userinfo is filled with the role
	 * id.
	 */
	public static void getPayInfo(final Context context, String uid, String orderId, int amount, String productId,
			String productDesc, String productName, String productUnit, String vip, int level, String partyName, String roleId,
			String roleName, String serviceid, String serviceName, String ext, String balance, String ratio,final OneNineGameCallback call){
		String oneNineGameUidOfPay = LogUtil.getOneNineGameUidOfPay(uid);

		HashMap<String, Object> map = Util.getPublicData(context);
		map.put("serverid", serviceid);
		map.put("servername", serviceName);
		map.put("roleid", roleId);
		map.put("rolename", roleName);
		map.put("userid", oneNineGameUidOfPay);
		map.put("cporderid", orderId);
		map.put("balance", balance);
		map.put("productid", productId);
		map.put("productname", productName);
		map.put("productunit", productUnit);
		map.put("productdes", productDesc);
		// Quantity is fixed at 1, so unit price and total price are both the amount as a string;
		// an amount of 600 gives "600" for each.
		map.put("buyquantity", "1");
		map.put("productprice", amount+"");
		map.put("totalprice", amount+"");
		map.put("paytype", 0);
		map.put("userinfo", roleId);
		map.put("ratio", ratio);
		map.put("level", level);
		map.put("partyname",partyName);
		map.put("vip", vip);
		// Unix time in whole seconds: a clock of 5,000 ms becomes 5.
		map.put("createtime", System.currentTimeMillis()/1000);
		map.put("ext", ext);
		String data = GALBEVIAData.getData(map);
		LogUtil.showLog("getPayInfo data = "+data);
		GALBEVIANet net = new GALBEVIANet();
		net.postRequest(context, UrlManager.PAY_URL, data, call);
	}
	
	/**
	 * Same request as the overload above, except that userinfo comes from the extra argument
	 * instead of the role id.
	 */
	public static void getPayInfo(final Context context, String uid, String orderId, int amount, String productId,
			String productDesc, String productName, String productUnit, String vip, int level, String partyName, String roleId,
			String roleName, String serviceid, String serviceName, String ext, String balance, String ratio, String userinfo,final OneNineGameCallback call){
		String oneNineGameUidOfPay = LogUtil.getOneNineGameUidOfPay(uid);
		HashMap<String, Object> map = Util.getPublicData(context);
		map.put("serverid", serviceid);
		map.put("servername", serviceName);
		map.put("roleid", roleId);
		map.put("rolename", roleName);
		map.put("userid", oneNineGameUidOfPay);
		map.put("cporderid", orderId);
		map.put("balance", balance);
		map.put("productid", productId);
		map.put("productname", productName);
		map.put("productunit", productUnit);
		map.put("productdes", productDesc);
		map.put("buyquantity", "1");
		map.put("productprice", amount+"");
		map.put("totalprice", amount+"");
		map.put("paytype", 0);
		map.put("userinfo", userinfo);
		map.put("ratio", ratio);
		map.put("level", level);
		map.put("partyname",partyName);
		map.put("vip", vip);
		map.put("createtime", System.currentTimeMillis()/1000);
		map.put("ext", ext);
		String data = GALBEVIAData.getData(map);
		LogUtil.showLog("userinfo = "+userinfo);
		LogUtil.showLog("getPayInfo data = "+data);
		GALBEVIANet net = new GALBEVIANet();
		net.postRequest(context, UrlManager.PAY_URL, data, call);
	}
	
	/**
	 * Posts only the public data to VERSIONURL. An update dialog with the returned url appears
	 * only when result is 1 and the nested data, parsed from its string form, has flag 1. Any
	 * other answer, a failure or a cancel does nothing.
	 */
	public static void checkVersion(final Context context){
		HashMap<String, Object> map = Util.getPublicData(context);
		String data = GALBEVIAData.getData(map);
		GALBEVIANet net = new GALBEVIANet();
		net.postRequest(context, UrlManager.VERSIONURL, data, new OneNineGameCallback() {
			public void onOneNineGameSucess(String msg) {
				JSONObject json;
				try {
					json = new JSONObject(msg);
					int result = json.optInt("result");
					if (1==result) {
						String data = json.optString("data");
						JSONObject data_json = new JSONObject(data);
						int flag = data_json.optInt("flag");
						if (1 == flag) {
							String url = data_json.optString("url");
							InitDialog.Builder builder = new InitDialog.Builder(context);
							builder.setConfig(true, "版本更新", "请您更新游戏版本", url);
							builder.create().show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			public void onOneNineGameFailure() {
				
			}

			public void onOneNineGameCancel() {
				
			}
		});
	}
	
	/**
	 * Creates a new map on each call, so callers can add fields without affecting other requests.
	 * Screen sizes, API level and version code are stored as strings, while own_channel_version
	 * stays an int; gameid follows the rules of getGameId.
	 */
	private static HashMap<String, Object> getPublicData(Context context) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("deviceid", TelephoneUtils.getDeviceId(context));
		map.put("imei", TelephoneUtils.getIMEI(context));
		map.put("mac", TelephoneUtils.getMacAddress(context));
		map.put("imsi", TelephoneUtils.getIMSI(context));
		map.put("ptype", TelephoneUtils.getMachineName());
		map.put("nettype", TelephoneUtils.getNetWorkType(context));
		map.put("pwidth", TelephoneUtils.getScreenWidth(context)+"");
		map.put("pheight", TelephoneUtils.getScreenHeight(context)+"");
		map.put("apilevel", TelephoneUtils.getApiLevel()+"");
		map.put("ip", TelephoneUtils.getPhoneIp());
		map.put("version_code",TelephoneUtils.getVersionCode(context)+"");//游戏版本号
		map.put("version_name", TelephoneUtils.getVersionName(context));//游戏版本名
		map.put("gameid", getGameId(context));
		map.put("channel", getChannel(context));
		map.put("system", "android");
		map.put("device_info", TelephoneUtils.getDeviceInfo());
		map.put("unionsdk_version", GALBEVIALibConfig.channelSdk_version);
		map.put("own_channel_version", getChannelVersion(context));
		return map;
	}
	/**
	 * Sends the channel login result (token, session id, uid, username, ext) with the public data
	 * to CHECKLOGIN_URL. Any result other than 1, or a reply that fails to parse, is reported as a
	 * failure.
	 */
	public static void checkLogin(final Context context, final String uid, String token, String ssoid, String username, String ext, final OneNineGameCallback callback) {
		HashMap<String, Object> map = Util.getPublicData(context);
		map.put("token", token);
		map.put("sessionid", ssoid);
		map.put("uid", uid);
		map.put("username", username);
		map.put("ext", ext);
		LogUtil.showLog("checkLogin map = "+map.toString());
		String data = GALBEVIAData.getData(map);
		GALBEVIANet net = new GALBEVIANet();
		net.postRequest(context, UrlManager.CHECKLOGIN_URL, data, new OneNineGameCallback() {
			
			@Override
			public void onOneNineGameSucess(String msg) {
				// Once this handler finishes, checkVersion runs whatever the result, even after a
				// parse error, so a version check follows every server reply to login but not a
				// network failure or cancel.
				try {
					JSONObject obj = new JSONObject(msg);
					int result = obj.optInt("result");
					if (1 == result) {
						String uid_togame = obj.optString("userid");
						String uid_channel = obj.optString("uid");
						String sessionid =  obj.optString("sessionid");
						// The game does not receive the raw reply: a new JSON is built with result
						// 1 and the server's userid, uid, sessionid and ext.
						JSONObject newObj = new JSONObject();
						newObj.put("result", 1);
						newObj.put("userid", uid_togame);
						newObj.put("uid", uid_channel);
						newObj.put("sessionid", sessionid);
						newObj.put("ext", obj.optString("ext"));

						String s = newObj.toString();
						Log.i("YN", "msg userid = "+uid_togame);
						// The callback receives newMsg, the rebuilt JSON passed through
						// LogUtil.SimulationUid with the device id. The toast shows newMsg in
						// debug-user mode and the unmodified s otherwise.
						String newMsg = LogUtil.SimulationUid(TelephoneUtils.getDeviceId(context), s);
						if (callback != null) {
							Log.i("YN", "newMsg delivered");
							callback.onOneNineGameSucess(newMsg);
						}
						if (LogUtil.ISDEBUGUSER) {
							LogUtil.showLog("服务端返回 uid= "+uid_togame+ " uid_togame = test"+ TelephoneUtils.getDeviceId(context).subSequence(0, 6)+" sessionid = "+sessionid);
							LogUtil.showToast(context, "YNSDK账号 登录成功"+" -> "+ newMsg);
						}else {
							LogUtil.showLog("服务端返回 uid = "+uid_togame + " sessionid = "+sessionid);
							LogUtil.showToast(context, "YNSDK账号 登录成功"+" -> "+ s);
						}

					}else {
						callback.onOneNineGameFailure();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onOneNineGameFailure();
				}

				//检查版本
				checkVersion(context);
			
			}
			
			@Override
			public void onOneNineGameFailure() {
				// A failure is forwarded only when the game supplied a callback.
				if (callback != null) {
					callback.onOneNineGameFailure();
				}
			}
			
			@Override
			public void onOneNineGameCancel() {
				callback.onOneNineGameCancel();
			}
		});
	}
	/**
	 * Reports the current SDK and jar versions to JARURL. Result 1 passes the whole reply to
	 * downloadJar, while any other result, a failure or a cancel only logs that no plugin update
	 * is needed.
	 */
	public static void checkJar(final Context context, String sdkVersion, String jarVersion) {
		HashMap<String, Object> map = Util.getPublicData(context);
		map.put("sdkVersion", sdkVersion);
		map.put("jarVersion", jarVersion);
		String data = GALBEVIAData.getData(map);
		GALBEVIANet net = new GALBEVIANet();
		net.postRequest(context, UrlManager.JARURL, data, new OneNineGameCallback() {
			
			@Override
			public void onOneNineGameSucess(final String msg) {
				try {
					JSONObject json = new JSONObject(msg);
					int result = json.optInt("result");
					if (1 == result) {
						downloadJar(context, json);
					}else {
						LogUtil.showLog("插件不需要更新");
					}
					
				} catch (JSONException e) {
					
					e.printStackTrace();
				}

			}
			
			@Override
			public void onOneNineGameFailure() {
				LogUtil.showLog("插件不需要更新");
			}
			
			@Override
			public void onOneNineGameCancel() {
				LogUtil.showLog("插件不需要更新");
			}
		});
	}
	/**
	 * Downloads the file at the reply's url into GALBEVIALibConfig.jarPath. The new sdkVersion,
	 * jarVersion and jar name are saved only after a successful download, so a failed one leaves
	 * the versions recorded earlier in place.
	 */
	static void downloadJar(final Context context,final JSONObject json) {
		final String url = json.optString("url");
		LogUtil.showLog("插件储存地址："+ GALBEVIALibConfig.jarPath);
		DownloadUtil.get().download(url, GALBEVIALibConfig.jarPath, new DownloadUtil.OnDownloadListener() {
			@Override
			public void onDownloadSuccess() {

				LogUtil.showLog("插件下载成功");
				String sdkVersion = json.optString("sdkVersion");
				String jarVersion = json.optString("jarVersion");
				Util.putString(context, "sdkVersion", sdkVersion);
				Util.putString(context, "jarVersion", jarVersion);
				// The jar name is the text after the last slash: ".../plugins/a.jar" gives
				// "a.jar", and a url with no slash gives the whole url because lastIndexOf returns
				// -1.
				Util.putString(context, "jarName", url.substring(url.lastIndexOf("/")+1));
			}

			@Override
			public void onDownloading(int progress) {

			}

			@Override
			public void onDownloadFailed() {
				LogUtil.showLog("插件下载失败");
			}
		});	
	}
	/**
	 * Reports role data (server, role, level, party, vip, action, ext) with the public data to
	 * REPINFO_URL, using the uid mapped through getOneNineGameUidOfPay.
	 */
	public static void repUserInfo(final Context context,final String uid, String serviceid, String serviceName, String roleId,
			String roleName, int level, String partyName, String vip, String ext, final int action,final long roleCTime, long rolechangeTime) {
		HashMap<String, Object> map = Util.getPublicData(context);
		String oneNineGameUid = LogUtil.getOneNineGameUidOfPay(uid);

		map.put("userid", oneNineGameUid);
		map.put("serverid", serviceid);
		map.put("servername", serviceName);
		map.put("roleid", roleId);
		map.put("rolename", roleName);
		map.put("level", level);
		map.put("partyname", partyName);
		map.put("vip", vip);
		map.put("action", action);
		map.put("ext", ext);
		String data = GALBEVIAData.getData(map);
		GALBEVIANet net = new GALBEVIANet();
		net.postRequest(context, UrlManager.REPINFO_URL, data,new OneNineGameCallback() {
			
			@Override
			public void onOneNineGameSucess(String msg) {
				LogUtil.showLog("数据上报成功");
				// A success resets the shared failure counter.
				times = 0;
			}
			
			@Override
			public void onOneNineGameFailure() {
				
				LogUtil.showLog("数据上报失败");
				try {
					// Only action 3 is retried. A failure schedules one new attempt after 10
					// seconds with the same arguments, and each failed retry schedules the next,
					// so the chain ends only when a report succeeds. The Timer is cancelled inside
					// its own task so its thread ends after that single run. The retry is posted
					// to the UI thread, which requires context to be an Activity.
					if (action == 3) {
						times++;
						final Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								timer.cancel();
								LogUtil.showLog("数据上报失败,请求："+ times);
								((Activity) context).runOnUiThread(new Runnable() {
									public void run() {
										repUserInfo(context, uid, serviceid, serviceName, roleId, roleName, level, partyName, vip, ext, action, roleCTime, rolechangeTime);								
									}
								});
								
							}
						}, 10000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void onOneNineGameCancel() {
			
				
			}
		});
		
	}
	/**
	 * Resets the report counter, asks for the external storage write permission on API 23 and
	 * higher without waiting for the answer, then posts the public data to INIT_URL. After the
	 * result branch runs, any reply that parses or not still reaches the hint-file check at the
	 * end of the success handler.
	 */
	public static void init(final Context context) {
		times = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (((Activity) context).checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
				((Activity) context).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			}
		}
		HashMap<String, Object> map = Util.getPublicData(context);
		final String data = GALBEVIAData.getData(map);
		GALBEVIANet net = new GALBEVIANet();
		net.postRequest(context, UrlManager.INIT_URL, data, new OneNineGameCallback() {

			@Override
			public void onOneNineGameSucess(String msg) {
				JSONObject json;
				try {
					json = new JSONObject(msg);
					LogUtil.showLog("初始化结果："+msg);
					int result = json.optInt("result");
					//result为2时按code保存(1)或删除(2)提示文件，0弹窗提示，1写入初始化标记并请求公告
					if (2 == result) {
						int code = json.optInt("code");
						String codeMsg = json.optString("msg");
						// Code 1 saves msg as the hint file under info/info on external storage,
						// creating the folders first. The file is overwritten, so only the latest
						// message is kept, and nothing is written when storage is not mounted.
						if (1 == code) {
							try {
								String path;
								String fileName = ".info.info";
								// SD卡可用  
								FileOutputStream fos;
								if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
									String savePath = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"info/info";
									File updateFile = new File(savePath);
									if (!updateFile.exists()) {  
										updateFile.mkdirs();  
									}  
									path = updateFile+"/"+fileName;
									fos = new FileOutputStream(path);
									fos.write(codeMsg.getBytes());  
									fos.close();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else if(2 == code){
							// Deleting the file here means the check at the end of this handler
							// finds nothing and shows no dialog.
							try {
								String fileName = ".info.info";
								// SD卡可用  
								if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
									String savePath = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"info/info"+"/"+fileName;
									File file = new File(savePath);
									if (file.exists()){
										file.delete();
										LogUtil.showLog("info文件已删除");
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}else if(result == 0){
						// Result 0 shows the server's msg in a dialog built with false as its
						// first setting, unlike the update and announcement dialogs, which pass
						// true.
						String errmsg = json.optString("msg");
						InitDialog.Builder builder = new InitDialog.Builder(context);
						builder.setConfig(false, "提示", errmsg, null);
						builder.create().show();
					}else if (1 == result) {
						// The .init marker file in the init folder holds the device id and is
						// rewritten after every init reply with result 1.
						try {
							String path;
							String fileName = ".init";
							// SD卡可用  
							FileOutputStream fos;
							if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
								String savePath = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"init";
								File updateFile = new File(savePath);
								if (!updateFile.exists()) {  
									updateFile.mkdirs();  
								}  
								path = updateFile+"/"+fileName;
								fos = new FileOutputStream(path);
								fos.write(TelephoneUtils.getDeviceId(context).getBytes());  
								fos.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The announcement request reuses the body of the init request. A dialog
						// listing the returned data array appears only when its result is 1.
						GALBEVIANet net = new GALBEVIANet();
						net.postRequest(context, UrlManager.ANNOUNCEMENTURL, data, new OneNineGameCallback() {
							
							@Override
							public void onOneNineGameSucess(String msg) {
								try {
									JSONObject json = new JSONObject(msg);
									int result = json.optInt("result");
									if (1 == result) {
										JSONArray array = json.optJSONArray("data");
										InitDialog.Builder builder = new InitDialog.Builder(context);
										builder.setConfig(true, "奖励公告", "公告内容", array);
										builder.create().show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							@Override
							public void onOneNineGameFailure() {
								
							}
							
							@Override
							public void onOneNineGameCancel() {
								
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// 存在提示文件时弹窗显示其内容
				String fileName = ".info.info";
				// This runs after every init reply, not only for result 2, so a hint saved by an
				// earlier init keeps appearing on each launch until a reply with code 2 deletes
				// it. A code 1 write in the same reply happens first, so the new message shows at
				// once.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					String savePath = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"info/info"+"/"+fileName;
					File file = new File(savePath);
					if (file.exists()) {
						String msgold = "";
						FileInputStream fis;
						try {
							fis = new FileInputStream(savePath);
							// Reads 1024-byte chunks until read returns -1. bos.toString decodes
							// with the platform default charset, the same one getBytes used when
							// the file was written.
							byte[] buf = new byte[1024];
							int len;
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							while ((len = fis.read(buf)) != -1) {
								bos.write(buf, 0, len);
							}
							msgold = bos.toString();
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}finally {
							// The dialog is built in finally, so it appears even when reading
							// fails, with whatever text was read before the error, or an empty
							// message if nothing was read.
							InitDialog.Builder builder = new InitDialog.Builder(context);
							builder.setConfig(false, "提示", msgold, null);
							builder.create().show();
						}
					}
				}
			}

			@Override
			public void onOneNineGameFailure() {

			}

			@Override
			public void onOneNineGameCancel() {

			}
		});
	}
		
	
	/**
	 * Posts an order id with the public data to INQUIREURL and hands the raw reply straight to
	 * callBack.
	 */
	public static void inquireOrderId(Context context, String orderId,
			OneNineGameCallback callBack) {
		HashMap<String, Object> map = Util.getPublicData(context);
		map.put("orderid", orderId);
		LogUtil.showLog("inquireOrderId map = "+map.toString());
		String data = GALBEVIAData.getData(map);
		GALBEVIANet net = new GALBEVIANet();
		net.postRequest(context, UrlManager.INQUIREURL, data, callBack);
	}

	public static void toast(Context context, String content) {
		// Toasts must be shown from a thread with a Looper, normally the UI thread.
		Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
	}
}
