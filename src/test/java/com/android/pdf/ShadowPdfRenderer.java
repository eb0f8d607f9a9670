// Stand-in for android.graphics.pdf.PdfRenderer (the platform's pdfium renderer, which Robolectric can't run): a Robolectric shadow that reads the PDF with PDFBox-Android.
package com.android.pdf;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the platform's PDF renderer, a device part (pdfium, and a file descriptor handover
 * that Robolectric's JVM FileDescriptor lacks): the same calls, done with PDFBox-Android. The PDF is
 * read through the descriptor, which the renderer owns from then on and closes with itself. One
 * page may be open at a time, as on every Android version before 15 (registered in
 * robolectric.properties, with ShadowPdfRendererPage).
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    /**
     * Injected by Robolectric; openPage hands it to each Page it builds.
     */
    @RealObject
    private PdfRenderer realRenderer;

    private ParcelFileDescriptor input;
    /**
     * Package-private, so other classes of this package can see it. It is null once closed, which
     * is the state throwIfDocumentClosed tests.
     */
    PDDocument document;
    PdfRenderer.Page currentPage;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        if (input == null) {
            throw new NullPointerException("File descriptor cannot be null!");
        }
        this.input = input;
        // PDFBox-Android must load its resources before parsing; this check skips the setup once
        // it has been done.
        if (!PDFBoxResourceLoader.isReady()) {
            PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        }
        try {
            document = PDDocument.load(read(input.getFileDescriptor()));
        } catch (InvalidPasswordException e) {
            // A password-protected file, or one given the wrong password, closes the descriptor
            // and then surfaces as SecurityException.
            doClose();
            throw new SecurityException("password required or incorrect password");
        } catch (IOException | RuntimeException e) {
            // Any other failure, runtime errors included, closes the descriptor and becomes a
            // single IOException that keeps the cause.
            doClose();
            throw new IOException("file not in PDF format or corrupted", e);
        }
    }

    /** The whole file from its start, leaving the descriptor open and its offset where it was. */
    private static byte[] read(FileDescriptor descriptor) throws IOException {
        // Left unclosed, because closing a stream built on the descriptor would close the
        // descriptor as well.
        FileChannel channel = new FileInputStream(descriptor).getChannel();
        ByteBuffer buffer = ByteBuffer.allocate((int) channel.size());
        // Positional reads leave the channel's offset alone. The loop ends when the buffer is full
        // or a read returns 0 or -1.
        while (buffer.hasRemaining() && channel.read(buffer, buffer.position()) > 0) {
            // read on until the buffer is full
        }
        return buffer.array();
    }

    @Implementation
    protected int getPageCount() {
        // getPageCount, openPage and close all check first, so any use after close throws
        // IllegalStateException.
        throwIfDocumentClosed();
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfDocumentClosed();
        if (currentPage != null) {
            throw new IllegalStateException("Current page not closed");
        }
        // Example: with 3 pages, indexes 0 to 2 pass, while -1 or 3 throw
        // IllegalArgumentException.
        if (index < 0 || index >= document.getNumberOfPages()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        // PdfRenderer.Page has no public constructor, so reflection builds it from the real
        // renderer and the index.
        currentPage = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
        return currentPage;
    }

    @Implementation
    protected void close() {
        // A second close throws, since doClose left document null.
        throwIfDocumentClosed();
        doClose();
    }

    @Implementation
    protected void finalize() {
        // the shadow holds no native resources
    }

    /**
     * Shared by close and by the constructor's failure paths, where document is still null.
     */
    private void doClose() {
        try {
            if (document != null) {
                document.close();
            }
            input.close();
        } catch (IOException e) {
            // as on the platform, a failed close is not reported
        }
        // Cleared even when a close failed, so the renderer counts as closed afterwards.
        document = null;
        currentPage = null;
    }

    void throwIfDocumentClosed() {
        if (document == null) {
            throw new IllegalStateException("Document already closed");
        }
    }
}
