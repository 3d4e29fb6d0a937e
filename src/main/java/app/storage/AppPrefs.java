/*
 * Persists small pieces of app state in SharedPreferences and mirrors several of them into static
 * fields on TycApplication, where the rest of the app reads them. Each value has a save method and
 * a read or restore method that use the same preferences file and key: the user session, the
 * device and channel ids, the last location as a JSON string, and the update-reminder record.
 * restoreUserSession and loadDeviceInfo refill the static fields from storage, while saveUserLogin
 * and clearUserData change the session later. shouldRemindUpdate decides from the stored reminder
 * whether to prompt again.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valsatec.ledmall.TycApplication;

import java.util.HashMap;
import java.util.Map;

import kb.model.IpLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPrefs {

    // The session is two comma-separated parts; the first one is the numeric user id.
    private static void applyUserSession(String session) {
        // Both fields are cleared first, so a session that fails any check below leaves no user in
        // memory instead of keeping old values. Example: "42,abc" sets userId to "42" and keeps
        // the whole string as the session. "0,abc", "a,b,c" and "42," leave both empty, because
        // split drops the trailing empty part of "42," and leaves one part.
        TycApplication.userId = "";
        TycApplication.userSession = "";
        if (!TextUtils.isEmpty(session)) {
            String[] parts = session.split(",");
            if (2 == parts.length) {
                int userId = CommonUtils.parseIntOrZero(parts[0]);
                if (userId > 0) {
                    TycApplication.userId = String.valueOf(userId);
                    TycApplication.userSession = session;
                }
            }
        }
    }

    /**
     * Clears every key in the user preferences file with a synchronous commit, then resets the
     * in-memory session through TycApplication.clearSession so the stored and in-memory copies
     * agree.
     */
    public static void clearUserData(Context context) {
        String[] names = new String[]{"LedeUser"};
        for (int i = 0; i < names.length; i++) {
            SharedPreferences sp = context.getSharedPreferences(names[i], Context.MODE_PRIVATE);
            sp.edit().clear().commit();
        }
        TycApplication.clearSession();
    }

    /**
     * Rebuilds the location written by saveIpLocation. Returns null when nothing is stored or the
     * text is not valid JSON. Missing fields come back as empty strings and a missing lastTime as
     * 0, which are the opt reader defaults.
     */
    public static IpLocation readIpLocation(Context ctx) {
        IpLocation ipLocation = null;
        SharedPreferences sp = ctx.getSharedPreferences("", Context.MODE_PRIVATE);
        String stored = sp.getString("ipLocation", "");
        if (!TextUtils.isEmpty(stored)) {
            JSONObject json = null;
            try {
                json = new JSONObject(stored);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (json != null) {
                ipLocation = new IpLocation("");
                ipLocation.setProvince(json.optString("province"));
                ipLocation.setCity(json.optString("city"));
                ipLocation.setCityCode(json.optString("cityCode"));
                ipLocation.setLastTime(json.optLong("lastTime", 0));
            }
        }
        return ipLocation;
    }

    /**
     * Both values are 0 until saveVersionRemind has run. They are boxed into the map, and
     * shouldRemindUpdate parses them back through toString.
     */
    public static Map<String, Object> getVersionRemindInfo(Context context) {
        Map<String, Object> map = new HashMap<String, Object>();
        SharedPreferences sp = context.getSharedPreferences("VersionRemindNum", Context.MODE_PRIVATE);
        Integer cVersionCode = sp.getInt("versionCode", 0);
        Long cNoticeTime = sp.getLong("noticeTime", 0);
        map.put("versionCode", cVersionCode);
        map.put("noticeTime", cNoticeTime);
        return map;
    }

    /**
     * Copies the stored ids and pop channel into the static fields, using 0 for any key that was
     * never written.
     */
    public static void loadDeviceInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences("DeviceInfo",
                Context.MODE_PRIVATE);
        TycApplication.devUid = sp.getInt("devuid", 0);
        TycApplication.chlUid = sp.getInt("chluid", 0);
        TycApplication.popChannel = sp.getInt("popChannel", 0);
    }

    /**
     * Reads back the string saveUserLogin stored. When nothing is stored, the empty value makes
     * applyUserSession clear both fields.
     */
    public static void restoreUserSession(Context context) {
        SharedPreferences sp = context.getSharedPreferences("LedeUser", Context.MODE_PRIVATE);
        String session = sp.getString("", "");
        applyUserSession(session);
    }

    /**
     * True only for exactly seven characters whose first four parse to a number from 1000 to 1020.
     * Example: "1015abc" gives 1015 and returns true, while "2023abc" returns false, as does null,
     * empty or any other length.
     */
    public static boolean isValidPrefix(String prefix) {
        if (!TextUtils.isEmpty(prefix) && prefix.length() == 7) {
            int year = CommonUtils.parseIntOrZero(prefix.substring(0, 4));
            if (year >= 1000 && year <= 1020) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The checks run in order. A missing notice time or version code means remind. The same
     * version reminds only once the days counted by CommonUtils.daysBetween reach threshold. A
     * newer version reminds at once, and an older one never does. Example: stored 5, current 5, 3
     * days, threshold 7 gives false; current 6 gives true.
     */
    public static boolean shouldRemindUpdate(Context ctx, int versionCode, int threshold) {
        Map<String, Object> info = getVersionRemindInfo(ctx);
        int cVersionCode = CommonUtils.parseIntOrZero(info.get("versionCode").toString());
        long cNoticeTime = Long.parseLong(info.get("noticeTime").toString());
        if (cNoticeTime == 0) {
            return true;
        }
        if (cVersionCode == 0) {
            return true;
        }
        if (versionCode == cVersionCode) {
            long currentTime = System.currentTimeMillis();
            int days = CommonUtils.daysBetween(currentTime, cNoticeTime);
            if (days >= threshold) {
                return true;
            }
            return false;
        }
        if (versionCode > cVersionCode) {
            return true;
        }
        return false;
    }

    public static void saveVersionRemind(Context ctx, int versionCode, long noticeTime) {
        SharedPreferences sp = ctx.getSharedPreferences("VersionRemindNum", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("versionCode", versionCode);
        editor.putLong("noticeTime", noticeTime);
        editor.commit();
    }

    /**
     * Writes both ids and updates the static copies in the same call. The pop channel key in this
     * file is left unchanged.
     */
    public static void saveDeviceInfo(Context context, int devuid, int chluid) {
        SharedPreferences sp = context.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
        sp.edit().putInt("devuid", devuid).putInt("chluid", chluid).commit();
        TycApplication.devUid = devuid;
        TycApplication.chlUid = chluid;
    }

    /**
     * A null location is ignored. lastTime is always taken from the current clock, not from the
     * argument, so readIpLocation sees when the save happened.
     */
    public static void saveIpLocation(Context ctx, IpLocation ipLocation) {
        if (ipLocation != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("province", ipLocation.getProvince());
                json.put("city", ipLocation.getCity());
                json.put("cityCode", ipLocation.getCityCode());
                json.put("lastTime", System.currentTimeMillis());
                SharedPreferences sp = ctx.getSharedPreferences("",
                        Context.MODE_PRIVATE);
                sp.edit().putString("ipLocation", json.toString()).commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Zero or a negative channel removes the key, which loadDeviceInfo then reads as 0, matching
     * the static field set here.
     */
    public static void savePopChannel(Context context, int channel) {
        SharedPreferences sp = context.getSharedPreferences("DeviceInfo",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (channel > 0) {
            editor.putInt("popChannel", channel).commit();
            TycApplication.popChannel = channel;
        } else {
            editor.remove("popChannel").commit();
            TycApplication.popChannel = 0;
        }
    }

    /**
     * Acts only when no session is in memory or isExtended is true. A session rejected by
     * isInvalidSession clears both the memory and the stored copy. Otherwise the value kept by
     * applyUserSession is stored, which is empty if parsing rejected it, and both loaded flags are
     * reset to false.
     */
    public static void saveUserLogin(Context context, String session, boolean isExtended) {
        if (TextUtils.isEmpty(TycApplication.userSession) || isExtended) {
            if (CommonUtils.isInvalidSession(session)) {
                TycApplication.clearSession();
                SharedPreferences sp = context.getSharedPreferences("LedeUser",
                        Context.MODE_PRIVATE);
                sp.edit().remove("").commit();
            } else {
                applyUserSession(session);
                SharedPreferences sp = context.getSharedPreferences("LedeUser",
                        Context.MODE_PRIVATE);
                sp.edit().putString("", TycApplication.userSession).commit();
                TycApplication.userInfoLoaded = false;
                TycApplication.userStatusLoaded = false;
            }
        }
    }
}
