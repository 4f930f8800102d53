/*
 * Static logger that sends every message to the Android log in pieces of at most 3000 characters
 * and may also append it to a file named after the source given to Init. Verbose, debug and info
 * entries reach the file only when MainValue.GetLogToFile() is true, while warnings and errors
 * always do. write reopens the file at least every 30 seconds and deletes it first if it is over
 * 20 MB. When opening or writing fails, nextNotWrite makes the error logged about that failure
 * skip the file, so it does not re-enter write.
 */
package ae.melvovel.app.data;

import ae.melvovel.app.tool.Code;
import ae.melvovel.app.tool.Str;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Log {
  private static String LogTag = Log.class.getSimpleName();
  private static final int maxLen = 3000;
  private static FileOutputStream output = null;
  private static long outputCreateTime=0;
  /**
   * Consumed by the next canWrite call, which is the e() that reports the file failure.
   */
  private static boolean nextNotWrite=false;//下一个不写入文件
  private static String fromName;

  public static void Init(String from) {
    fromName=from;
  }

  public static void Shutdown() {
    closeWrite();
  }
  private static boolean canWrite(boolean isError)//判断是否记录日志
  {
    if(nextNotWrite){//允许一次不写入日志到文件
      nextNotWrite =false;
      return false;
    }
    return isError ||  MainValue.GetLogToFile();
  }
  private static void closeWrite(){//关闭
    if(output!=null){
      try {
        output.close();
      } catch (Exception ignored) {
      }
      output=null;
    }
  }
  /**
   * Each entry is a timestamp, then [level] and [tag], with the tag passed through Str.substr with
   * limit 255 and the message with limit 16384, followed by three newlines.
   */
  private synchronized static void write(String level,String tag,String msg) {//写入日志
    StringBuilder sb=new StringBuilder();
    sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.PRC).format(new Date()));
    sb.append('[').append(level).append(']');
    sb.append('[').append(Str.substr(tag,0,255)).append(']');
    sb.append(Str.substr(msg,0,16384)).append('\n').append('\n').append('\n');
    // Reopening periodically lets the 20 MB size check below run again while the app keeps
    // logging.
    if(output==null || System.currentTimeMillis()-outputCreateTime>1000l*30) {//30秒重新创建一次日志
      closeWrite();
      outputCreateTime=System.currentTimeMillis();
      File logDir=MainValue.Context().getExternalFilesDir(null);//文件夹
      if(logDir==null)
        logDir= MainValue.Context().getFilesDir();
      File logfile=new File(logDir,"WebAppLog_"+fromName+".log");//文件名称
      try {
        // The limit is 20971520 bytes. A file that does not exist reports length 0, so it is kept
        // and then created.
        if(1024*1024*20<logfile.length()) {//大于20M文件则删除日志文件
          logfile.delete();
        }
        output = new FileOutputStream(logfile, true);//以添加的方式创建文件
      } catch (Exception e) {
        nextNotWrite =true;//下一个不写入文件
        e(LogTag,"无法打开日志文件:"+logfile.getAbsolutePath(),e);//不写入文件
      }
    }
    if(output!=null)
      try {
        output.write(sb.toString().getBytes(Code.UTF8));
        output.flush();
      } catch (Exception e) {
        nextNotWrite =true;//下一个不写入文件
        e(LogTag,"无法写入日志到文件",e);//不写入文件
      }
  }

  /**
   * Worked example: with 7000 characters, the loop adds [0,3000) and [3000,6000), stops at i=6000,
   * and the tail adds [6000,7000), giving three pieces. With exactly 6000 characters, it gives two
   * pieces.
   */
  private static ArrayList<String> splitMsg(String info)//拆分消息
  {
    ArrayList<String>ms=new ArrayList<>();
    if(info.length()>maxLen){
      int i=0;
      while (i+maxLen<info.length()) {
        ms.add(info.substring(i, i + maxLen));
        i += maxLen;
      }
      if(i<info.length()){
        ms.add(info.substring(i,info.length()));
      }
      return ms;
    }
    ms.add(info);
    return ms;
  }

  public static void v(String TAG, String msg) {
    try{
      for(String m:splitMsg(msg)) {
        android.util.Log.v(TAG, m);
      }
      // The file receives the whole message as one entry, unsplit.
      if(canWrite(false))
        write("v",TAG,msg);
    }catch (Exception e){}
  }

  public static void d(String TAG, String msg) {
    try{
      for(String m:splitMsg(msg)) {
        android.util.Log.d(TAG, m);
      }
      if(canWrite(false))
        write("d",TAG,msg);
    }catch (Exception e){}
  }

  public static void i(String TAG, String msg) {
    try{
      for(String m:splitMsg(msg)) {
        android.util.Log.i(TAG, m);
      }
      if(canWrite(false))
        write("i",TAG,msg);
    }catch (Exception e){}
  }

  public static void w(String TAG, String msg) {
    try{
      for(String m:splitMsg(msg)) {
        android.util.Log.w(TAG, m);
      }
      if(canWrite(true))
        write("w",TAG,msg);
    }catch (Exception e){}
  }

  public static void e(String TAG, String msg) {
    try{
      for(String m:splitMsg(msg)) {
        android.util.Log.e(TAG, m);
      }
      if(canWrite(true))
        write("e",TAG,msg);
    }catch (Exception e){}
  }

  /**
   * The Android log receives the Throwable directly. Only the file copy gets the stack trace
   * appended as text, with a null msg treated as "".
   */
  public static void e(String TAG, String msg,Throwable tr) {
    try{
      android.util.Log.e(TAG, msg, tr);
      if(canWrite(true)) {
        if (tr != null) {
          if(msg==null)msg="";
          ByteArrayOutputStream bao=new ByteArrayOutputStream();
          tr.printStackTrace(new PrintStream(bao));
          msg+="\n"+new String(bao.toByteArray(),Code.UTF8);
        }
        write("e",TAG,msg);
      }
    }catch (Exception e){}
  }
}
