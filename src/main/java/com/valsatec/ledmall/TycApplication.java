/*
 * Application subclass that, on process start, records the package name, sets up storage, installs
 * the crash handler, restores saved session and device data, and loads version, channel and label
 * details into public static fields that the rest of the app reads. Network monitoring, started
 * through startNetMonitor only when netMonitorEnabled is already true, registers a connectivity
 * receiver and activity lifecycle callbacks. Those callbacks count started activities to tell when
 * the app returns to the foreground, and may then set isThirdBack from the activity's own flag.
 */
package com.valsatec.ledmall;

import ald.skb.receiver.LdNetStateReceiver;
import ald.skb.ui.BaseActivity;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import kb.config.AppConfig;
import app.storage.AppEnv;
import app.storage.AppPrefs;
import app.storage.DeviceUtils;

public class TycApplication extends Application
{
    /**
     * Set in onCreate; null before the Application has been created.
     */
    private static TycApplication instance;
    public static int screenWidth;
    public static int screenHeight;
    public static int screenDensity;
    public static boolean isDebug = false;
    public static String userId = "";
    public static String userSession = "";
    public static int devUid;
    public static int chlUid;
    public static boolean userInfoLoaded;
    public static boolean userStatusLoaded;
    public static String avatarFileName = "avatar.jpg";
    public static String avatarPath = "";
    public static int deviceWidth;
    public static int deviceHeight;
    public static String deviceModel = "";
    public static String deviceUuid = "";
    public static String accountName = "";
    public static String accountToken = "";
    public static String appChannel = "";
    public static String versionLabel = "";
    public static int versionCode;
    public static Intent pendingIntent;
    /**
     * Number of activities currently started; kept from going below zero.
     */
    private int activityCount;
    private BroadcastReceiver netStateReceiver;
    private BroadcastReceiver screenReceiver;

    public static boolean isThirdBack;
    public static boolean thirdBackEnabled;

    public static String channelId = "";
    public static int popChannel;
    public static String channelCode = "";

    public static String packageName = "";
    public static String appLabel = "";

    public static int logLevel = 2;
    public static int requestCount = 0;
    public static int errorCount = 0;
    public static int pageSize = 0;
    public static float scale = 0.0f;
    public static int sdkVersion = 0;
    public static boolean netMonitorEnabled = false;
    public static long startTime;
    public static boolean isDebugMode = true;
    public static AppConfig sdkConfig;
    public static boolean hasSplash;
    public static String deviceInfo;
    public static int buildFlavor;
    public static boolean channelInitialized = false;
    public static boolean hasBackgroundLaunch = false;
    /**
     * True until an activity starts and again once every started activity has stopped, so the next
     * start is treated as a return to the foreground; it begins true so the first start counts as
     * well.
     */
    private boolean backgroundCheckPending = true;
    public static int targetSdkVersion;


    private void onActivityForeground(Activity activity)
    {
        backgroundCheckPending = false;
        // Only when thirdBackEnabled is set and the activity is a BaseActivity; otherwise
        // isThirdBack keeps its previous value.
        if(thirdBackEnabled && activity instanceof BaseActivity)
            isThirdBack = ((BaseActivity)activity).thirdBackFlag == 9;
    }
    private void onActivityBackground()
    {
        backgroundCheckPending = true;
    }




    public static String newAvatarFileName()
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // Fourteen digits of local time plus ".jpg", stored in avatarFileName as well as returned.
        avatarFileName = dateFormat.format(new Date()) + ".jpg";
        return avatarFileName;
    }
    public static void clearSession()
    {
        userSession = "";
        userId = "";
    }

    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    public static TycApplication getInstance()
    {
        return instance;
    }


    private void initSdks()
    {
        // Installed first, so uncaught failures in the later setup steps already reach the crash
        // log.
        CrashHandler.getInstance().init(this);
        AppPrefs.restoreUserSession(this);
        AppPrefs.loadDeviceInfo(this);
        initAppData();

    }
    private void registerActivityCallbacks()
    {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity,Bundle bundle) {

            }
            public void onActivityDestroyed(Activity activity){

            }
            public void onActivityPaused(Activity activity){

            }
            public void onActivityResumed(Activity activity){

            }
            public void onActivitySaveInstanceState(Activity activity,Bundle bundle){

            }
            public void onActivityStarted(Activity activity){
                activityCount += 1;
                // Only the first start after the app went to the background triggers the
                // foreground handling.
                if (backgroundCheckPending) {
                     onActivityForeground(activity);
                }
            }
            public void onActivityStopped(Activity activity){
                if (activityCount > 0) {
                    activityCount -= 1;
                }
                // Reaching zero started activities marks the app as backgrounded.
                if (activityCount == 0) {
                    onActivityBackground();
                }
            }
        });
    }
    private void loadAppInfo()
    {
        initStringDefaults();
        // TextUtils.isEmpty is true for null as well, so this turns a null channel into an empty
        // string.
        if(TextUtils.isEmpty(appChannel))
            appChannel = "";
        try{
             PackageManager packageManager = getPackageManager();
             String ownPackageName = getPackageName();
             PackageInfo packageInfo = packageManager.getPackageInfo(ownPackageName, 0);
             // For example, versionName "1.2" gives versionLabel "v1.2".
             versionLabel = "v" + packageInfo.versionName;
             versionCode = packageInfo.versionCode;
             ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ownPackageName, PackageManager.GET_META_DATA);
             // Reads the integer "channel" manifest meta-data; Bundle.getInt gives 0 when the key
             // is absent.
             channelId = String.valueOf(applicationInfo.metaData.getInt("channel"));
            channelCode = channelId;
             // A positive popChannel overrides channelId while channelCode keeps the manifest
             // value; with channel 5 and popChannel 12, channelId is "12" and channelCode "5".
             if(popChannel> 0)
                channelId = String.valueOf(popChannel);
            appLabel = (String)packageManager.getApplicationLabel(applicationInfo);
            targetSdkVersion = applicationInfo.targetSdkVersion;

        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Set after the try block, so it is filled even when the package lookup fails.
        sdkVersion = android.os.Build.VERSION.SDK_INT;
    }
    private void registerNetReceiver()
    {
        // The null check keeps the receiver from being registered twice.
        if(netStateReceiver == null)
        {
            netStateReceiver = new LdNetStateReceiver();
            IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(netStateReceiver, intentFilter);
        }
    }

    public void loadChannel()
    {
        deviceUuid = DeviceUtils.getAndroidId(this);
        // A null Android ID is stored as an empty string.
        if(TextUtils.isEmpty(deviceUuid))
            deviceUuid = "";
        channelInitialized = true;
    }
    private void initAppData()
    {
         loadAppInfo();
         reserveHook();
    }
    private void reserveHook() {}
    private void initStringDefaults() {
        if(TextUtils.isEmpty(accountName))
            accountName = "";
        if(TextUtils.isEmpty(accountToken))
            accountToken = "";
    }
    public void onCreate()
    {
        super.onCreate();
        // instance is assigned before initSdks, so getInstance already returns this Application
        // during setup.
        instance = this;
        packageName = getPackageName();
        AppEnv.init(packageName);
        initSdks();
    }
    public void onLowMemory()
    {
        super.onLowMemory();
    }
    public void startNetMonitor()
    {
        // Does nothing unless netMonitorEnabled was set true beforehand.
        if(!netMonitorEnabled)
            return;
        registerActivityCallbacks();
        registerNetReceiver();
    }
    public void stopNetMonitor(boolean flag)
    {
        // Clears the flag and unregisters each receiver still held, nulling it so a later
        // registerNetReceiver creates and registers a new one.
        netMonitorEnabled = false;

        if(netStateReceiver != null)
        {
            unregisterReceiver(netStateReceiver);
            netStateReceiver = null;
        }
        if(screenReceiver != null)
        {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }
}
