// Stand-in for the push SDK's JPushInterface.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

/**
 * Keeps the alias and tags the app sets and answers each call with code 0 (success).
 * A null alias or tags leaves the kept one as it was.
 */
public class JPushInterface {

    public static String alias;
    public static Set<String> tags;

    public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
        if (alias != null) {
            JPushInterface.alias = alias;
        }
        if (tags != null) {
            JPushInterface.tags = tags;
        }
        // Calls back at once, unlike the asynchronous SDK.
        callback.gotResult(0, alias, tags);
    }

    public static void setTags(Context context, Set<String> tags, TagAliasCallback callback) {
        JPushInterface.tags = tags;
        callback.gotResult(0, null, tags);
    }
}
