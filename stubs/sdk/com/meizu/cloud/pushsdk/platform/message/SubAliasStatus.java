/* Stand-in for the Meizu push SDK's SubAliasStatus: the app only names the type. */
package com.meizu.cloud.pushsdk.platform.message;

public class SubAliasStatus {
}
