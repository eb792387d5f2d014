/*
 * Holds the SDK version string and the plugin directory, computed once at class load and left
 * mutable so tests can point it elsewhere.
 */
package com.galbevia.game;

import android.os.Environment;

import java.io.File;

public class GALBEVIALibConfig {
	//SDK版本号，作为unionsdk_version上报
	public static final String channelSdk_version = "1.0";
	//热更新插件的储存目录
	public static String jarPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "GALBEVIA" + File.separator + "jar";
}
