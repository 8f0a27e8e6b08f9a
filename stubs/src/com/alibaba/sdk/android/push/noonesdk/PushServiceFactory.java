/*
 * Part of the stand-in for the Alibaba Cloud push SDK, which no package registry serves: init
 * starts a new push service for the process, which getCloudPushService then hands out.
 */
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;

public class PushServiceFactory {
    private static CloudPushService service;

    public static void init(Context applicationContext) {
        service = new CloudPushService();
    }

    public static CloudPushService getCloudPushService() {
        return service;
    }
}
