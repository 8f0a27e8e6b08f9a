/*
 * Renders a one-page dispatch sheet to PDF for the Android print framework, using a packing JSON
 * object, a fleet JSON object and a bitmap. onLayout fixes the page attributes with zero margins,
 * opens a fresh PrintedPdfDocument and reports a single page. onWrite draws the fields onto that
 * page at fixed point coordinates, writes the PDF to the given descriptor and closes the document.
 * The two callbacks share the document and attributes fields, so onWrite uses the attributes from
 * the latest onLayout. Missing text fields print blank through the drawText helpers, while a
 * missing lading object fails the write.
 */
package com.cylavio.cordova.plugin.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built by the plugin for each assignment print request and kept for the whole print session.
 */
public class AssignmentPrintAdapter extends PrintDocumentAdapter {
    private Context context;
    /**
     * Open document for the current layout pass; onLayout sets it, and onWrite resets it to null
     * when it ends or cancels.
     */
    private PrintedPdfDocument printedPdfDocument;
    /**
     * Attributes of the latest layout: the chosen media size and resolution with zero minimum
     * margins, so the page canvas spans the whole sheet.
     */
    private PrintAttributes pdfPrintAttrs;
    /**
     * Must contain a lading object; every other key is read optionally and prints blank when
     * absent.
     */
    private JSONObject packing;
    private JSONObject fleet;
    /**
     * Stretched into a 100-point square near the top-right corner of the page.
     */
    private Bitmap accountBitMap;

    AssignmentPrintAdapter(JSONObject packing, JSONObject fleet, Bitmap accountBitMap, Context context) {
        this.packing = packing;
        this.context = context;
        this.fleet = fleet;
        this.accountBitMap = accountBitMap;
    }

    /**
     * Runs on each change of print options; passing true to onLayoutFinished marks the layout as
     * changed, so the framework asks for a new write.
     */
    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        pdfPrintAttrs = new PrintAttributes.Builder()
                .setResolution(newAttributes.getResolution())
                .setMediaSize(newAttributes.getMediaSize())
                .setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0))
                .build();
        // A new document is built on every layout pass, closing the old one, and onWrite closes
        // and clears it. A write with no layout since then builds one from these attributes.
        if (printedPdfDocument != null) {
            printedPdfDocument.close();
        }
        printedPdfDocument = new PrintedPdfDocument(context, pdfPrintAttrs);
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        // The page count is fixed at 1 whatever media size is chosen.
        PrintDocumentInfo pdi = new PrintDocumentInfo.Builder("jiyun_print")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_UNKNOWN)
                .setPageCount(1)
                .build();
        callback.onLayoutFinished(pdi, true);
    }

    /**
     * Draws the whole sheet regardless of the requested page ranges, since the document only has
     * page 0.
     */
    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor fileDescriptor, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        if (printedPdfDocument == null) {
            printedPdfDocument = new PrintedPdfDocument(context, pdfPrintAttrs);
        }
        // On cancel the document is closed and cleared, so the next layout or write starts from a
        // new one.
        if (cancellationSignal.isCanceled()) {
            callback.onWriteCancelled();
            printedPdfDocument.close();
            printedPdfDocument = null;
            return;
        }
        PdfDocument.Page page = printedPdfDocument.startPage(0); //only 1 page
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);

        try {
            // x 480 to 580 and y 10 to 110 give a 100-point box; the null source rect draws the
            // whole bitmap scaled into it.
            RectF accountRect = new RectF(480, 10, 580, 110);
            canvas.drawBitmap(accountBitMap, null, accountRect, null);

            // getJSONObject throws when lading is missing or is not an object; that lands in the
            // JSONException branch after the bitmap is already drawn, and the write fails.
            JSONObject lading = packing.getJSONObject("lading");

            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(20f);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            // Centred at x 295, about the middle of an A4 portrait sheet 595 points wide; an
            // absent fleet name leaves only the fixed suffix.
            drawText(canvas, fleet.optString("fleetName") + "派车单", 295, 60, paint);

            paint.setTextSize(12f);
            paint.setTypeface(Typeface.DEFAULT);
            drawText(canvas, "联系电话：" + fleet.optString("fleetTel"), 295, 90, paint);

            // Grid below: labels at x 25, 225 and 420, each value 60 points to the right of its
            // label, with rows 20 points apart starting at y 130.
            paint.setTextAlign(Paint.Align.LEFT);
            drawText(canvas, "运单编号：", 25, 130, paint);
            drawText(canvas, packing.optString("waybillNo"), 85, 130, paint);

            drawText(canvas, "委派车辆：", 225, 130, paint);
            drawText(canvas, packing.optString("plateNumber"), 285, 130, paint);

            drawText(canvas, "做箱日期：", 420, 130, paint);
            drawText(canvas, packing.optString("packingDate"), 480, 130, paint);

            drawText(canvas, "提单号：", 25, 150, paint);
            drawText(canvas, lading.optString("ladingCode"), 85, 150, paint);

            drawText(canvas, "港区：", 225, 150, paint);
            drawText(canvas, lading.optString("port"), 285, 150, paint);

            drawText(canvas, "还箱堆场：", 420, 150, paint);
            drawText(canvas, packing.optString("yard"), 480, 150, paint);

            drawText(canvas, "箱号：", 25, 170, paint);
            drawText(canvas, packing.optString("containerNo"), 85, 170, paint);

            drawText(canvas, "箱型尺寸：", 225, 170, paint);
            // Size and type are joined by a multiplication sign, so when both are missing only
            // that sign prints.
            drawText(canvas, packing.optString("containerSize") + "×" + packing.optString("containerType"), 285, 170, paint);

            drawText(canvas, "箱重：", 420, 170, paint);
            // optDouble yields NaN for a missing or non-numeric key, which the double overload
            // prints blank; a weight of 12.5 prints as 12.5, and 20 prints as 20.0.
            drawText(canvas, packing.optDouble("ctTotalWeight"), 480, 170, paint);

            drawText(canvas, "拆箱门点：", 25, 190, paint);
            drawText(canvas, packing.optString("storePlace"), 85, 190, paint);

            drawText(canvas, "动检场地：", 25, 210, paint);
            drawText(canvas, packing.optString("guardianInspectionInfo"), 85, 210, paint);

            // Notices use 10-point text on an 18-point line pitch, running from y 230 down to 334.
            paint.setTextSize(10f);
            drawText(canvas, "作业须知：", 25, 230, paint);
            drawText(canvas, "1、进口提箱必须检查箱体是否完好无损，如发现坏箱请做好签署工作；", 25, 248, paint);
            drawText(canvas, "2、如做动检，请配合做好动检工作；", 25, 266, paint);
            // The long third notice wraps within 555 points of width from y 274, between the
            // second notice at 266 and the fourth at 316.
            RectF rect = new RectF(25, 274, 580, 308);
            drawTextInRect("3、拆箱完成后仔细查看箱体，坏污箱的，请客户做好签收工作；客户不签收的，及时联系调度人员；还箱前及时联系，否则不承担坏箱费用；", rect, canvas, paint);

            drawText(canvas, "4、迟到请提前联系调度人员；", 25, 316, paint);
            drawText(canvas, "5、运输完成，请及时将设备单送至办公室。", 25, 334, paint);

            //备注
            paint.setTextSize(12f);
            drawText(canvas, "备注信息：", 25, 354, paint);
            // Remarks wrap at 495 points wide from x 85; the box top at 342 places the first line
            // roughly level with the label's baseline at 354.
            RectF remarksRect = new RectF(85, 342, 580, 458);
            drawTextInRect(packing.optString("remarks"), remarksRect, canvas, paint);

            drawText(canvas, "厂家签收：", 25, 466, paint);
            drawText(canvas, "签收日期：", 290, 466, paint);
            // writeTo cannot run while a page is still open, so the page is finished first.
            printedPdfDocument.finishPage(page);
            printedPdfDocument.writeTo(new FileOutputStream(fileDescriptor.getFileDescriptor()));
        } catch (IOException ioe) {
            callback.onWriteFailed(ioe.getMessage());
            return;
        } catch (JSONException jse) {
            callback.onWriteFailed(jse.getMessage());
            return;
        } finally {
            // Runs after success as well as failure, before the completion callback below.
            printedPdfDocument.close();
            printedPdfDocument = null;
        }
        // Reports all pages as written, which for this one-page document covers any requested
        // range.
        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
    }

    /**
     * optString renders a JSON null as the text null, so that text in any letter case prints
     * blank, as does a real null.
     */
    private void drawText(Canvas canvas, String text, float x, float y, Paint paint) {
        if (text == null || "null".equalsIgnoreCase(text)) text = "";
        canvas.drawText(text, x, y, paint);
    }

    private void drawText(Canvas canvas, int value, float x, float y, Paint paint) {
        // Zero is treated as absent and prints blank; 7 prints as 7.
        String text = value == 0 ? "" : String.valueOf(value);
        canvas.drawText(text, x, y, paint);
    }

    private void drawText(Canvas canvas, double value, float x, float y, Paint paint) {
        String text = Double.isNaN(value) ? "" : String.valueOf(value);
        canvas.drawText(text, x, y, paint);
    }

    //多行打印
    private void drawTextInRect(String text, RectF rect, Canvas canvas, Paint paint) {
        // Wraps the text to the rect's width and draws it from the rect's top-left corner; a null
        // or null-text value draws nothing.
        if (text == null || "null".equalsIgnoreCase(text)) text = "";
        // Only colour and size are copied from paint, so wrapped text uses the default typeface
        // and ALIGN_NORMAL, not the paint's alignment.
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(paint.getColor());
        textPaint.setTextSize(paint.getTextSize());
        // Width is truncated to whole points; line spacing is 1.0 times the font height plus 1
        // point, with no extra font padding.
        StaticLayout staticLayout = new StaticLayout(text, textPaint, (int) rect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0F, 1.0F, false);
        // save and restore wrap the translate, so later drawText calls keep page coordinates.
        canvas.save();
        canvas.translate(rect.left, rect.top);
        staticLayout.draw(canvas);
        canvas.restore();
    }
}
