/*
 * Downloads a URL on a new thread for each call into a directory, naming the file after the last
 * path segment of the URL. Progress, success and failure reach the listener on that worker thread,
 * not on the main thread. The lazily made singleton holds no state, so calls can overlap.
 */
package com.galbevia.game.lib.down;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUtil {
	private static DownloadUtil downloadUtil;

	public static synchronized DownloadUtil get() {
		if (downloadUtil == null) {
			downloadUtil = new DownloadUtil();
		}
		return downloadUtil;
	}

	//子线程下载url到saveDir目录，文件名取url最后一段
	public void download(final String url, final String saveDir, final OnDownloadListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// A non-200 answer fails before the directory is created.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						listener.onDownloadFailed();
						return;
					}
					File dir = new File(saveDir);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					// Progress is reported only when the answer gives a length; 512 of 2048 bytes
					// gives 25. Multiplying by 100 before dividing keeps the integer result from
					// dropping to 0.
					long total = conn.getContentLengthLong();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(new File(dir, url.substring(url.lastIndexOf("/") + 1)));
					byte[] buf = new byte[2048];
					long sum = 0;
					int len;
					while ((len = is.read(buf)) != -1) {
						fos.write(buf, 0, len);
						sum += len;
						if (total > 0) {
							listener.onDownloading((int) (sum * 100 / total));
						}
					}
					fos.close();
					is.close();
					listener.onDownloadSuccess();
				} catch (IOException e) {
					e.printStackTrace();
					listener.onDownloadFailed();
				}
			}
		}).start();
	}

	public interface OnDownloadListener {
		void onDownloadSuccess();

		void onDownloading(int progress);

		void onDownloadFailed();
	}
}
