/*
 * Stand-in for the Alibaba Cloud push SDK's CloudPushService, which no package registry serves:
 * it keeps this device's registration, its bound aliases and the push channel's state, and
 * answers each call from them.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class CloudPushService {
    private final Set<String> aliases = new HashSet<>();
    private String deviceId;
    boolean pushChannelOn = true;

    public void register(Context context, CommonCallback callback) {
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
        }
        callback.onSuccess(deviceId);
    }

    /** The id given at registration, or null before it. */
    public String getDeviceId() {
        return deviceId;
    }

    public void addAlias(String alias, CommonCallback callback) {
        if (registered(callback)) {
            if (alias == null || alias.isEmpty()) {
                callback.onFailed("INVALID_ALIAS", "alias is empty");
            } else {
                aliases.add(alias);
                callback.onSuccess(alias);
            }
        }
    }

    public void removeAlias(String alias, CommonCallback callback) {
        if (registered(callback)) {
            if (!aliases.remove(alias)) {
                callback.onFailed("ALIAS_NOT_BOUND", "alias " + alias + " is not bound to this device");
            } else {
                callback.onSuccess(alias);
            }
        }
    }

    public void turnOnPushChannel(CommonCallback callback) {
        if (registered(callback)) {
            pushChannelOn = true;
            callback.onSuccess("on");
        }
    }

    public void turnOffPushChannel(CommonCallback callback) {
        if (registered(callback)) {
            pushChannelOn = false;
            callback.onSuccess("off");
        }
    }

    private boolean registered(CommonCallback callback) {
        if (deviceId == null) {
            callback.onFailed("NOT_REGISTERED", "the device is not registered");
        }
        return deviceId != null;
    }
}
