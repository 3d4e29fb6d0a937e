/*
 * Sends WeChat Open SDK requests for login authorization, payment, launching a mini program and
 * sharing. One lazily created instance keeps a registered IWXAPI for each WeChat app id in a map.
 * Each public request checks that WeChat is installed, registers the app id if it is new, looks
 * the api up and then sends. The caller's state string is kept in pendingState for later reading
 * through getPendingState. Sharing hands the parsed JSON to ShareTask, which decodes any image off
 * the main thread and then builds and sends the message.
 */
package kb.wechat;

import ald.skb.ui.BaseActivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.storage.AppEnv;
import kb.storage.FileHelper;
import kb.storage.ImageProcessor;
import app.storage.UpdateChecker;

import com.valsatec.ledmall.R;
import com.valsatec.ledmall.TycApplication;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeChatManager {

    private static WeChatManager instance = null;

    private static boolean initialized = false;

    /**
     * Overwritten by each auth, pay, share or mini-program call, so only the latest request's
     * state is kept.
     */
    private String pendingState;

    /**
     * Maps each app id to its registered api. Only registerApi fills it, and nothing removes
     * entries.
     */
    private HashMap<String, IWXAPI> apis;

    private WeChatManager() {
        apis = new HashMap<String, IWXAPI>();
    }

    /**
     * Compresses at quality 70. The bitmap can be recycled right after compress because the bytes
     * are already in the stream. Closing a ByteArrayOutputStream has no effect.
     */
    private byte[] toJpegBytes(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, output);
        if (recycle) {
            bitmap.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private byte[] toPngBytes(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (recycle) {
            bitmap.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // Scales the bitmap to a 150x150 thumbnail, encoded as JPEG or PNG.
    private byte[] toThumbData(Bitmap bitmap, boolean jpeg, boolean recycle) {
        // Both sides are forced to 150, so a non-square image is stretched. The recycle flag is
        // applied to the scaled bitmap handed to the encoder, and null is returned if scaling
        // gives null.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
        byte[] thumb = null;
        if (scaled != null) {
            if (jpeg) {
                thumb = toJpegBytes(scaled, recycle);
            } else {
                thumb = toPngBytes(scaled, recycle);
            }
        }
        return thumb;
    }

    /**
     * Example: kind "text" at 12345 ms gives "text12345", and a null kind gives "12345".
     */
    private String buildTransaction(String kind) {
        if (kind == null) {
            return String.valueOf(System.currentTimeMillis());
        } else {
            return kind + System.currentTimeMillis();
        }
    }

    /**
     * A first call without init builds the instance through init(null), which registers no app id.
     */
    public static final WeChatManager getInstance() {
        if (instance == null) {
            init(null);
        }
        return instance;
    }

    /**
     * Returns null for an empty or unregistered id. On a hit it also passes the id to
     * AppEnv.setWeChatAppId, so the id of the latest successful lookup is recorded there.
     */
    private IWXAPI getApi(String wechatAppId) {
        if (!TextUtils.isEmpty(wechatAppId) && apis.containsKey(wechatAppId)) {
            AppEnv.setWeChatAppId(TycApplication.getInstance(),
                    wechatAppId);
            return apis.get(wechatAppId);
        }
        return null;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. A non-empty id is
     * registered on every call, and registerApi skips ids it already holds.
     */
    public static synchronized void init(String wechatAppId) {
        if (!initialized) {
            instance = new WeChatManager();
            initialized = true;
        }
        if (!TextUtils.isEmpty(wechatAppId)) {
            instance.registerApi(wechatAppId);
        }
    }

    /**
     * Creates the api with the application context and registers the id with WeChat once. Later
     * requests for the same id reuse the api from the map.
     */
    private void registerApi(String wechatAppId) {
        if (!TextUtils.isEmpty(wechatAppId) && !apis.containsKey(wechatAppId)) {
            IWXAPI api = WXAPIFactory.createWXAPI(TycApplication.getInstance(), wechatAppId);
            api.registerApp(wechatAppId);
            apis.put(wechatAppId, api);
        }
    }

    public String getPendingState() {
        return pendingState;
    }

    // Returns 0 when WeChat is not installed, 1 when the request was sent, 2 on failure.
    public int sendAuth(String wechatAppId, String state) {
        // An empty app id is not registered, so getApi returns null and the result is 2. The state
        // is set on the request and also kept in pendingState.
        int result;
        if (UpdateChecker.isAppInstalled("com.tencent.mm")) {
            registerApi(wechatAppId);
            IWXAPI wxapi = getApi(wechatAppId);
            if (wxapi == null) {
                result = 2;
            } else {
                pendingState = state;
                SendAuth.Req request = new SendAuth.Req();
                request.scope = "snsapi_userinfo";
                request.state = state;
                if (wxapi.sendReq(request)) {
                    result = 1;
                } else {
                    result = 2;
                }
            }
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Returns false for empty or malformed JSON.
     */
    public boolean payWithJson(String jsonStr, String state) {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject params = new JSONObject(jsonStr);
                return payWithJsonObject(params, state);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns false unless WeChat is installed, params is not null and the partner id is not
     * empty. The app id comes from params, so an empty one also gives false. Otherwise the result
     * is that of sendReq, which reports whether the request was sent.
     */
    public boolean pay(PayParams params, String state) {
        boolean result = false;
        if (UpdateChecker.isAppInstalled("com.tencent.mm") && params != null
                && !TextUtils.isEmpty(params.getPartnerId())) {
            String wechatAppId = params.getAppId();
            registerApi(wechatAppId);
            IWXAPI wxapi = getApi(wechatAppId);
            if (wxapi == null) {
                result = false;
            } else {
                pendingState = state;
                PayReq request = new PayReq();
                request.appId = wechatAppId;
                request.partnerId = params.getPartnerId();
                request.prepayId = params.getPrepayId();
                request.packageValue = params.getPackageValue();
                request.nonceStr = params.getNonceStr();
                request.timeStamp = params.getTimeStamp();
                request.sign = params.getSign();
                result = wxapi.sendReq(request);
            }
        }
        return result;
    }

    /**
     * Input that fromJson cannot read gives null params, and pay returns false for them.
     */
    public boolean payWithJsonObject(JSONObject json, String state) {
        PayParams params = PayParams.fromJson(json);
        return pay(params, state);
    }

    // Returns 0 when WeChat is not installed, 1 when sharing was started, 2 on failure.
    public int share(BaseActivity context, String state, String params) {
        // pendingState is stored before parsing, so it changes even when the JSON is malformed and
        // 2 is returned. A result of 1 means only that ShareTask started, because the message is
        // sent later in onPostExecute or not at all. The SoftReference keeps the task from holding
        // the activity alive.
        int result;
        if (UpdateChecker.isAppInstalled("com.tencent.mm")) {
            pendingState = state;
            try {
                JSONObject param = new JSONObject(params);
                String wechatAppId = param.optString("appid");
                registerApi(wechatAppId);
                IWXAPI wxapi = getApi(wechatAppId);
                if (wxapi == null) {
                    result = 2;
                } else {
                    ShareTask task = new ShareTask(
                            new SoftReference<BaseActivity>(context),
                            param, wxapi);
                    task.execute();
                    result = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = 2;
            }
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Returns false for empty or malformed JSON.
     */
    public boolean launchMiniProgramWithJson(String params, String state) {
        if (!TextUtils.isEmpty(params)) {
            try {
                JSONObject json = new JSONObject(params);
                return launchMiniProgram(json, state);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns false when WeChat is missing or the JSON has no app id. Absent userName and path
     * become empty strings, and an absent miniProgramType becomes 0.
     */
    public boolean launchMiniProgram(JSONObject json, String state) {
        boolean result = false;
        if (UpdateChecker.isAppInstalled("com.tencent.mm")) {
            String wechatAppId = json.optString("appid");
            if (!TextUtils.isEmpty(wechatAppId)) {
                registerApi(wechatAppId);
                IWXAPI wxapi = getApi(wechatAppId);
                if (wxapi == null) {
                    result = false;
                } else {
                    pendingState = state;
                    WXLaunchMiniProgram.Req request = new WXLaunchMiniProgram.Req();
                    request.userName = json.optString("userName");
                    request.path = json.optString("path");
                    request.miniprogramType = json.optInt("miniProgramType");
                    result = wxapi.sendReq(request);
                }
            }
        }
        return result;
    }

    /**
     * onPreExecute shows the progress bar, doInBackground decodes the bitmap, and onPostExecute
     * builds the message from the same JSON and sends it through the given api.
     */
    class ShareTask extends
            AsyncTask<Void, Void, Bitmap> {
        private SoftReference<BaseActivity> activityRef;
        private IWXAPI api;
        private JSONObject params;

        public ShareTask(
                SoftReference<BaseActivity> activityRef,
                JSONObject params, IWXAPI api) {
            this.activityRef = activityRef;
            this.params = params;
            this.api = api;
        }

        /**
         * A non-empty "img" takes precedence. Its resolved file is decoded and, when "modelParam"
         * is given, transformed by ImageProcessor, and the original is recycled if a different
         * bitmap comes back. The launcher icon is used only when "img" is empty and "useIcon" is
         * true, so an "img" whose path does not resolve gives null even when useIcon is set.
         */
        protected Bitmap doInBackground(Void... params) {
            String img = this.params.optString("img", "");
            boolean useIcon = this.params.optBoolean("useIcon");
            JSONArray modelParam = this.params.optJSONArray("modelParam");
            Bitmap bmp = null;
            if (!TextUtils.isEmpty(img)) {
                String imgPath = FileHelper.resolvePath(img);
                if (!TextUtils.isEmpty(imgPath)) {
                    Bitmap original = BitmapFactory.decodeFile(imgPath);
                    if (modelParam != null) {
                        bmp = ImageProcessor.applyModelParam(
                                original, modelParam);
                        if (bmp != original) {
                            original.recycle();
                        }
                    } else {
                        bmp = original;
                    }
                }
            } else if (useIcon) {
                Context context = TycApplication.getInstance();
                bmp = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_launcher);
            }
            return bmp;
        }

        protected void onPostExecute(Bitmap bmp) {
            // The progress bar is closed before any branch, including those that send nothing.
            BaseActivity activity = activityRef.get();
            if (activity != null) {
                activity.closeProgressBar();
            }
            SendMessageToWX.Req request = new SendMessageToWX.Req();
            WXMediaMessage msg = new WXMediaMessage();
            int scene = 0;
            int shareType = this.params.optInt("type");
            int sceneOption = this.params.optInt("scene");
            String kind = "";
            String title = this.params.optString("title", "");
            String description = this.params.optString("description", "");
            String url = this.params.optString("url", "");
            String userName = this.params.optString("userName", "");
            String path = this.params.optString("path", "");
            // Scene values 1, 2 and 3 select chat, timeline and favorites. Any other value leaves
            // scene at 0.
            switch (sceneOption) {
                case 1:
                    scene = SendMessageToWX.Req.WXSceneSession;
                    break;
                case 2:
                    scene = SendMessageToWX.Req.WXSceneTimeline;
                    break;
                case 3:
                    scene = SendMessageToWX.Req.WXSceneFavorite;
                    break;
            }
            // Types 1 to 6 are text, image, music, video, webpage and mini program. Image and
            // mini-program thumbnails are JPEG, and the others are PNG. Any other type leaves kind
            // empty, so nothing is sent.
            switch (shareType) {
                case 1: {
                    WXTextObject textObj = new WXTextObject();
                    textObj.text = description;
                    msg.mediaObject = textObj;
                    msg.description = description;
                    kind = "text";
                    break;
                }
                case 2: {
                    if (bmp == null) {
                        // An image share without a bitmap ends here and sends nothing.
                        return;
                    }
                    WXImageObject imgObj = new WXImageObject(bmp);
                    msg.mediaObject = imgObj;
                    msg.thumbData = toThumbData(bmp, true, true);
                    kind = "img";
                    break;
                }
                case 3: {
                    WXMusicObject music = new WXMusicObject();
                    music.musicUrl = url;
                    msg.mediaObject = music;
                    msg.title = title;
                    msg.description = description;
                    if (bmp != null) {
                        msg.thumbData = toThumbData(bmp, false, true);
                    }
                    kind = "music";
                    break;
                }
                case 4: {
                    WXVideoObject video = new WXVideoObject();
                    video.videoUrl = url;
                    msg.mediaObject = video;
                    msg.title = title;
                    msg.description = description;
                    if (bmp != null) {
                        msg.thumbData = toThumbData(bmp, false, true);
                    }
                    kind = "video";
                    break;
                }
                case 5: {
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = url;
                    msg.mediaObject = webpage;
                    msg.title = title;
                    msg.description = description;
                    if (bmp != null) {
                        msg.thumbData = toThumbData(bmp, false, true);
                    }
                    kind = "webpage";
                    break;
                }
                case 6: {
                    WXMiniProgramObject miniProgram = new WXMiniProgramObject();
                    miniProgram.webpageUrl = url;
                    miniProgram.userName = userName;
                    miniProgram.path = path;
                    msg.mediaObject = miniProgram;
                    msg.title = title;
                    msg.description = description;
                    if (bmp != null) {
                        msg.thumbData = toThumbData(bmp, true, true);
                    }
                    // The mini-program share reuses the "webpage" transaction prefix.
                    kind = "webpage";
                    break;
                }
            }
            // Recycled only after every thumbnail has been encoded into bytes.
            if (bmp != null) {
                bmp.recycle();
            }
            if (!TextUtils.isEmpty(kind)) {
                request.transaction = buildTransaction(kind);
                request.message = msg;
                request.scene = scene;
                this.api.sendReq(request);
            }
        }

        /**
         * Runs on the main thread before doInBackground. The progress text comes from "loading"
         * and is empty when that key is absent.
         */
        @Override
        protected void onPreExecute() {
            BaseActivity activity = activityRef.get();
            if (activity != null) {
                activity.showProgressBar(this.params.optString("loading"),
                        true);
            }
        }

    }

}
