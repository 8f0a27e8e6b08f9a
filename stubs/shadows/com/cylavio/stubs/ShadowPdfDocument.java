/*
 * Stand-in for Android's PDF renderer (PdfDocument's natives, which Robolectric lacks), as a
 * Robolectric shadow registered for all tests in robolectric.properties. Each page is a Canvas
 * over a white bitmap of the page's size in points; writeTo writes each finished page as a PNG
 * image. No PDF is written.
 */
package com.cylavio.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<Bitmap> pages = new ArrayList<>();
    private Bitmap openPage;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        openPage = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888);
        openPage.eraseColor(Color.WHITE);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(openPage)),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add(openPage);
        openPage = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) {
        for (Bitmap page : pages) {
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Implementation
    protected void close() {
        pages.clear();
        openPage = null;
    }
}
