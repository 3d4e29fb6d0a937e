package com.tencent.mm;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the WeChat app (package com.tencent.mm), the sign-in and pay host, which is not
 * rebuilt. Under Robolectric it installs a package com.tencent.mm signed with the certificate that
 * the WeChat SDK checks, with the meta-data, launcher activity and content provider that the SDK
 * looks up, so that the SDK's sendReq delivers each request as it would on a device: as the
 * WeChat activity intent that Robolectric records, or as a query to the provider. It decides
 * nothing and answers no payment.
 */
public final class WeChatStandIn {

    public static final String PACKAGE = "com.tencent.mm";
    public static final String PAY_ENTRY = PACKAGE + ".plugin.pay.PayEntryActivity";
    public static final String PROVIDER = "com.tencent.mm.sdk.comm.provider";

    private WeChatStandIn() {
    }

    public static void install(Context context) throws Exception {
        // The certificate is read from the SDK at run time, as the SDK itself compares it.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString(
                "com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PAY_ENTRY);
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION",
                com.tencent.mm.opensdk.constants.Build.SDK_INT);
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.installPackage(info);
        ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".ui.LauncherUI");
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, main);
        Provider.queries.clear();
        Robolectric.setupContentProvider(Provider.class, PROVIDER);
    }

    /** WeChat's provider: keeps each query's path and arguments and answers with no rows. */
    public static class Provider extends ContentProvider {
        public static final List<List<String>> queries = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            List<String> query = new ArrayList<>();
            query.add(uri.getPath());
            if (args != null) {
                query.addAll(Arrays.asList(args));
            }
            queries.add(query);
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
