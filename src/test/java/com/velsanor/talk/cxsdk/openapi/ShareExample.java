/*
 * Walks through a calling app's whole flow and prints each step. It checks the messenger,
 * registers, shares a web page, asks for authorization, then feeds the messenger's encrypted user
 * reply to handleIntent. Nothing is asserted, so it fails only if a call throws.
 */
package com.velsanor.talk.cxsdk.openapi;

import android.content.Intent;

import com.velsanor.talk.cxsdk.modelbase.BaseCXRes;
import com.velsanor.talk.cxsdk.modelmsg.CXAuthorizeMessage;
import com.velsanor.talk.cxsdk.modelmsg.CXWebPageMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: a calling app's part, run on Robolectric with `mvn -q test -Dtest=ShareExample`.
 * Fixture starts the stand-in authentication server and installs the messenger app.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareExample {

    @Test
    public void run() throws Exception {
        // The Fixture registers the app only on the server. The SDK's own registerApp still has to
        // run before any request is sent.
        Fixture fx = new Fixture();
        ICXOpenAPI api = CXAPIFactory.createCXAPI(fx.activity, Fixture.APP_ID, fx.secret);
        System.out.println("messenger installed: " + api.isCXAppInstalled() + ", supports the API: " + api.isCXAppSupportAPI());

        // Registration comes first because doReq refuses requests until the app's name and icon
        // are cached.
        Object[] registered = Fixture.register(api);
        System.out.println("registerApp: " + (registered[0].equals(0) ? "success" : "failed " + registered[0] + " " + registered[1]));

        CXWebPageMessage page = new CXWebPageMessage();
        page._cx_title = "Spring release";
        page._cx_content = "What is new this spring";
        page._cx_page_Image = "https://demo.example/spring.png";
        page._cx_page_Url = "https://demo.example/spring";
        // nextStarted pops the intent that doReq just started; its data is the share URI the
        // messenger opens.
        System.out.println("share web page: " + api.doReq(page) + " -> " + fx.nextStarted().getData());

        System.out.println("ask for authorization: " + api.doReq(new CXAuthorizeMessage()) + " -> " + fx.nextStarted().getData());

        // The messenger answers with the signed-in user's data, encrypted with the app's sign_key.
        String user = "{\"sex\":\"m\",\"city\":\"Porto\",\"openid\":\"o-42\",\"unionid\":\"u-42\","
                + "\"province\":\"Norte\",\"nickName\":\"Rui\",\"headimgurl\":\"https://demo.example/rui.png\"}";
        // No _cx_err_str extra is set here, so the response's errStr is null.
        Intent reply = new Intent().putExtra("_cx_action_type", "authorize").putExtra("_cx_err_code", 200)
                .putExtra("_cx_res_data", fx.server.encryptForApp(Fixture.APP_ID, user));
        // The handler runs before handleIntent returns (OpenApiTest.handle relies on this), so the
        // line is printed during the call.
        api.handleIntent(reply, new ICXOpenAPIResponseHandler() {
            @Override
            public void onCXResp(BaseCXRes res) {
                System.out.println("authorization reply: code " + res.errCode + " " + res);
            }
        });
        // Stops the server and clears cxsdk.api.origin, so later tests in the same JVM do not send
        // requests to a dead port.
        fx.close();
    }
}
