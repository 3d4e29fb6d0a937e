/*
 * Holds the fields of a WeChat payment order parsed from a JSON response. WeChatManager.pay copies
 * these fields into a PayReq before sending it.
 */
package kb.wechat;

import org.json.JSONObject;

public class PayParams {
    private int code;
    private String appId;
    private String partnerId;
    private String prepayId;
    /**
     * Keeps this default when the response has no "wxpackage" value.
     */
    private String packageValue = "Sign=WXPay";
    private String nonceStr;
    private String timeStamp;
    private String sign;
    private long timeExpire;

    /**
     * Returns null when the response is not a JSONObject or when any read throws, so callers never
     * receive a partly filled object. code and timeExpire come from opt readers and default to 0.
     * The remaining optional fields are set only when their key exists and stay null otherwise.
     * appid comes from optString, so a missing one becomes an empty string, and
     * WeChatManager.getApi then returns null for it.
     */
    public static PayParams fromJson(Object response) {
        PayParams params = null;
        if (response instanceof JSONObject) {
            JSONObject json = (JSONObject) response;
            PayParams parsed = new PayParams();
            try {
                parsed.setCode(json.optInt(""));
                parsed.setAppId(json.optString("appid"));
                if (json.has("partnerid")) {
                    parsed.setPartnerId(json.getString("partnerid"));
                }
                if (json.has("prepayid")) {
                    parsed.setPrepayId(json.getString("prepayid"));
                }
                if (json.has("wxpackage")) {
                    parsed.setPackageValue(json.getString("wxpackage"));
                }
                if (json.has("noncestr")) {
                    parsed.setNonceStr(json.getString("noncestr"));
                }
                if (json.has("timestamp")) {
                    parsed.setTimeStamp(json.getString("timestamp"));
                }
                if (json.has("sign")) {
                    parsed.setSign(json.getString("sign"));
                }
                parsed.setTimeExpire(json.optLong("timeExpire"));
                params = parsed;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return params;
    }

    public String getAppId() {
        return appId;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public String getPackageValue() {
        return packageValue;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getPrepayId() {
        return prepayId;
    }

    public String getSign() {
        return sign;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setNonceStr(String nonceStr) {
        this.nonceStr = nonceStr;
    }

    public void setPackageValue(String packageValue) {
        this.packageValue = packageValue;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public void setPrepayId(String prepayId) {
        this.prepayId = prepayId;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setTimeExpire(long timeExpire) {
        this.timeExpire = timeExpire;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }
}
