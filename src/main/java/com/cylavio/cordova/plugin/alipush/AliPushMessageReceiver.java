package com.cylavio.cordova.plugin.alipush;

import android.content.Context;

import com.alibaba.sdk.android.push.MessageReceiver;

import java.util.Map;

/**
 * Registered in the manifest: the push SDK hands it each notification, which goes on to the page
 * through AliPushPlugin.
 */
public class AliPushMessageReceiver extends MessageReceiver {
    @Override
    protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        AliPushPlugin.transmitNotificationReceive(title, summary, extraMap);
    }

    @Override
    protected void onNotificationOpened(Context context, String title, String summary, Map<String, String> extraMap) {
        AliPushPlugin.transmitNotificationOpen(title, summary, extraMap);
    }
}
