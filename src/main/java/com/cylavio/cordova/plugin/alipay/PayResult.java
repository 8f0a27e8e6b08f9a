package com.cylavio.cordova.plugin.alipay;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alipay's answer to PayTask.pay, read from "resultStatus={...};result={...};memo={...}". A value
 * may itself hold ';' and braces (result is JSON), so a field ends only where ';' is followed by
 * the next key.
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        for (String field : rawResult.split(";(?=(resultStatus|result|memo)=\\{)")) {
            int start = field.indexOf("={");
            if (start < 0 || !field.endsWith("}")) {
                continue;
            }
            String key = field.substring(0, start);
            String value = field.substring(start + 2, field.length() - 1);
            if ("resultStatus".equals(key)) {
                resultStatus = value;
            } else if ("result".equals(key)) {
                result = value;
            } else if ("memo".equals(key)) {
                memo = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("resultStatus", resultStatus);
            json.put("result", result);
            json.put("memo", memo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
