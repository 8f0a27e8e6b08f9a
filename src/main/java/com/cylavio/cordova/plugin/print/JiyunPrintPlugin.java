/*
 * Turns four JavaScript actions into Android print jobs for Cordova. execute maps each action name
 * to a method that reads the JSON arguments, loads any image the layout needs, fixes A4 monochrome
 * attributes and hands a PrintDocumentAdapter to the PrintManager. The PrintManager then drives
 * the adapter's layout and write calls. The device-document action downloads its image from a URL
 * on Cordova's thread pool, while two other actions decode bundled images from the app's www
 * assets on the calling thread. Each method reports success once the print UI has been started,
 * and reports failures through the callback with the exception's message.
 */
package com.cylavio.cordova.plugin.print;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.print.PrintAttributes;
import android.print.PrintManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JiyunPrintPlugin extends CordovaPlugin {

    /**
     * Returning false tells Cordova the action is unknown; true only means the call was
     * dispatched, since each method answers through callbackContext itself.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("printPacking".equals(action)) {
            printPacking(args, callbackContext);
        } else if ("printDeviceDoc".equals(action)) {
            printDeviceDoc(args, callbackContext);
        } else if ("printPackingA4".equals(action)) {
            printPackingA4(args, callbackContext);
        } else if ("printAssignment".equals(action)) {
            printAssignment(args, callbackContext);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Blocking download decoded in memory; returns null on an IOException or when the data cannot
     * be decoded as an image, and disconnects in finally once a connection exists.
     */
    private Bitmap getBitmapFromURL(String url) {
        HttpURLConnection con = null;
        try {
            URL imageUrl = new URL(url);
            con = (HttpURLConnection) imageUrl.openConnection();
            con.setDoInput(true);
            con.connect();
            InputStream is = con.getInputStream();
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * The download would block the calling thread, so everything after argument reading and
     * service lookup runs on Cordova's thread pool.
     */
    private void printDeviceDoc(JSONArray args, final CallbackContext callbackContext) {
        try {
            // Only argument reading and service lookup fall inside this try. Inside the runnable
            // a failed download is reported through callbackContext; anything thrown is not.
            final String docUrl = args.getString(0);
            final Context applicationContext = cordova.getActivity().getApplicationContext();
            final PrintManager printManager = (PrintManager) cordova.getActivity().getSystemService(Context.PRINT_SERVICE);
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // A4 with no forced orientation, in monochrome.
                    PrintAttributes printAttrs = new PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                            .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                            .build();
                    Bitmap bitmap = getBitmapFromURL(docUrl);
                    // A null bitmap ends the request with an error naming the URL, before any
                    // print UI opens.
                    if (bitmap == null) {
                        callbackContext.error("Cannot read an image from " + docUrl);
                        return;
                    }
                    printManager.print("打印设备单", new DeviceDocPrintAdapter(bitmap, applicationContext), printAttrs);
                    // Sent right after print returns, so it signals that the dialog was started,
                    // not that the page printed.
                    callbackContext.success();
                }
            });
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }


    /**
     * Runs on the calling thread and loads no image; only the packing object is passed on.
     */
    private void printPacking(JSONArray args, CallbackContext callbackContext) {
        try {
            // Index 0 must be a JSON object, or getJSONObject throws and the catch reports it.
            JSONObject packing = args.getJSONObject(0);
            Context applicationContext = cordova.getActivity().getApplicationContext();
            PrintManager printManager = (PrintManager) cordova.getActivity().getSystemService(Context.PRINT_SERVICE);
            PrintAttributes printAttrs = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape())
                    .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                    .build();
            printManager.print("打印装箱单", new PackingPrintAdapter(packing, applicationContext), printAttrs);
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void printPackingA4(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONObject packing = args.getJSONObject(0);
            Activity activity = cordova.getActivity();
            Context applicationContext = activity.getApplicationContext();
            PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            // A missing asset throws IOException, which the catch below reports.
            InputStream packingImage = activity.getAssets().open("www/img/packing.jpg");
            Bitmap packingBitMap = BitmapFactory.decodeStream(packingImage); // 从assets目录读取图片
            // The bitmap already holds the decoded pixels, so the asset stream is closed before
            // printing starts.
            packingImage.close();
            PrintAttributes printAttrs = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape())
                    .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                    .build();
            printManager.print("打印装箱单", new PackingPrintA4Adapter(packing, packingBitMap, applicationContext), printAttrs);
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Expects the packing object at index 0 and the fleet object at index 1; the bundled image
     * becomes the top-right picture on the sheet.
     */
    private void printAssignment(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONObject packing = args.getJSONObject(0);
            JSONObject fleet = args.getJSONObject(1);
            Activity activity = cordova.getActivity();
            Context applicationContext = activity.getApplicationContext();
            PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            InputStream accountImage = activity.getAssets().open("www/img/wx-official-account.jpg");
            Bitmap accountBitMap = BitmapFactory.decodeStream(accountImage);
            accountImage.close();
            // Portrait matches the fixed coordinates AssignmentPrintAdapter draws at, which fit a
            // sheet 595 points wide.
            PrintAttributes printAttrs = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4.asPortrait())
                    .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                    .build();
            printManager.print("打印装箱单", new AssignmentPrintAdapter(packing, fleet, accountBitMap, applicationContext), printAttrs);
            callbackContext.success();
        } catch (Exception e) {
            // Catches any exception from argument reading, asset loading or starting the print
            // job.
            callbackContext.error(e.getMessage());
        }
    }

}
