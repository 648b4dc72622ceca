// Stand-in for the Umeng social SDK: third-party sign-in. No platform client exists here; each
// platform answers with the account put in by setAccount (tests and the start runner do that),
// as a data map with uid, unionid, screen_name and profile_image_url on the main thread. A platform
// with no account answers onCancel.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {

    /** The action code passed to UMAuthListener for a profile request. */
    private static final int ACTION_GET_PROFILE = 2;

    private static final Map<SHARE_MEDIA, Map<String, String>> accounts = new EnumMap<>(SHARE_MEDIA.class);
    private static final UMShareAPI instance = new UMShareAPI();

    private UMShareAPI() {
    }

    public static UMShareAPI get(Context context) {
        return instance;
    }

    /** Sets the account the platform answers sign-in with. */
    public static synchronized void setAccount(SHARE_MEDIA platform, String uid, String unionid,
            String screenName, String profileImageUrl) {
        Map<String, String> data = new HashMap<>();
        data.put("uid", uid);
        data.put("unionid", unionid);
        data.put("screen_name", screenName);
        data.put("profile_image_url", profileImageUrl);
        accounts.put(platform, data);
    }

    public static synchronized void clearAccounts() {
        accounts.clear();
    }

    private static synchronized Map<String, String> accountOf(SHARE_MEDIA platform) {
        Map<String, String> data = accounts.get(platform);
        return data == null ? null : new HashMap<>(data);
    }

    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        final Map<String, String> data = accountOf(platform);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (data == null) {
                    listener.onCancel(platform, ACTION_GET_PROFILE);
                } else {
                    listener.onComplete(platform, ACTION_GET_PROFILE, data);
                }
            }
        });
    }

    /** The real SDK reads platform client results here; no platform client returns to the app. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
