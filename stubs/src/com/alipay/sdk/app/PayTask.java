/*
 * Stand-in for the Alipay SDK's PayTask: a billing service that no package registry serves. It
 * answers unpaid, in the SDK's result format: 4000 (order error) for an empty order, 6001
 * (cancelled by the user) otherwise. Only a test's own call to answerForTest makes it answer
 * another status, such as 9000 (paid).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class PayTask {
    private static String testStatus;

    public PayTask(Activity activity) {
    }

    /** For tests only: the status that later payments answer with, or null for unpaid. */
    public static void answerForTest(String resultStatus) {
        testStatus = resultStatus;
    }

    public String pay(String orderInfo, boolean isShowPayLoading) {
        String status;
        String memo;
        String result = "";
        if (orderInfo == null || orderInfo.isEmpty()) {
            status = "4000";
            memo = "订单参数错误";
        } else if (testStatus == null) {
            status = "6001";
            memo = "用户中途取消";
        } else {
            status = testStatus;
            memo = "";
            try {
                result = new JSONObject().put("order_string", orderInfo).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return "resultStatus={" + status + "};result={" + result + "};memo={" + memo + "}";
    }
}
