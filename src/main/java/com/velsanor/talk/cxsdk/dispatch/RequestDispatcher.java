/*
 * Turns a client request into an encrypted payload and launches the messenger app with it through
 * a custom-scheme VIEW intent. dispatch checks the request's bundle for the caller's identity,
 * then routes on action type to the image, web page or authorize sender. Each sender reads the app
 * ID and package name from the bundle, builds a JSON payload with buildShareData, and encrypts it
 * with the appID argument. The sender stores the result back in the bundle and starts the
 * activity. The image sender first writes the serialized message to a file, and the authorize
 * sender attaches a cached result read through PrefCache.
 */
package com.velsanor.talk.cxsdk.dispatch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.velsanor.talk.cxsdk.app.AppTool;
import com.velsanor.talk.cxsdk.cache.PrefCache;
import com.velsanor.talk.cxsdk.constants.ActionTypes;
import com.velsanor.talk.cxsdk.constants.SdkConfig;
import com.velsanor.talk.cxsdk.http.crypto.CryptoUtil;
import com.velsanor.talk.cxsdk.modelbase.BaseCXReq;
import com.velsanor.talk.cxsdk.modelmsg.CXAuthorizeMessage;
import com.velsanor.talk.cxsdk.modelmsg.CXImageMessage;
import com.velsanor.talk.cxsdk.modelmsg.CXWebPageMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @module 请求消息分发器
 * */
public class RequestDispatcher {

    /**
     * Creates the shared instance lazily; the lock is taken only while the instance is still null,
     * and the second check stops two racing threads from each creating one.
     */
    public static RequestDispatcher getInstance() {
        if (instance == null) {
            synchronized (RequestDispatcher.class) {
                if (instance == null) {
                    instance = new RequestDispatcher();
                }
            }
        }
        return instance;
    }

    /** 请求分发 */
    public final boolean dispatch(Context context, String appID, BaseCXReq request) {
        // Stays false unless a sender reports that it launched an activity.
        boolean isHandle = false;
        // Rejects the request unless its bundle has a non-empty app ID, name, icon and package
        // name.
        if (!isValidRequest(request)) {
            return isHandle;
        }
        // Both the action type and the concrete class must match; for example, SHARE_PICTURE with
        // a web page message is not sent and returns false.
        switch (request.getActionType()) {
            case ActionTypes.SHARE_PICTURE:
                if (request instanceof CXImageMessage) {
                    isHandle = sendImage(context, appID, (CXImageMessage) request);
                }
                break;
            case ActionTypes.ACTION_AUTHORIZE:
                if (request instanceof CXAuthorizeMessage) {
                    isHandle = sendAuthorize(context, appID, (CXAuthorizeMessage) request);
                }
                break;
            case ActionTypes.SHARE_WEBPAGE:
                if (request instanceof CXWebPageMessage) {
                    isHandle = sendWebPage(context, appID, (CXWebPageMessage) request);
                }
                break;
            // Unknown action types fall through and report false.
            default:
        }
        return isHandle;
    }

    /** 发送图片 */
    private boolean sendImage(Context context, String appID, CXImageMessage message) {
        // The storage permission check runs before the null checks, so it is handed the context
        // even when that context is null.
        if (!AppTool.requestStoragePermissions(context) || message == null || context == null) {
            return false;
        }
        if (message._cx_image_data == null || message._cx_image_data.length <= 0) {
            return false;
        }
        try {
            String dirPath = SdkConfig.STORAGE_DIR + "/share";
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdir();
            }
            // The file is named after the current time in milliseconds, for example
            // "1700000000000.cx".
            File file = new File(dirPath, System.currentTimeMillis() + ".cx");
            // Java serialization writes the whole message, image bytes included; a message that
            // cannot be serialized throws here and ends in the catch below.
            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
                oos.writeObject(message);
            }
            // This check runs after the file is written, so a message without a bundle returns
            // false and leaves the file on disk.
            if (message.mBundle == null || file == null) {
                return false;
            }
            String appId = "";
            String packageName = "";
            if (message.mBundle.containsKey("_cx_app_ID")) {
                appId = message.mBundle.getString("_cx_app_ID");
            }
            if (message.mBundle.containsKey("_cx_app_packageName")) {
                packageName = message.mBundle.getString("_cx_app_packageName");
            }
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(packageName)) {
                return false;
            }
            // The bundle's app ID goes into the JSON as "appid", while this method's appID
            // argument becomes the encryption key.
            String sdkShareImg = buildShareData(appId, appID, packageName, "sdkShareImg", null);
            message.mBundle.putString("_cx_share_data", sdkShareImg);
            // The receiving app gets the file's absolute path instead of the image bytes.
            message.mBundle.putString("_cx_image_path", file.getAbsolutePath());
            // No target package is set, so any app that handles this scheme can receive the share;
            // if none does, startActivity throws and false is returned.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("chengxinapp://com.velsanor.talk/share"));
            intent.putExtras(message.mBundle);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** 发送网页 */
    private boolean sendWebPage(Context context, String appID, CXWebPageMessage message) {
        // Unlike the image path, no storage permission is needed because nothing is written to
        // disk.
        if (message == null || context == null || message.mBundle == null) {
            return false;
        }

        String appId = "";
        String packageName = "";
        if (message.mBundle.containsKey("_cx_app_ID")) {
            appId = message.mBundle.getString("_cx_app_ID");
        }
        if (message.mBundle.containsKey("_cx_app_packageName")) {
            packageName = message.mBundle.getString("_cx_app_packageName");
        }
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // The message is passed in so that its title, content and link are added to the
            // encrypted payload.
            String sdkShareUrl = buildShareData(appId, appID, packageName, "sdkShareUrl", message);
            message.mBundle.putString("_cx_share_data", sdkShareUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("chengxinapp://com.velsanor.talk/share"));
            intent.putExtras(message.mBundle);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** 发送认证 */
    private boolean sendAuthorize(Context context, String appID, CXAuthorizeMessage message) {
        if (message == null || context == null || message.mBundle == null) {
            return false;
        }
        String appId = "";
        String packageName = "";
        if (message.mBundle.containsKey("_cx_app_ID")) {
            appId = message.mBundle.getString("_cx_app_ID");
        }
        if (message.mBundle.containsKey("_cx_app_packageName")) {
            packageName = message.mBundle.getString("_cx_app_packageName");
        }
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(packageName)) {
            return false;
        }

        try {
            // The cache is looked up under the bundle's app ID; a missing entry yields null, which
            // is then put into the bundle as is.
            String data = PrefCache.getString(context, appId, "SDK_AUTHORIZE_RES");
            String sdkAuth = buildShareData(appId, appID, packageName, "sdkAuth", null);
            message.mBundle.putString("_cx_auth_data", sdkAuth);
            message.mBundle.putString("_cx_auth_cache", data);
            // Authorization uses the "/auth" path and its own bundle keys, not the share ones. The
            // cached result goes to the messenger app alone.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("chengxinapp://com.velsanor.talk/auth"));
            // Restricting the intent to the messenger package keeps other handlers of the scheme
            // from receiving it.
            intent.setPackage("com.velsanor.talk");
            intent.putExtras(message.mBundle);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** 组装请求数据并加密 */
    private static String buildShareData(String appID, String appKey, String packageName, String methodName, BaseCXReq request) {
        String sdkData = "";
        try {
            JSONObject json = new JSONObject();
            json.put("appid", appID);
            json.put("method_name", methodName);
            json.put("package_name", packageName);
            if (TextUtils.equals("sdkShareUrl", methodName) && request != null && request instanceof CXWebPageMessage) {
                CXWebPageMessage message = (CXWebPageMessage) request;
                json.put("title", message != null ? message._cx_title : "");
                json.put("content", message != null ? message._cx_content : "");
                json.put("link", message != null ? message._cx_page_Url : "");
            }
            // Any JSON, encoding or encryption failure is caught below and leaves the empty
            // string, which the senders still put in the bundle and launch with.
            sdkData = CryptoUtil.encrypt(json.toString(), appKey, "UTF-8");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sdkData;
    }

    /**
     * Requires four non-empty identity strings in the bundle; a key that is absent and a key
     * holding an empty value are both rejected.
     */
    private static boolean isValidRequest(BaseCXReq request) {
        if (request == null || request.mBundle == null) {
            return false;
        }


        String appId = "";
        String appName = "";
        String appIcon = "";
        String packageName = "";
        if (request.mBundle.containsKey("_cx_app_ID")) {
            appId = request.mBundle.getString("_cx_app_ID");
        }
        if (request.mBundle.containsKey("_cx_app_Name")) {
            appName = request.mBundle.getString("_cx_app_Name");
        }
        if (request.mBundle.containsKey("_cx_app_Icon")) {
            appIcon = request.mBundle.getString("_cx_app_Icon");
        }
        if (request.mBundle.containsKey("_cx_app_packageName")) {
            packageName = request.mBundle.getString("_cx_app_packageName");
        }
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appName) || TextUtils.isEmpty(appIcon) || TextUtils.isEmpty(packageName)) {
            return false;
        }
        return true;
    }

    /**
     * instance
     */
    private static RequestDispatcher instance;

}
