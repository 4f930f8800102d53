/*
 * SQLite store with a keyvalue table for string settings and a urlcache table for URL metadata
 * indexed by an SHA hash of the URL. Init has to run before Get: it closes any open database and
 * creates the helper from MainValue.Context(). Get lazily opens one shared writable database, and
 * Shutdown closes it. Readers report a missing key as null or "", and the writer deletes a row
 * rather than store an empty value.
 */
package ae.melvovel.app.data;

import ae.melvovel.app.tool.Code;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MainDB extends SQLiteOpenHelper
{
  public static final String FileName="WebAppMain.db";
  public static final int Version =1;

  /**
   * Shared writable handle, opened by the first Get after Init or Shutdown.
   */
  private static SQLiteDatabase __db=null;
  private static MainDB Instance=null;

  private MainDB(Context context){
      super(context,FileName,null,Version);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {//建立数据库
    // The hash index serves QueryCache, which filters on hash before comparing the full url.
    String[]CreateSQL= {
        "CREATE TABLE keyvalue([key] varchar(255) not null PRIMARY KEY,[value] text not null)",
        "create table [urlcache]([id] integer not null PRIMARY KEY autoincrement,[hash] char(40) not null,[url] varchar(255) not null,[mime] varchar(255) not null,[lastmodified] integer not null)",
        "create index [ik_hash] on [urlcache]([hash] asc)",
    };
    for(String sql:CreateSQL)
      db.execSQL(sql);
  }

  @Override
    public void onUpgrade(SQLiteDatabase db, int oldVision, int newVision) {
      //数据库升级
    }

  public synchronized static void Init(){//初始化
    Shutdown();
    Instance=new MainDB(MainValue.Context());
  }

    public synchronized static void Shutdown() {
      if(__db!=null) {
        __db.close();
        __db=null;
      }
    }
    public static SQLiteDatabase Get() {
      if(__db==null){
        // The lock is taken on Instance, so Init must already have set it. The second null check
        // keeps two racing threads from opening the database twice.
        synchronized (Instance){
          if(__db==null){
            __db=Instance.getWritableDatabase();
          }
        }
      }
      return __db;
    }

    /**
     * Doubles single quotes for use inside a SQL string literal, for example O'Neil becomes
     * O''Neil; null becomes "".
     */
    public static String FormatText(CharSequence str)//格式化
    {
      if(str==null)return "";
      return str.toString().replaceAll("'","''");
    }

    public static String KeyValue(String key)//获读key_value
    {
      String value=KeyValueOrNull(key);
      if(value==null)value="";
      return value;
    }
    public static String KeyValueOrNull(String key)//获读key_value，未找到为null
    {
      String value=null;
      Cursor rs=Get().rawQuery("select [value] from [keyvalue] where [key]=?",new String[]{key});
      if(rs.moveToNext()){
        value=rs.getString(0);
        // A stored null comes back as "", so a null result means only that no row exists.
        if(value==null)value="";
      }
      rs.close();
      return value;
    }
    /**
     * Examples: an absent key with value "" or null writes nothing; a present key with "" or null
     * is deleted; otherwise the row is inserted or updated. The method is synchronized so the
     * lookup and the write are not interleaved with another call to it.
     */
    public static synchronized void KeyValue(String key,String value)//创建或修改
    {
      String save=KeyValueOrNull(key);
      ContentValues cv=new ContentValues();
      cv.put("value",value);
      if(save==null)
      {//插入
        cv.put("key",key);
        if(value!=null && value.length()>0)
          Get().insert("keyvalue",null,cv);
      }else{
        if(value!=null && value.length()>0)
          Get().update("keyvalue",cv,"key=?",new String[]{key});
        else
          Get().delete("keyvalue","key=?",new String[]{key});
      }

    }

    public static synchronized int DeleteCahce(int id){
      return Get().delete("urlcache","id=?",new String[]{id+""});
    }
    public static synchronized int DeleteAllCache(){
      // An empty where clause matches every row; the return value is the number deleted.
      return Get().delete("urlcache","",new String[]{});
    }
    public static synchronized void AddCache(final UrlCache cache){
      final String hash= Code.SHA(cache.getUrl());
      ContentValues cv=new ContentValues();
      cv.put("hash",hash);
      cv.put("url",cache.getUrl());
      cv.put("mime",cache.getMime());
      cv.put("lastmodified",cache.getLastmodified());
      Get().insert("urlcache",null,cv);
      // Re-reading the inserted row fills in the database-assigned ID on the caller's object.
      QueryCache(cache);
    }
    /**
     * Both hash and url must match. If no row is found, the cache gets ID 0, mime "" and
     * lastmodified 0. If several rows match, the first one returned is used.
     */
    public static void QueryCache(final UrlCache cache){
      final String hash= Code.SHA(cache.getUrl());
      Cursor rs=MainDB.Get().rawQuery("select [id],[mime],[lastmodified] from [urlcache] where [hash]=? and [url]=?",new String[]{hash,cache.getUrl()});
      int id=0;
      String mime ="";
      long lastmodified=0;
      if(rs.moveToNext()){
        id=rs.getInt(0);
        mime =rs.getString(1);
        lastmodified=rs.getLong(2);
      }
      rs.close();
      cache.setID(id);
      cache.setMime(mime);
      cache.setLastmodified(lastmodified);
    }
}
