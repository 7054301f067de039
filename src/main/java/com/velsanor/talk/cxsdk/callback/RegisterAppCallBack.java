package com.velsanor.talk.cxsdk.callback;

/**
 * Description: app注册回调
 */

public interface RegisterAppCallBack {

    /**
     * 注册app成功
     */
    void onSuccess();

    /**
     * 注册app失败
     *
     * @param errCode 错误码
     * @param errMsg  错误信息
     */
    void onFail(int errCode, Object errMsg);
}
