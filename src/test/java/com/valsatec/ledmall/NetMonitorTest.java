/*
 * Robolectric tests of the application's network monitor and of its foreground-return check. setUp
 * enables both features, clears isThirdBack and starts the monitor. Tests then build BaseActivity
 * screens or send connectivity broadcasts, and read the static flags and toasts that result. One
 * test checks that stopNetMonitor(true) unregisters the receiver and keeps later starts from
 * registering it.
 */
package com.valsatec.ledmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import ald.skb.receiver.LdNetStateReceiver;
import ald.skb.ui.BaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetMonitorTest {

    private TycApplication app;

    @Before
    public void setUp() {
        app = (TycApplication) RuntimeEnvironment.getApplication();
        // These flags are static, so setUp sets them explicitly rather than relying on their
        // defaults.
        TycApplication.netMonitorEnabled = true;
        TycApplication.thirdBackEnabled = true;
        TycApplication.isThirdBack = false;
        app.startNetMonitor();
    }

    private ActivityController<BaseActivity> screen(int thirdBackFlag) {
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class);
        // The flag is set before create so it is in place when the screen starts and the
        // application checks it.
        controller.get().thirdBackFlag = thirdBackFlag;
        return controller.create().start();
    }

    @Test
    public void foregroundReturnSetsThirdBackOncePerReturn() {
        ActivityController<BaseActivity> first = screen(9);
        // Starting a flag 9 screen while nothing was in the foreground counts as a third-party
        // return.
        assertTrue(TycApplication.isThirdBack);
        // Still in the foreground: a second screen does not check again.
        ActivityController<BaseActivity> second = screen(3);
        assertTrue(TycApplication.isThirdBack);
        first.stop();
        second.stop();
        // Every screen stopped: the next start is a return to the foreground.
        screen(3);
        // A return on a screen with another flag clears isThirdBack, so the flag reflects only the
        // latest return.
        assertFalse(TycApplication.isThirdBack);
    }

    private void sendConnectivityChange(NetworkInfo active) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // The shadow decides what getActiveNetworkInfo gives the receiver.
        shadowOf(manager).setActiveNetworkInfo(active);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered through the main looper, so idling it runs onReceive before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receiverWarnsOnlyWhenNetworkIsLost() {
        // A connected Wi-Fi network gives no toast. A null network, meaning none is active, gives
        // the unavailable message.
        sendConnectivityChange(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(0, ShadowToast.shownToastCount());
        sendConnectivityChange(null);
        assertEquals(app.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopUnregistersReceiverAndDisablesStart() {
        // Passing true also clears netMonitorEnabled, as the next assertion shows.
        app.stopNetMonitor(true);
        assertFalse(TycApplication.netMonitorEnabled);
        // After stopping, none of the registered receivers may be the network receiver.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            assertFalse(receiver instanceof LdNetStateReceiver);
        }
        // With the flag cleared, startNetMonitor registers nothing, so a lost network raises no
        // toast.
        app.startNetMonitor();
        sendConnectivityChange(null);
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
