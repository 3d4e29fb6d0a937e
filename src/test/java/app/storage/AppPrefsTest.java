/*
 * Robolectric tests of the app's start and of what AppPrefs stores. Each test saves through
 * AppPrefs, then simulates a new process by resetting TycApplication's static session, device and
 * channel fields and running onCreate again, and checks what the start reloaded. Preferences
 * persist across these restarts within a test.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.provider.Settings;

import com.valsatec.ledmall.CrashHandler;
import com.valsatec.ledmall.TycApplication;

import kb.model.IpLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {

    /**
     * One day in milliseconds, the same length CommonUtils.daysBetween divides by.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private TycApplication app;

    @Before
    public void setUp() {
        app = (TycApplication) RuntimeEnvironment.getApplication();
    }

    // A new start of the app, as after the process was killed.
    private void restart() {
        // Zeroing these before onCreate means any value seen after restart was reloaded from
        // storage rather than left over.
        TycApplication.clearSession();
        TycApplication.devUid = 0;
        TycApplication.chlUid = 0;
        TycApplication.popChannel = 0;
        app.onCreate();
    }

    @Test
    public void startLoadsManifestValues() {
        // The start registers the application instance and installs CrashHandler as the default
        // handler for uncaught exceptions.
        assertSame(app, TycApplication.getInstance());
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        // These come from the manifest and build values Robolectric loads. channelId equals
        // channelCode while no pop channel is saved.
        assertEquals("com.valsatec.ledmall", TycApplication.packageName);
        assertEquals("v1.2.0", TycApplication.versionLabel);
        assertEquals(12, TycApplication.versionCode);
        assertEquals("1001", TycApplication.channelId);
        assertEquals("1001", TycApplication.channelCode);
        assertEquals("LED商城", TycApplication.appLabel);
        assertEquals(34, TycApplication.targetSdkVersion);
    }

    @Test
    public void loginIsRestoredAtNextStartAndCleared() {
        // The first login is taken even with a false extended flag, and userId is the part before
        // the comma.
        AppPrefs.saveUserLogin(app, "42,token", false);
        assertEquals("42", TycApplication.userId);
        // After restart the session must come back from preferences, because restart cleared the
        // static one.
        restart();
        assertEquals("42", TycApplication.userId);
        assertEquals("42,token", TycApplication.userSession);

        // clearUserData empties the live session at once and the stored one too, so the next start
        // finds no user.
        AppPrefs.clearUserData(app);
        assertEquals("", TycApplication.userSession);
        restart();
        assertEquals("", TycApplication.userId);
    }

    @Test
    public void secondLoginNeedsExtendedAndInvalidOneClears() {
        AppPrefs.saveUserLogin(app, "42,a", false);
        // With a user already logged in, a false flag keeps the old login, and a true flag
        // replaces it.
        AppPrefs.saveUserLogin(app, "43,b", false);
        assertEquals("42", TycApplication.userId);
        AppPrefs.saveUserLogin(app, "43,b", true);
        assertEquals("43,b", TycApplication.userSession);

        // Each value breaks the form of id and token with a positive id: it is empty, has no
        // token, has a zero id, has a non-numeric id or has three parts.
        for (String invalid : new String[]{"", "43", "0,b", "x,b", "1,2,3"}) {
            // Logging in again first makes every case start from a valid session, so the clearing
            // below is caused by the invalid save.
            AppPrefs.saveUserLogin(app, "43,b", true);
            AppPrefs.saveUserLogin(app, invalid, true);
            // The invalid text is passed as the failure message, so a failing case names itself.
            assertEquals(invalid, "", TycApplication.userId);
            restart();
            assertEquals(invalid, "", TycApplication.userSession);
        }
    }

    @Test
    public void deviceInfoAndChannelOverrideApplyAtNextStart() {
        // The device ids and pop channel are checked only after a restart, which must reload them
        // from storage.
        AppPrefs.saveDeviceInfo(app, 7, 8);
        AppPrefs.savePopChannel(app, 2002);
        restart();
        assertEquals(7, TycApplication.devUid);
        assertEquals(8, TycApplication.chlUid);
        // A saved pop channel replaces channelId but leaves channelCode at the manifest value.
        assertEquals("2002", TycApplication.channelId);
        assertEquals("1001", TycApplication.channelCode);

        // Saving 0 removes the override: popChannel reloads as 0 and channelId falls back to the
        // manifest channel.
        AppPrefs.savePopChannel(app, 0);
        restart();
        assertEquals(0, TycApplication.popChannel);
        assertEquals("1001", TycApplication.channelId);
    }

    @Test
    public void ipLocationRoundTrip() {
        // With nothing saved yet the read gives null rather than an empty location.
        assertNull(AppPrefs.readIpLocation(app));
        IpLocation location = new IpLocation("10.0.0.1");
        location.setProvince("广东");
        location.setCity("深圳");
        location.setCityCode("440300");
        // Only province, city and city code are checked, since IpLocation offers no getter for the
        // address.
        AppPrefs.saveIpLocation(app, location);
        IpLocation read = AppPrefs.readIpLocation(app);
        assertEquals("广东", read.getProvince());
        assertEquals("深圳", read.getCity());
        assertEquals("440300", read.getCityCode());
    }

    @Test
    public void updateReminder() {
        long now = System.currentTimeMillis();
        // With no reminder stored, a reminder is due.
        assertTrue(AppPrefs.shouldRemindUpdate(app, 5, 3));
        // A version 5 reminder one day ago blocks version 5 and the older version 4 within the
        // 3-day interval, while the newer version 6 is due at once.
        AppPrefs.saveVersionRemind(app, 5, now - DAY);
        assertEquals(5, AppPrefs.getVersionRemindInfo(app).get("versionCode"));
        assertFalse(AppPrefs.shouldRemindUpdate(app, 5, 3));
        assertFalse(AppPrefs.shouldRemindUpdate(app, 4, 3));
        assertTrue(AppPrefs.shouldRemindUpdate(app, 6, 3));
        // Just over 3 days back counts as 3 whole days, which meets the interval, so version 5 is
        // due again.
        AppPrefs.saveVersionRemind(app, 5, now - 3 * DAY - 1000);
        assertTrue(AppPrefs.shouldRemindUpdate(app, 5, 3));
        // A stored version code of 0 counts as no reminder, so version 5 is due although the time
        // is now.
        AppPrefs.saveVersionRemind(app, 0, now);
        assertTrue(AppPrefs.shouldRemindUpdate(app, 5, 3));
    }

    @Test
    public void prefixCheck() {
        // The accepted texts begin with 1010 or 1000. A 1021 start, the six-character "1010ab",
        // letters only and null are all refused.
        assertTrue(AppPrefs.isValidPrefix("1010abc"));
        assertTrue(AppPrefs.isValidPrefix("1000abc"));
        assertFalse(AppPrefs.isValidPrefix("1021abc"));
        assertFalse(AppPrefs.isValidPrefix("1010ab"));
        assertFalse(AppPrefs.isValidPrefix("abcdefg"));
        assertFalse(AppPrefs.isValidPrefix(null));
    }

    @Test
    public void deviceAndStorage() {
        // Robolectric's settings store supplies the Android ID that loadChannel copies into
        // deviceUuid.
        Settings.Secure.putString(app.getContentResolver(), "android_id", "a1b2c3");
        app.loadChannel();
        assertEquals("a1b2c3", TycApplication.deviceUuid);
        assertTrue(TycApplication.channelInitialized);
        // Cache paths are the file name joined to getExternalCacheDir with a slash.
        assertEquals(app.getExternalCacheDir() + "/x.png", DeviceUtils.getCacheDirPath("x.png"));
        assertEquals(app.getExternalCacheDir() + "/x.png", DeviceUtils.getExternalCacheFile("x.png"));
        assertEquals(app.getExternalFilesDir("crash").getAbsolutePath(),
                DeviceUtils.getExternalFilesPath(AppEnv.crashLogDir));
        // The storage state is read on each call, so changing it through ShadowEnvironment flips
        // the result.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(DeviceUtils.isExternalStorageMounted());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(DeviceUtils.isExternalStorageMounted());
        // avatarFileName is read before the second call runs, so it holds the name made just
        // above, and that name must equal the new one.
        assertTrue(TycApplication.newAvatarFileName().matches("\\d{14}\\.jpg"));
        assertEquals(TycApplication.avatarFileName, TycApplication.newAvatarFileName());
    }
}
