package ae.melvovel.app.tool;

import android.graphics.Color;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/*JAVA代码一些工具*/
public class Code {

	public final static Charset UTF8=Charset.forName("utf-8"); 
	public final static Charset GBK=Charset.forName("gbk"); 
	public final static Charset UNICODE=Charset.forName("unicode"); 
	
	public final static char[] HEX={ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9','a', 'b', 'c', 'd', 'e', 'f'};
	public final static char[] RN= new char[]{'\r','\n'};
	
	/**
	 * HmacX网络签名
	 * @param key 密钥
	 * @param data 签名串
	 * @param type 加密类型
	 * @return 16进制签名
	 * @throws Exception
	 */
	public static String HmacX(String key, String data,String type) throws Exception{
        Mac mac = Mac.getInstance(type);
        // The type names both the Mac algorithm and the key algorithm. Key and data are UTF-8
        // bytes. The result is lowercase hex, twice the MAC length, e.g. 40 chars for HmacSHA1.
        SecretKeySpec secret = new SecretKeySpec(key.getBytes(UTF8.name()), type);  
        mac.init(secret);
        byte[] digest = mac.doFinal(data.getBytes(UTF8.name())); 
		return BytesToHex(digest);
	}
	
	/**
	 * Hmac SHA1网络签名
	 * @param key 密钥
	 * @param data 签名串
	 * @return 16进制签名
	 * @throws Exception
	 */
	public static String HmacSHA(String key, String data) throws Exception{
		return HmacX(key,data,"HmacSHA1");
	}

	/**
	 * 哈希数字签名
	 * @param data 数据
	 * @param type 加密类型
	 * @return 16进制签名，失败时为空串
	 */
	public static String Hash(String data,String type) {
		// Any failure, such as an unknown algorithm name, is swallowed and returns "".
		String result = "";
		try {
			MessageDigest msg = MessageDigest.getInstance(type);  
			msg.update(data.getBytes(UTF8.name()));  
			byte[] digest = msg.digest();
			result=BytesToHex(digest);
		} catch (Exception e) {
		}  
		return result;
	}
	
	/**
	 * SHA数字签名
	 * @param data 签名串
	 * @return 16进制签名
	 */
	public static String SHA(String data) {  
		return Hash(data,"SHA1");
	}  
	
	/**
	 * MD5数字签名 取中间16位
	 * @param data 签名串
	 * @return 16进制签名
	 */
	public static String MD5(String data) {
		String code=Hash(data,"MD5");
		// Keeps hex chars 8 to 23, the middle 8 digest bytes, giving 16 chars. If Hash failed it
		// returns "" and so does this.
		return (code.length()==32)?code.substring(8,24):""; 
	}
	
	/**
	 * CRC32校验码
	 * @param str 数据
	 * @return 校验码
	 */
	public static long CRC32(String ... str) {
		CRC32 crc=new CRC32();
		for(String s:str) {
			// Null parts are skipped, and the parts are checksummed as one byte stream, so
			// ("ab","c") equals ("abc"). No input gives 0.
			if(s!=null)
				try {
					crc.update(s.getBytes(UTF8.name()));
				} catch (UnsupportedEncodingException e) {
				}
		}
		return crc.getValue();
	}

	/**
	 * 字节转16进制串
	 * @param data 字节
	 * @return 16进制串
	 */
	public static String BytesToHex(byte[] data) {
		if(data!=null) {
			char[] value=new char[data.length*2];
			for (int i=0,j=0; i<data.length;i++) 
			{   
				// A byte widens to a signed int, so the mask is needed after the shift. Byte 0xAB
				// (-85) becomes 0xFFFFFFAB, >>>4 gives 0x0FFFFFFA, and &0xF gives 10, so 'a', then
				// 'b'. Output is lowercase.
				value[j++]=HEX[(data[i]>>>4)&0xF];   
				value[j++]=HEX[data[i]&0xF]; 
			}
			return new String(value);
		}else{
			return "";
		}
	}

	/**
	 * 16进制串转字节
	 * @param data 16进制串
	 * @return 字节
	 */
	public static byte[] HexToBytes(String data){
		if(data == null) data="";
		// Odd length gets a leading '0', so "abc" becomes "0abc" and decodes to {0x0a, 0xbc}.
		if(data.length()%2!=0)
			data="0"+data;
		byte[] value=new byte[data.length()/2];
		char[] chs=data.toCharArray();
		int[] hextmp=new int[2];
		for(int i=0,j=0,len=chs.length;i<len;i+=2,j++)
		{
			for(int k=0;k<2;k++)
			{
				hextmp[k]=chs[i+k];
				// Letters are shifted so 'a'/'A' become 10. Digits keep their char code and the
				// &0xf below turns '7' (0x37) into 7. Other characters are not rejected; only
				// their low four bits count.
				if(hextmp[k]>='a')
					hextmp[k]-=('a'-10);
				else if(hextmp[k]>='A')
					hextmp[k]-=('A'-10);
			}
			hextmp[0]=(hextmp[0]&0xf)<<4;
			hextmp[1]=hextmp[1]&0xf;
			value[j]=(byte)(hextmp[0]|hextmp[1]);
		}
		return value;
	}
	
	/**
	 * 将颜色串转颜色值
	 * @param rgb 总共6位，2位一个分成3组，每组1个数值。根据RGB分配。
	 * @return 颜色值
	 */
	public static int ParseColor(String rgb){
		// Without exactly 6 chars (e.g. with a leading '#') the colour is white. Non-hex digits
		// throw NumberFormatException.
		int[] vs={255,255,255};
		if(rgb.length()==6){
			vs[0]=Integer.parseInt(rgb.substring(0,2),16);
			vs[1]=Integer.parseInt(rgb.substring(2,4),16);
			vs[2]=Integer.parseInt(rgb.substring(4,6),16);
		}
		return Color.rgb(vs[0],vs[1],vs[2]);
	}

	
	/**返回JSONObject
	 * @param jsonStr str
	 * @return json
	 */
	public static JSONObject ParseJSONObject(String jsonStr){
		JSONObject json=null;
		if(jsonStr!=null&&!jsonStr.equals("")){
			try {
				json=new JSONObject(jsonStr);
			} catch (Exception e) {
			}
		}
		// Never returns null. Null, "" or unparsable text all give an empty object.
		if(json==null) json=new JSONObject();
		return json;
	}
	
	/**返回JSONArray
	 * @param jsonStr str
	 * @return json
	 */
	public static JSONArray ParseJSONArray(String jsonStr){
		JSONArray json=null;
		if(jsonStr!=null&&!jsonStr.equals("")){
			try {
				json=new JSONArray(jsonStr);
			} catch (Exception e) {
			}
		}
		// Never returns null. Null, "" or unparsable text all give an empty array.
		if(json==null) json=new JSONArray();
		return json;
	}
	
	//修改JSON
	public static JSONObject JSONSet(JSONObject json,String key,Object val){
		// The same object is changed in place and returned. A rejected put, e.g. a null key,
		// leaves it unchanged without error.
		try {
			json.put(key, val);
		} catch (Exception e) {}
		return json;
	}
	
	/**取得JSONObject
	 * @param key 索引
	 * @return json
	 */
	public static JSONObject JSONObject(JSONObject json,String key){
		JSONObject val=json.optJSONObject(key);
		// A missing or non-object value gives a new object not attached to json, so writes to it
		// don't reach json.
		if(val==null) val=new JSONObject();
		return val;
	}
	
	/**取得JSONObject
	 * @param key 索引
	 * @return json
	 */
	public static JSONObject JSONObject(JSONArray json,int key){
		JSONObject val=json.optJSONObject(key);
		if(val==null) val=new JSONObject();
		return val;
	}
	
	/**取得JSON数组
	 * @param key 索引
	 * @return JSON数组
	 */
	public static JSONArray JSONArray(JSONObject json,String key){
		JSONArray val=json.optJSONArray(key);
		if(val==null) val=new JSONArray();
		return val;
	}
	
	/**取得JSON数组
	 * @param key 索引
	 * @return JSON数组
	 */
	public static JSONArray JSONArray(JSONArray json,int key){
		JSONArray val=json.optJSONArray(key);
		if(val==null) val=new JSONArray();
		return val;
	}
	
	/**取得函数 文本
	 * @param json json
	 * @param key 键
	 * @return 文本
	 */
	public static String JSONString(JSONObject json,String key){
		String val=json.optString(key);
		if(val==null) val="";
		return val;
	}
	
	/**取得函数 文本
	 * @param json json
	 * @param key 索引
	 * @return 文本
	 */
	public static String JSONString(JSONArray json,int key){
		String val=json.optString(key);
		if(val==null) val="";
		return val;
	}
	
	/**取得函数 数值
	 * @param json json
	 * @param key 键
	 * @return 数值
	 */
	public static int JSONInt(JSONObject json,String key){
		// optInt gives 0 when the key is missing or not numeric.
		return json.optInt(key);
	}
	
	/**取得函数 数值
	 * @param json json
	 * @param key 索引
	 * @return 数值
	 */
	public static int JSONInt(JSONArray json,int key){
		return json.optInt(key);
	}
	
	/**取得函数 数值
	 * @param json json
	 * @param key 键
	 * @return 数值
	 */
	public static long JSONLong(JSONObject json,String key){
		return json.optLong(key);
	}
	
	/**取得函数 数值
	 * @param json json
	 * @param key 索引
	 * @return 数值
	 */
	public static long JSONLong(JSONArray json,int key){
		return json.optLong(key);
	}
	
	/**取得函数 逻辑
	 * @param json json
	 * @param key 键
	 * @return boolean
	 */
	public static boolean JSONBool(JSONObject json,String key){
		// optBoolean gives false when the key is missing or not a boolean.
		return json.optBoolean(key);
	}
	
	/**取得函数 逻辑
	 * @param json json
	 * @param key 索引
	 * @return boolean
	 */
	public static boolean JSONBool(JSONArray json,int key){
		return json.optBoolean(key);
	}

}
