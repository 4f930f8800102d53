/*
 * Runs one Bluetooth device discovery at a time and collects the devices found into a shared list.
 * Start stops any earlier scan, registers Receiver on the application context, starts discovery
 * and arms a timer. The scan ends through StopNow, which is called by Stop, by the timer, or by
 * Receiver when discovery finishes or the adapter state changes. All this state is static, and
 * Start, StopNow and the timer's block lock the same Scan class object.
 */
package ae.melvovel.app.client.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Scan {
	
	/**
	 * Each Start replaces this list rather than clearing it, so a list taken earlier from List
	 * keeps the previous scan's devices.
	 */
	private static ArrayList<Device> ScanList = new ArrayList<Device>();
	
	private static boolean IsRun = false;
	
	private static Timer ScanTimer = null;
	
	/**
	 * The application, while Receiver is registered with it: it outlives the screen that started
	 * the scan, so the scan's end can always unregister it.
	 */
	private static Context ReceiverContext = null;
	
	public static synchronized void Start(Callback call,int timeout,Context context){
		// Releases an earlier scan's receiver, timer and discovery before the list is replaced.
		Scan.StopNow();/*保证上次搜索完毕*/
		Scan.ScanList = new ArrayList<Device>();/*重置扫描列表*/
		Status status = new Status();
		BluetoothAdapter bluetooth = Bluetooth.GetOpenedBluetooth(status);
		// When no opened adapter is available, the caller gets the failing status, and nothing is
		// registered or started.
		if(status.IsNormal() == false){
			call.call(status);
			return;
		}
		/*注册广播*/
		IntentFilter ReceiverFilter = new IntentFilter();
		ReceiverFilter.addAction(BluetoothDevice.ACTION_FOUND);
		ReceiverFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		ReceiverFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		ReceiverFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		Scan.ReceiverContext = context.getApplicationContext();
		Scan.ReceiverContext.registerReceiver(Scan.Receiver, ReceiverFilter);
		/*开始扫描*/
		bluetooth.startDiscovery();
		Scan.IsRun = true;
		/*开启定时器*/
		final Timer timer = Scan.ScanTimer = new Timer();
		// The timeout is in seconds. For example, 12 gives 12000 ms, after which the scan stops
		// even if discovery has not finished. A timer that a newer Start replaced stops nothing.
		Scan.ScanTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized(Scan.class){
					if(Scan.ScanTimer == timer){
						Scan.StopNow();
						Scan.ScanTimer = null;
					}
				}
			}
		}, timeout*1000);
		/*响应*/
		call.call(status);
	}
	
	public static synchronized void StopNow(){
		Scan.IsRun = false;
		/*注销广播*/
		if(Scan.ReceiverContext != null){
			Scan.ReceiverContext.unregisterReceiver(Scan.Receiver);
			Scan.ReceiverContext = null;
		}
		/*停止定时器*/
		if(Scan.ScanTimer != null){
			Scan.ScanTimer.cancel();
			Scan.ScanTimer = null;
		}
		/*停止扫描*/
		Status status = new Status();
		BluetoothAdapter bluetooth = Bluetooth.GetOpenedBluetooth(status);
		if(status.IsNormal() && bluetooth.isDiscovering())
			bluetooth.cancelDiscovery();
	}
	
	public static void Stop(Callback call){
		Scan.StopNow();
		/*status*/
		Status status = new Status();
		Bluetooth.IsOpen(status);
		call.call(status);
	}
	
	public static boolean IsRun(Status status){
		// A closed adapter reports false even if the flag was left set.
		if(Bluetooth.IsOpen(status) == false)
			return false;
		return Scan.IsRun;
	}
	
	public static ArrayList<Device> List(){
		return Scan.ScanList;
	}
	
	/*内部方法*/
	private static BroadcastReceiver Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			/*action*/
			String action=intent.getAction();
			if(BluetoothDevice.ACTION_FOUND.equals(action)){
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Device dev = new Device(device);
				/*查找列表*/
				boolean isFind = false;
				// The linear search keeps each device once, even when discovery reports it
				// repeatedly.
				for(Device o : Scan.ScanList){
					if(Device.Equals(dev, o)){
						isFind = true;
						break;
					}
				}
				/*判断是否找到*/
				if(isFind == false)
					Scan.ScanList.add(dev);
				/*响应*/
				return;
			}
			if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
				Scan.StopNow();
				return;
			}
			if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
				Scan.StopNow();
				return;
			}
		}
	};

}
