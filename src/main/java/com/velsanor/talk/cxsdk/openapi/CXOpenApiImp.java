/*
 * Concrete ICXOpenAPI that connects a client app to the package com.velsanor.talk. It keeps the
 * context, app id, app secret and two flags given at construction. registerApp and doReq validate
 * these values, check that the package is installed and check its signature through AppTool, and
 * only then hand off to AppAuthorizerImpl or RequestDispatcher. handleIntent checks its inputs and
 * the app id, then passes a CXAppRes decoded from the intent to ResponseHandler. detach ends the
 * object's use: after it, every other public method throws IllegalStateException.
 */
package com.velsanor.talk.cxsdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.velsanor.talk.cxsdk.app.AppTool;
import com.velsanor.talk.cxsdk.auth.AppAuthorizerImpl;
import com.velsanor.talk.cxsdk.callback.RegisterAppCallBack;
import com.velsanor.talk.cxsdk.constants.CXErrCode;
import com.velsanor.talk.cxsdk.dispatch.RequestDispatcher;
import com.velsanor.talk.cxsdk.dispatch.ResponseHandler;
import com.velsanor.talk.cxsdk.http.HttpAppClient;
import com.velsanor.talk.cxsdk.modelbase.BaseCXReq;
import com.velsanor.talk.cxsdk.modelres.CXAppRes;

public final class CXOpenApiImp
        implements ICXOpenAPI
{
    private static final String TAG = "CXTALK.SDK.CXOpenApi";
    private Context mContext;
    private String mAppId;
    private String mAppSecret;
    /**
     * Passed to every AppTool.verifyAppSignature call; AppTool decides what it does.
     */
    private boolean mCheckSignature = true;
    /**
     * When true, doReq and openCXApp open the redirect page through AppAuthorizerImpl.openUri if
     * the package is missing.
     */
    private boolean mDownloadCXApp = true;
    /**
     * Set by detach and never cleared; every other public method checks it first.
     */
    private boolean mDetached = false;

    /**
     * Stores the values as given, without validation; registerApp and doReq check them later, so a
     * bad app id only shows up there.
     */
    public CXOpenApiImp(Context context, String appId, String appSecret, boolean checkSignature, boolean downloadCXApp)
    {
        this.mContext = context;
        this.mAppId = appId;
        this.mAppSecret = appSecret;
        this.mCheckSignature = checkSignature;
        this.mDownloadCXApp = downloadCXApp;
    }

    /**
     * Runs argument checks first, then the installation check, then the signature check on
     * com.velsanor.talk. Failures go to the callback if one is given, not thrown. Only a full pass
     * hands over to AppAuthorizerImpl.
     */
    public final void registerApp(RegisterAppCallBack aCallBack)
    {
        // Detachment throws, while the bad settings checked below are reported through the
        // callback.
        if (this.mDetached) {
            throw new IllegalStateException("registerApp fail, CXOpenApiImp has been detached");
        }

        if (this.mContext == null) {
            Log.e(TAG, "registerApp fail, context must not null");

            if (aCallBack != null) {
                aCallBack.onFail(CXErrCode.CODE_PARAMETER_ERROR, "\"context\"参数错误");
            }

            return;
        }

        if (TextUtils.isEmpty(this.mAppId)) {
            Log.e(TAG, "registerApp fail, appId must not null");

            if (aCallBack != null) {
                aCallBack.onFail(CXErrCode.CODE_PARAMETER_ERROR, "\"appId\"参数错误");
            }

            return;
        }

        if (TextUtils.isEmpty(this.mAppSecret)) {
            Log.e(TAG, "registerApp fail, appSecret must not null");

            if (aCallBack != null) {
                aCallBack.onFail(CXErrCode.CODE_PARAMETER_ERROR, "\"appSecret\"参数错误");
            }

            return;
        }

        // Lengths must match exactly: a 33- or 35-character app id fails, and so does a secret of
        // any length other than 216.
        if (this.mAppId.length() != 34) {
            Log.e(TAG, "registerApp fail, appId length mismatching");

            if (aCallBack != null) {
                aCallBack.onFail(CXErrCode.CODE_PARAMETER_ERROR, "\"appId\"参数错误");
            }

            return;
        }

        if (this.mAppSecret.length() != 216) {
            Log.e(TAG, "registerApp fail, appSecret length mismatching");

            if (aCallBack != null) {
                aCallBack.onFail(CXErrCode.CODE_PARAMETER_ERROR, "\"appSecret\"参数错误");
            }

            return;
        }

        if (!isCXAppInstalled()) {
            Log.e(TAG, "registerApp fail, mirava app not installed");

            if (aCallBack != null) {
                aCallBack.onFail(CXErrCode.CODE_APPNOTINSTALLED_ERROR, "未安装MiravaAPP");
            }

            return;
        }

        if (!AppTool.verifyAppSignature(this.mContext, "com.velsanor.talk", this.mCheckSignature)) {
            Log.e(TAG, "registerApp fail, mirava app signature check failed");

            if (aCallBack != null) {
                aCallBack.onFail(CXErrCode.CODE_APPSIGNATURE_ERROR, "MiravaAPP签名校验失败");
            }

            return;
        }

        // The callback is passed on as given, possibly null, so after all checks pass the result
        // comes from AppAuthorizerImpl.
        AppAuthorizerImpl.getInstance().register(this.mContext, this.mAppId, this.mAppSecret, aCallBack);
    }

    /**
     * Unregisters only if the signature check on com.velsanor.talk passes. A failure is logged,
     * and the caller is not told.
     */
    public final void unregisterApp()
    {
        if (this.mDetached) {
            throw new IllegalStateException("unregisterApp fail, CXOpenApiImp has been detached");
        }

        if (!AppTool.verifyAppSignature(this.mContext, "com.velsanor.talk", this.mCheckSignature)) {
            Log.e(TAG, "unregister app failed for mirava app signature check failed");

            return;
        }

        // Unregistration goes through HttpAppClient, with no app id or secret check in this
        // method.
        HttpAppClient.getInstance().unregister();
    }

    /**
     * Finds the package by asking PackageManager for it; getPackageInfo throws
     * NameNotFoundException when the package is absent, which is logged and leaves result false. A
     * null context returns false with no lookup. registerApp, doReq and openCXApp all depend on
     * this answer.
     */
    public final boolean isCXAppInstalled()
    {
        if (this.mDetached) {
            throw new IllegalStateException("isCXAppInstalled fail, CXOpenApiImp has been detached");
        }
        if (this.mContext == null) {
            Log.e(TAG, "isCXAppInstalled fail, context must not null");
            return false;
        }

        boolean result = false;
        try
        {
            PackageInfo info = this.mContext.getPackageManager().getPackageInfo("com.velsanor.talk", PackageManager.GET_SIGNATURES);

            if (null != info)
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            if (e != null) {
                Log.e(TAG, "isCXAppInstalled fail, exception = " + e.getMessage());
            }
        }

        return result;
    }

    public final boolean isCXAppSupportAPI()
    {
        if (this.mDetached) {
            throw new IllegalStateException("isCXAppSupportAPI fail, CXOpenApiImp has been detached");
        }

        // AppTool alone decides version support for com.velsanor.talk.
        return AppTool.isVersionSupported(this.mContext, "com.velsanor.talk");
    }

    /**
     * Returns false at the first failed check, in this order: context, request, presence of app id
     * and secret, their exact lengths of 34 and 216, installation, the signature of
     * com.velsanor.talk, the calling app's signature, then the request's own checkArgs. Only after
     * all of them pass is the request bundled and dispatched, and the dispatcher's result is
     * returned.
     */
    public final boolean doReq(BaseCXReq aReq)
    {
        if (this.mDetached) {
            throw new IllegalStateException("doReq fail, CXOpenApiImp has been detached");
        }

        if (this.mContext == null) {
            Log.e(TAG, "doReq fail, context must not null");

            return false;
        }

        if (aReq == null) {
            Log.e(TAG, "doReq fail, argument must not null");

            return false;
        }

        if (TextUtils.isEmpty(this.mAppId)) {
            Log.e(TAG, "doReq fail, appId must not null");

            return false;
        }

        if (TextUtils.isEmpty(this.mAppSecret)) {
            Log.e(TAG, "doReq fail, appSecret must not null");

            return false;
        }

        if (this.mAppId.length() != 34) {
            Log.e(TAG, "doReq fail, appId length mismatching");

            return false;
        }

        if (this.mAppSecret.length() != 216) {
            Log.e(TAG, "doReq fail, appSecret length mismatching");

            return false;
        }

        if (!isCXAppInstalled()) {
            Log.e(TAG, "doReq fail, mirava app not installed");

            // If the package is missing and mDownloadCXApp is set, the redirect page opens, but
            // doReq still returns false.
            if (this.mDownloadCXApp) {
                AppAuthorizerImpl.getInstance().openUri(this.mContext, "http://www.mirava.example/redirect.html");
            }

            return false;
        }

        if (!AppTool.verifyAppSignature(this.mContext, "com.velsanor.talk", this.mCheckSignature)) {
            Log.e(TAG, "doReq fail, mirava app signature check failed");

            return false;
        }

        // Checks the calling app against mAppId, separately from the check on com.velsanor.talk
        // above.
        if (!AppAuthorizerImpl.getInstance().verifySignature(this.mContext, this.mAppId)) {
            Log.e(TAG, "doReq fail, app signature check failed");

            return false;
        }

        if (!aReq.checkArgs()) {
            Log.e(TAG, "doReq checkArgs fail");

            return false;
        }

        // The bundle is filled from the context and app id, then attached to the request as
        // mBundle, so the dispatcher receives a request whose bundle is already filled in.
        Bundle aBundle = new Bundle();
        aReq.toBundle(this.mContext, this.mAppId, aBundle);

        aReq.mBundle = aBundle;

        return RequestDispatcher.getInstance().dispatch(this.mContext, this.mAppSecret, aReq);
    }

    /**
     * Checks the context, intent, receiver, extras and app id in that order and returns false at
     * the first failure. The extras are decoded into a CXAppRes through fromBundle, without
     * calling its checkArgs here. ResponseHandler receives the context, app id, response, raw
     * intent and receiver, and its result is returned.
     */
    public final boolean handleIntent(Intent intent, ICXOpenAPIResponseHandler receiver)
    {
        if (this.mDetached) {
            throw new IllegalStateException("handleIntent fail, CXOpenApiImp has been detached");
        }

        if (this.mContext == null) {
            Log.e(TAG, "handleIntent fail, context must not null");

            return false;
        }

        if (intent == null) {
            Log.e(TAG, "handleIntent fail, intent is null");

            return false;
        }
        if (receiver == null) {
            Log.e(TAG, "handleIntent fail, no call");

            return false;
        }

        if (null == intent.getExtras()) {
            Log.e(TAG, "handleIntent fail, intent  not have extras");

            return false;
        }

        if (TextUtils.isEmpty(this.mAppId)) {
            Log.e(TAG, "handleIntent fail, appId must not null");

            return false;
        }

        if (this.mAppId.length() != 34) {
            Log.e(TAG, "handleIntent fail, appId length mismatching");

            return false;
        }

        CXAppRes appRes = new CXAppRes();
        appRes.fromBundle(intent.getExtras());

        return ResponseHandler.getInstance().handleResponse(this.mContext, this.mAppId, appRes, intent, receiver);
    }

    /**
     * Returns the constant 1 whatever app is installed; only the detach check can change the
     * outcome.
     */
    public final int getCXAppSupportAPI()
    {
        if (this.mDetached) {
            throw new IllegalStateException("getCXAppSupportAPI fail, CXOpenApiImp has been detached");
        }

        return 1;
    }

    /**
     * Launches com.velsanor.talk through its launch intent. A missing package returns false, after
     * the redirect page opens if mDownloadCXApp is set. Any exception thrown while getting or
     * starting the launch intent is logged, and the method returns false.
     */
    public final boolean openCXApp()
    {
        if (this.mDetached) {
            throw new IllegalStateException("openCXApp fail, CXOpenApiImp has been detached");
        }

        if (this.mContext == null) {
            Log.e(TAG, "openCXApp fail, context must not null");

            return false;
        }

        if (!isCXAppInstalled()) {
            Log.e(TAG, "openCXApp fail,mirava app not installed");

            if (this.mDownloadCXApp) {
                AppAuthorizerImpl.getInstance().openUri(this.mContext, "http://www.mirava.example/redirect.html");
            }

            return false;
        }

        try
        {
            Intent intent = this.mContext.getPackageManager().getLaunchIntentForPackage("com.velsanor.talk");
            this.mContext.startActivity(intent);

            return true;
        } catch (Exception e) {
            if (e != null) {
                Log.e(TAG, "openCXApp fail, exception = " + e.getMessage());
            }
        }

        return false;
    }

    /**
     * Cannot be undone: after it, every other public method throws IllegalStateException. Clearing
     * mContext drops this object's reference to the context, and a second call does nothing
     * further.
     */
    public final void detach()
    {
        Log.i(TAG, "detach");
        this.mDetached = true;
        this.mContext = null;
    }
}
