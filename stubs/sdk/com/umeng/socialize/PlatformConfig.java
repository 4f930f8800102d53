/* Stand-in for the Umeng social SDK's platform settings (the SDK is not served here). */
package com.umeng.socialize;

public class PlatformConfig {
	public static String WeixinAppID;
	public static String WeixinAppSecret;

	public static void setWeixin(String appId, String appSecret) {
		WeixinAppID = appId;
		WeixinAppSecret = appSecret;
	}
}
