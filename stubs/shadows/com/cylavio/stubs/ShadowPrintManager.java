/*
 * Stand-in for Android's print spooler and a printer (a device), as a Robolectric shadow of
 * PrintManager registered for all tests in robolectric.properties. print() drives the adapter as
 * the system print dialog does when the user saves: onStart, onLayout with the given attributes,
 * onWrite of all pages into a file, onFinish. A finished write is kept as target/printed/<job
 * name>; a failed or cancelled one keeps nothing.
 */
package com.cylavio.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    public static final File PRINTED = new File("target/printed");

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        File printed = new File(PRINTED, printJobName);
        File part = new File(PRINTED, printJobName + ".part");
        PRINTED.mkdirs();
        printed.delete();
        documentAdapter.onStart();
        documentAdapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                boolean[] finished = {false};
                try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(part, ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY)) {
                    documentAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                            new PrintDocumentAdapter.WriteResultCallback() {
                                @Override
                                public void onWriteFinished(PageRange[] pages) {
                                    finished[0] = true;
                                }
                            });
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                if (!finished[0] || !part.renameTo(printed)) {
                    part.delete();
                }
            }
        }, new Bundle());
        documentAdapter.onFinish();
        return null;
    }
}
