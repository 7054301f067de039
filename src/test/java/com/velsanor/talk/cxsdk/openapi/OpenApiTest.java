/*
 * End-to-end tests of the public API after a successful registration. They cover the intents doReq
 * sends for web-page, image and authorize requests, including payloads decrypted with the server's
 * private key. They also check the rejections for bad arguments, an unregistered app and a changed
 * caller signature, and how handleIntent turns the messenger's reply extras into response objects
 * and caches the authorized user. Finally they cover the queries about the messenger package and
 * the rule that only detach is allowed after detach.
 */
package com.velsanor.talk.cxsdk.openapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.velsanor.talk.cxsdk.constants.SdkConfig;
import com.velsanor.talk.cxsdk.modelbase.BaseCXRes;
import com.velsanor.talk.cxsdk.modelmsg.CXAuthorizeMessage;
import com.velsanor.talk.cxsdk.modelmsg.CXImageMessage;
import com.velsanor.talk.cxsdk.modelmsg.CXWebPageMessage;
import com.velsanor.talk.cxsdk.modelres.CXAuthorizeRes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OpenApiTest {
    /**
     * Plain user data the messenger would return. Tests encrypt it with the app's sign_key through
     * encryptForApp before handing it to handleIntent.
     */
    private static final String USER = "{\"sex\":\"f\",\"city\":\"Lyon\",\"openid\":\"o-1\",\"unionid\":\"u-1\","
            + "\"province\":\"Rhone\",\"nickName\":\"Ann\",\"headimgurl\":\"https://demo.example/ann.png\"}";

    private Fixture fx;
    private ICXOpenAPI api;

    @Before
    public void setUp() throws Exception {
        fx = new Fixture();
        api = fx.api();
        // Every test starts with a registered app, because requests need the name and icon that
        // registration caches.
        assertEquals(0, Fixture.register(api)[0]);
    }

    @After
    public void tearDown() {
        fx.close();
    }

    private static CXWebPageMessage page(String title) {
        CXWebPageMessage page = new CXWebPageMessage();
        page._cx_title = title;
        page._cx_content = "A page worth reading";
        page._cx_page_Image = "https://demo.example/page.png";
        page._cx_page_Url = "https://demo.example/page";
        return page;
    }

    private JSONObject shareData(Intent intent, String key) throws Exception {
        // Decrypting with the app's RSA private key proves the SDK encrypted this extra with the
        // appSecret through CryptoUtil.
        return new JSONObject(fx.server.decrypt(Fixture.APP_ID, intent.getStringExtra(key)));
    }

    @Test
    public void webPageShare() throws Exception {
        assertTrue(api.doReq(page("Read this")));

        Intent intent = fx.nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("chengxinapp://com.velsanor.talk/share"), intent.getData());
        assertEquals(Fixture.APP_ID, intent.getStringExtra("_cx_app_ID"));
        assertEquals(Fixture.NAME, intent.getStringExtra("_cx_app_Name"));
        assertEquals(Fixture.ICON, intent.getStringExtra("_cx_app_Icon"));
        assertEquals(fx.activity.getPackageName(), intent.getStringExtra("_cx_app_packageName"));
        assertEquals("Read this", intent.getStringExtra("_cx_title"));
        assertEquals("A page worth reading", intent.getStringExtra("_cx_content"));
        assertEquals("https://demo.example/page.png", intent.getStringExtra("_cx_page_Image"));
        assertEquals("https://demo.example/page", intent.getStringExtra("_cx_page_Url"));
        // The same values travel twice: as plain extras and, encrypted, inside _cx_share_data,
        // together with the method_name and package.
        JSONObject data = shareData(intent, "_cx_share_data");
        assertEquals(Fixture.APP_ID, data.getString("appid"));
        assertEquals("sdkShareUrl", data.getString("method_name"));
        assertEquals(fx.activity.getPackageName(), data.getString("package_name"));
        assertEquals("Read this", data.getString("title"));
        assertEquals("A page worth reading", data.getString("content"));
        assertEquals("https://demo.example/page", data.getString("link"));
    }

    @Test
    public void webPageShareRejections() throws Exception {
        // A 21-character title is refused, while the 9-character "Read this" used elsewhere
        // passes.
        assertFalse(api.doReq(page("twenty-one characters")));

        String newId = "cx1111111111111111111111111111111b";
        // This app exists on the server, but registerApp is never called for it, so nothing is
        // cached under newId and doReq refuses it.
        String newSecret = fx.server.addApp(newId, fx.activity.getPackageName(), Fixture.NAME, Fixture.ICON, "key");
        assertFalse("not registered", CXAPIFactory.createCXAPI(fx.activity, newId, newSecret).doReq(page("Read this")));

        // Re-signing the caller changes its signature MD5 away from the android_key saved at
        // registration, so the request is refused.
        fx.signCaller("ffeeddccbbaa");
        assertFalse("another signature", api.doReq(page("Read this")));
        // None of the three refused requests started an activity.
        assertNull(fx.nextStarted());
    }

    @Test
    public void imageShareFromBytesBitmapAndFile() throws Exception {
        // The image is written under the SDK's storage directory, which needs these permissions.
        shadowOf(fx.activity.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        new File(SdkConfig.STORAGE_DIR).mkdirs();
        // A real 4x4 PNG on disk gives the file-path constructor something to read, next to the
        // byte-array and Bitmap constructors.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        File png = new File(SdkConfig.STORAGE_DIR, "picture.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        byte[] bytes = {1, 2, 3, 4};
        CXImageMessage[] messages = {
            new CXImageMessage(bytes), new CXImageMessage(bitmap), new CXImageMessage(fx.activity, png.getPath())};
        for (CXImageMessage message : messages) {
            assertTrue(api.doReq(message));
            Intent intent = fx.nextStarted();
            assertEquals(Uri.parse("chengxinapp://com.velsanor.talk/share"), intent.getData());
            // Each image travels as a serialized CXImageMessage in a .cx file under
            // STORAGE_DIR/share. Reading it back must give the same image bytes the message held.
            File file = new File(intent.getStringExtra("_cx_image_path"));
            assertEquals(new File(SdkConfig.STORAGE_DIR, "share"), file.getParentFile());
            assertTrue(file.getName().endsWith(".cx"));
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            assertArrayEquals(message._cx_image_data, ((CXImageMessage) in.readObject())._cx_image_data);
            in.close();
            assertEquals("sdkShareImg", shareData(intent, "_cx_share_data").getString("method_name"));
        }

        // An empty image byte array is refused.
        assertFalse(api.doReq(new CXImageMessage(new byte[0])));
        // Counting this process's open file descriptors before and after construction shows the
        // file-path constructor closes its stream. /proc/self/fd exists only on hosts such as
        // Linux.
        int open = new File("/proc/self/fd").list().length;
        new CXImageMessage(fx.activity, png.getPath());
        assertEquals("the image file is closed", open, new File("/proc/self/fd").list().length);
    }

    @Test
    public void authorizeRequestCarriesTheCachedResult() throws Exception {
        // No authorize reply has been handled yet, so the first request carries no cached result.
        assertTrue(api.doReq(new CXAuthorizeMessage()));
        Intent intent = fx.nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("chengxinapp://com.velsanor.talk/auth"), intent.getData());
        assertEquals("only the messenger gets it", Fixture.MESSENGER, intent.getPackage());
        assertEquals("sdkAuth", shareData(intent, "_cx_auth_data").getString("method_name"));
        assertNull(intent.getStringExtra("_cx_auth_cache"));

        // Handling an authorize reply stores the user. The next authorize request then carries
        // that user as text containing nickName='Ann'.
        handle(reply("authorize", 200, fx.server.encryptForApp(Fixture.APP_ID, USER)));
        assertTrue(api.doReq(new CXAuthorizeMessage()));
        assertTrue(fx.nextStarted().getStringExtra("_cx_auth_cache").contains("nickName='Ann'"));
    }

    private static Intent reply(String action, int code, String data) {
        // _cx_err_code is put as an int so BaseCXRes.fromBundle's getInt reads it; a String would
        // read as 0.
        return new Intent().putExtra("_cx_action_type", action).putExtra("_cx_err_code", code)
                .putExtra("_cx_err_str", "from the messenger").putExtra("_cx_res_data", data);
    }

    /**
     * Fails unless handleIntent returns true. Returns whatever the handler received, or null if it
     * was not called before handleIntent returned.
     */
    private BaseCXRes handle(Intent intent) {
        final BaseCXRes[] got = new BaseCXRes[1];
        assertTrue(api.handleIntent(intent, new ICXOpenAPIResponseHandler() {
            @Override
            public void onCXResp(BaseCXRes res) {
                got[0] = res;
            }
        }));
        return got[0];
    }

    @Test
    public void handleIntentReadsTheMessengersReplies() throws Exception {
        // The reply data is AES-decrypted with the cached sign_key, and the user fields are copied
        // onto the CXAuthorizeRes.
        CXAuthorizeRes user = (CXAuthorizeRes) handle(reply("authorize", 200, fx.server.encryptForApp(Fixture.APP_ID, USER)));
        assertEquals(200, user.errCode);
        assertEquals("Ann", user.nickName);
        assertEquals("Lyon", user.city);
        assertEquals("o-1", user.openid);

        // This relies on the previous handle call in the same test: "automaticAuthorization" makes
        // the SDK answer from the user it cached from that reply.
        CXAuthorizeRes cached = (CXAuthorizeRes) handle(reply("authorize", 200, "automaticAuthorization"));
        assertEquals("Ann", cached.nickName);
        assertEquals("u-1", cached.unionid);

        // Data the SDK cannot read as user encrypted under the sign_key sets errCode to 744
        // instead of the messenger's 200.
        assertEquals(744, handle(reply("authorize", 200, "bm90IGVuY3J5cHRlZA==")).errCode);
        // With code 300 and no data, the messenger's code and text are passed through unchanged.
        BaseCXRes cancelled = handle(reply("authorize", 300, null));
        assertEquals(300, cancelled.errCode);
        assertEquals("from the messenger", cancelled.errStr);
        // An action other than authorize still yields a response carrying the action and code.
        BaseCXRes picture = handle(reply("picture", 200, "done"));
        assertEquals("picture", picture.action);
        assertEquals(200, picture.errCode);

        // An intent with no extras is not the messenger's reply: handleIntent returns false and
        // never calls the handler.
        assertFalse(api.handleIntent(new Intent(), new ICXOpenAPIResponseHandler() {
            @Override
            public void onCXResp(BaseCXRes res) {
                fail("no extras, no handler call");
            }
        }));
    }

    @Test
    public void messengerAppQueriesAndOpening() throws Exception {
        assertTrue(api.isCXAppInstalled());
        assertTrue(api.isCXAppSupportAPI());
        // With version 120 installed, the supported API level reported is 1.
        assertEquals(1, api.getCXAppSupportAPI());
        assertTrue(api.openCXApp());
        assertEquals(Fixture.MESSENGER, fx.nextStarted().getComponent().getPackageName());

        // Reinstalling the same certificate at version 119 keeps the package installed but drops
        // API support.
        fx.installMessenger(Fixture.messengerCert(), 119);
        assertFalse(api.isCXAppSupportAPI());

        fx.packages().removePackage(Fixture.MESSENGER);
        assertFalse(api.isCXAppInstalled());
        // Without the messenger, openCXApp returns false and still starts a web page in its place.
        assertFalse(api.openCXApp());
        assertEquals(Uri.parse("http://www.mirava.example/redirect.html"), fx.nextStarted().getData());
    }

    @Test
    public void detachLeavesOnlyDetach() throws Exception {
        // After detach every other method throws IllegalStateException with a message, and a
        // second detach does not throw.
        api.detach();
        // Null and empty arguments are passed on purpose. Only IllegalStateException is caught, so
        // the detach check must come before any argument handling.
        Callable<?>[] calls = {
            () -> { api.registerApp(null); return null; },
            () -> { api.unregisterApp(); return null; },
            api::isCXAppInstalled, api::isCXAppSupportAPI, api::getCXAppSupportAPI, api::openCXApp,
            () -> api.doReq(page("Read this")), () -> api.handleIntent(new Intent(), null)};
        for (Callable<?> call : calls) {
            try {
                call.call();
                fail("allowed after detach");
            } catch (IllegalStateException expected) {
                assertNotNull(expected.getMessage());
            }
        }
        api.detach();
    }
}
