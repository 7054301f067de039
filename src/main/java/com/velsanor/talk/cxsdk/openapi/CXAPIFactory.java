/*
 * Static entry point that builds the ICXOpenAPI implementation. The shorter overloads supply true
 * for checkSignature and then for downloadCXApp, and delegate to the five-argument form, which
 * logs the settings and returns a new CXOpenApiImp on each call.
 */
package com.velsanor.talk.cxsdk.openapi;

import android.content.Context;
import android.util.Log;

public class CXAPIFactory
{
    private static final String TAG = "CXTALK.SDK.CXFactory";

    public static ICXOpenAPI createCXAPI(Context context, String appId, String appSecret)
    {
        return createCXAPI(context, appId, appSecret, true);
    }

    public static ICXOpenAPI createCXAPI(Context context, String appId, String appSecret, boolean checkSignature)
    {
        Log.i(TAG, "createCXAPI, appId = " + appId + ", checkSignature = " + checkSignature);

        return createCXAPI(context, appId, appSecret, checkSignature, true);
    }

    public static ICXOpenAPI createCXAPI(Context context, String appId, String appSecret, boolean checkSignature, boolean downloadCXApp)
    {
        Log.i(TAG, "createCXAPI, appId = " + appId + ", checkSignature = " + checkSignature + ", downloadCXApp = " + downloadCXApp);
        return new CXOpenApiImp(context, appId, appSecret, checkSignature, downloadCXApp);
    }

    /**
     * Throws on any call, including one made through reflection, so no instance can exist.
     */
    private CXAPIFactory()
    {
        throw new RuntimeException(getClass().getSimpleName() + " should not be instantiated");
    }
}
