package com.velsanor.talk.cxsdk.http.response;

/**
 * Description: http请求结果回调, called on the main thread
 */
public interface BaseHttpResponse {

    /**
     * @param statusCode HTTP状态码
     * @param response   响应内容
     * @param error      网络异常, null on a completed request
     */
    void onResponse(int statusCode, Object response, Throwable error);
}
