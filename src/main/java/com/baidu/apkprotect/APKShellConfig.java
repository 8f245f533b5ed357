/*
 * Fixed server routes shared by every run, plus the server, credentials and APK paths of one run.
 */
package com.baidu.apkprotect;

public class APKShellConfig {
	public final static String VERSION = "APKShellWebClient1.0.2";

	public static final String LOGIN_ROUTE = "/protect/main/login";
	public static final String UPLOAD_APK_ROUTE = "/protect/ajax/upapk";
	public static final String PROTECT_APK_ROUTE = "/protect/ajax/addprotect";
	public static final String DOWNLOAD_APK_ROUTE = "/protect/ajax/getprotect";

	/**
	 * Static and mutable: the -t option overwrites it, bounding the seconds spent sleeping between
	 * download-URL polls.
	 */
	public static int TIMEOUT_SECOND = 180;
	public static boolean DEBUG = false;

	// server config
	public String SERVER_URL;
	public String USERNAME;
	public String PASSWORD;

	// apk config
	public String INPUT_APK_PATH;
	public String OUTPUT_APK_PATH;
	public long OUTPUT_APK_SIZE;


}
