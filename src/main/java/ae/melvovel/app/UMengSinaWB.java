/*
 * Empty subclass placing the library's WBShareCallBackActivity under this app's package.
 */
package ae.melvovel.app;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class UMengSinaWB extends WBShareCallBackActivity
{
}
