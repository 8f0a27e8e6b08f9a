/*
 * Starts the Alibaba cloud push channel once, when the application process is created. It
 * initializes the push factory with the application context and registers the device, logging only
 * whether registration succeeded. This runs before any activity, so the push service exists by the
 * time a plugin fetches it.
 */
package com.cylavio.cordova.plugin.alipush;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

public class MainApplication extends Application {
    private static final String TAG = "MainApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        initCloudChannel(this);
    }

    private void initCloudChannel(Context applicationContext) {
        // init must come before getCloudPushService, both here and in AliPushPlugin's constructor.
        PushServiceFactory.init(applicationContext);
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        pushService.register(applicationContext, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "init cloudchannel success");
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.d(TAG, "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
            }
        });
    }
}
