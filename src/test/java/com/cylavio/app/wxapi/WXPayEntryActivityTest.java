/*
 * Checks that WeChat's answer to a payment reaches the page's callback. Before each test, a
 * package is installed with a signature found in the OpenSDK's own class and with meta-data that
 * names its pay entry class. Each test then has the page call sendPaymentRequest and checks that
 * the request goes to that package. It sends a PayResp back with MMessageActV2 from a context
 * posing as that package, then runs WXPayEntryActivity on the resulting intent. Last, it waits for
 * a success or error message in the bridge's queue.
 */
package com.cylavio.app.wxapi;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.cylavio.app.StartedApp;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** WeChat itself is stood in here: installed in the package manager, answering with the OpenSDK's own sender. */
@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {
    private static final String WECHAT = "com.tencent.mm";
    /**
     * JUnit makes a new instance for each test, so each test has its own started app, and its
     * first exec gets the callback id "Wechat1".
     */
    private final StartedApp app = new StartedApp();
    private final Application application = app.activity.getApplication();

    @Before
    public void installWeChat() throws Exception {
        // WeChat's signing certificate, as the OpenSDK checks it.
        String sdkClass;
        try (InputStream in = MMessageActV2.class.getResourceAsStream("/com/tencent/mm/opensdk/openapi/WXApiImplComm.class")) {
            // ISO-8859-1 maps each byte to one char, so hex text stored in the class file comes
            // through unchanged for the pattern to find.
            sdkClass = new String(in.readAllBytes(), ISO_8859_1);
        }
        // find takes the longest run of lowercase hex digits that starts with this prefix, and the
        // assertion fails the test if the class has none.
        Matcher certificate = Pattern.compile("308202eb[0-9a-f]+").matcher(sdkClass);
        assertTrue(certificate.find());
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = WECHAT;
        weChat.signatures = new Signature[]{new Signature(certificate.group())};
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = WECHAT;
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        // Once installed, the package and its signature are visible through the package manager to
        // the SDK's checks during the request and the answer.
        shadowOf(application.getPackageManager()).installPackage(weChat);
    }

    @Test
    public void aPaidResponseGivesThePageSuccess() throws Exception {
        String callbackId = payAndAnswer(BaseResp.ErrCode.ERR_OK);
        // S01 is Cordova's success message with status OK. The trailing space ends the id, so
        // "Wechat1" cannot match inside a longer id such as "Wechat10".
        assertTrue(app.awaitMessages("S01 " + callbackId).contains("S01 " + callbackId + " "));
    }

    @Test
    public void aCancelledPaymentGivesThePageTheError() throws Exception {
        String callbackId = payAndAnswer(BaseResp.ErrCode.ERR_USER_CANCEL);
        // F09 is an error result with status ERROR, and the "s" after the id marks a string
        // payload.
        assertTrue(app.awaitMessages("F09 " + callbackId).contains("F09 " + callbackId + " s"));
    }

    /** The page asks WeChat to pay; WeChat answers with errCode through WXPayEntryActivity, which finishes. */
    private String payAndAnswer(int errCode) throws Exception {
        // The args are a JSON array whose single object holds the payment fields that the plugin
        // passes on.
        String callbackId = app.exec("Wechat", "sendPaymentRequest", "[{\"partnerid\":\"1900000109\","
                + "\"prepayid\":\"wx2016\",\"noncestr\":\"5K8264ILTKCH16CQ\",\"timestamp\":\"1412000000\",\"sign\":\"C380BEC2\"}]");
        // The request starts an activity, and getNextStartedActivity removes it from the started
        // queue so the answer's intent comes next.
        Intent request = shadowOf(application).getNextStartedActivity();
        assertEquals(WECHAT, request.getComponent().getPackageName());

        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.prepayId = "wx2016";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = application.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://pay";
        args.bundle = bundle;
        // Only getPackageName is overridden, so the sender reports WeChat's package while
        // everything else goes to the application.
        Context weChat = new ContextWrapper(application) {
            @Override
            public String getPackageName() {
                return WECHAT;
            }
        };
        // send returns true once it has started the target activity, and that intent is taken from
        // the queue below.
        assertTrue(MMessageActV2.send(weChat, args));

        Intent response = shadowOf(application).getNextStartedActivity();
        // The entry activity must finish itself after handing the response on, whatever the
        // errCode.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, response).setup().get().isFinishing());
        return callbackId;
    }
}
