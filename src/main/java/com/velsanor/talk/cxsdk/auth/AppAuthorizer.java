package com.velsanor.talk.cxsdk.auth;

import android.content.Context;

import com.velsanor.talk.cxsdk.callback.RegisterAppCallBack;

/**
 * Description: app授权管理接口
 */

public interface AppAuthorizer {

    /**
     * 注册应用程序到后台
     */
    void register(Context context, String appId, String appSecret, RegisterAppCallBack callBack);

    /**
     * 校验当前应用签名与注册时保存的签名是否一致
     */
    boolean verifySignature(Context context, String appId);

    /**
     * 打开应用互跳
     */
    void openUri(Context context, String jumpPath);
}
