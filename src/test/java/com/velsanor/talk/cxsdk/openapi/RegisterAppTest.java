/*
 * Tests registerApp against the local authentication server. They check that a successful run
 * caches the server's values so requests are allowed. They check that the server's refusals reach
 * onFail with the server's code and message, and that local checks on the appId and the messenger
 * package fail before any HTTP request. They also check that unregisterApp shuts down the HTTP
 * client only when the messenger carries the expected certificate.
 */
package com.velsanor.talk.cxsdk.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velsanor.talk.cxsdk.app.AppTool;
import com.velsanor.talk.cxsdk.cache.PrefCache;
import com.velsanor.talk.cxsdk.http.HttpAppClient;
import com.velsanor.talk.cxsdk.modelmsg.CXWebPageMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterAppTest {
    private Fixture fx;

    @Before
    public void setUp() throws Exception {
        // Nothing is registered here, so each test decides whether and how registerApp runs.
        fx = new Fixture();
    }

    @After
    public void tearDown() {
        fx.close();
    }

    @Test
    public void registerAppSavesTheServersValues() throws Exception {
        ICXOpenAPI api = fx.api();
        assertEquals(0, Fixture.register(api)[0]);

        assertEquals(Fixture.NAME, PrefCache.getString(fx.activity, Fixture.APP_ID, "name"));
        assertEquals(Fixture.ICON, PrefCache.getString(fx.activity, Fixture.APP_ID, "img_url"));
        // The server's sign_key is 16 characters long, which is also the AES-128 key length
        // ResponseDecryptor needs to decrypt later authorize replies.
        assertEquals(16, PrefCache.getString(fx.activity, Fixture.APP_ID, "sign_key").length());
        assertEquals(AppTool.getSignatureMd5s(fx.activity)[0], PrefCache.getString(fx.activity, Fixture.APP_ID, "android_key"));
        CXWebPageMessage page = new CXWebPageMessage();
        page._cx_title = "title";
        page._cx_content = "content";
        page._cx_page_Image = "https://demo.example/page.png";
        page._cx_page_Url = "https://demo.example/page";
        // The name and icon just cached are what doReq needs, so the request now succeeds.
        assertTrue(api.doReq(page));
    }

    @Test
    public void serverRefusals() throws Exception {
        String otherId = "cx9999999999999999999999999999999a";
        String otherSecret = fx.server.addApp(otherId, "com.other.app", Fixture.NAME, Fixture.ICON, "key");
        // The server knows this appid, but the registration carries the caller's package, so the
        // server refuses. Its code 500 and reason reach onFail.
        Object[] wrongPackage = Fixture.register(CXAPIFactory.createCXAPI(fx.activity, otherId, otherSecret));
        assertEquals(500, wrongPackage[0]);
        assertEquals("package_name is not the registered one", wrongPackage[1]);

        // The server answers an unknown appid with HTTP 404 and an unencrypted body. onFail gets
        // that status and the raw text.
        Object[] unknownApp = Fixture.register(CXAPIFactory.createCXAPI(fx.activity, "cx000000000000000000000000000000ff", fx.secret));
        assertEquals(404, unknownApp[0]);
        assertEquals("unknown appid", unknownApp[1]);
    }

    @Test
    public void localChecksStopBeforeTheServer() throws Exception {
        // In order, these cases give 544 (an appId of the wrong shape), 344 (a messenger signed
        // with another certificate) and 244 (no messenger installed).
        assertEquals(544, Fixture.register(CXAPIFactory.createCXAPI(fx.activity, "cx-too-short", fx.secret))[0]);

        fx.installMessenger("3082010a0282010100", 120);
        assertEquals(344, Fixture.register(fx.api())[0]);

        fx.packages().removePackage(Fixture.MESSENGER);
        assertEquals(244, Fixture.register(fx.api())[0]);

        // No request reached the server, which shows all three checks ran locally.
        assertEquals(0, fx.server.requests());
    }

    @Test
    public void unregisterAppNeedsTheMessengersSignature() throws Exception {
        HttpAppClient client = HttpAppClient.getInstance();
        fx.installMessenger("3082010a0282010100", 120);
        fx.api().unregisterApp();
        // With the wrong messenger certificate, unregisterApp leaves the HTTP client singleton in
        // place.
        assertSame(client, HttpAppClient.getInstance());

        fx.installMessenger(Fixture.messengerCert(), 120);
        fx.api().unregisterApp();
        // With the expected certificate, unregisterApp calls HttpAppClient.unregister, so
        // getInstance builds a new client.
        assertNotSame(client, HttpAppClient.getInstance());
    }
}
