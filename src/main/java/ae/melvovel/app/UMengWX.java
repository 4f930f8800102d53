/*
 * Empty subclass placing the library's WXCallbackActivity under this app's package, adding
 * nothing.
 */
package ae.melvovel.app;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class UMengWX extends WXCallbackActivity
{
}
