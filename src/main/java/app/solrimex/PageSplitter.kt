/*
 * processed is shared with the caller through a Ref, so its count runs across all parts and stays
 * readable after the split. output always names the most recently created part.
 */
package app.solrimex

import app.convert.RenderTask
import com.tom_roush.pdfbox.multipdf.Splitter
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import kotlin.jvm.internal.Ref

/**
 * PDFBox Splitter that keeps the part it creates in output (so the caller can close it), stops on
 * cancel before each page, and posts "splitting" progress after each page.
 */
class PageSplitter(
    private val output: Ref.ObjectRef<PDDocument?>,
    private val plugin: SolriMexPlugin,
    private val processed: Ref.IntRef,
    private val taskId: String,
    private val totalPages: Int
) : Splitter() {
    override fun createNewDocument(): PDDocument = super.createNewDocument().also { output.element = it }

    override fun processPage(page: PDPage) {
        // Checked before the page is copied, so a cancel throws before the page reaches any part.
        plugin.checkNotCancelled()
        super.processPage(page)
        processed.element += 1
        plugin.mainHandler.post(RenderTask(plugin, taskId, "splitting", processed.element, totalPages, 2))
    }
}
