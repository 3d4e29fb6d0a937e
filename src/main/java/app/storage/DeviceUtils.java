/*
 * Static helpers that build app-specific external storage paths from the application instance,
 * read the Android ID and check whether external storage is mounted.
 */
package app.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.valsatec.ledmall.TycApplication;

import java.io.File;

public class DeviceUtils {

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), "android_id");
    }

    /**
     * A non-empty name is appended after a separator, and an empty or null name gives the cache
     * directory path alone. Example: "a.png" gives the cache directory followed by "/a.png".
     */
    public static String getExternalCacheFile(String f) {
        Context ctx = TycApplication.getInstance();
        return ctx.getExternalCacheDir()
                + (TextUtils.isEmpty(f) ? "" : File.separator + f);
    }

    public static String getExternalFilesPath(String type) {
        return TycApplication.getInstance().getExternalFilesDir(type).getAbsolutePath();
    }

    public static String getCacheDirPath(String f) {
        Context ctx = TycApplication.getInstance();
        StringBuilder cacheDir = new StringBuilder();
        // From KitKat on, the first entry of getExternalCacheDirs is the primary storage cache
        // directory. Older versions use getExternalCacheDir. Both branches append the name the
        // same way getExternalCacheFile does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] dirs = ctx.getExternalCacheDirs();
            if (!TextUtils.isEmpty(f)) {
                f = File.separator + f;
            } else {
                f = "";
            }
            return cacheDir.append(dirs[0]).append(f).toString();
        } else {
            File dir = ctx.getExternalCacheDir();
            if (!TextUtils.isEmpty(f)) {
                f = File.separator + f;
            } else {
                f = "";
            }
            return cacheDir.append(dir).append(f).toString();
        }
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // A read-only mount reports a different state, so this returns false for it.
        return (state.equals(Environment.MEDIA_MOUNTED));
    }
}
