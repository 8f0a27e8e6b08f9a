/*
 * Lets the web layer start an Alipay payment from an order string and get the outcome through its
 * callback. execute pulls the string from the first argument object and hands it to pay. pay runs
 * the blocking SDK call on Cordova's thread pool, so execute returns before the payment finishes
 * and the result is reported later as success or error.
 */
package com.cylavio.cordova.plugin.alipay;

import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AliPayPlugin extends CordovaPlugin {
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * The action name is never checked, so every action is treated as a payment. A missing first
     * argument or orderString key ends in an empty-object error and a false return.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        try {
            JSONObject options = args.getJSONObject(0);
            String orderString = options.getString("orderString");
            pay(orderString, callbackContext);
            return true;
        } catch (JSONException e) {
            callbackContext.error(new JSONObject());
            e.printStackTrace();
            return false;
        }
    }

    public void pay(final String orderString, final CallbackContext callbackContext) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(cordova.getActivity());
                // 调用支付接口，获取支付结果
                String result = alipay.pay(orderString, true);
                PayResult payResult = new PayResult(result);

                String resultStatus = payResult.getResultStatus();
                // 判断resultStatus 为“9000”则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    callbackContext.success(payResult.toJson());
                } else if (TextUtils.equals(resultStatus, "8000")) {
                    // Status 8000 goes through success just like 9000; every other status,
                    // including none, goes to error.
                    callbackContext.success(payResult.toJson());
                } else {
                    callbackContext.error(payResult.toJson());
                }
            }
        };

        // 在线程池中异步调用
        cordova.getThreadPool().execute(payRunnable);
    }
}
