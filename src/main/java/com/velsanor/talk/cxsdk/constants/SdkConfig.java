/*
 * Fixed SDK settings: a storage directory on external storage, plus a log tag prefix, version
 * values, the service base address, custom-scheme share and auth URIs, the messenger package name
 * and a redirect address.
 */
package com.velsanor.talk.cxsdk.constants;

import android.os.Environment;

/**
 * This class contains some constant SDK fields.
 */
public final class SdkConfig {

    /**
     * Computed once when the class is loaded, from the external storage path at that moment.
     */
    public static final String STORAGE_DIR = Environment.getExternalStorageDirectory().getPath()
            + "/com.velsanor.talk";
    private static String LOG_TAG_PREFIX = "CXTALK.SDK.";
    private static String VERSION_NAME = "1.0.1";
    private static int VERSION_CODE = 1;
    private static String API_BASE_URL = "https://api.messenger.example/service";
    private static String SHARE_URI = "chengxinapp://com.velsanor.talk/share";
    private static String AUTH_URI = "chengxinapp://com.velsanor.talk/auth";
    private static String APP_PACKAGE = "com.velsanor.talk";
    private static String REDIRECT_URL = "http://www.messenger.example/redirect.html";
}
