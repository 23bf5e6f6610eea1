/*
 * Stand-in for the JPush Android SDK's cn.jpush.android.api.TagAliasCallback (the SDK is not served):
 * the answer to JPushInterface.setAliasAndTags.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

	void gotResult(int code, String alias, Set<String> tags);
}
