/*
 * Static app settings: the crash log folder name, and the preferences file name that init must set
 * before setWeChatAppId writes there.
 */
package app.storage;

import android.content.Context;

public class AppEnv {

    // Folder under the external files dir that CrashHandler writes its logs into.
    public static String crashLogDir = "crash";

    // Name of AppEnv's own settings file: the package name given to init.
    private static String prefsName = "";

    public static void init(String packageName) {
        prefsName = packageName;
    }

    public static void setWeChatAppId(Context context, String wechatAppId) {
        // commit writes synchronously, so the id is stored when the call returns.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                .putString("wechatAppId", wechatAppId).commit();
    }
}
