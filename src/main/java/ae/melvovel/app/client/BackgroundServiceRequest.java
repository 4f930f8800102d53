/*
 * Handles one client request inside BackgroundService. The constructor reads action and args from
 * the request JSON, copies the action and the callback number into the response, and then calls
 * the no-argument API_<action> method by reflection. Each handler calls a BackgroundService
 * method, stores a result with value() or a failure with error(), and then calls end(). end() adds
 * message and status and sends the response to the client's Messenger as What_Response.
 * websocketCmd ends only when the service's callback fires, and execEventMessage never calls
 * end(), so no reply is sent for it.
 */
package ae.melvovel.app.client;

import ae.melvovel.app.BackgroundService;
import ae.melvovel.app.data.Log;
import ae.melvovel.app.tool.Code;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class BackgroundServiceRequest implements BackgroundServiceAPI {

	/*日志标签*/
	private static final String LogTag = "BackgroundServiceRequest";

	/**
	 * 后台服务
	 */
	private BackgroundService service;

	/**
	 * 客户端接口
	 */
	private Messenger client;

	/**
	 * 返回给客户端的响应
	 */
	private JSONObject response;

	/**
	 * 请求操作
	 */
	private String action;

	/**
	 * 请求参数
	 */
	private JSONObject args;

	/**
	 * 错误状态
	 */
	private boolean isErr=false;

	/**
	 * 错误信息
	 */
	private String message="";

	public BackgroundServiceRequest(BackgroundService service,Messenger client,JSONObject request){
		this.service=service;
		this.client=client;
		response=new JSONObject();
		action=Code.JSONString(request,"action");
		args=Code.JSONObject(request,"args");
		Code.JSONSet(response,"action",action);
		Code.JSONSet(response,"callback",Code.JSONString(request,"callback"));
		//调用
		Method method;
		// Only no-argument methods are looked up, so an unknown action gets an error reply
		// straight away.
		try{method=BackgroundServiceRequest.class.getDeclaredMethod("API_"+action);}catch(Exception e){
			Log.e(LogTag,"BackgroundServiceRequest." + action + "不存在");
			error("BackgroundServiceRequest." + action + "不存在");
			end();
			return;
		}
		try{
			method.setAccessible(true);
			// An exception thrown inside a handler arrives wrapped by invoke and is turned into an
			// error reply.
			method.invoke(this);
		}catch(Exception e){
			Log.e(LogTag,"BackgroundServiceRequest." + action + "执行出错",e);
			error("BackgroundServiceRequest." + action + "执行出错");
			end();
		}
	}

	//---------------------------返回处理-----------------------------
	/**
	 * 成功返回值
	 */
	private void value(Object data){
		Code.JSONSet(response,"value",data);
	}
	/**
	 * 错误返回
	 */
	private void error(String message){
		isErr=true;
		this.message=message;
	}
	/**
	 * 结束返回
	 */
	private void end(){
		Code.JSONSet(response,"message",message);
		// An empty status marks failure, matching the failure responses the client builds itself.
		// Callers check for "success".
		Code.JSONSet(response,"status",(isErr ? "" : "success"));
		Bundle data=new Bundle();
		data.putString("json",response.toString());
		Message message=Message.obtain(null,BackgroundService.What_Response);
		message.setData(data);
		try{
			client.send(message);
		}catch(Exception e){
			Log.e(LogTag,"返回数据异常",e);
		}
	}

	//----------------------------请求--------------------------
	/**
	 * 定时器
	 */
	public void API_interval(){
		service.Interval();
		end();
	}
	/**
	 * 版本更新检测
	 */
	public void API_autoUpdateCheck(){
		service.AutoUpdateCheck();
		end();
	}
	/**
	 * 版本更新取消
	 */
	public void API_autoUpdateCancel(){
		service.AutoUpdateCancel();
		end();
	}
	/**
	 * 版本更新安装
	 */
	public void API_autoUpdateInstall(){
		service.AutoUpdateInstall();
		end();
	}
	/**
	 * 启动应用
	 */
	public void API_appRun(){
		service.Request_AppRun();
		end();
	}
	/**
	 * 停止应用
	 */
	public void API_appStop(){
		service.Request_AppStop();
		end();
	}
	/**
	 * 设置WEBSOCKET
	 */
	public void API_websocketInit(){
		service.Request_WebsocketInit();
		end();
	}
	/**
	 * websocket是否可用
	 */
	public void API_websocketAvailable(){
		value(service.Request_WebsocketAvailable());
		end();
	}
	/**
	 * websocket命令
	 */
	public void API_websocketCmd(String cmd, String args, String data, int timeout, BackgroundServiceClient.RequestCall callback){
		throw new IllegalArgumentException("不能调用此方法");
	}
	public void API_websocketCmd(){
		// The reply is deferred: end() runs inside this callback, so the response goes out only
		// when the service reports the command's outcome. It carries the value as a string on
		// success, or the service's message as the error otherwise.
		service.Request_WebsocketCmd(Code.JSONString(this.args,"cmd"),Code.JSONString(this.args,"args"),Code.JSONString(this.args,"data"),Code.JSONInt(this.args,"timeout"),
		new BackgroundServiceClient.RequestCall(){
			@Override
			public void call(JSONObject json){
				if (Code.JSONString(json,"status").equals("success")) value(Code.JSONString(json,"value")); else error(Code.JSONString(json,"message"));
				end();
			}
		});
	}
	/**
	 * 请求执行接口事件消息
	 */
	public void API_execEventMessage(String type, String data){
		throw new IllegalArgumentException("不能调用此方法");
	}
	public void API_execEventMessage(){
		service.Request_execEventMessage(Code.JSONString(this.args,"type"),Code.JSONString(this.args,"data"));
	}
}
