/*
 * Builds an AlertDialog with one confirm button, from a title and a message plus either a link or
 * a list of announcement lines appended to the message. When a link is set and some app handles
 * ACTION_VIEW for it, confirming opens that app and leaves the dialog shown. With no link, or no
 * such app, confirming only dismisses.
 */
package com.galbevia.game.lib.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;

public class InitDialog {

	public static class Builder {
		private Context context;
		private boolean cancelable;
		private String title;
		private String message;
		/**
		 * Kept as Object and turned into text with toString only when confirm is pressed.
		 */
		private Object url;

		public Builder(Context context) {
			this.context = context;
		}

		//url为Object，使setConfig(..., null)落到公告形式
		public Builder setConfig(boolean cancelable, String title, String message, Object url) {
			this.cancelable = cancelable;
			this.title = title;
			this.message = message;
			this.url = url;
			return this;
		}

		//公告条目逐行显示在内容下方
		public Builder setConfig(boolean cancelable, String title, String message, JSONArray items) {
			// A null message throws NullPointerException here, while null items add nothing;
			// "公告内容" with the items "登录送100金币" and "周末双倍经验" gives "公告内容\n登录送100金币\n周末双倍经验".
			StringBuilder sb = new StringBuilder(message);
			for (int i = 0; items != null && i < items.length(); i++) {
				sb.append("\n").append(items.optString(i));
			}
			// Without the cast, null would pick this JSONArray overload, the more specific one,
			// and the method would call itself without end.
			return setConfig(cancelable, title, sb.toString(), (Object) null);
		}

		public AlertDialog create() {
			return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (url != null) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
								// resolveActivity gives null when no app can show the link; in
								// that case the dialog is dismissed rather than calling
								// startActivity with nothing to handle it.
								if (intent.resolveActivity(context.getPackageManager()) != null) {
									context.startActivity(intent);
									return;
								}
							}
							dialog.dismiss();
						}
					}).create();
		}
	}
}
