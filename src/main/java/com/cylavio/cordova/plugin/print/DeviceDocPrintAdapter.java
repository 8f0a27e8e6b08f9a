package com.cylavio.cordova.plugin.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Prints one bitmap centred on a single page, shrinking it when it would not fit.
 */
public class DeviceDocPrintAdapter extends PrintDocumentAdapter {

    private Context context;
    private PrintedPdfDocument printedPdfDocument;
    private PrintAttributes pdfPrintAttrs;
    private Bitmap bitmap;

    DeviceDocPrintAdapter(Bitmap bitmap, Context context) {
        this.bitmap = bitmap;
        this.context = context;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        // Create a new PdfDocument with the requested page attributes, closing the previous one
        pdfPrintAttrs = new PrintAttributes.Builder()
                .setResolution(newAttributes.getResolution())
                .setMediaSize(newAttributes.getMediaSize())
                .setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0))
                .build();

        if (printedPdfDocument != null) {
            printedPdfDocument.close();
        }
        printedPdfDocument = new PrintedPdfDocument(context, pdfPrintAttrs);

        // Track CancellationSignal is set or not
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        PrintDocumentInfo pdi = new PrintDocumentInfo.Builder("jiyun_print")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_UNKNOWN)
                .setPageCount(1)
                .build();
        // Report the layout as changed
        callback.onLayoutFinished(pdi, true);
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor fileDescriptor, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        if (printedPdfDocument == null) {
            printedPdfDocument = new PrintedPdfDocument(context, pdfPrintAttrs);
        }
        // The document is created per layout pass, or above when a write has none, so it is
        // closed on cancel as well.
        if (cancellationSignal.isCanceled()) {
            callback.onWriteCancelled();
            printedPdfDocument.close();
            printedPdfDocument = null;
            return;
        }
        final PdfDocument.Page page = printedPdfDocument.startPage(0);
        // Actual PDF write operation
        drawCenter(page.getCanvas(), bitmap, 72);

        // Finish the page
        printedPdfDocument.finishPage(page);

        // Write PDF content to output stream
        try {
            printedPdfDocument.writeTo(new FileOutputStream(fileDescriptor.getFileDescriptor()));
        } catch (IOException ioe) {
            callback.onWriteFailed(ioe.getMessage());
            return;
        } finally {
            printedPdfDocument.close();
            printedPdfDocument = null;
        }
        //All the requested pages are written by return PageRange[] pageRanges
        callback.onWriteFinished(pageRanges);
    }

    private void drawCenter(Canvas canvas, Bitmap bitmap, float ratio) {
        RectF canvasRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        float destWidth = canvasRect.width();
        float destHeight = canvasRect.height();
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();

        //convert the bitmap size from pixels of this display to inches
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // One inch in COMPLEX_UNIT_IN is the display's xdpi, used for both width and height, so
        // the aspect ratio is kept. Example: 800 px at xdpi 320 is 2.5 inches, then 180 points
        // after the ratio of 72.
        float unitSrcWidth = srcWidth / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 1, dm);
        float unitSrcHeight = srcHeight / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 1, dm);

        float resultWidth = unitSrcWidth * ratio;
        float resultHeight = unitSrcHeight * ratio;

        //shrink to fit the page
        float actualScale = 1;
        float widthScale = destWidth / resultWidth;
        float heightScale = destHeight / resultHeight;
        // The smaller scale is used so both sides fit with the aspect ratio kept. Scaling never
        // goes above 1, so a small image is not enlarged.
        if (widthScale < 1 || heightScale < 1) actualScale = widthScale < heightScale ? widthScale : heightScale;
        resultWidth *= actualScale;
        resultHeight *= actualScale;

        //align center
        float originX = canvasRect.left + (destWidth - resultWidth) / 2;
        float originY = canvasRect.top + (destHeight - resultHeight) / 2;
        // The int casts truncate, so edges may shift by up to one point.
        int left = (int) (originX);
        int top = (int) (originY);
        int right = (int) (originX + resultWidth);
        int bottom = (int) (originY + resultHeight);
        Rect dst = new Rect(left, top, right, bottom);
        canvas.drawBitmap(bitmap, null, dst, null);
    }
}
