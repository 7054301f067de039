/*
 * Registers the host app with a backend, checks the app's signing certificate against a stored
 * value, and opens deep links. register builds an encrypted form body, posts it through
 * HttpAppClient and hands the reply to AuthResponseHandler, which saves the returned fields
 * through PrefCache under the appId. verifySignature then compares the android_key value saved
 * there with the app's current signature digests, so it can only match after a registration has
 * stored that key.
 */
package com.velsanor.talk.cxsdk.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.velsanor.talk.cxsdk.app.AppTool;
import com.velsanor.talk.cxsdk.cache.PrefCache;
import com.velsanor.talk.cxsdk.callback.RegisterAppCallBack;
import com.velsanor.talk.cxsdk.constants.CXErrCode;
import com.velsanor.talk.cxsdk.http.HttpAppClient;
import com.velsanor.talk.cxsdk.http.crypto.CryptoUtil;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Description: 应用授权实现类
 */
public final class AppAuthorizerImpl implements AppAuthorizer {

    /**
     * Field names of the request body and preference keys; AuthResponseHandler writes the same
     * names as literal strings, so renaming one here must be mirrored there.
     */
    private static final String KEY_CODE = "code";
    private static final String KEY_MSG = "msg";
    private static final String KEY_DATA = "data";
    private static final String KEY_RESULT_DATA = "resultData";
    private static final String KEY_APPID = "appid";
    private static final String KEY_PACKAGE_NAME = "package_name";
    private static final String KEY_METHOD_NAME = "method_name";
    private static String KEY_NAME = "name";
    private static String KEY_IMG_URL = "img_url";
    private static String KEY_SIGN_KEY = "sign_key";
    /**
     * Preference key under which the server-issued signature digest is kept per appId and read
     * back in verifySignature.
     */
    private static String KEY_ANDROID_KEY = "android_key";
    private static String CHARSET = "UTF-8";
    private static AppAuthorizerImpl instance = null;

    /**
     * Lazily creates the shared instance; the null check is repeated inside the lock so threads
     * that both pass the first check do not each create an object.
     */
    public static AppAuthorizerImpl getInstance() {
        if (instance == null) {
            synchronized (HttpAppClient.class) {
                if (instance == null) {
                    instance = new AppAuthorizerImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public void register(Context context, String appId, String appSecret, RegisterAppCallBack callBack) {
        // If building the body throws, the callback gets CODE_LOCAL_ERROR and nothing is sent.
        String entity = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(KEY_APPID, appId);
            jsonObject.put(KEY_METHOD_NAME, "getSignKey");
            // A null context sends an empty package name instead of failing while the body is
            // built.
            jsonObject.put(KEY_PACKAGE_NAME, context != null ? context.getPackageName() : "");
            String content = jsonObject.toString();
            // The JSON is encrypted with the app secret and then URL-encoded because it is placed
            // in a form-style body, giving appid=<appId>&data=<encoded ciphertext>.
            String signKey = CryptoUtil.encrypt(content, appSecret, CHARSET);
            signKey = URLEncoder.encode(signKey, CHARSET);
            entity = KEY_APPID + "=" + appId + "&" + KEY_DATA + "=" + signKey;
        } catch (Exception e) {
            e.printStackTrace();
            notifyFail(callBack, CXErrCode.CODE_LOCAL_ERROR, CXErrCode.LOCAL_ERROR);
            return;
        }
        // The outcome reaches the callback through AuthResponseHandler, which is given the secret
        // so it can decrypt the reply and the appId so it stores results under the same key.
        HttpAppClient.getInstance().request("https://api.messenger.example/service/sdk/apis/authentication", null, entity,
                new AuthResponseHandler(this, appSecret, context, appId, callBack));
    }

    @Override
    public boolean verifySignature(Context context, String appId) {
        // True only when the stored android_key equals one of the digests from
        // AppTool.getSignatureMd5s; a null or empty digest array gives false without comparing.
        String[] sigs = AppTool.getSignatureMd5s(context);
        String androidKey = PrefCache.getString(context, appId, KEY_ANDROID_KEY);
        if (sigs != null && sigs.length > 0) {
            for (String sig : sigs) {
                if (TextUtils.equals(androidKey, sig)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    @Override
    public void openUri(Context context, String jumpPath) {
        // Any exception, for instance when no activity handles the VIEW intent, is printed and
        // swallowed, so the caller gets no signal that the jump failed.
        try {
            Uri uri = Uri.parse(jumpPath);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Package-private so AuthResponseHandler can report results; both helpers do nothing when the
     * callback is null.
     */
    void notifySuccess(RegisterAppCallBack callBack) {
        if (callBack != null) {
            callBack.onSuccess();
        }
    }

    void notifyFail(RegisterAppCallBack callBack, int errCode, Object msg) {
        if (callBack != null) {
            callBack.onFail(errCode, msg);
        }
    }
}
