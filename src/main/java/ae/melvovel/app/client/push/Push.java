/*
 * Manages four vendor push channels. The list of wanted channels is saved in MainDB under
 * ChannelsSaveKey. Start opens each listed channel and closes the rest. BackgroundServiceInterval
 * reruns Start, closing everything first, once 20 minutes have passed. Reg creates a one-shot Push
 * instance that registers the requested channels one at a time and collects one result per
 * channel. Only after the last channel does it save the list, apply it with Start and call the
 * callback.
 */
package ae.melvovel.app.client.push;

import ae.melvovel.app.client.push.channel.ChannelCallback;
import ae.melvovel.app.client.push.channel.Flyme;
import ae.melvovel.app.client.push.channel.Huawei;
import ae.melvovel.app.client.push.channel.Umeng;
import ae.melvovel.app.client.push.channel.Xiaomi;
import ae.melvovel.app.data.Log;
import ae.melvovel.app.data.MainDB;
import ae.melvovel.app.tool.Code;

import android.content.Context;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Push
{
	public static final String ChannelsSaveKey="__APP__PushChannels";
	
	private static final String LogTag="Push";
	
	/**
	 * Set when the class loads, so the first timed re-initialization comes 20 minutes after that,
	 * not at once.
	 */
	private static long __PrevInit=System.currentTimeMillis();
	
	//Re-initialize all channels every 20 minutes
	public static void BackgroundServiceInterval(Context ctx)
	{
		if(System.currentTimeMillis()-__PrevInit>1200000)
		{
			Start(ctx,true);
		}
	}
	
	//Open the saved channels and close all others
	public static void Start(Context ctx,boolean init)
	{
		// With init, every channel is closed first, so the listed ones are opened from a closed
		// state. Without init, only unlisted channels are closed.
		if(init)
		{
			__PrevInit=System.currentTimeMillis();
			Umeng.Close(ctx,null);
			Xiaomi.Close(ctx,null);
			Huawei.Close(ctx,null);
			Flyme.Close(ctx,null);
		}
		JSONArray channels=Code.ParseJSONArray(MainDB.KeyValue(ChannelsSaveKey));
		boolean hasUmeng=false,hasXiaomi=false,hasHuawei=false,hasFlyme=false;
		for(int i=0;i<channels.length();i++)
		{
			// Names match case-insensitively. Unknown names are ignored and do not stop the loop.
			String channel=Code.JSONString(channels,i).toLowerCase(Locale.ENGLISH);
			if(channel.equals("umeng")) {hasUmeng=true;Umeng.Open(ctx,null); Log.i(LogTag,"Open umeng");}
			else if(channel.equals("xiaomi")) {hasXiaomi=true;Xiaomi.Open(ctx,null); Log.i(LogTag,"Open xiaomi");}
			else if(channel.equals("huawei")) {hasHuawei=true;Huawei.Open(ctx,null); Log.i(LogTag,"Open huawei");}
			else if(channel.equals("flyme")) {hasFlyme=true;Flyme.Open(ctx,null); Log.i(LogTag,"Open flyme");}
		}
		// A name listed twice calls Open twice, but the flags keep any listed channel from being
		// closed here.
		if(!hasUmeng) {Umeng.Close(ctx,null); Log.i(LogTag,"Close umeng");}
		if(!hasXiaomi) {Xiaomi.Close(ctx,null); Log.i(LogTag,"Close xiaomi");}
		if(!hasHuawei) {Huawei.Close(ctx,null); Log.i(LogTag,"Close huawei");}
		if(!hasFlyme) {Flyme.Close(ctx,null); Log.i(LogTag,"Close flyme");}
	}
	
	public static void CancelNotification(Context ctx,String type)
	{
		Umeng.CancelNotification(ctx,type);
		Xiaomi.CancelNotification(ctx,type);
		Huawei.CancelNotification(ctx,type);
		Flyme.CancelNotification(ctx,type);
	}
	
	/**
	 * The callback runs only after each channel has reported back. Errors are recorded per channel
	 * in the result instead of ending the chain.
	 */
	public static void Reg(Context ctx,JSONArray channels,RegCallback callback)
	{
		Push push=new Push(ctx,channels,callback);
		push.regStart();
	}
	private Context Ctx;
	private JSONArray Channels;
	private RegCallback Callback;
	private JSONArray Result;
	private Push(Context ctx,JSONArray channels,RegCallback callback)
	{
		Ctx=ctx;
		Channels=channels;
		Callback=callback;
		Result=new JSONArray();
	}
	/**
	 * A channel reused because it is already open gets isError false and an empty message.
	 */
	private void addResult(String channel,boolean isErr,String errMsg,String id)
	{
		JSONObject json=new JSONObject();
		Code.JSONSet(json,"channel",channel);
		Code.JSONSet(json,"id",id);
		Code.JSONSet(json,"isError",isErr);
		Code.JSONSet(json,"message",errMsg);
		Result.put(json);
	}
	/**
	 * The list is saved even if some channels failed. Start without init then opens the saved
	 * channels and closes the others.
	 */
	private void success()
	{
		MainDB.KeyValue(ChannelsSaveKey,Channels.toString());
		Start(Ctx,false);
		Callback.call(Result);
	}
	private int RegIdx;
	private void regStart()
	{
		// Starts at -1 because regNext increments before reading, so the first call handles index
		// 0.
		RegIdx=-1;
		regNext();
	}
	//Register the channels one after another
	private void regNext()
	{
		// Each step calls regNext either directly or from the channel's callback, so results stay
		// in request order. For an empty array, success runs at once.
		RegIdx++;
		if(RegIdx>=Channels.length()) success();
		else
		{
			final String channel=Code.JSONString(Channels,RegIdx).toLowerCase(Locale.ENGLISH);
			if(channel.equals("umeng"))
			{
				if(Umeng.IsOpen()) //already open: reuse its ID
				{
					addResult(channel,false,"",Umeng.ChannelID());
					regNext();
				}
				else
				{
					Umeng.Reg(Ctx,new ChannelCallback()
					{
						public void call(boolean isErr,String message,String channelID)
						{
							addResult(channel,isErr,message,channelID);
							regNext();
						}
					});
				}
			}
			else if(channel.equals("xiaomi"))
			{
				if(Xiaomi.IsOpen())
				{
					addResult(channel,false,"",Xiaomi.ChannelID());
					regNext();
				}
				else
				{
					Xiaomi.Reg(Ctx,new ChannelCallback()
					{
						public void call(boolean isErr,String message,String channelID)
						{
							addResult(channel,isErr,message,channelID);
							regNext();
						}
					});
				}
			}
			else if(channel.equals("huawei"))
			{
				if(Huawei.IsOpen())
				{
					addResult(channel,false,"",Huawei.ChannelID());
					regNext();
				}
				else
				{
					Huawei.Reg(Ctx,new ChannelCallback()
					{
						public void call(boolean isErr,String message,String channelID)
						{
							addResult(channel,isErr,message,channelID);
							regNext();
						}
					});
				}
			}
			else if(channel.equals("flyme"))
			{
				if(Flyme.IsOpen())
				{
					addResult(channel,false,"",Flyme.ChannelID());
					regNext();
				}
				else
				{
					Flyme.Reg(Ctx,new ChannelCallback()
					{
						public void call(boolean isErr,String message,String channelID)
						{
							addResult(channel,isErr,message,channelID);
							regNext();
						}
					});
				}
			}
			else regNext(); //unknown channel is skipped
		}
	}
}
