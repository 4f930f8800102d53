/*
 * Checks the server for a newer app version on a worker thread, downloads its package to a cache
 * file and posts a notice, then installs or discards that file on request. check() starts the
 * work, and isRun keeps a second check from starting while one runs; onInterval() calls it at most
 * once an hour. cancel() raises isCancel and closes the live download, and both the copy loop and
 * the rename step heed that flag. file is set only once the package is complete, so install() does
 * nothing before then.
 */
package ae.melvovel.app.client;

import ae.melvovel.app.BackgroundService;
import ae.melvovel.app.Base;
import ae.melvovel.app.data.Log;
import ae.melvovel.app.data.MainValue;
import ae.melvovel.app.tool.Code;
import ae.melvovel.app.tool.Load;
import ae.melvovel.app.tool.URL;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 版本更新：检测服务器版本，下载安装包并通知用户，一次只运行一个检测或下载
 */
public class BackgroundServiceAutoUpdate {

	private static final String LogTag = "BackgroundServiceAutoUpdate";

	private BackgroundService service;
	private long lastCheckTime = 0;
	private boolean isRun = false;
	private volatile boolean isCancel = false;
	private volatile Load download;
	private File file;

	public BackgroundServiceAutoUpdate(BackgroundService service){
		this.service = service;
	}

	/**
	 * 每小时自动检测一次
	 */
	public void onInterval(){
		// 3600000 ms is one hour; because lastCheckTime starts at 0, the first tick after start
		// always checks.
		if (System.currentTimeMillis() - lastCheckTime > 3600000){
			check(true);
		}
	}

	public synchronized void check(final boolean auto){
		if (isRun) return;
		isRun = true;
		isCancel = false;
		// Stamped before the thread starts, so a failed check also waits a full hour before the
		// next automatic one.
		lastCheckTime = System.currentTimeMillis();
		new Thread(new Runnable(){
			public void run(){
				try{
					__check(auto);
				}catch(Exception e){
					Log.e(LogTag, "版本更新失败", e);
				}
				isRun = false;
			}
		}).start();
	}

	private void __check(boolean auto) throws Exception{
		Load L = new Load(Base.GetBaseUrl() + "/api/appupdate?action=check&version=" + URL.encode(Base.GetAppVersion()));
		L.setHead("User-Agent", MainValue.GetUserAgent());
		String response = L.get();
		L.close();
		JSONObject value = Code.JSONObject(Code.ParseJSONObject(response), "value");
		final String version = Code.JSONString(value, "version");
		// An empty version counts as up to date; only a check the user asked for (auto false)
		// shows a tip.
		if (version.equals("") || version.equals(Base.GetAppVersion())){
			Log.i(LogTag, "没有新版本");
			if (!auto) tips("当前已是最新版本");
			return;
		}
		// The installer reads the package through a file: Uri, so it goes where other apps can read it.
		File dir = service.getExternalCacheDir();
		File apk = new File(dir != null ? dir : service.getCacheDir(), "AppUpdate_" + version + ".apk");
		// Copying to a .tmp name and renaming only after a full copy keeps a partial package from
		// being taken for the finished apk.
		File tmp = new File(apk.getPath() + ".tmp");
		download = new Load(Code.JSONString(value, "url"));
		try{
			InputStream in = download.getInputStream();
			if (download.getStatus() != 200) throw new Exception("下载失败[" + download.getStatus() + "]");
			FileOutputStream out = new FileOutputStream(tmp);
			try{
				byte[] buffer = new byte[8192];
				int len;
				// isCancel is tested before each read, so cancel() stops the copy within one
				// 8192-byte buffer; its close of download also ends a read in progress.
				while (!isCancel && (len = in.read(buffer)) != -1){
					out.write(buffer, 0, len);
				}
			}finally{
				out.close();
			}
		}finally{
			download.close();
			download = null;
		}
		// A cancel after the copy, or a failed rename, leaves no file behind and sends no notice.
		if (isCancel || !tmp.renameTo(apk)){
			tmp.delete();
			return;
		}
		file = apk;
		Log.i(LogTag, "新版本已下载:" + version);
		JSONObject notice = new JSONObject();
		Code.JSONSet(notice, "type", "AppUpdate");
		Code.JSONSet(notice, "tips", Base.GetAppName() + "有新版本");
		Code.JSONSet(notice, "message", "新版本" + version + "已下载，点击安装");
		Code.JSONSet(notice, "version", version);
		Notify.Show(service, notice);
	}

	private void tips(final String tips){
		// __check runs on a worker thread, so the tip is posted to the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			public void run(){
				ContextTool.tips(service, tips);
			}
		});
	}

	public void install(){
		if (file != null && file.exists()){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			// The service is not an activity, so the installer needs a new task to start in.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			service.startActivity(intent);
		}
	}

	/**
	 * 停止下载并删除文件
	 */
	public void cancel(){
		isCancel = true;
		// Read once into a local because the worker thread sets download to null in its finally
		// block.
		Load L = download;
		if (L != null) L.close();
		if (file != null){
			file.delete();
			file = null;
		}
	}

	public void destroy(){
		cancel();
	}
}
