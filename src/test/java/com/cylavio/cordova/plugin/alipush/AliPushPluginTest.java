/*
 * Tests the AliPush plugin through the page bridge. addAlias and removeAlias report their outcome
 * as a document event that the plugin loads as a javascript: URL, and a call without an alias
 * fails through its callback. Notification broadcasts reach the page's window.alipush callbacks
 * only while the push channel is on. lastLoadedUrl idles the main looper before reading, so
 * anything the plugin loads on it is already in place.
 */
package com.cylavio.cordova.plugin.alipush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.cylavio.app.StartedApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AliPushPluginTest {
    private static final String PAGE = "file:///android_asset/www/index.html";
    /**
     * Each test gets a new instance and so a freshly started app whose last loaded URL is the
     * launch page.
     */
    private final StartedApp app = new StartedApp();

    @Test
    public void addAliasFiresSuccessToThePage() throws Exception {
        app.exec("AliPush", "addAlias", "[\"driver-7\"]");
        assertEquals("javascript:cordova.fireDocumentEvent('alipush.addAliasCallback',{\"success\":true})",
                app.lastLoadedUrl());
    }

    @Test
    public void removeAliasSucceedsOnceForABoundAliasThenFails() throws Exception {
        app.exec("AliPush", "addAlias", "[\"driver-8\"]");
        // The first removal finds the alias bound by the line above, so CloudPushService reports
        // success.
        app.exec("AliPush", "removeAlias", "[\"driver-8\"]");
        assertEquals("javascript:cordova.fireDocumentEvent('alipush.removeAliasCallback',{\"success\":true})",
                app.lastLoadedUrl());

        // The alias was removed from the set above, so this removal fails with ALIAS_NOT_BOUND.
        app.exec("AliPush", "removeAlias", "[\"driver-8\"]");
        assertTrue(app.lastLoadedUrl().startsWith("javascript:cordova.fireDocumentEvent("
                + "'alipush.removeAliasCallback',{\"success\":false,\"errorCode\":\"ALIAS_NOT_BOUND\",\"errorMessage\":"));
    }

    @Test
    public void addAliasWithoutArgumentGivesTheCallbackError() throws Exception {
        String callbackId = app.exec("AliPush", "addAlias", "[]");
        // With an empty argument array the plugin answers through the callback with an error
        // string, not through a document event.
        assertTrue(app.awaitMessages(callbackId).contains("F09 " + callbackId + " s"));
    }

    @Test
    public void receivedNotificationsReachThePageOnlyWhileTheChannelIsOn() throws Exception {
        app.exec("AliPush", "turnOffPushChannel", "[]");
        notify(MessageReceiver.ACTION_NOTIFICATION_RECEIVED);
        // With the channel off, MessageReceiver.onReceive returns before dispatching, so nothing
        // new is loaded and the launch page stays last.
        assertEquals(PAGE, app.lastLoadedUrl());

        app.exec("AliPush", "turnOnPushChannel", "[]");
        notify(MessageReceiver.ACTION_NOTIFICATION_RECEIVED);
        // title comes from EXTRA_TITLE, alert from EXTRA_SUMMARY, and extras from the EXTRA_MAP
        // bundle.
        assertEquals("javascript:window.alipush.receiveNotificationInAndroidCallback("
                + "{\"title\":\"Dispatch\",\"alert\":\"Container ready\",\"extras\":{\"waybillNo\":\"W42\"}});",
                app.lastLoadedUrl());
    }

    @Test
    public void openedNotificationReachesThePage() {
        notify(MessageReceiver.ACTION_NOTIFICATION_OPENED);
        assertEquals("javascript:window.alipush.openNotificationInAndroidCallback("
                + "{\"title\":\"Dispatch\",\"alert\":\"Container ready\",\"extras\":{\"waybillNo\":\"W42\"}});",
                app.lastLoadedUrl());
    }

    private void notify(String action) {
        Bundle extras = new Bundle();
        extras.putString("waybillNo", "W42");
        // setPackage limits the broadcast to the app's own package, where AliPushMessageReceiver
        // is registered in the manifest.
        app.activity.sendBroadcast(new Intent(action).setPackage(app.activity.getPackageName())
                .putExtra(MessageReceiver.EXTRA_TITLE, "Dispatch")
                .putExtra(MessageReceiver.EXTRA_SUMMARY, "Container ready")
                .putExtra(MessageReceiver.EXTRA_MAP, extras));
    }
}
