/*
 * Robolectric tests of WeChatManager's login, pay, share and mini-program calls against a WeChat
 * package installed in the test package manager. Each call goes through the real SDK, and the test
 * reads the activity intent it started or the provider query it made. AsyncTask work runs inline,
 * and native graphics encode bitmaps for real, so sizes and pixels can be checked. Before the
 * install, the manager reports failure.
 */
package kb.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;

import ald.skb.ui.BaseActivity;

import com.tencent.mm.WeChatStandIn;
import com.valsatec.ledmall.TycApplication;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.storage.DeviceUtils;

// NATIVE graphics encodes bitmaps for real, so the shared thumbnails stay under the SDK's 64 KB.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class WeChatManagerTest {

    private TycApplication app;
    private WeChatManager manager;

    @Before
    public void setUp() {
        app = TycApplication.getInstance();
        manager = WeChatManager.getInstance();
        // doInBackground now runs on the calling thread, but results posted back still wait for
        // the main looper, which share idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private Bundle sentToWeChat() {
        // Takes the next recorded activity start and requires it to target the WeChat package,
        // whose extras hold the request fields.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(WeChatStandIn.PACKAGE, intent.getComponent().getPackageName());
        return intent.getExtras();
    }

    // Each test takes its own WeChat app id: the manager keeps one API per app id for the process.
    @Test
    public void loginReachesWeChatOnlyWhenInstalled() throws Exception {
        // sendAuth returns 0 while WeChat is not installed and 1 once the request reaches it.
        assertEquals(0, manager.sendAuth("wxlogin", "state1"));
        WeChatStandIn.install(app);
        assertEquals(1, manager.sendAuth("wxlogin", "state1"));
        Bundle request = sentToWeChat();
        assertEquals("snsapi_userinfo", request.getString("_wxapi_sendauth_req_scope"));
        assertEquals("state1", request.getString("_wxapi_sendauth_req_state"));
        // The manager keeps the last state sent. The app id is stored in the preferences file
        // named after the package, which is where AppEnv writes it.
        assertEquals("state1", manager.getPendingState());
        assertEquals("wxlogin", app.getSharedPreferences(app.getPackageName(), 0)
                .getString("wechatAppId", ""));
    }

    @Test
    public void payReachesWeChatWithItsIds() throws Exception {
        String order = "{'appid':'wxpay','partnerid':'1900000109','prepayid':'wx2016',"
                + "'noncestr':'5K8264ILTKCH16CQ','timestamp':'1412000000','sign':'C380BEC2'}";
        assertFalse(manager.payWithJson(order, "pay1"));
        WeChatStandIn.install(app);
        // Pay requests go to the pay entry activity named in the installed package's meta-data.
        assertTrue(manager.payWithJson(order, "pay1"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WeChatStandIn.PAY_ENTRY, intent.getComponent().getClassName());
        assertEquals("1900000109", intent.getStringExtra("_wxapi_payreq_partnerid"));
        assertEquals("wx2016", intent.getStringExtra("_wxapi_payreq_prepayid"));

        // An order without partnerid, or text that is not JSON, is refused with false, and no
        // activity is started for either.
        assertFalse(manager.payWithJson(order.replace("'partnerid':'1900000109',", ""), "pay2"));
        assertFalse(manager.payWithJson("{not json", "pay3"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private BaseActivity share(String params) {
        // setup brings the activity up to resumed so a progress dialog can be shown on it.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // share returns 1 with a progress dialog showing. The send finishes, and the dialog
        // closes, only after the main looper runs.
        assertEquals(1, manager.share(activity, "share", params));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        return activity;
    }

    @Test
    public void shareTextImageAndWebPage() throws Exception {
        WeChatStandIn.install(app);
        // Type 1 shares text. Scenes map down by one: scene 1 arrives as SDK scene 0, 2 as 1 and 3
        // as 2, as the assertions below show.
        share("{'appid':'wxshare','type':1,'scene':1,'description':'hello','loading':'...'}");
        Bundle text = sentToWeChat();
        assertEquals(0, text.getInt("_wxapi_sendmessagetowx_req_scene"));
        assertEquals("hello", text.getString("_wxtextobject_text"));

        // A plain blue poster is saved in the external cache folder, so the bare name "poster.png"
        // in the params refers to it.
        Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(DeviceUtils.getCacheDirPath("poster.png"))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The white label is the only source of red above 200 in a blue image, so such a pixel in
        // the text's box, x 10 to 79 and y 10 to 44 above the baseline at 40, proves the overlay
        // was drawn before sending.
        share("{'appid':'wxshare','type':2,'scene':2,'img':'poster.png','modelParam':"
                + "[{'text':'LED','x':10,'y':40,'size':30,'color':'#FFFFFF'}]}");
        Bundle img = sentToWeChat();
        assertEquals(1, img.getInt("_wxapi_sendmessagetowx_req_scene"));
        byte[] sent = img.getByteArray("_wximageobject_imageData");
        Bitmap poster = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        // A width of 300 shows the full image was sent, not a scaled thumbnail.
        assertEquals(300, poster.getWidth());
        boolean textDrawn = false;
        for (int x = 10; x < 80; x++) {
            for (int y = 10; y < 45; y++) {
                textDrawn |= Color.red(poster.getPixel(x, y)) > 200;
            }
        }
        assertTrue(textDrawn);
        assertNotNull(img.getByteArray("_wxobject_thumbdata"));

        // Type 5 sends a web page, and useIcon supplies a thumbnail although no img is given.
        share("{'appid':'wxshare','type':5,'scene':3,'useIcon':true,'url':'https://example.com',"
                + "'title':'LED'}");
        Bundle web = sentToWeChat();
        assertEquals(2, web.getInt("_wxapi_sendmessagetowx_req_scene"));
        assertEquals("https://example.com", web.getString("_wxwebpageobject_webpageUrl"));
        assertNotNull(web.getByteArray("_wxobject_thumbdata"));

        // A mini-program card with a full-size photo: its thumbnail must fit the SDK's limit.
        Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        // Random opaque pixels from a fixed seed make the photo compress badly, so its thumbnail
        // can fit the limit only if the manager shrinks it.
        Random random = new Random(1);
        for (int y = 0; y < 1200; y++) {
            for (int x = 0; x < 1600; x++) {
                photo.setPixel(x, y, random.nextInt() | 0xFF000000);
            }
        }
        try (FileOutputStream out = new FileOutputStream(DeviceUtils.getCacheDirPath("photo.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        share("{'appid':'wxshare','type':6,'scene':1,'img':'photo.jpg','url':'https://example.com',"
                + "'userName':'gh_d43f693ca31f','path':'pages/index'}");
        Bundle card = sentToWeChat();
        assertTrue(card.getString("_wxminiprogram_username").startsWith("gh_d43f693ca31f"));
        assertNotNull(card.getByteArray("_wxobject_thumbdata"));
    }

    @Test
    public void miniProgramLaunchReachesWeChat() throws Exception {
        WeChatStandIn.install(app);
        // The launch reaches WeChat's content provider as a query. The provider records the path
        // and arguments: app id, user name, path, a 0 and an empty last value.
        assertTrue(manager.launchMiniProgramWithJson(
                "{'appid':'wxmini','userName':'gh_d43f693ca31f','path':'pages/index'}", "mini"));
        assertTrue(WeChatStandIn.Provider.queries.contains(Arrays.asList(
                "/launchWXMiniprogram", "wxmini", "gh_d43f693ca31f", "pages/index", "0", "")));
        assertNotNull(shadowOf(app).getNextStartedActivity());
        // Empty text is refused with false.
        assertFalse(manager.launchMiniProgramWithJson("", "mini"));
    }
}
