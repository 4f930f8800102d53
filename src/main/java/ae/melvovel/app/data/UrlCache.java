/*
 * Caches fetched URL responses as files named by a database id under the app cache directory, with
 * MainDB keeping each entry's id, mime and stamp. update(pipe) fetches the URL through Load and
 * stores the body only for a 200 response that was not redirected. For any 200 response it also
 * writes the bytes to the pipe. loadCache serves the stored file later. An entry is usable only
 * while its stamp equals MainValue.LastModified(), so changing that value invalidates all entries
 * at once.
 */
package ae.melvovel.app.data;

import ae.melvovel.app.tool.Load;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//URL缓存单位
public class UrlCache {
  private final static String LogTag = "MainWebView.UrlCache";
  
  /**
   * Avoids a disk check on every call. A failed write in update resets it, so the next call
   * recreates the folder.
   */
  private static boolean CacheFolderIsExists = false;
  public static String GetCacheFolder(Context main) {
    String folder = main.getCacheDir().getAbsolutePath() + "/WebAppUrlCache";
    if (!CacheFolderIsExists) {
      File file = new File(folder);
      if(!file.exists()) {  
        file.mkdirs();
      }
      CacheFolderIsExists = true;
    }
    return folder;
  }
  
  // 清空缓存
  public static int ClearCache(Context main) {
    File lst = new File(GetCacheFolder(main));
    try {
      // If the folder is missing, listFiles returns null and the resulting exception is logged.
      // The database rows are cleared either way.
      for (File item : lst.listFiles()) {
        item.delete();
      }
    } catch(Exception e) {
      Log.e(LogTag, "ClearCache删除文件异常：", e);
    }
    return MainDB.DeleteAllCache();
  }

  
  
  
  private Context context;
  /**
   * -1 means not looked up yet; getID asks MainDB.QueryCache to fill it.
   */
  private int id = -1;
  private String url;
  private String mime;
  private long lastmodified;
 
  
  private static Pattern PrivateMimeExp = Pattern.compile("Private/(.+)", Pattern.CASE_INSENSITIVE);
  private static Pattern PrivateMimeReplaceExp = Pattern.compile("\\.\\.");
  
  public UrlCache(Context main, String url) {
    this.context = main;
    this.url = url;
  }
  
  public void setID(int id) {
    this.id = id;
  }
  public void setMime(String mime) {
    this.mime = mime;
  }
  public void setLastmodified(long mod) {
    this.lastmodified = mod;
  }
  public String getUrl() {
    return this.url;
  }
  public String getMime() {
    return this.mime;
  }
  public long getLastmodified() {
    return this.lastmodified;
  }

  public int getID() {
    if (this.id == -1) {
      MainDB.QueryCache(this);
    }
    return this.id;
  }
  /**
   * Uses the id field as it is, so getID should run first; hasCache does this.
   */
  public String getCachePath() {
    return GetCacheFolder(this.context) + "/" + this.id;
  }
  public boolean hasCache() {
    if (this.getID() > 0) {
      File file = new File(this.getCachePath());
      if (file.exists()) {
        return true;
      }
    }
    return false;
  }
  public boolean available() {
    return hasCache() && MainValue.LastModified() == this.lastmodified;
  }
  public void remove() {
    if (this.getID() != 0) {
      MainDB.DeleteCahce(this.id);
      if (hasCache()) {
        new File(this.getCachePath()).delete();
      }
    }
  }
  
  
  public boolean checkLoad(Load load) throws Exception {
    boolean cache = true;
    // A non-200 status throws a LoadThrow carrying the status. A redirect, found by comparing URLs
    // case-insensitively, returns false, so the body is passed on but not cached.
    if (load.getStatus() != 200) {
      throw new Load.LoadThrow("[" + load.getStatus() + "]" + load.getStatusText()); 
    }
    if (load.getResponseURL() != null && 
        !load.getResponseURL().getURL().toLowerCase(Locale.ENGLISH).equals(load.getUrl().getURL().toLowerCase(Locale.ENGLISH))) {
      cache = false;
      Log.d(LogTag, "请求被跳转到：" + load.getResponseURL().getURL());
    }
    return cache;
  }
  
  
  // mime可能是private自定义的，如 Private/Page
  // 需要进行处理
  public String privateMime(String mime) {
    Matcher match = PrivateMimeExp.matcher(mime);
    if (match.find()) {
      mime = match.group(1);
      if (mime.toLowerCase(Locale.ENGLISH).equals("page")) {
        mime = "text/html";
      } else {
        mime = PrivateMimeReplaceExp.matcher(mime).replaceAll("/");
      }
    }
    return mime;
  }
  public void update(byte[] byts, String mime) {
    // Clears the old row and file first. The file path then uses the id as it stands after
    // MainDB.AddCache.
    this.remove();
    this.setMime(mime);
    this.setLastmodified(MainValue.LastModified());
    MainDB.AddCache(this);
    try {
      FileOutputStream out = new FileOutputStream(this.getCachePath());
      try {
        out.write(byts);
      } finally {
        out.close();
      }
    } catch(Exception e) {
      CacheFolderIsExists = false;
    }
  }
  /**
   * The Load is always closed. A failed pipe write is only logged, so the cache update still
   * stands.
   */
  public void update(PipedOutputStream pipeOut) throws Exception {
    Load load = null;
    try {
      load = new Load(this.url);
      byte[] byts = load.getBytes();
      if (this.checkLoad(load)) {
        this.update(byts, this.privateMime(load.getResponseMime()));
      }
      try {
        pipeOut.write(byts);
      } catch(Exception e) {
        Log.e(LogTag, "返回数据失败:" + this.url + " " + e.getMessage());
      }
    } finally {
      if (load != null) {
        load.close();
      }
    }
  }
  public InputStream loadCache() throws FileNotFoundException {
    // Throws when there is no id or no file.
    if (!this.hasCache()) {
      throw new FileNotFoundException();
    }
    return new FileInputStream(this.getCachePath());
  }
}
