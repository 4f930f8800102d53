/*
 * Records and reports crashes. As the Application, it installs itself as the default
 * uncaught-exception handler and later delegates to the handler it replaced. __Crash turns the
 * throwable and its causes into a JSON record and stores it in MainDB under a running number. When
 * MainValue reports a non-empty network type, it posts the record to the server on a worker thread
 * while the crashing thread waits up to 15 s. It then shows a dialog if the context is an
 * Activity, or a tip otherwise. Crash is the entry point for exceptions the app has already
 * caught.
 */
package ae.melvovel.app;

import ae.melvovel.app.client.ContextTool;
import ae.melvovel.app.client.push.channel.Umeng;
import ae.melvovel.app.data.Log;
import ae.melvovel.app.data.MainDB;
import ae.melvovel.app.data.MainValue;
import ae.melvovel.app.tool.Code;
import ae.melvovel.app.tool.Load;
import ae.melvovel.app.tool.Num;
import ae.melvovel.app.tool.Str;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashApplication extends Application implements Thread.UncaughtExceptionHandler {
	
	private static final String LogTag="CrashApplication";
	
	@Override
	public void onCreate(){
		super.onCreate();
		// The previous handler is saved before replacing it, so uncaughtException can still pass
		// the crash on.
		def=Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		Umeng.Init(this);
	}
	
	private Thread.UncaughtExceptionHandler def;
	
	@Override
	public void uncaughtException(Thread thread,final Throwable ex){
		Log.e(LogTag,"Thread:"+thread.getName(),ex);
		__Crash("",CrashApplication.this,thread,ex);
		// Runs only after __Crash returns, so the upload wait and the 5 s tip pause finish before
		// the previous handler gets the crash.
		def.uncaughtException(thread,ex);
	}
	
	// Written by the upload thread and polled by the crashing one.
	private static Map<String,Boolean> sendEnd=new ConcurrentHashMap<String,Boolean>();
	/**
	 * Gives each crash a distinct key in sendEnd; it is incremented under the sendEnd lock so
	 * concurrent crashes never share a key.
	 */
	private static int sendStack=0;
	
	private static void __Crash(final String tipsTag,final Context ctx,Thread thread,final Throwable ex){
		Writer info=new StringWriter();
		PrintWriter printWriter=new PrintWriter(info);
		ex.printStackTrace(printWriter);
		Throwable cause=ex.getCause();
		// After the top trace, each cause in the chain is also printed in full.
		while(cause!=null){
			cause.printStackTrace(printWriter);
			cause=cause.getCause();
		}
		printWriter.close();
		String error=info.toString();
		
		final JSONObject json=new JSONObject();
		Code.JSONSet(json, "isSend", false);
		Code.JSONSet(json, "time", System.currentTimeMillis());
		Code.JSONSet(json, "thread", thread.getName());
		Code.JSONSet(json, "message", ex.getMessage());
		Code.JSONSet(json, "error", error);
		
		// With CrashDataNumber at 3, this crash becomes number 4: the counter is set to "4", 4 is
		// appended to CrashDataIndex, and the record is saved under CrashData4.
		int num=Num.parseInt(MainDB.KeyValue("CrashDataNumber"))+1;
		MainDB.KeyValue("CrashDataNumber",""+num);
		JSONArray indexs=Code.ParseJSONArray(MainDB.KeyValue("CrashDataIndex"));
		indexs.put(num);
		MainDB.KeyValue("CrashDataIndex",indexs.toString());
		// Stored with isSend false before any upload, so the record stays even if the upload never
		// finishes.
		MainDB.KeyValue("CrashData"+num,json.toString());
		
		final String key;
		synchronized(sendEnd){
			sendStack++;
			key=sendStack+"";
		}
		
		//发送崩溃信息给服务器
		if(!MainValue.GetNetworkType().equals("")){		
			sendEnd.put(key,false);
			new Thread(new Runnable(){
				public void run(){
					try{
						// Marked true before posting. Storage is overwritten with this version
						// only when the server answers status "success", so a failed upload leaves
						// false in storage.
						Code.JSONSet(json, "isSend", true);
						String url=Base.GetBaseUrl()+"/api/appcrash";
						Load L=new Load(url);
						L.setHead("User-Agent",MainValue.GetUserAgent());
						L.setParam("action","crash");
						L.setParam("crash",json.toString());
						String response=L.post();
						L.close();
						String status=Code.JSONString(Code.ParseJSONObject(response),"status");
						if(status.equals("success")){
							MainDB.KeyValue("CrashData"+num,json.toString());
						}
						Log.d(LogTag,"已发送崩溃信息给服务器status="+status);
					}catch(Exception e){
						Log.e(LogTag,"发送崩溃信息给服务器出现异常",e);
					}
					// Placed after the try/catch so that it runs whatever the outcome, ending the
					// wait below.
					sendEnd.put(key,true);
				}
			}).start();
			long time=System.currentTimeMillis();
			// The key was set to false before the thread started, so the lookup is never null. The
			// loop polls every 1 ms until the upload ends or 15000 ms pass, then carries on either
			// way.
			while(System.currentTimeMillis()-time<15000 && !sendEnd.get(key)){
				try{Thread.sleep(1);}catch(Exception e1){}
			}
		}
		
		String tips="哦吼~"+Base.GetAppName()+"崩溃了";
		if(Activity.class.isAssignableFrom(ctx.getClass())){
			final Activity act=(Activity)ctx;
			new AlertDialog.Builder(ctx)
			.setTitle(tips)
			.setMessage(tipsTag+"，如果一直崩溃可以访问网页版先用着~("+Str.substr(ex.getMessage(),0,200)+")")
			.setPositiveButton("访问网页版", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialogInterface,int i){
					ContextTool.openUri(ctx,Base.GetAppInitUrl());
					act.finish();
				}
			})
			.setNegativeButton("退出", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialogInterface,int i){
					act.finish();
				}
			})
			.show();
		}else{
			// A thread with no Activity prepares its own Looper so the tip can show, then loops.
			// The crashing thread sleeps 5000 ms so the tip has time to appear before handling
			// continues.
			new Thread(new Runnable(){
				public void run(){
					try{
						Looper.prepare();
						ContextTool.tips(ctx,tips+"，请重新打开试试("+Str.substr(ex.getMessage(),0,200)+")");
						Looper.loop();
					}catch(Exception e){}
				}
			}).start();
			try{Thread.sleep(5000);}catch(Exception e1){}
		}
	}
	
	/**
	 * Reports an exception the caller has already caught, using the current thread's name. Any
	 * Exception thrown while reporting is swallowed, so the caller continues.
	 */
	public static void Crash(Context ctx,String tipsTag,Throwable ex){
		try{
			__Crash(tipsTag,ctx,Thread.currentThread(),ex);
		}catch(Exception ex2){}
	}
	
}
