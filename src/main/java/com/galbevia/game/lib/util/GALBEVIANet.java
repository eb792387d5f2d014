/*
 * Posts a JSON body on a new thread and hands the outcome to the callback on the main thread:
 * success with the body text for a 200 answer, failure for any other code or an I/O error. A
 * Handler bound to the main looper is made before the thread starts, so the callback runs on the
 * main thread whichever thread called.
 */
package com.galbevia.game.lib.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galbevia.game.LogUtil;
import com.galbevia.game.lib.callback.OneNineGameCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GALBEVIANet {
	//子线程POST请求，结果回到主线程
	public void postRequest(Context context, final String url, final String data, final OneNineGameCallback callback) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// Each limit is 10 s, so a silent server reports failure after about 10 s to
					// connect, plus up to 10 s for each stalled read.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
					OutputStream os = conn.getOutputStream();
					os.write(data.getBytes("UTF-8"));
					os.close();
					// getResponseCode sends the request and reads the status; only 200 reads a
					// body, so 201 or 204 also end in failure.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream is = conn.getInputStream();
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						byte[] buf = new byte[1024];
						int len;
						while ((len = is.read(buf)) != -1) {
							bos.write(buf, 0, len);
						}
						is.close();
						body = bos.toString("UTF-8");
					} else {
						LogUtil.showLog("请求失败：" + url + " code = " + conn.getResponseCode());
					}
					conn.disconnect();
				} catch (IOException e) {
					LogUtil.showLog("请求失败：" + url + " " + e);
				}
				// Copied into a final local for the inner Runnable; null here stands for failure.
				final String result = body;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							callback.onOneNineGameSucess(result);
						} else {
							callback.onOneNineGameFailure();
						}
					}
				});
			}
		}).start();
	}
}
