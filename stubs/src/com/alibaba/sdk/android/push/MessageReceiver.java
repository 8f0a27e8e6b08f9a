/*
 * Part of the stand-in for the Alibaba Cloud push SDK, which no package registry serves: the
 * receiver base that the SDK hands notifications to. The app registers its subclass in the
 * manifest; each notification broadcast, received or opened, reaches onNotification or
 * onNotificationOpened, unless the push channel is off.
 */
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import java.util.HashMap;
import java.util.Map;

public abstract class MessageReceiver extends BroadcastReceiver {
    public static final String ACTION_NOTIFICATION_RECEIVED = "com.alibaba.sdk.android.push.RECEIVE";
    public static final String ACTION_NOTIFICATION_OPENED = "com.alibaba.push2.action.NOTIFICATION_OPENED";
    /** String extras of the notification intent; EXTRA_MAP is a Bundle of strings. */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SUMMARY = "summary";
    public static final String EXTRA_MAP = "extraMap";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PushServiceFactory.getCloudPushService().pushChannelOn) {
            return;
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        String summary = intent.getStringExtra(EXTRA_SUMMARY);
        Map<String, String> extraMap = new HashMap<>();
        Bundle bundle = intent.getBundleExtra(EXTRA_MAP);
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                extraMap.put(key, bundle.getString(key));
            }
        }
        if (ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            onNotificationOpened(context, title, summary, extraMap);
        } else if (ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            onNotification(context, title, summary, extraMap);
        }
    }

    protected abstract void onNotification(Context context, String title, String summary, Map<String, String> extraMap);

    protected abstract void onNotificationOpened(Context context, String title, String summary, Map<String, String> extraMap);
}
