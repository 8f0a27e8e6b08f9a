/*
 * Renders one packing record, given as JSON, into a single-page PDF for the Android print
 * framework. A supplied bitmap is drawn as the page background, and the record's fields are placed
 * as text at fixed positions on top of it. The framework calls onLayout, which fixes the print
 * attributes, builds a fresh PrintedPdfDocument and reports one page, and then onWrite, which
 * draws the page, writes it to the destination and closes the document. The document field is the
 * state the two calls share: layout creates it, write closes and nulls it, and a write with no
 * layout in between rebuilds it from the saved attributes.
 */
package com.cylavio.cordova.plugin.print;

import android.content.Context;
import android.graphics.Bitmap;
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

public class PackingPrintA4Adapter extends PrintDocumentAdapter {
    // 装箱单
    private JSONObject packing;

    /**
     * Stretched over one fixed drawing rectangle before any text is drawn, so every field appears
     * on top of it.
     */
    private Bitmap packingBitMap;
    private Context context;
    /**
     * Created in onLayout or onWrite, then closed and set to null by onWrite, both when it is
     * cancelled and after its drawing block, so each document serves a single write.
     */
    private PrintedPdfDocument printedPdfDocument;
    /**
     * Kept from the last layout so that onWrite can rebuild the document with the same media size
     * and resolution.
     */
    private PrintAttributes pdfPrintAttributes;

    PackingPrintA4Adapter(JSONObject packing, Bitmap packingBitMap, Context context) {
        this.packing = packing;
        this.context = context;
        this.packingBitMap = packingBitMap;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle bundle) {
        // Only resolution and media size are taken from the request; the minimum margins are set
        // to zero instead of the requested ones.
        pdfPrintAttributes = new PrintAttributes.Builder()
                .setResolution(newAttributes.getResolution())
                .setMediaSize(newAttributes.getMediaSize())
                .setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0))
                .build();

        // Each layout creates a new document that replaces, and closes, the previous one. onWrite
        // draws into the latest one and then closes it; a later write makes a new one.
        if (printedPdfDocument != null) {
            printedPdfDocument.close();
        }
        printedPdfDocument = new PrintedPdfDocument(context, pdfPrintAttributes);

        // The new document is built before the cancel check, so a cancelled layout still leaves
        // one open for a later layout or write to close.
        if (cancellationSignal.isCanceled()) {

            callback.onLayoutCancelled();

            return;

        }

        // A single page is always reported, and passing true marks the content as changed on every
        // layout call.
        callback.onLayoutFinished(new PrintDocumentInfo.Builder("jiyun_print")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(1)
                .build(), true);
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // Null here means an earlier write closed the document; it is rebuilt from the attributes
        // saved by the last layout.
        if (printedPdfDocument == null) {
            printedPdfDocument = new PrintedPdfDocument(context, pdfPrintAttributes);
        }

        // A cancelled write still closes and drops the document, so the next write starts from a
        // new one.
        if (cancellationSignal.isCanceled()) {

            callback.onWriteCancelled();
            printedPdfDocument.close();
            printedPdfDocument = null;
            return;
        }

        // Page index 0 is the only page. All coordinates below are in points measured from the
        // page's top-left corner, and they are not scaled to the chosen media size.
        PdfDocument.Page page = printedPdfDocument.startPage(0);
        Canvas canvas = page.getCanvas();

        Paint paint = new Paint();

        paint.setColor(Color.BLACK);

        // Size 12 is the default for every field; drawTextInRect copies both the color and the
        // size from this paint.
        paint.setTextSize(12);

        try {

            // On a page of 842 by 595 points (landscape A4) this leaves a 10-point border on each
            // side, since 842 − 832 = 10 and 595 − 585 = 10; any other media size gets the same
            // fixed rectangle.
            RectF dstRectF = new RectF(10, 10, 832, 585);

            // 1. 绘制图片
            // drawBitmpa参数
            // 1.bitmap，要绘制的图片
            // 2.src，要绘制的图片的大小，有的时候只想绘制图片的一半，是通过这个参数来设置的，若为null，则表示绘制整个图片
            // 3.dst，图片所要绘制的区域，如果图片的大小与RectF设置的大小不一样，那么会拉伸改变已适应RectF
            // 4.paint，绘制的画笔
            canvas.drawBitmap(packingBitMap, null, dstRectF, null);

            // getJSONObject throws when "lading" is missing or not an object, which skips all
            // drawing and reports the write as failed.
            JSONObject lading = packing.getJSONObject("lading");

            // optString gives an empty string for an absent key, so a missing field prints as a
            // blank rather than failing the write.
            drawText(canvas, packing.optString("tmpC"), 115, 60, paint);
            drawText(canvas, packing.optString("tmpF"), 160, 60, paint);
            drawText(canvas, packing.optString("level"), 35, 102, paint);
            drawText(canvas, packing.optString("imdgPage"), 80, 102, paint);
            drawText(canvas, packing.optString("unNo"), 125, 102, paint);
            drawText(canvas, packing.optString("flashPoint"), 175, 102, paint);

            RectF vesselNameRect = new RectF(35, 130, 210, 175);
            // Vessel and voyage are joined with a slash and wrapped inside a box 175 points wide;
            // if both are absent, the box shows only "/".
            drawTextInRect(String.format("%s/%s", lading.optString("vesselName"), lading.optString("voyNo")), vesselNameRect, canvas, paint);

            drawText(canvas, lading.optString("loadingPort"), 245, 150, paint);
            drawText(canvas, lading.optString("dischargePort"), 355, 150, paint);
            drawText(canvas, packing.optString("deliveryPlace"), 425, 150, paint);
            drawText(canvas, packing.optString("containerNo"), 35, 195, paint);
            drawText(canvas, packing.optString("sealNo"), 35, 245, paint);
            drawText(canvas, String.format("%s %s", packing.optString("containerSize"), packing.optString("containerType")), 35, 365, paint);

            String packerInfo = packing.optString("packerInfo");

            if (packerInfo != null) {
                RectF packerInfoRect = new RectF(35, 405, 210, 475);
                drawTextInRect(packerInfo, packerInfoRect, canvas, paint);
            }

            drawText(canvas, packing.optString("packerPhone"), 75, 465, paint);
            drawText(canvas, packing.optString("packingDate"), 35, 505, paint);
            drawText(canvas, packing.optString("packedBy"), 35, 560, paint);

            // The plate number is drawn at size 10, and the size goes straight back to 12 because
            // later calls and drawTextInRect reuse this paint.
            paint.setTextSize(10);
            drawText(canvas, packing.optString("plateNumber"), 222, 515, paint);
            paint.setTextSize(12);

            // Counts go through the int overload, so a zero or absent total prints blank. Weights
            // and measures go through the double overload, where an absent value prints blank but
            // 0 prints as "0.0".
            drawText(canvas, packing.optInt("totalPackages"), 355, 515, paint);
            drawText(canvas, packing.optDouble("totalCargoWeight"), 435, 515, paint);
            drawText(canvas, packing.optDouble("totalMeas"), 505, 515, paint);

            drawText(canvas, packing.optString("receivedByTerminals"), 245, 560, paint);
            drawText(canvas, packing.optDouble("ctTareWeight"), 435, 560, paint);
            drawText(canvas, packing.optDouble("ctTotalWeight"), 505, 560, paint);

            drawText(canvas, String.format("港  区：%s", lading.optString("port")), 560, 410, paint);
            drawText(canvas, String.format("营运人：%s", lading.optString("operator")), 690, 410, paint);

            drawText(canvas, String.format("开港时间：%s", lading.optString("portOpen")), 560, 430, paint);
            drawText(canvas, String.format("截港时间：%s", lading.optString("portClose")), 560, 450, paint);

            // Only the width of this box bounds the remarks; lines that wrap past its bottom at y
            // = 570 are still drawn below it.
            RectF remarks = new RectF(560, 490, 820, 570);

            drawTextInRect(packing.optString("remarks"), remarks, canvas, paint);

            // Unlike the optional fields, "packingExts" is required: an absent key throws and
            // fails the write.
            JSONArray exts = packing.getJSONArray("packingExts");

            if (exts != null) {
                for (int j = 0; j < exts.length(); j++) {
                    JSONObject item = exts.getJSONObject(j);
                    String ladingCode = item.optString("ladingCode");
                    // Each entry is one row, 20 points below the previous one, starting at y =
                    // 230: entry 0 lands at 230 and entry 3 at 290.
                    float startY = j * 20 + 230;

                    drawText(canvas, ladingCode, 222, startY, paint);

                    drawText(canvas, item.optInt("packagesPacking"), 365, startY, paint);
                    drawText(canvas, item.optDouble("grossWeight"), 410, startY, paint);
                    drawText(canvas, item.optDouble("measurements"), 510, startY, paint);

                    drawText(canvas, item.optString("descGoods"), 590, startY, paint);
                    drawText(canvas, item.optString("marksNumbers"), 755, startY, paint);
                }
            }

            printedPdfDocument.finishPage(page);
            printedPdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));

        } catch (IOException ex) {
            callback.onWriteFailed(ex.getMessage());
            return;

        } catch (JSONException ex) {
            callback.onWriteFailed(ex.getMessage());
            return;

        } finally {

            // Runs on success and on both caught failures, so the document is closed and nulled
            // before the method returns, and a later write rebuilds it.
            printedPdfDocument.close();
            printedPdfDocument = null;
        }

        // Reached only on success; it reports the whole document whatever page ranges were
        // requested, which matches the single page declared in onLayout.
        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
    }

    /**
     * A Java null and the text "null" in any letter case are drawn as empty strings, so a field
     * holding that word prints blank.
     */
    private void drawText(Canvas canvas, String str, float x, float y, Paint paint) {
        str = str == null || "null".equalsIgnoreCase(str) ? "" : str;
        canvas.drawText(str, x, y, paint);
    }

    /**
     * Zero maps to a blank, so 0 and a missing int field look the same; 7 prints as "7".
     */
    private void drawText(Canvas canvas, int num, float x, float y, Paint paint) {
        String str = num != 0 ? String.valueOf(num) : "";
        canvas.drawText(str, x, y, paint);
    }

    /**
     * NaN, which optDouble returns for a missing or non-numeric value, prints blank; otherwise
     * Java's default form is used, so 1500 prints as "1500.0".
     */
    private void drawText(Canvas canvas, double num, float x, float y, Paint paint) {
        String str = Double.isNaN(num) ? "" : String.valueOf(num);
        canvas.drawText(str, x, y, paint);
    }

    /**
     * Wraps the text with StaticLayout at the box's width, left-aligned with normal line spacing,
     * and draws it from the box's top-left corner. save and restore undo the translate, so later
     * absolute coordinates are unaffected.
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
