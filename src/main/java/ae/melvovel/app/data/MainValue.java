/*
 * Holds process-wide app settings and device identifiers as static fields, backed by a private
 * SharedPreferences file named "MainValue". Init registers each caller's Context under its name.
 * The first registration does the one-time setup (preferences, MainDB, Log, and Base metadata from
 * resources plus channel and client id), and every registration starts Push. Shutdown removes a
 * caller and tears down only when no caller remains; otherwise it switches the shared context to a
 * remaining one. Most getters read a stored value once into a static field and return that copy
 * afterwards, so Init must run before them because they use the context and preferences.
 */
package ae.melvovel.app.data;

import ae.melvovel.app.Base;
import ae.melvovel.app.R;
import ae.melvovel.app.client.push.Push;
import ae.melvovel.app.tool.Str;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MainValue {
  private static Context context;
  private static String logTag = "MainValue";
  private static SharedPreferences sp;
  /**
   * Registered contexts keyed by caller name, in insertion order, which Shutdown relies on.
   * Registering an existing name replaces its context without growing the map.
   */
  private static LinkedHashMap<String,Context> Stack = new LinkedHashMap<String,Context>();
  
  
  public static Context Context() {
    return context;
  }
  
  public static void Init(boolean isUserStart, String fromName, Context ctx) {
    if (isUserStart) {
      // 用户启动时重置缓存的上次启动版本和启动计数
      VersionStartCount = -1;
      PrevStartVersion = "";
    }
    Stack.put(fromName, ctx);
    // More than one entry means an earlier caller already did setup, so only Push is started. A
    // repeated first name keeps the size at 1 and runs the full setup again.
    if (Stack.size() > 1) {
      Log.d(logTag, "Init已经初始化过了:" + Stack.size());
      __AllRun(ctx);
    } else {
      // context and the preferences must be set before Channel() and ClientID() below, which read
      // both.
      context = ctx;
      sp = ctx.getSharedPreferences("MainValue", Context.MODE_PRIVATE);
      MainDB.Init();
      Log.Init(fromName);
      // 设置Base的数据信息(APPName之类)
      Base.SetAppName(ctx.getResources().getString(R.string.appName));
      Base.SetAppVersion(ctx.getResources().getString(R.string.AppVersion));
      Base.SetAppType(ctx.getResources().getString(R.string.AppType));
      // parseInt throws NumberFormatException if the ApiLevel resource is not a plain integer.
      Base.SetApiLevel(Integer.parseInt(ctx.getResources().getString(R.string.ApiLevel)));
      Base.SetBaseUrl(ctx.getResources().getString(R.string.BaseUrlRelease));
      Base.SetInitUrl(ctx.getResources().getString(R.string.InitUrl));
      Base.SetChannel(Channel());
      Base.SetClientID(ClientID());
      
      __AllRun(ctx);
      Log.d(logTag, "Init");
    }
  }
  private static void __AllRun(Context ctx) {
    Push.Start(ctx, true);
  }
  public static synchronized void Shutdown(String fromName) {
    Stack.remove(fromName);
    if (Stack.size() > 0) {
      // Each pass overwrites context, so it ends on the last-inserted remaining entry. For
      // example, with A, B and C registered and B removed, context becomes C's.
      for (Map.Entry<String, Context> ent : Stack.entrySet()) {
        context = ent.getValue();
      }
      Log.d(logTag, "Shutdown取消:" + Stack.size());
    } else {
      Log.d(logTag, "Shutdown");
      MainDB.Shutdown();
      Log.Shutdown();
      context = null;
    }
  }
  /**
   * A missing key comes back as "", which the getters treat as not stored yet.
   */
  private static String Get(String key) {
    return sp.getString(key, "");
  }
  /**
   * commit writes synchronously, and null is stored as "", so a stored null reads back the same as
   * an unset key.
   */
  private static synchronized void Set(String key, String value) {
    if (value == null) value = "";
    SharedPreferences.Editor edit = sp.edit();
    edit.putString(key, value);
    edit.commit();
    Log.i(logTag, "SharedPreferences set " + key + "=" + value);
  }
  
  // 获取NetworkType，用来判断网络状态
  @SuppressWarnings("deprecation")
  public static String GetNetworkType()
  {
    // Stays "" when there is no active or available network; any connection type other than
    // TYPE_MOBILE is reported as "wifi".
    String val = "";
    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
    NetworkInfo info = cm.getActiveNetworkInfo();
    if(info !=null && info.isAvailable()) {
      val = "wifi";
      if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
        val = "mobile";
      } 
    }
    return val;
  }
  
  
  
  
  
  /**
   * "" and -1 in these fields mean not loaded from preferences yet.
   */
  private static String PrevStartVersion = "";
  private static int VersionStartCount = -1;
  private static long LastModified =-1;
  /**
   * On the first read after a load, it returns the version stored by the previous start and
   * overwrites it with the running version. For example, with "1.2" stored and "1.3" running, it
   * returns "1.2" and stores "1.3". On a first-ever start it returns the running version.
   */
  public static String PrevStartVersion() {
    String name = "PrevStartVersion";
    String id = PrevStartVersion;
    if (id.length() == 0) {
      id = Get(name);
      Set(name, Base.GetAppVersion());
      if (id.length() == 0) {
        id = Base.GetAppVersion();
        Log.i(logTag, name + " first Start:" + id);
      } else {
        Log.i(logTag, name + " read:" + id);
      }
      PrevStartVersion = id;
    }
    return id;
  }
  /**
   * The stored count is kept only when the previous start version equals the running one;
   * otherwise it restarts at 0. For example, count "5" saved under 1.2 becomes 0 under 1.3.
   * Calling PrevStartVersion here also rewrites the stored version.
   */
  public static int VersionStartCount() {
    String name = "VersionStartCount";
    int count = VersionStartCount;
    if (count == -1) {
      count = 0;
      String id = Get(name);
      if (id.length() > 0) {
        String version = PrevStartVersion();
        if (version.equals(Base.GetAppVersion())) {
          // parseInt throws if the stored count is not numeric.
          count = Integer.parseInt(id);
          Log.i(logTag, name + " read:" + id);
        } else {
          Log.i(logTag, name + " prevVersion:" + id + ",thisVersion:" + Base.GetAppVersion());
        }
      } else {
        Log.i(logTag, name + " first Start");
      }
      Set(name, count+"");
      VersionStartCount = count;
    }
    return count;
  }
  /**
   * Goes through VersionStartCount() so the lazy load and version reset happen first, for example
   * 0 becomes 1.
   */
  public static int IncrementVersionStartCount() {
    String name = "VersionStartCount";
    int count = VersionStartCount() +1;
    VersionStartCount = count;
    Set(name, count+"");
    return count;
  }
  /**
   * Returns 0 when nothing is stored. UrlCache compares its entries' stamps with this value to
   * decide freshness.
   */
  public static long LastModified() {
    String name = "LastModified";
    long id = LastModified;
    if (id == -1) {
      id = 0;
      String val = Get(name);
      if (val.length() > 0) {
        id = Long.parseLong(val);
      }
      LastModified = id;
    }
    return id;
  }
  /**
   * Changing the stamp makes every cache entry recorded under the old value fail
   * UrlCache.available().
   */
  public static long LastModified(long val) {
    String name = "LastModified";
    LastModified = val;
    Set(name, val+"");
    return val;
  }
  
  public static String DefaultStartBackgroundColor() {
    return context.getResources().getString(R.string.StartBackgroundColor);
  }
  /**
   * An empty stored value falls back to the resource default, so storing "" restores the default.
   */
  public static String StartBackgroundColor() {
    String name = "StartBackgroundColor";
    String id = Get(name);
    if (id.length() ==0) {
      id = DefaultStartBackgroundColor();
    }
    return id;
  }
  public static String StartBackgroundColor(String rgb) {
    String name = "StartBackgroundColor";
    Set(name, rgb);
    return rgb;
  }
  
  // 允许缓存的host列表
  private static String AllowCacheHost = null;
  /**
   * The list is one comma-wrapped string such as ",a.com,b.com,", searched for ","+host+"," so
   * that "a.com" does not match "sub.a.com". When nothing is stored, the base host is added first.
   * That nested call does not loop back into the seeding step, because the field is already
   * non-null.
   */
  public static boolean AllowCacheHost(String host) {
    if (AllowCacheHost == null) {
      String name = "AllowCacheHost";
      AllowCacheHost = Get(name);
      if (AllowCacheHost.length()==0) {
        AddAllowCacheHost(Base.GetBaseHost());
      }
    }
    return AllowCacheHost.indexOf(","+host+",")>-1;
  }
  /**
   * An empty list gets a leading comma first, so adding "x.com" to "" gives ",x.com,". A host
   * already listed is not added again.
   */
  public static synchronized void AddAllowCacheHost(String host) {
    String name = "AllowCacheHost";
    if (!AllowCacheHost(host)) {
      if (AllowCacheHost.length() == 0) {
        AllowCacheHost = ",";
      }
      AllowCacheHost = AllowCacheHost + host + ",";
      Set(name, AllowCacheHost);
    }
  }
  
  // 默认建立Socket的URL网址
  private static String SocketUrl = null;
  public static String GetSocketUrl() {
    String name = "SocketUrl";
    if (SocketUrl == null) {
      SocketUrl = Get(name);
    }
    return SocketUrl;
  }
  public static void SetSocketUrl(String url) {
    String name = "SocketUrl";
    SocketUrl = url;
    Set(name, SocketUrl);
  }
  
  // 是否开启日志文件
  private static int LogToFile = 0;
  /**
   * Holds three states: 0 means not read yet, 1 means on and -1 means off.
   */
  public static boolean GetLogToFile() {
    String name = "LogToFile";
    if (LogToFile == 0) {
      LogToFile = Get(name).equals("1") ? 1 : -1;
    }
    return LogToFile == 1;
  }
  public static void SetLogToFile(boolean open) {
    String name = "LogToFile";
    LogToFile = open ? 1 : -1;
    Set(name, open ? "1" : "");
  }
  
  // 设备默认的User-Agent
  private static String DeviceUserAgent = "";
  /**
   * Built once per process, for example "App (Linux; Android 13; en; board; model)". If reading a
   * part throws, the exception message goes in its place after "Fail:".
   */
  public static String GetDeviceUserAgent() {
    String name = DeviceUserAgent;
    if (name.length() == 0) {
      name += "App (Linux; Android " + Build.VERSION.RELEASE;
      try {
        name += "; " + Str.str(Locale.getDefault().getLanguage());
        name += "; " + Str.str(Build.BOARD);
        name += "; " + Str.str(Build.MODEL);
      } catch(Exception e) {
        name += "; Fail:" + Str.substr(e.getMessage(), 0, 100);
      }
      name += ")";
      DeviceUserAgent = name;
    }
    return name;
  }
  // 默认的User-Agent
  private static String DefaultUserAgent = null;
  /**
   * A non-empty stored value wins; otherwise the device string is used, so storing "" reverts to
   * it.
   */
  public static String GetDefaultUserAgent() {
    String name = "DefaultUserAgent";
    if (DefaultUserAgent == null) {
      DefaultUserAgent = Get(name);
    }
    if (DefaultUserAgent.length() > 0)
      return DefaultUserAgent;
    return GetDeviceUserAgent();
  }
  public static void SetDefaultUserAgent(String val) {
    String name = "DefaultUserAgent";
    DefaultUserAgent = val;
    Set(name, DefaultUserAgent);
  }
  
  /**
   * Reads Base values set in Init, so it gives full results only after Init.
   */
  public static String GetUserAgent() {
    String str = GetDefaultUserAgent();
    str += " (From/" + Base.GetAppType();
    str += "/App For Android";
    str += "; Version/" + Base.GetAppVersion();
    str += "; Channel/" + Base.GetChannel();
    str += "; ClientID/" + Base.GetClientID();
    str += "; ApiLevel/"+ Base.GetApiLevel();
    str += ")";
    return str;
  }
  
  
  // 获取客户端唯一的ClientID
  private static String ClientID = "";
  /**
   * Tries the stored id first, then the device id, then ANDROID_ID, then a random UUID with
   * hyphens removed (32 hex characters). The result is stored so later starts reuse it.
   */
  public static String ClientID() {
    String name = "ClientID";
    String id = ClientID;
    if (id.length() == 0) {
      id = Get(name);
      if (id.length() == 0) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
          // 需要 READ_PHONE_STATE 权限，否则异常
          id = tm.getDeviceId();
        } catch (Exception e) {}
        Log.i(logTag, name + " use DeviceId:" + id);
        if (id == null || id.length() ==0) {
          id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
          Log.i(logTag, name + " use ANDROID_ID:" + id);
        }
        if (id == null || id.length() ==0) {
          id = UUID.randomUUID().toString();
          id = id.replaceAll("-", "");
          Log.i(logTag, name + " use UUID:" + id);
        }
        Set(name, id);
      }
      ClientID = id;
    }
    return id;
  }
  
  // 获取程序渠道，从APK内提取
  private static String Channel = "";
  /**
   * Scans the installed APK for an entry starting with "channel" and takes the digits after it,
   * for example "channel123" gives "123". When none is found or the zip cannot be read, it uses
   * "0". The value is cached only in memory, so each process scans once.
   */
  public static String Channel() {
    String name = "Channel";
    String id = Channel;
    if (id.length() == 0) {
      ApplicationInfo appinfo = context.getApplicationInfo();
      ZipFile zip = null;
      try {
        zip = new ZipFile(appinfo.sourceDir);
        Enumeration<? extends ZipEntry> ents = zip.entries();
        // 允许忽略大小写的正则
        Pattern exp = Pattern.compile("channel(\\d+)", Pattern.CASE_INSENSITIVE);
        while(ents.hasMoreElements()) {
          ZipEntry ent = ents.nextElement();
          if (ent.getName().startsWith("channel")) {
            Matcher match = exp.matcher(ent.getName());
            if (match.find()) {
              id = match.group(1);
              Log.i(logTag, name + " use find channel:" + id);
              // The first matching entry wins.
              break;
            }
          }
        }
      } catch(IOException e) {
        Log.e(logTag, name + " Read ZIP Error", e);
      } finally {
        // The zip is closed even after a read error; a failure to close is ignored.
        if (zip != null) {
          try {
            zip.close();
          } catch(IOException e) {}
        }
      }
      if (id.length() == 0) {
        id = "0";
        Log.i(logTag, name + " use default channel:" + id);
      }
      Channel = id;
    }
    return id;
  }
  
  
}
