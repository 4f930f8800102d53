/*
 * A fixed set of login sources, each holding a numeric type code.
 */
package ae.melvovel.app.client.oauth;

public class OAuthFromType{
	
	public static OAuthFromType QQ = new OAuthFromType(914689);
	public static OAuthFromType Weixin = new OAuthFromType(914690);
	public static OAuthFromType Weibo = new OAuthFromType(914691);
	
	private int _type;
	
	private OAuthFromType(int type){
		this._type = type;
	}

	public int type(){
		return this._type;
	}

	/**
	 * Compares type codes rather than references, so any instance with the same code matches.
	 */
	public boolean IsEq(OAuthFromType o){
		return o._type == this._type;
	}
	
}
