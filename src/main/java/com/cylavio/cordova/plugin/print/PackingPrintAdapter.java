/*
 * Renders one packing record, given as JSON, as text only on a single PDF page for the Android
 * print framework, placing each field at a fixed position with no background image. onLayout saves
 * the requested resolution and media size, replaces the PrintedPdfDocument and reports one page.
 * onWrite draws into that document, writes it to the destination and closes it. The two calls
 * share the document and the saved attributes: after a write the document is null, and a following
 * write with no new layout rebuilds it. The drawText overloads and drawTextInRect print missing
 * values as blanks.
 */
package com.cylavio.cordova.plugin.print;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackingPrintAdapter extends PrintDocumentAdapter {
    // 装箱单
    private JSONObject packing;
    private Context context;
    /**
     * Closed and set to null by onWrite, both on cancel and after its drawing block, so it serves
     * one write only.
     */
    private PrintedPdfDocument printedPdfDocument;
    /**
     * Set by each layout and reused by onWrite when it has to rebuild the document.
     */
    private PrintAttributes pdfPrintAttributes;

    PackingPrintAdapter(JSONObject packing, Context context){
        this.packing = packing;
        this.context = context;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle bundle) {
        // The requested minimum margins are replaced by zero; only resolution and media size are
        // kept.
        pdfPrintAttributes = new PrintAttributes.Builder()
                .setResolution(newAttributes.getResolution())
                .setMediaSize(newAttributes.getMediaSize())
                .setMinMargins(new PrintAttributes.Margins(0,0,0,0))
                .build();

        // Replaced, and the old one closed, on every layout. Each write closes it, and a write
        // with no layout since then makes a new one from the same attributes.
        if (printedPdfDocument != null) {
            printedPdfDocument.close();
        }
        printedPdfDocument= new PrintedPdfDocument(context,pdfPrintAttributes);

        // Cancellation is checked after the new document exists, so a cancelled layout leaves it
        // open until the next layout or write closes it.
        if (cancellationSignal.isCanceled()) {

            callback.onLayoutCancelled();

            return;

        }

        // The count is fixed at one page, and true reports the content as changed on every layout.
        callback.onLayoutFinished(new PrintDocumentInfo.Builder("jiyun_print")

                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)

                .setPageCount(1)

                .build(), true);
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // Null here means an earlier write closed the document; the attributes from the last
        // layout are reused.
        if (printedPdfDocument == null) {
            printedPdfDocument = new PrintedPdfDocument(context, pdfPrintAttributes);
        }

        // Closing on cancel keeps a half-used document from reaching the next write.
        if (cancellationSignal.isCanceled()) {

            callback.onWriteCancelled();
            printedPdfDocument.close();
            printedPdfDocument = null;
            return;
        }

        // Everything is drawn on page 0 using fixed point coordinates measured from the top-left
        // corner, whatever the media size.
        PdfDocument.Page page = printedPdfDocument.startPage(0);
        Canvas canvas = page.getCanvas();

        Paint paint = new Paint();

        paint.setColor(Color.BLACK);

        // Default size is 12; drawTextInRect copies the color and size from this paint.
        paint.setTextSize(12);

        try {

            // A missing or non-object "lading" throws here, which skips all drawing and reports a
            // failed write.
            JSONObject lading = packing.getJSONObject("lading");

            // optString returns "" for absent keys, so optional fields never stop the write.
            drawText(canvas ,packing.optString("tmpC"), 115, 40, paint);
            drawText(canvas ,packing.optString("tmpF"), 160, 40, paint);
            drawText(canvas ,packing.optString("level"), 25, 82, paint);
            drawText(canvas ,packing.optString("imdgPage"), 70, 82, paint);
            drawText(canvas ,packing.optString("unNo"), 125, 82, paint);
            drawText(canvas ,packing.optString("flashPoint"), 175, 82, paint);

            RectF vesselNameRect = new RectF(25, 110, 200, 155);
            // If vessel name and voyage are both absent, the wrapped box prints "/" alone.
            drawTextInRect(String.format("%s/%s",lading.optString("vesselName"), lading.optString("voyNo")), vesselNameRect, canvas, paint);

            drawText(canvas ,lading.optString("loadingPort"), 245, 135, paint);
            drawText(canvas ,lading.optString("dischargePort"), 355, 135, paint);
            drawText(canvas ,packing.optString("deliveryPlace"), 425, 135, paint);
            drawText(canvas ,packing.optString("containerNo"), 25, 180, paint);
            drawText(canvas ,packing.optString("sealNo"), 25, 230, paint);
            drawText(canvas ,String.format("%s %s", packing.optString("containerSize"), packing.optString("containerType")), 25, 355, paint);

            String packerInfo = packing.optString("packerInfo");

            if (packerInfo != null) {
                RectF packerInfoRect = new RectF(25, 405, 210, 475);
                drawTextInRect(packerInfo, packerInfoRect, canvas, paint);
            }

            drawText(canvas ,packing.optString("packerPhone"), 55, 465, paint);
            drawText(canvas ,packing.optString("packingDate"), 25, 515, paint);
            drawText(canvas ,packing.optString("packedBy"), 25, 570, paint);

            // Reset to 12 right afterwards, since every later call and drawTextInRect read the
            // size from the same paint.
            paint.setTextSize(10);
            drawText(canvas ,packing.optString("plateNumber"), 217, 515, paint);
            paint.setTextSize(12);

            // Through the int overload a total of 0 prints blank; through the double overload an
            // absent weight prints blank but 0 prints "0.0".
            drawText(canvas ,packing.optInt("totalPackages"), 355, 515, paint);
            drawText(canvas ,packing.optDouble("totalCargoWeight"), 435, 515, paint);
            drawText(canvas ,packing.optDouble("totalMeas"), 505, 515, paint);

            drawText(canvas ,packing.optString("receivedByTerminals"), 245, 570, paint);
            drawText(canvas ,packing.optDouble("ctTareWeight"), 435, 570, paint);
            drawText(canvas ,packing.optDouble("ctTotalWeight"), 505, 570, paint);

            drawText(canvas ,String.format("港  区：%s", lading.optString("port")), 580, 410, paint);
            drawText(canvas ,String.format("营运人：%s", lading.optString("operator")), 690, 410, paint);

            drawText(canvas ,String.format("开港时间：%s", lading.optString("portOpen")), 580, 430, paint);
            drawText(canvas ,String.format("截港时间：%s", lading.optString("portClose")), 580, 450, paint);

            // The remarks box limits width only; text that wraps past y = 570 keeps going down the
            // page.
            RectF remarks = new RectF(580, 490, 840, 570);

            drawTextInRect(packing.optString("remarks"), remarks, canvas, paint);

            // Required, like "lading": an absent key throws and fails the write.
            JSONArray exts = packing.getJSONArray("packingExts");

            if (exts != null) {
                for (int j = 0; j < exts.length(); j++) {
                    JSONObject item = exts.getJSONObject(j);
                    String ladingCode = item.optString("ladingCode");
                    // Rows are 20 points apart from y = 230: the second entry lands at 250 and the
                    // fifth at 310.
                    float startY = j * 20 + 230;

                    drawText(canvas ,ladingCode, 217, startY, paint);

                    drawText(canvas ,item.optInt("packagesPacking"), 365, startY, paint);
                    drawText(canvas ,item.optDouble("grossWeight"), 430, startY, paint);
                    drawText(canvas ,item.optDouble("measurements"), 510, startY, paint);

                    drawText(canvas ,item.optString("descGoods"), 590, startY, paint);
                    drawText(canvas ,item.optString("marksNumbers"), 775, startY, paint);
                }
            }

            printedPdfDocument.finishPage(page);
            printedPdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));

        }  catch (IOException ex) {
            callback.onWriteFailed(ex.getMessage());
            return;

        } catch (JSONException ex) {
            callback.onWriteFailed(ex.getMessage());
            return;

        } finally {

            // Runs on success and on both caught failures, so a following write rebuilds the
            // document from the saved attributes.
            printedPdfDocument.close();
            printedPdfDocument = null;
        }

        // Reached only on success; it reports the whole document whatever ranges were requested.
        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
    }

    /**
     * A null and the text "null" in any letter case both become an empty string.
     */
    private void drawText(Canvas canvas, String str, float x, float y, Paint paint) {
        str = str == null || "null".equalsIgnoreCase(str) ? "" : str;
        canvas.drawText(str, x, y, paint);
    }

    /**
     * 0 prints nothing; 42 prints "42".
     */
    private void drawText(Canvas canvas, int num, float x, float y, Paint paint) {
        String str = num != 0 ? String.valueOf(num) : "";
        canvas.drawText(str, x, y, paint);
    }

    /**
     * Blank for NaN, which optDouble returns for a missing value; 2.5 prints "2.5" and 3 prints
     * "3.0".
     */
    private void drawText(Canvas canvas, double num, float x, float y, Paint paint) {
        String str = Double.isNaN(num) ? "" : String.valueOf(num);
        canvas.drawText(str, x, y, paint);
    }

    /**
     * StaticLayout wraps the text to the box width with left alignment and single spacing, drawn
     * from the box's corner. restore removes the translate so later absolute positions stay
     * correct.
     */
    private void drawTextInRect(String s, RectF textRectF, Canvas canvas, Paint paint) {
        s = s == null || "null".equalsIgnoreCase(s) ? "" : s;

        TextPaint textPaint = new TextPaint();
        textPaint.setColor(paint.getColor());
        textPaint.setTextSize(paint.getTextSize());

        StaticLayout staticLayout = new StaticLayout(s, textPaint, (int) textRectF.width(),
                Layout.Alignment.ALIGN_NORMAL, 1f, 1f, false);
        canvas.save();
        canvas.translate(textRectF.left, textRectF.top);
        staticLayout.draw(canvas);
        canvas.restore();
    }
}
