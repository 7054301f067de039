/*
 * Client-facing contract for the SDK, covering registration, installation and version queries,
 * sending requests, handling returned intents, launching the app and detaching. CXAPIFactory
 * returns CXOpenApiImp as its implementation.
 */
package com.velsanor.talk.cxsdk.openapi;

import android.content.Intent;

import com.velsanor.talk.cxsdk.callback.RegisterAppCallBack;
import com.velsanor.talk.cxsdk.modelbase.BaseCXReq;

public abstract interface ICXOpenAPI
{
    public abstract void registerApp(RegisterAppCallBack aCallBack);

    public abstract void unregisterApp();

    public abstract boolean isCXAppInstalled();

    public abstract boolean isCXAppSupportAPI();

    public abstract boolean doReq(BaseCXReq aReq);

    public abstract boolean handleIntent(Intent intent, ICXOpenAPIResponseHandler receiver);

    public abstract int getCXAppSupportAPI();

    public abstract boolean openCXApp();

    public abstract void detach();
}
