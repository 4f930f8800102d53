/* Stand-in for the Baidu location SDK's fix; the type numbers are this stand-in's own. */
package com.baidu.location;

public class BDLocation {
	public static final int TypeNone = 0;
	public static final int TypeGpsLocation = 1;
	public static final int TypeNetWorkLocation = 2;
	public static final int TypeCacheLocation = 3;
	public static final int TypeOffLineLocation = 4;

	private int locType;
	private double latitude;
	private double longitude;

	public BDLocation(int locType, double latitude, double longitude) {
		this.locType = locType;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
