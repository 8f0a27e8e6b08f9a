/*
 * Bridges the Alibaba cloud push service to the web layer: JS actions add or remove a device alias
 * and switch the push channel on or off, and notification events are pushed back into the page as
 * JavaScript. The Cordova callback is used only for bad arguments; alias outcomes arrive as
 * document events and notifications as calls on window.alipush. The static instance and activity,
 * set by the constructor and initialize, let the static transmit methods reach the web view
 * without a plugin reference, so those methods only work once a plugin has been built and
 * initialized.
 */
package com.cylavio.cordova.plugin.alipush;

import android.app.Activity;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AliPushPlugin extends CordovaPlugin {

    /**
     * Set to the most recently constructed plugin; the static transmit methods and all alias
     * callbacks load their JavaScript into this instance's web view.
     */
    private static AliPushPlugin instance;
    /**
     * Captured in initialize and used by the transmit methods to reach the UI thread; those
     * methods check only instance, so initialize must have run before they are called.
     */
    private static Activity cordovaActivity;
    private CloudPushService pushService;

    public AliPushPlugin() {
        super();
        instance = this;
        // Relies on PushServiceFactory.init having run first, which MainApplication.onCreate does
        // at app start.
        pushService = PushServiceFactory.getCloudPushService();
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        cordovaActivity = cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray args,
            CallbackContext callbackContext) {
        // Unknown actions return false, so Cordova reports them as invalid. The push-channel
        // actions never invoke callbackContext.
        if ("addAlias".equals(action))
            this.addAlias(args, callbackContext);
        else if ("turnOffPushChannel".equals(action))
            this.turnOffPushChannel();
        else if ("turnOnPushChannel".equals(action))
            this.turnOnPushChannel();
        else if ("removeAlias".equals(action))
            this.removeAlias(args, callbackContext);
        else
            return false;

        return true;
    }

    /**
     * Both callbacks are empty, so the outcome is discarded and the page is told nothing, neither
     * through the callback context nor by an event.
     */
    private void turnOnPushChannel() {
        pushService.turnOnPushChannel(new CommonCallback() {
            @Override
            public void onSuccess(String response) {

            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {

            }
        });
    }

    /**
     * Same as turnOnPushChannel: success or failure is silently dropped.
     */
    private void turnOffPushChannel() {
        pushService.turnOffPushChannel(new CommonCallback() {
            @Override
            public void onSuccess(String response) {

            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {

            }
        });
    }

    /**
     * Reads the alias from args[0] and reports the SDK result as the document event
     * alipush.addAliasCallback, carrying {"success":true} on success or success false with
     * errorCode and errorMessage on failure; callbackContext is used only when args[0] cannot be
     * read.
     */
    private void addAlias(final JSONArray args, final CallbackContext callbackContext) {
        final JSONObject result = new JSONObject();
        try {
            final String alias = args.getString(0);
            pushService.addAlias(alias, new CommonCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        result.put("success", true);
                    } catch (JSONException e) {
                    }
                    // The JSON text is spliced in as a literal argument, e.g.
                    // cordova.fireDocumentEvent('alipush.addAliasCallback',{"success":true}).
                    final String jsEvent = String.format("cordova.fireDocumentEvent('alipush.addAliasCallback',%s)",
                            result.toString());
                    // WebView calls belong on the UI thread, so the script is posted there rather
                    // than run on whatever thread delivered the SDK callback.
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            instance.webView.loadUrl("javascript:" + jsEvent);
                        }
                    });
                }

                @Override
                public void onFailed(String errorCode, String errorMessage) {
                    try {
                        result.put("success", false);
                        result.put("errorCode", errorCode);
                        result.put("errorMessage", errorMessage);
                    } catch (JSONException e) {
                    }
                    final String jsEvent = String.format("cordova.fireDocumentEvent('alipush.addAliasCallback',%s)",
                            result.toString());
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            instance.webView.loadUrl("javascript:" + jsEvent);
                        }
                    });
                }
            });
        } catch (JSONException e) {
            // Reached when args holds no usable element 0; no alias request is sent.
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Mirrors addAlias, but the outcome is fired as alipush.removeAliasCallback.
     */
    private void removeAlias(JSONArray args, final CallbackContext callbackContext) {
        final JSONObject result = new JSONObject();
        try {
            String alias = args.getString(0);
            pushService.removeAlias(alias, new CommonCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        result.put("success", true);
                    } catch (JSONException e) {
                    }
                    final String jsEvent = String.format("cordova.fireDocumentEvent('alipush.removeAliasCallback',%s)",
                            result.toString());
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            instance.webView.loadUrl("javascript:" + jsEvent);
                        }
                    });
                }

                @Override
                public void onFailed(String errorCode, String errorMessage) {
                    try {
                        result.put("success", false);
                        result.put("errorCode", errorCode);
                        result.put("errorMessage", errorMessage);
                    } catch (JSONException e) {
                    }
                    final String jsEvent = String.format("cordova.fireDocumentEvent('alipush.removeAliasCallback',%s)",
                            result.toString());
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            instance.webView.loadUrl("javascript:" + jsEvent);
                        }
                    });
                }
            });
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Packs the notification into one object, e.g. title "Hi", alert "New order" and extras {id=7}
     * give {"title":"Hi","alert":"New order","extras":{"id":"7"}}; a JSON error is only logged and
     * the partly filled object is still returned.
     */
    private static JSONObject getNotificationObject(String title, String alert, Map<String, String> extras) {
        JSONObject notificationObject = new JSONObject();
        try {
            notificationObject.put("title", title);
            notificationObject.put("alert", alert);
            notificationObject.put("extras", new JSONObject(extras));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return notificationObject;
    }

    /**
     * Calls window.alipush.openNotificationInAndroidCallback in the page with the notification
     * object; when no plugin has been constructed the notification is dropped without notice.
     */
    static void transmitNotificationOpen(String title, String alert, Map<String, String> extras) {
        if (instance == null) {
            return;
        }

        // call javascript
        final String js = String.format("window.alipush.openNotificationInAndroidCallback(%s);",
                getNotificationObject(title, alert, extras).toString());
        cordovaActivity.runOnUiThread(new Runnable() {
            public void run() {
                instance.webView.loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * Same path as transmitNotificationOpen but calls receiveNotificationInAndroidCallback.
     */
    static void transmitNotificationReceive(String title, String alert, Map<String, String> extras) {
        if (instance == null) {
            return;
        }

        // call javascript
        final String js = String.format("window.alipush.receiveNotificationInAndroidCallback(%s);",
                getNotificationObject(title, alert, extras).toString());
        cordovaActivity.runOnUiThread(new Runnable() {
            public void run() {
                instance.webView.loadUrl("javascript:" + js);
            }
        });
    }

}
