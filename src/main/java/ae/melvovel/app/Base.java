/*
 * Holds static settings for the process: the app's identity and its server addresses, written by
 * setters and read by getters. SetBaseUrl also derives BaseHost from the URL. GetAppInitUrl joins
 * the base URL and the init path into one string.
 */
package ae.melvovel.app;

import ae.melvovel.app.tool.URL;

import java.util.regex.Matcher;

public class Base {

	/**
	 * Compile-time constant, so the compiler can drop code guarded by it.
	 */
	public static final boolean IsDebuge=false;

	private static String AppName;
	private static String AppVersion;
	private static String AppType;
	private static int ApiLevel;
	private static String BaseUrl;
	private static String InitUrl;
	private static String BaseHost;
	private static String Channel;
	private static String ClientID;

	public static String GetAppName(){
		return AppName;
	}

	public static String GetAppVersion(){
		return AppVersion;
	}

	public static String GetAppType(){
		return AppType;
	}

	public static int GetApiLevel(){
		return ApiLevel;
	}

	public static String GetBaseUrl(){
		return BaseUrl;
	}

	public static String GetInitUrl(){
		return InitUrl;
	}

	public static String GetBaseHost(){
		return BaseHost;
	}

	public static String GetChannel(){
		return Channel;
	}

	public static String GetClientID(){
		return ClientID;
	}

	public static void SetAppName(String AppName){
		Base.AppName=AppName;
	}

	public static void SetAppVersion(String AppVersion){
		Base.AppVersion=AppVersion;
	}

	public static void SetAppType(String AppType){
		Base.AppType=AppType;
	}

	public static void SetApiLevel(int ApiLevel){
		Base.ApiLevel=ApiLevel;
	}

	public static void SetBaseUrl(String BaseUrl){
		Base.BaseUrl=BaseUrl;
		// Reset first so that a URL the pattern does not match leaves an empty host rather than
		// the previous one.
		BaseHost="";
		Matcher m=URL.UrlExp.matcher(GetBaseUrl());
		if(m.find()){
			// The host is taken from capture group 2 of URL.UrlExp on the first match.
			BaseHost=m.group(2);
		}
	}

	public static void SetInitUrl(String InitUrl){
		Base.InitUrl=InitUrl;
	}

	public static void SetChannel(String Channel){
		Base.Channel=Channel;
	}

	public static void SetClientID(String ClientID){
		Base.ClientID=ClientID;
	}
	
	public static String GetAppInitUrl(){
		// Plain concatenation with no separator, so any slash between the two parts must already
		// be in one of them.
		return GetBaseUrl()+GetInitUrl();
	}
}
