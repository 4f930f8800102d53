/*
 * Carries the result of a Bluetooth operation as a numeric code and a message, and mirrors the
 * code into a JSON object that FillResult copies into a caller's response.
 */
package ae.melvovel.app.client.bluetooth;

import ae.melvovel.app.tool.Code;

import java.util.HashMap;

import org.json.JSONObject;

public class Status {
	
	/*0-准常，1-未知错误，2-不支持蓝牙，3-蓝牙未打开，4-无法连接到蓝牙设备，5-当前蓝牙设备不支持打印*/
	private int code;
	private String message;
	private JSONObject data = new JSONObject();
	public HashMap<String,Object> Ref = new HashMap<String,Object>();
	
	public Status Normal(){
		return this._set(0, "");
	}
	
	public Status Unknown(String msg){
		return this._set(1, msg);
	}
	
	public Status NotSupport(){
		return this._set(2, "不支持蓝牙");
	}
	
	public Status NotOpen(){
		return this._set(3, "蓝牙未打开");
	}
	
	public Status NotConnect(){
		return this._set(4, "无法连接到蓝牙设备");
	}
	
	public Status NotSupportPrint(){
		return this._set(5, "当前蓝牙设备不支持打印");
	}
	
	/**
	 * A new status starts normal, with code 0 and an empty message, until a setter marks a
	 * failure.
	 */
	public Status(){
		this.Normal();
	}
	
	/**
	 * Returns this so setters chain; for example, new Status().NotOpen() gives code 3, with data
	 * holding code 3.
	 */
	private Status _set(int code,String msg){
		this.code = code;
		this.message = msg;
		/*附加数据*/
		Code.JSONSet(this.data, "code", code);
		/*返回*/
		return this;
	}
	
	public boolean IsNormal(){
		return this.code == 0;
	}

	public int Code(){
		return this.code;
	}
	
	public String Message(){
		return this.message;
	}
	
	public JSONObject Data(){
		return this.data;
	}
	
	public void FillResult(JSONObject json){
		Code.JSONSet(json, "value", this.data);
		Code.JSONSet(json, "message", this.message);
	}
	
}
