/*
 * Receives one location result as longitude, latitude and a status message.
 */
package ae.melvovel.app.data;

public interface  LocationCallback {
  void locationCallback(String lng,String lat,String msg);//lng,lat,msg
}
