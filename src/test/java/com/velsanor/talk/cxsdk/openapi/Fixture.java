/*
 * Test scaffolding that builds a calling Activity, installs a messenger package with the
 * certificate the SDK checks, and starts the authentication server with this app registered on it.
 * The constructor order matters: the caller is signed before its signature MD5 is computed for
 * addApp. register drives the asynchronous registerApp to completion by pumping the main looper.
 * close must run after every use to stop the server and clear the origin property.
 */
package com.velsanor.talk.cxsdk.openapi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.velsanor.talk.cxsdk.app.AppTool;
import com.velsanor.talk.cxsdk.callback.RegisterAppCallBack;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import authserver.AuthServer;

/**
 * A calling app (an Activity signed with APP_CERT) and the messenger app installed in Robolectric's
 * package manager, with the app registered on the stand-in authentication server.
 */
final class Fixture {
    static final String MESSENGER = "com.velsanor.talk";
    static final String APP_ID = "cx0123456789abcdef0123456789abcdef";
    static final String APP_CERT = "0a1b2c3d4e5f";
    static final String NAME = "Demo App";
    static final String ICON = "https://demo.example/icon.png";

    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final AuthServer server;
    final String secret;

    Fixture() throws Exception {
        server = new AuthServer();
        // Set before any SDK call, so HttpAppClient.resolve sends the registration POST to this
        // local server instead of the real host.
        System.setProperty("cxsdk.api.origin", server.origin());
        // Version 120 is what the tests treat as supported. Reinstalling with 119 makes
        // isCXAppSupportAPI false.
        installMessenger(messengerCert(), 120);
        signCaller(APP_CERT);
        // The caller's own signature MD5 is recorded as the android_key, so after registration the
        // cache holds the same value that AppTool computes (RegisterAppTest checks this).
        secret = server.addApp(APP_ID, activity.getPackageName(), NAME, ICON, AppTool.getSignatureMd5s(activity)[0]);
    }

    void close() {
        server.stop();
        System.clearProperty("cxsdk.api.origin");
    }

    ICXOpenAPI api() {
        return CXAPIFactory.createCXAPI(activity, APP_ID, secret);
    }

    ShadowPackageManager packages() {
        return shadowOf(activity.getPackageManager());
    }

    /** The certificate the SDK expects of the messenger app. */
    static String messengerCert() throws Exception {
        // Read by reflection so the test messenger carries exactly the certificate the SDK
        // expects, without copying that value into the tests.
        java.lang.reflect.Field field = AppTool.class.getDeclaredField("expectedSignatureHex");
        field.setAccessible(true);
        return (String) field.get(null);
    }

    void installMessenger(String cert, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = MESSENGER;
        info.versionCode = versionCode;
        info.signatures = new Signature[] {new Signature(cert)};
        // Installing under the same package name replaces the earlier entry, which lets tests
        // change the messenger's version or certificate mid-test.
        packages().installPackage(info);
        ComponentName main = new ComponentName(MESSENGER, MESSENGER + ".MainActivity");
        packages().addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN/LAUNCHER activity gives the package a launch intent, which openCXApp needs in
        // order to start it.
        packages().addIntentFilterForActivity(main, filter);
    }

    void signCaller(String cert) {
        // Mutates the installed PackageInfo in place, so later signature lookups for the caller
        // see the new certificate.
        packages().getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {new Signature(cert)};
    }

    Intent nextStarted() {
        // Pops the oldest activity start recorded since the last call, or returns null when none
        // is left, so each call consumes one intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Calls registerApp and runs the main looper until the callback: {code, msg}, code 0 on success. */
    static Object[] register(ICXOpenAPI api) throws InterruptedException {
        final Object[] result = new Object[2];
        api.registerApp(new RegisterAppCallBack() {
            @Override
            public void onSuccess() {
                result[0] = 0;
            }

            @Override
            public void onFail(int errCode, Object errMsg) {
                result[0] = errCode;
                result[1] = errMsg;
            }
        });
        // The HTTP call runs on HttpAppClient's worker thread, and the callback is posted to the
        // main looper, which Robolectric runs only when idled. So the loop idles and sleeps until
        // a result arrives or 20 seconds pass. On timeout result[0] stays null, and callers
        // asserting 0 fail.
        for (long end = System.currentTimeMillis() + 20000; result[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result;
    }
}
