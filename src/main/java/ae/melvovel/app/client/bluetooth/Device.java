/*
 * Describes a Bluetooth device by name, an identify string and a rough type, built from given
 * values or from a platform BluetoothDevice, and turns it into JSON for callers.
 */
package ae.melvovel.app.client.bluetooth;

import ae.melvovel.app.tool.Code;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import org.json.JSONObject;

public class Device {
    public enum Type {
        /**
         * Unknown is written to JSON as an empty type name.
         */
        Unknown(""),
        Printer("printer"),
        Phone("phone");
        private String _name;
        Type(String name) {
            this._name = name;
        }
        public String GetName() {
            return this._name;
        }
    }

    /**
     * 比较蓝牙设备是否相同
     */
    public static boolean Equals(Device first, Device second) {
        // Devices match only on identify; a null on either side counts as different, even when
        // both are null.
        if (first == null || second == null) {
            return false;
        }
        return first.identify.equals(second.identify);
    }

    private String name;
    private String identify;
    private Type type;

    /**
     * [构造] 构造蓝牙设备对象
     */
    public Device(String name, String identify, Type type) {
        this.name = name;
        this.identify = identify;
        this.type = type;
    }
    /**
     * identify takes the hardware address. A phone major class gives Phone, an imaging major class
     * gives Printer, and any other class or a missing one leaves Unknown.
     */
    public Device(BluetoothDevice dev) {
        this.name = dev.getName();
        this.identify = dev.getAddress();
        this.type = Type.Unknown;
        BluetoothClass cls = dev.getBluetoothClass();
        if (cls != null) {
            int major = cls.getMajorDeviceClass();
            if (major == BluetoothClass.Device.Major.PHONE) {
                this.type = Type.Phone;
            } else if (major == BluetoothClass.Device.Major.IMAGING) {
                this.type = Type.Printer;
            }
        }
    }

    /**
     * 将蓝牙设备对象转换成Json对象
     */
    public JSONObject toJson() {
        // The type is written by its short name, such as printer.
        JSONObject json = new JSONObject();
        Code.JSONSet(json,"name",this.name);
        Code.JSONSet(json,"identify",this.identify);
        Code.JSONSet(json,"type",this.type.GetName());
        return json;
    }
}
