/*
 * Wraps the Baidu location client: open configures a client for bd09ll coordinates in
 * high-accuracy mode with GPS enabled, registers this object as its listener and starts it. Each
 * fix then arrives in onReceiveLocation, which labels it by location type and hands longitude,
 * latitude and the label to the LocationCallback given at construction. close unregisters the
 * listener, stops the client and clears it.
 */
package ae.melvovel.app.data;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class Location implements BDLocationListener {
  private static String logTag = Location.class.getSimpleName();

  private Context context;
  private LocationCallback call;

  public Location(Context context,LocationCallback call) {
    this.context=context;
    this.call=call;
  }

  private LocationClient bdClient;

  public void open(boolean isOne) {
    bdClient = new LocationClient(context);
    LocationClientOption option = new LocationClientOption();
    option.setCoorType("bd09ll");
    option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
    option.setOpenGps(true);
    // A 1000 ms scan span, which requests repeating fixes, is set only when isOne is false.
    if (!isOne)
      option.setScanSpan(1000);
    bdClient.setLocOption(option);
    bdClient.registerLocationListener(this);
    Log.v(logTag, "开始定位");
    bdClient.start();
  }

  public void close() {
    if (bdClient != null) {
      bdClient.unRegisterLocationListener(this);
      bdClient.stop();
      bdClient = null;
    }
  }

  @Override
  public void onReceiveLocation(BDLocation location) {
    String lat = "" + location.getLatitude();
    String lng = "" + location.getLongitude();
    String msg;
    switch (location.getLocType()) {
      case BDLocation.TypeCacheLocation:
        msg = "缓存结果";
        break;
      case BDLocation.TypeOffLineLocation:
        msg = "离线定位";
        break;
      case BDLocation.TypeGpsLocation:
        msg = "GPS定位";
        break;
      case BDLocation.TypeNetWorkLocation:
        msg = "网络定位";
        break;
      // Any type other than the four above counts as a failure: both coordinates become empty
      // strings, and msg carries the error code.
      default:
        msg = "定位失败：错误码" + location.getLocType();
        lng = "";
        lat = "";
        break;
    }
    Log.v(logTag, msg + " lng:" + lng + " lat:" + lat);
    call.locationCallback(lng,lat,msg);
  }
}
