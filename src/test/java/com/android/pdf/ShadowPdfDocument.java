// Stand-in for android.graphics.pdf.PdfDocument (the platform's PDF writer, which Robolectric refuses): a Robolectric shadow that writes the pages with PDFBox-Android.
package com.android.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the platform's PDF writer (Skia's PDF back end, a device part): the same calls and
 * checks; writeTo writes a PDF with one page per finished page, of its size, through PDFBox. What
 * is drawn on a page's Canvas is not kept: the pages are blank (registered in
 * robolectric.properties).
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * Sizes of finished pages, in order; writeTo makes one PDF page from each.
     */
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    /**
     * The page that has been started and not yet finished, or null. While it is set, startPage,
     * writeTo and close throw.
     */
    private PdfDocument.Page currentPage;
    /**
     * The bitmap behind the current page's Canvas; drawing lands here and is lost when finishPage
     * recycles it.
     */
    private Bitmap currentSurface;
    /**
     * Set by close and never cleared. From then on, startPage, finishPage and writeTo throw
     * IllegalStateException.
     */
    private boolean closed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        throwIfClosed();
        throwIfCurrentPageNotFinished();
        if (pageInfo == null) {
            throw new IllegalArgumentException("page cannot be null");
        }
        // ARGB_8888 at the page's size in points: a 595 by 842 page takes about 2 MB while it is
        // open.
        currentSurface = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888);
        // PdfDocument.Page has no public constructor, so reflection builds it from the new Canvas
        // and the PageInfo.
        currentPage = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(currentSurface)), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        return currentPage;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        throwIfClosed();
        if (page == null) {
            throw new IllegalArgumentException("page cannot be null");
        }
        if (page != currentPage) {
            throw new IllegalStateException("invalid page");
        }
        // currentPage is null once finished, so a finished page is always "invalid page" here.
        pages.add(page.getInfo());
        currentPage = null;
        // Page.finish isn't public, so reflection runs it before the bitmap behind its Canvas is
        // recycled.
        ReflectionHelpers.callInstanceMethod(page, "finish");
        currentSurface.recycle();
        currentSurface = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        throwIfClosed();
        throwIfCurrentPageNotFinished();
        if (out == null) {
            throw new IllegalArgumentException("out cannot be null!");
        }
        // A new PDFBox document is made on each call and closed by try-with-resources, so writing
        // twice saves the same pages twice.
        try (PDDocument document = new PDDocument()) {
            for (PdfDocument.PageInfo info : pages) {
                // PDRectangle and PageInfo both count in points, so a 612 by 792 page stays 612 by
                // 792.
                document.addPage(new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight())));
            }
            // PDFBox closes the stream it saves to; the platform leaves it open.
            document.save(new FilterOutputStream(out) {
                // Writes whole arrays in one call; FilterOutputStream's own array write would pass
                // them on byte by byte.
                @Override
                public void write(byte[] bytes, int offset, int length) throws IOException {
                    out.write(bytes, offset, length);
                }

                @Override
                public void close() throws IOException {
                    // The flush still runs, so every saved byte reaches out before save returns.
                    flush();
                }
            });
        }
    }

    @Implementation
    protected void close() {
        // Close refuses while a page is open. Closing twice is allowed, since closed isn't checked
        // here.
        throwIfCurrentPageNotFinished();
        closed = true;
    }

    @Implementation
    protected void finalize() {
        // the shadow holds no native resources
    }

    private void throwIfClosed() {
        if (closed) {
            throw new IllegalStateException("document is closed!");
        }
    }

    private void throwIfCurrentPageNotFinished() {
        if (currentPage != null) {
            throw new IllegalStateException("Current page not finished!");
        }
    }
}
