/*
 * Converts the messenger app's result intent into a response object and always passes it to the
 * client callback. handleResponse rewrites only authorize responses, through
 * parseAuthorizeResponse; share responses pass through unchanged. An authorize result either
 * points back to a cached result ("automaticAuthorization") or carries encrypted data. The
 * encrypted data is decrypted with a stored "sign_key" and then cached for later automatic use.
 */
package com.velsanor.talk.cxsdk.dispatch;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velsanor.talk.cxsdk.cache.PrefCache;
import com.velsanor.talk.cxsdk.constants.ActionTypes;
import com.velsanor.talk.cxsdk.constants.CXErrCode;
import com.velsanor.talk.cxsdk.http.crypto.ResponseDecryptor;
import com.velsanor.talk.cxsdk.modelbase.BaseCXRes;
import com.velsanor.talk.cxsdk.modelres.CXAppRes;
import com.velsanor.talk.cxsdk.modelres.CXAuthorizeRes;
import com.velsanor.talk.cxsdk.openapi.ICXOpenAPIResponseHandler;

import org.json.JSONObject;

/**
 * @module 响应消息处理器
 */
public final class ResponseHandler {

    /**
     * Lazy creation under double-checked locking; the lock object is RequestDispatcher.class, the
     * same one RequestDispatcher's getInstance locks on.
     */
    public static ResponseHandler getInstance() {
        if (instance == null) {
            synchronized (RequestDispatcher.class) {
                if (instance == null) {
                    instance = new ResponseHandler();
                }
            }
        }
        return instance;
    }

    /**
     * 响应处理, 回调客户端
     */
    public final boolean handleResponse(Context context, String appID, CXAppRes response, Intent data, ICXOpenAPIResponseHandler callback) {
        // Share responses and unknown actions reach the callback as the original response object.
        BaseCXRes cxRes = response;
        switch (response.action) {
            case ActionTypes.ACTION_AUTHORIZE:
                cxRes = parseAuthorizeResponse(context, appID, response, data);
                break;
            case ActionTypes.SHARE_PICTURE:
                break;
            case ActionTypes.SHARE_WEBPAGE:
                break;
        }
        //响应结果回调
        callback.onCXResp(cxRes);
        return true;
    }

    private static BaseCXRes parseAuthorizeResponse(Context context, String appID, CXAppRes response, Intent data) {
        CXAuthorizeRes res = new CXAuthorizeRes();
        // The bundle's extras are copied in first, so an early return still carries the fields the
        // messenger app sent.
        res.fromBundle(data.getExtras());
        // A non-success code from the messenger app is passed to the client as is, without
        // decryption.
        if (response.errCode != CXErrCode.RES_CODE_SUCCESS) {
            return res;
        }
        if (!response.checkArgs()) {
            res.errCode = CXErrCode.CODE_RESPONSE_ERROR;
            res.errStr = CXErrCode.RESPONSE_ERROR;
            return res;
        }
        // This marker means the messenger app sent no new data, so the result stored by an earlier
        // authorization is returned instead.
        if (TextUtils.equals(response._cx_res_data, "automaticAuthorization")) {
            try {
                String cacheJson = PrefCache.getString(context, appID, "SDK_AUTHORIZE_RES");
                if (!TextUtils.isEmpty(cacheJson)) {
                    JSONObject sdkJsonObj = new JSONObject(cacheJson);
                    if (sdkJsonObj != null) {
                        res.fromJson(sdkJsonObj);
                        return res;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            try {
                // Decryption needs a "sign_key" already saved for this appID; without one the
                // method falls through to the error result.
                String signKey = PrefCache.getString(context, appID, "sign_key");
                if (!TextUtils.isEmpty(signKey)) {
                    String resDataJson = ResponseDecryptor.decrypt(response._cx_res_data, signKey);
                    if (!TextUtils.isEmpty(resDataJson)) {
                        JSONObject sdkJsonObj = new JSONObject(resDataJson);
                        if (sdkJsonObj != null) {
                            res.fromJson(sdkJsonObj);
                            //缓存授权数据
                            PrefCache.save(context, appID, "SDK_AUTHORIZE_RES", res.toString());
                            return res;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached when the cache is empty, the key is missing, decryption yields nothing or
        // parsing throws; the result is marked as a response error.
        res.errCode = CXErrCode.CODE_RESPONSE_ERROR;
        res.errStr = CXErrCode.RESPONSE_ERROR;
        return res;
    }

    /**
     * instance
     */
    private static ResponseHandler instance;
}
