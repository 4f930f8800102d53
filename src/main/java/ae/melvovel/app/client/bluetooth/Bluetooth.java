/*
 * Static helpers that check for and hand out the device's default Bluetooth adapter, reporting
 * each problem through the given Status. Support() fetches the adapter and caches it, IsOpen()
 * builds on it and also requires the adapter to be enabled, and GetOpenedBluetooth and
 * ReadyDevices run these checks before using the adapter.
 */
package ae.melvovel.app.client.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Set;

public class Bluetooth {
    /**
     * Null until Support() first finds an adapter; on a device without one, each call asks the
     * platform again.
     */
    private static BluetoothAdapter Adapter = null;
    /**
     * [静] 获取已经打开蓝牙支持
     */
    public static BluetoothAdapter GetOpenedBluetooth(Status status){
        if(!IsOpen(status)){
            return null; // 未打开
        }
        return Adapter;
    }

    /**
     * [静] 是否拥有蓝牙设备
     */
    public static boolean Support(Status status){
        if (Adapter == null) {
            Adapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (Adapter == null) {
            status.NotSupport();
            return false;
        }
        return true;
    }

    /**
     * [静] 蓝牙是否开启
     */
    public static boolean IsOpen(Status status){
        if (!Support(status)) {
            return false;
        }
        if (!Adapter.isEnabled()) {
            status.NotOpen();
            return false;
        }
        return true;
    }

    /**
     * [静] 获取已经配对未被移除的蓝牙设备列表
     */
    public static ArrayList<Device> ReadyDevices(Status status){
        ArrayList<Device> result = new ArrayList<>();
        // Only support is checked, not whether the adapter is on; a device without an adapter gets
        // an empty list.
        if (!Support(status)) {
            return result;
        }
        Set<BluetoothDevice> devices = Adapter.getBondedDevices();
        for (BluetoothDevice dev : devices) {
            result.add(new Device(dev));
        }
        return result;
    }

}
