/* Stand-in for the Xiaomi push SDK's message: its extra map. */
package com.xiaomi.mipush.sdk;

import java.util.Map;

public class MiPushMessage {
	private Map<String, String> extra;

	public MiPushMessage(Map<String, String> extra) {
		this.extra = extra;
	}

	public Map<String, String> getExtra() {
		return extra;
	}
}
