/*
 * Runs the application start under Robolectric and prints each loaded manifest value and the
 * restored user id on its own name=value line, for reading by eye; nothing is asserted.
 */
package com.valsatec.ledmall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: Robolectric creates TycApplication from the manifest and runs its onCreate as
 * a device does; this prints what the start loaded. Not a test: surefire's default run leaves it
 * out, and the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void start() {
        System.out.println("packageName=" + TycApplication.packageName);
        System.out.println("versionLabel=" + TycApplication.versionLabel);
        System.out.println("versionCode=" + TycApplication.versionCode);
        System.out.println("channelId=" + TycApplication.channelId);
        System.out.println("channelCode=" + TycApplication.channelCode);
        System.out.println("appLabel=" + TycApplication.appLabel);
        System.out.println("targetSdkVersion=" + TycApplication.targetSdkVersion);
        // Printed after onCreate, so it shows a login restored from preferences, or an empty
        // string when none is stored.
        System.out.println("userId=" + TycApplication.userId);
    }
}
