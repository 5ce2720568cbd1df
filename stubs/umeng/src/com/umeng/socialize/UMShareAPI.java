// Stand-in for the social sign-in SDK's entry point (com.umeng.socialize.UMShareAPI), which no registry serves.
// No sign-in service is reached: authorisation completes at once and the user info is the test account
// configured for the platform in umeng-test-account.properties (on the class path, or the file named by the
// system property "umeng.test.account"), keys "<platform>.<field>", e.g. qq.openid. No account: onError.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class UMShareAPI {
    private static final int ACTION_AUTH = 0;
    private static final int ACTION_GET_INFO = 2;
    private static UMShareAPI instance;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /**
     * The activity is ignored, and success brings an empty map, whereas the SDK opens the
     * platform's own login and returns its token data.
     */
    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answer(platform, ACTION_AUTH, listener, account(platform).isEmpty() ? null : new HashMap<String, String>());
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        Map<String, String> data = account(platform);
        answer(platform, ACTION_GET_INFO, listener, data.isEmpty() ? null : data);
    }

    /**
     * Empty in this stub; in the SDK this call passes the platform's result on to the waiting
     * listener.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void answer(final SHARE_MEDIA platform, final int action, final UMAuthListener listener,
                        final Map<String, String> data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (data != null) {
                    listener.onComplete(platform, action, data);
                } else {
                    listener.onError(platform, action, new IllegalStateException("no test account for " + platform));
                }
            }
        });
    }

    private static Map<String, String> account(SHARE_MEDIA platform) {
        Map<String, String> map = new HashMap<String, String>();
        Properties properties = new Properties();
        String file = System.getProperty("umeng.test.account");
        try {
            InputStream in = file != null ? new FileInputStream(file)
                    : UMShareAPI.class.getResourceAsStream("/umeng-test-account.properties");
            if (in == null) {
                return map;
            }
            try {
                properties.load(new InputStreamReader(in, "UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return map;
        }
        String prefix = platform.name().toLowerCase() + ".";
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                map.put(key.substring(prefix.length()), properties.getProperty(key));
            }
        }
        return map;
    }
}
