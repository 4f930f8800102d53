/*
 * Stand-in for the Baidu location SDK's client (the SDK is not served here). start() reads the
 * device's last known fix from Android's LocationManager (GPS before network) and hands each
 * registered listener a BDLocation of the matching type, or of TypeNone when there is no fix; with a
 * scan span of 1000 ms or more it repeats on the main looper until stop(). Coordinates go on as the
 * device gives them: the coordinate type of the option is not converted.
 */
package com.baidu.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class LocationClient {
	private Context context;
	private LocationClientOption option = new LocationClientOption();
	private ArrayList<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void start() {
		started = true;
		handler.post(fix);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(fix);
	}

	private Runnable fix = new Runnable() {
		public void run() {
			if (!started) {
				return;
			}
			BDLocation location = read();
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(location);
			}
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(fix, option.scanSpan);
			}
		}
	};

	private BDLocation read() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String[] providers = option.openGps ? new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }
				: new String[] { LocationManager.NETWORK_PROVIDER };
		int[] types = option.openGps ? new int[] { BDLocation.TypeGpsLocation, BDLocation.TypeNetWorkLocation }
				: new int[] { BDLocation.TypeNetWorkLocation };
		for (int i = 0; i < providers.length; i++) {
			try {
				android.location.Location last = manager.getLastKnownLocation(providers[i]);
				if (last != null) {
					return new BDLocation(types[i], last.getLatitude(), last.getLongitude());
				}
			} catch (SecurityException e) {
				return new BDLocation(BDLocation.TypeNone, 0, 0);
			}
		}
		return new BDLocation(BDLocation.TypeNone, 0, 0);
	}
}
