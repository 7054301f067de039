/*
 * Turns the authentication server's reply into a callback outcome. onResponse decrypts the body
 * with part of the app secret, parses it as JSON, and when code is 200 and resultData carries
 * non-empty name, img_url, sign_key and android_key, saves all four through PrefCache under the
 * appId and reports success through AppAuthorizerImpl. Every other path reports a failure with an
 * error code and a message object.
 */
package com.velsanor.talk.cxsdk.auth;

import android.content.Context;
import android.text.TextUtils;

import com.velsanor.talk.cxsdk.cache.PrefCache;
import com.velsanor.talk.cxsdk.callback.RegisterAppCallBack;
import com.velsanor.talk.cxsdk.constants.CXErrCode;
import com.velsanor.talk.cxsdk.http.crypto.ResponseDecryptor;
import com.velsanor.talk.cxsdk.http.response.BaseHttpResponse;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Description: 注册应用的响应类
 */

final class AuthResponseHandler implements BaseHttpResponse {

    /**
     * Captured at request time so the reply is stored and reported for the same appId, secret and
     * callback the request used.
     */
    private AppAuthorizerImpl authorizer;
    private String appSecret;
    private Context context;
    private String appId;
    private RegisterAppCallBack callback;

    AuthResponseHandler(AppAuthorizerImpl authorizer, String appSecret, Context context, String appId, RegisterAppCallBack callback) {
        this.authorizer = authorizer;
        this.appSecret = appSecret;
        this.context = context;
        this.appId = appId;
        this.callback = callback;
    }

    @Override
    public void onResponse(int statusCode, Object response, Throwable error) {
        // Failures fall into layers: a transport error passes statusCode and the Throwable, a
        // non-200 HTTP status passes the raw body, a server code other than 200 passes that code
        // and its msg, and any other bad content uses CODE_DATA_ERROR.
        String msg;
        if (error == null) {
            if (statusCode == HttpURLConnection.HTTP_OK) {
                try {
                    if (response != null) {
                        // the first 16 characters of the secret are the decryption key
                        String res = ResponseDecryptor.decrypt(response.toString(), appSecret.substring(0, 16));
                        if (!TextUtils.isEmpty(res)) {
                            JSONObject jsonObject = new JSONObject(res);
                            if (jsonObject != null) {
                                // Missing code, msg or resultData default to empty or null rather
                                // than throwing; a non-numeric code makes parseInt throw, which
                                // also ends in the catch with CODE_DATA_ERROR.
                                String code = jsonObject.has("code") ? jsonObject.getString("code") : "";
                                msg = jsonObject.has("msg") ? jsonObject.getString("msg") : "";
                                JSONObject data = jsonObject.has("resultData") ? jsonObject.getJSONObject("resultData") : null;
                                if (!TextUtils.isEmpty(code)) {
                                    int resCode = Integer.parseInt(code);
                                    // Example: code '200' with a full resultData continues below,
                                    // while code '500' with msg 'x' is reported as onFail(500,
                                    // 'x'), and with an empty msg as onFail(500, UNKNOW).
                                    if (resCode == CXErrCode.RES_CODE_SUCCESS) {
                                        if (data != null) {
                                            if (data.has("name") && data.has("img_url") && data.has("sign_key") && data.has("android_key")) {
                                                String name = data.getString("name");
                                                String imgUrl = data.getString("img_url");
                                                String key = data.getString("sign_key");
                                                String aKey = data.getString("android_key");
                                                // All four fields must be present and non-empty; a
                                                // single missing or empty one fails the registration
                                                // with CODE_DATA_ERROR before anything is saved.
                                                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(imgUrl) && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(aKey)) {
                                                    // All four saves run before any result is checked;
                                                    // if any returns false the callback gets
                                                    // CODE_LOCAL_ERROR, and values written by the other
                                                    // saves are left as they are. The android_key saved
                                                    // here is what verifySignature compares later.
                                                    boolean nameResult = PrefCache.save(context, appId, "name", name);
                                                    boolean imgUrlResult = PrefCache.save(context, appId, "img_url", imgUrl);
                                                    boolean keyResult = PrefCache.save(context, appId, "sign_key", key);
                                                    boolean aKeyResult = PrefCache.save(context, appId, "android_key", aKey);
                                                    if (nameResult && imgUrlResult && keyResult && aKeyResult) {
                                                        authorizer.notifySuccess(callback);
                                                    } else {
                                                        authorizer.notifyFail(callback, CXErrCode.CODE_LOCAL_ERROR, CXErrCode.LOCAL_ERROR);
                                                    }
                                                } else {
                                                    authorizer.notifyFail(callback, CXErrCode.CODE_DATA_ERROR, CXErrCode.DATA_ERROR);
                                                }
                                            } else {
                                                authorizer.notifyFail(callback, CXErrCode.CODE_DATA_ERROR, CXErrCode.DATA_ERROR);
                                            }
                                        } else {
                                            authorizer.notifyFail(callback, CXErrCode.CODE_DATA_ERROR, CXErrCode.DATA_ERROR);
                                        }
                                    } else {
                                        authorizer.notifyFail(callback, resCode, !TextUtils.isEmpty(msg) ? msg : CXErrCode.UNKNOW);
                                    }
                                } else {
                                    authorizer.notifyFail(callback, CXErrCode.CODE_DATA_ERROR, CXErrCode.DATA_ERROR);
                                }
                            } else {
                                authorizer.notifyFail(callback, CXErrCode.CODE_DATA_ERROR, CXErrCode.DATA_ERROR);
                            }
                        } else {
                            authorizer.notifyFail(callback, CXErrCode.CODE_DATA_ERROR, CXErrCode.DATA_ERROR);
                        }
                    } else {
                        authorizer.notifyFail(callback, CXErrCode.CODE_DATA_ERROR, CXErrCode.DATA_ERROR);
                    }
                } catch (Exception e) {
                    // The message passed is the exception's own message, which can itself be null.
                    authorizer.notifyFail(callback, CXErrCode.CODE_DATA_ERROR, e != null ? e.getMessage() : CXErrCode.DATA_ERROR);
                }
            } else {
                // For a non-200 status the raw, undecrypted response object is handed to onFail as
                // the message, or UNKNOW when there is none.
                authorizer.notifyFail(callback, statusCode, response != null ? response : CXErrCode.UNKNOW);
            }
        } else {
            // Transport failures pass the Throwable itself as errMsg, so callers must accept a
            // message object that is not a String.
            authorizer.notifyFail(callback, statusCode, error != null ? error : CXErrCode.UNKNOW);
        }
    }
}
