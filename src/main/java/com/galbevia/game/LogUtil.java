/*
 * Logs under the tag "YN" and shows short toasts. When ISDEBUGUSER is on, SimulationUid swaps the
 * userid in a login answer for a simulated one and remembers the real one, which
 * getOneNineGameUidOfPay maps back. Both uids are static, so only the latest login's pair is kept.
 */
package com.galbevia.game;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUtil {
	//测试账号开关：打开时登录返回模拟的userid
	public static boolean ISDEBUGUSER = false;
	private static String simulationUid;
	private static String realUid;

	public static void showLog(String msg) {
		Log.i("YN", msg);
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static String SimulationUid(String deviceId, String msg) {
		if (!ISDEBUGUSER) {
			return msg;
		}
		try {
			JSONObject obj = new JSONObject(msg);
			realUid = obj.optString("userid");
			// A deviceId shorter than six characters throws StringIndexOutOfBoundsException, which
			// is not caught here; "a1b2c3d4e5f60718" gives "testa1b2c3".
			simulationUid = "test" + deviceId.substring(0, 6);
			obj.put("userid", simulationUid);
			return obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return msg;
		}
	}

	//模拟的userid换回服务端的真实userid
	public static String getOneNineGameUidOfPay(String uid) {
		if (uid != null && uid.equals(simulationUid)) {
			return realUid;
		}
		return uid;
	}
}
