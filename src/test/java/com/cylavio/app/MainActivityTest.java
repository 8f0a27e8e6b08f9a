/*
 * Starts the app under Robolectric and checks how it starts: the manifest's application class is
 * in use, push registration has run, the launch page is loaded, and each of the page's four
 * service names resolves to its plugin class.
 */
package com.cylavio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.cylavio.cordova.plugin.alipay.AliPayPlugin;
import com.cylavio.cordova.plugin.alipush.AliPushPlugin;
import com.cylavio.cordova.plugin.alipush.MainApplication;
import com.cylavio.cordova.plugin.print.JiyunPrintPlugin;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xu.li.cordova.wechat.Wechat;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithPushRegisteredAndLoadsThePageWithItsPlugins() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        // CloudPushService has a device id only after register, so a non-null id shows that
        // registration ran during start-up.
        assertNotNull(PushServiceFactory.getCloudPushService().getDeviceId());

        StartedApp app = new StartedApp();
        // This is the launch page from the configuration, as the web view was asked to load it.
        assertEquals("file:///android_asset/www/index.html", app.lastLoadedUrl());
        PluginManager plugins = app.cordovaWebView.getPluginManager();
        assertTrue(plugins.getPlugin("AliPay") instanceof AliPayPlugin);
        assertTrue(plugins.getPlugin("AliPush") instanceof AliPushPlugin);
        assertTrue(plugins.getPlugin("JiyunPrint") instanceof JiyunPrintPlugin);
        assertTrue(plugins.getPlugin("Wechat") instanceof Wechat);
    }
}
