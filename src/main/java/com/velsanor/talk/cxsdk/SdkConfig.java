/*
 * Holds private static build settings: debug flag, package name, build type, channel, and version
 * code and name.
 */
package com.velsanor.talk.cxsdk;

public final class SdkConfig {

	private static boolean isDebug = false;

	/** 包名 */
	private static String packageName = "com.velsanor.talk.cxsdk";

	/** 构建类型 */
	private static String buildType = "release";

	/** 构建渠道 */
	private static String channel = "";

	private static int versionCode = 1;
	private static String versionName = "1.0.1";
}
