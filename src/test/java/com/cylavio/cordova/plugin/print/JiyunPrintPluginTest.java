/*
 * Runs the print plugin's actions from the page and checks the printed pages as images. print()
 * starts an action, waits for ShadowPrintManager to keep the finished job as a file named after
 * the job, and decodes it. ShadowPdfDocument writes each page as a PNG the size of the page in
 * points. The tests check the page sizes and the pixels where a value is drawn, and compare them
 * with a run that leaves the value out. Native graphics mode makes Canvas drawing produce real
 * pixels.
 */
package com.cylavio.cordova.plugin.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

import com.cylavio.app.StartedApp;
import com.cylavio.stubs.ShadowPrintManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JiyunPrintPluginTest {
    /**
     * This is the job name the packing and assignment actions print under, so their file is found
     * as PRINTED/<job>.
     */
    private static final String PACKING_JOB = "打印装箱单";
    private final StartedApp app = new StartedApp();

    @Test
    public void printPackingDrawsItsValuesOnALandscapePage() throws Exception {
        // The page is 841 by 595, wider than tall, so it is landscape.
        Bitmap page = print(PACKING_JOB, "printPacking", "[" + packing(",\"containerNo\":\"ABCU1234567\"") + "]");
        assertEquals(841, page.getWidth());
        assertEquals(595, page.getHeight());
        // The container number is drawn in this box, so with the field present some pixel there is
        // dark, and without it none is.
        assertTrue(inked(page, 25, 168, 100, 182));
        assertFalse(inked(print(PACKING_JOB, "printPacking", "[" + packing("") + "]"), 25, 168, 100, 182));
    }

    @Test
    public void printPackingA4DrawsItsValuesOverTheBackground() throws Exception {
        Bitmap page = print(PACKING_JOB, "printPackingA4", "[" + packing(",\"containerNo\":\"ABCU1234567\"") + "]");
        assertEquals(841, page.getWidth());
        int background = page.getPixel(20, 20);
        // The background shows through in the top-left corner: strong red and blue below 230,
        // where a white page would have 255 in both.
        assertTrue(Color.red(background) > 200 && Color.blue(background) < 230);
        assertTrue(inked(page, 35, 183, 110, 197));
        assertFalse(inked(print(PACKING_JOB, "printPackingA4", "[" + packing("") + "]"), 35, 183, 110, 197));
    }

    @Test
    public void printAssignmentDrawsADispatchSheetWithTheAccountImage() throws Exception {
        String fleet = "{\"fleetName\":\"Jiyun\",\"fleetTel\":\"0574-1234\"}";
        // The second argument holds the fleet's details, and the waybill number is drawn in the
        // box checked below.
        Bitmap page = print(PACKING_JOB, "printAssignment", "[" + packing(",\"waybillNo\":\"W4242\"") + "," + fleet + "]");
        assertEquals(595, page.getWidth());
        assertEquals(841, page.getHeight());
        // This pixel falls inside the account image, which the test tells from white and black by
        // green being greater than red.
        int image = page.getPixel(530, 60);
        assertTrue(Color.green(image) > Color.red(image));
        assertTrue(inked(page, 85, 118, 130, 132));
        assertFalse(inked(print(PACKING_JOB, "printAssignment", "[" + packing("") + "," + fleet + "]"), 85, 118, 130, 132));
    }

    @Test
    public void printDeviceDocCentresTheDownloadedImageOnAnA4Page() throws Exception {
        // A 20 by 10 black PNG is served from a local HTTP server, and port 0 lets the system pick
        // a free port, which is read back for the URL.
        Bitmap image = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doc.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png.toByteArray());
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/doc.png";
            Bitmap page = print("打印设备单", "printDeviceDoc", "[\"" + url + "\"]");
            assertEquals(595, page.getWidth());
            // On the 595-wide page the centre is black, while the points at heights 200 and 640
            // stay white, so the image sits in the middle without filling the page's height.
            assertEquals(Color.BLACK, page.getPixel(297, 420));
            assertEquals(Color.WHITE, page.getPixel(297, 200));
            assertEquals(Color.WHITE, page.getPixel(297, 640));

            // The server has no handler for /missing.png and answers 404, so the download fails
            // and the page gets an error string.
            String callbackId = app.exec("JiyunPrint", "printDeviceDoc", "[\"" + url.replace("doc", "missing") + "\"]");
            assertTrue(app.awaitMessages(callbackId).contains("F09 " + callbackId + " s"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails, and a delay of 0
            // stops the server at once.
            server.stop(0);
        }
    }

    @Test
    public void aPackingWithoutLadingPrintsNothingAndMissingArgumentsGiveTheError() throws Exception {
        print(PACKING_JOB, "printPacking", "[" + packing("") + "]");
        app.exec("JiyunPrint", "printPacking", "[{\"containerNo\":\"ABCU1234567\",\"packingExts\":[]}]");
        // ShadowPrintManager deletes the job's file before each print and keeps a new one only
        // after a write finishes.
        assertFalse(new File(ShadowPrintManager.PRINTED, PACKING_JOB).exists());

        // An empty object lacks what printAssignment needs, so the callback gets an error with a
        // string payload.
        String callbackId = app.exec("JiyunPrint", "printAssignment", "[{}]");
        assertTrue(app.awaitMessages(callbackId).contains("F09 " + callbackId + " s"));
    }

    @Test
    public void eachAdapterWritesAgainAfterAWriteOrACancelWithoutANewLayout() throws Exception {
        JSONObject packing = new JSONObject(packing(""));
        Bitmap image = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
        CancellationSignal cancelled = new CancellationSignal();
        cancelled.cancel();
        // Each adapter gets one layout and then three writes: one normal, one with a signal
        // already cancelled, and one normal again.
        for (PrintDocumentAdapter adapter : new PrintDocumentAdapter[]{new PackingPrintAdapter(packing, app.activity),
                new PackingPrintA4Adapter(packing, image, app.activity),
                new AssignmentPrintAdapter(packing, new JSONObject(), image, app.activity),
                new DeviceDocPrintAdapter(image, app.activity)}) {
            // The callback overrides nothing, so the layout's result is ignored here, and the
            // previous attributes and extras are null.
            adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() { }, null);
            assertTrue(write(adapter, new CancellationSignal()));
            // A cancelled signal must stop the write before onWriteFinished is called, or before
            // the file holds a decodable image.
            assertFalse(write(adapter, cancelled));
            // After the cancel, a new write without a new layout must again produce a full page.
            assertTrue(write(adapter, new CancellationSignal()));
        }
    }

    private static boolean write(PrintDocumentAdapter adapter, CancellationSignal signal) throws Exception {
        File file = File.createTempFile("write", ".png");
        boolean[] finished = {false};
        // createTempFile has already made the file, so write-only mode is enough, and
        // try-with-resources closes the descriptor before the file is read back.
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY)) {
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, signal, new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] pages) {
                    finished[0] = true;
                }
            });
        }
        // true only when the adapter called onWriteFinished and the file decodes as an image,
        // since decodeFile returns null otherwise.
        return finished[0] && BitmapFactory.decodeFile(file.getPath()) != null;
    }

    /**
     * fields is spliced in before the closing brace, so it must begin with a comma:
     * packing(",\"waybillNo\":\"W4242\"") adds one field, and packing("") adds none.
     */
    private static String packing(String fields) {
        return "{\"lading\":{\"vesselName\":\"EVER GIVEN\",\"voyNo\":\"021E\"},\"packingExts\":[{\"ladingCode\":\"LD1\"}]"
                + fields + "}";
    }

    /** Prints through the page and returns the printed page, waiting for worker threads. */
    private Bitmap print(String job, String action, String args) throws Exception {
        File printed = new File(ShadowPrintManager.PRINTED, job);
        // Deleting first makes sure the file waited for below comes from this call.
        printed.delete();
        app.exec("JiyunPrint", action, args);
        // Polls every 20 ms for at most 500 rounds, about 10 seconds, and decodeFile then returns
        // null if no file appeared.
        for (int i = 0; i < 500 && !printed.exists(); i++) {
            Thread.sleep(20);
        }
        return BitmapFactory.decodeFile(printed.getPath());
    }

    private static boolean inked(Bitmap page, int left, int top, int right, int bottom) {
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                // The page is white with red at 255, so a red channel below 128 anywhere in the
                // half-open box counts as ink.
                if (Color.red(page.getPixel(x, y)) < 128) {
                    return true;
                }
            }
        }
        return false;
    }
}
