/*
 * Runs the AliPay plugin's pay action through the page bridge and tests PayResult's parsing.
 * PayTask.answerForTest sets the status that pay reports. With none set, the first call gets 6001
 * and an error, while 9000 and 8000 both give success. A call with no order string fails with an
 * empty JSON object.
 */
package com.cylavio.cordova.plugin.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alipay.sdk.app.PayTask;
import com.cylavio.app.StartedApp;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AliPayPluginTest {
    @After
    public void answerUnpaidAgain() {
        // Restores the unpaid answer, so a status set in one test does not reach a later one.
        PayTask.answerForTest(null);
    }

    @Test
    public void thePageGetsAnErrorWhenUnpaidAndSuccessWhenPaid() throws Exception {
        StartedApp app = new StartedApp();
        String unpaid = app.exec("AliPay", "pay", "[{\"orderString\":\"app_id=2021&biz_content=order-1\"}]");
        // F09 is an error result, and the payload is PayResult's JSON, which starts with
        // resultStatus 6001.
        assertTrue(app.awaitMessages(unpaid).contains("F09 " + unpaid + " {\"resultStatus\":\"6001\""));

        PayTask.answerForTest("9000");
        String paid = app.exec("AliPay", "pay", "[{\"orderString\":\"app_id=2021&biz_content=order-2\"}]");
        String messages = app.awaitMessages(paid);
        assertTrue(messages.contains("S01 " + paid + " {\"resultStatus\":\"9000\""));
        // The order's biz_content shows up in the messages, which ties this paid answer to the
        // second call.
        assertTrue(messages.contains("order-2"));
    }

    @Test
    public void pendingPaymentIsSuccessAndAMissingOrderStringIsAnEmptyError() throws Exception {
        StartedApp app = new StartedApp();
        PayTask.answerForTest("8000");
        String pending = app.exec("AliPay", "pay", "[{\"orderString\":\"app_id=2021&biz_content=order-3\"}]");
        assertTrue(app.awaitMessages(pending).contains("S01 " + pending + " {\"resultStatus\":\"8000\""));

        // This callback has its own id but sends through the same web view, so awaitMessages finds
        // its message in the same queue.
        CallbackContext callback = new CallbackContext("AliPayMissing", app.cordovaWebView);
        // Calling execute directly makes its return value visible: false when the order string is
        // missing, and the callback still gets "{}" as its error.
        assertFalse(app.cordovaWebView.getPluginManager().getPlugin("AliPay")
                .execute("pay", new JSONArray("[{}]"), callback));
        assertTrue(app.awaitMessages("AliPayMissing").contains("F09 AliPayMissing {}"));
    }

    @Test
    public void payResultKeepsSemicolonsAndBracesInsideItsValues() throws Exception {
        String result = "{\"alipay_trade_app_pay_response\":{\"msg\":\"a;b}\",\"code\":\"10000\"},\"sign\":\"x;y\"}";
        // Each ";" inside result and memo, as in "done; {ok}", is not followed by a key and an
        // opening brace, so the split never cuts there.
        JSONObject json = new PayResult("resultStatus={9000};result={" + result + "};memo={done; {ok}}").toJson();

        assertEquals("9000", json.getString("resultStatus"));
        assertEquals(result, json.getString("result"));
        assertEquals("done; {ok}", json.getString("memo"));
    }
}
