/* Part of the stand-in for the Alibaba Cloud push SDK, which no package registry serves. */
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
