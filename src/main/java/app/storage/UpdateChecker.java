/*
 * Reports whether a package is installed by asking the package manager for its info;
 * NameNotFoundException maps to false.
 */
package app.storage;

import android.content.pm.PackageManager;

import com.valsatec.ledmall.TycApplication;

public class UpdateChecker {

    public static boolean isAppInstalled(String packageName) {
        try {
            TycApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
