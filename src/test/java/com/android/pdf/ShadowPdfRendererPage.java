// Stand-in for android.graphics.pdf.PdfRenderer.Page: a Robolectric shadow that renders the page with PDFBox-Android.
package com.android.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.util.Log;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * A page of ShadowPdfRenderer: its size in points (crop box, turned by the page's rotation) and
 * rendering with PDFBox-Android onto the bitmap. Robolectric's legacy graphics may draw nothing;
 * like pdfium, rendering never fails on the page's content.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    @RealObject
    private PdfRenderer.Page realPage;

    private ShadowPdfRenderer renderer;
    private int index;
    private int width;
    private int height;
    private boolean closed;

    @Implementation
    protected void __constructor__(PdfRenderer owner, int index) {
        this.renderer = Shadow.extract(owner);
        this.index = index;
        PDPage page = renderer.document.getPage(index);
        PDRectangle box = page.getCropBox();
        // The crop box is taken as is, with its sides swapped when the rotation is an odd multiple
        // of 90; for example a 612 by 792 box rotated 90 gives width 792 and height 612, and the
        // int casts truncate, so 595.28 becomes 595.
        boolean turned = page.getRotation() % 180 != 0;
        width = (int) (turned ? box.getHeight() : box.getWidth());
        height = (int) (turned ? box.getWidth() : box.getHeight());
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        // The closed checks come before the argument checks, so a closed page or document throws
        // IllegalStateException even when the arguments are also bad.
        throwIfDocumentOrPageClosed();
        if (destination == null) {
            throw new NullPointerException("Destination bitmap cannot be null");
        }
        if (destination.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Unsupported pixel format");
        }
        if (transform != null && !transform.isAffine()) {
            throw new IllegalArgumentException("Transform not affine");
        }
        if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT) {
            throw new IllegalArgumentException("Unsupported render mode");
        }
        // A null destClip means the whole bitmap; any clip, given or default, must lie inside the
        // bitmap or the call throws.
        Rect clip = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
        if (clip.left < 0 || clip.top < 0 || clip.right > destination.getWidth() || clip.bottom > destination.getHeight()) {
            throw new IllegalArgumentException("destClip not in bounds");
        }
        Canvas canvas = new Canvas(destination);
        canvas.clipRect(clip);
        // With a transform, the page is drawn at one pixel per point and the transform alone
        // places and scales it.
        float scaleX = 1;
        float scaleY = 1;
        if (transform != null) {
            canvas.concat(transform);
        } else {
            // Without a transform the page fills the clip.
            canvas.translate(clip.left, clip.top);
            // The page is stretched to fill the clip on each axis separately; for example a 612
            // point wide page in a 306 pixel wide clip gives scaleX 0.5, and a clip of another
            // aspect ratio distorts the page.
            scaleX = clip.width() / (float) width;
            scaleY = clip.height() / (float) height;
        }
        try {
            // A fresh PDFRenderer is built over the owner's document for each call and draws
            // through the clipped, transformed canvas.
            new PDFRenderer(renderer.document).renderPageToGraphics(index, new Paint(Paint.ANTI_ALIAS_FLAG), canvas, scaleX, scaleY);
        } catch (IOException | RuntimeException e) {
            // Failures are only logged, so whatever was drawn before the failure stays in the
            // bitmap and render returns normally.
            Log.w("PdfRenderer", "page " + index + " drawn in part", e);
        }
    }

    @Implementation
    protected void close() {
        throwIfDocumentOrPageClosed();
        // A second close throws IllegalStateException, because the closed check runs first.
        closed = true;
        // Clearing the owner's current page lets the owner open another page.
        renderer.currentPage = null;
    }

    @Implementation
    protected void finalize() {
        // the shadow holds no native resources
    }

    private void throwIfDocumentOrPageClosed() {
        // The document check comes first, so a closed document is reported even for an open page.
        renderer.throwIfDocumentClosed();
        if (closed) {
            throw new IllegalStateException("Page already closed");
        }
    }
}
