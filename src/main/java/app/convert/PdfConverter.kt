/*
 * Runs one of two PDF jobs as a function applied to an already open PDF object: render a page
 * range of a PdfRenderer to image files, or draw a prepared StaticLayout page by page into a
 * PdfDocument and save it. The constructor used sets the private kind, which decides the branch
 * invoke runs and how the shared options, files and output fields are read. The caller owns the
 * renderer or document and the files list. Both branches call the converter's cancelCheck and
 * progress between pages.
 */
package app.convert

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.text.StaticLayout
import app.document.DocumentConverter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.sqrt

// 将 PDF 页面逐页导出为图片，或把排版好的文本逐页写入 PDF。
class PdfConverter private constructor(
    private val kind: Int,
    private val options: Any,
    private val converter: DocumentConverter,
    private val files: ArrayList<Any>,
    private val output: File,
) : (Any) -> Any {
    /**
     * Image mode: invoke adds each written page file to files, and outputDirectory is the folder
     * for them.
     */
    constructor(options: ConversionOptions, converter: DocumentConverter, files: ArrayList<Any>, outputDirectory: File) : this(0, options, converter, files, outputDirectory)
    /**
     * PDF mode: files must already hold one Pair of numbers per output page, and outputFile is
     * overwritten with the finished document.
     */
    constructor(files: ArrayList<Any>, outputFile: File, converter: DocumentConverter, layout: StaticLayout) : this(1, layout, converter, files, outputFile)

    override fun invoke(request: Any): Any {
        when (kind) {
            0 -> {
                val pdfRenderer = request as PdfRenderer
                val renderOptions = options as ConversionOptions
                // 每一页独立申请位图并及时释放，防止大型 PDF 造成内存峰值。
                val target = renderOptions.target
                // Example: firstPage 3 and lastPage 5 give a total of 3, which is used only as the
                // progress denominator.
                val total = renderOptions.lastPage - renderOptions.firstPage + 1
                // PdfRenderer pages are 0-based, so the loop starts at firstPage - 1; firstPage
                // must be at least 1 and lastPage within pageCount, or openPage throws.
                var page = renderOptions.firstPage - 1
                while (page < renderOptions.lastPage) {
                    converter.cancelCheck()
                    pdfRenderer.openPage(page).use { pdfPage ->
                        if (pdfPage.width <= 0 || pdfPage.height <= 0) throw IOException("PDF 页面尺寸不正确")
                        // Oversized pages are rejected before any bitmap is allocated.
                        if (pdfPage.width > 20_000 || pdfPage.height > 20_000) throw IOException("PDF 页面尺寸过大，无法在当前设备转换")
                        // 单页渲染像素不超过 800 万，且放大倍率不超过 2。
                        val scale = minOf(2.0, sqrt(8_000_000.0 / (pdfPage.width.toDouble() * pdfPage.height)))
                        // Example: a 612x792 page has 8,000,000/484,704 ≈ 16.5, sqrt ≈ 4.06,
                        // capped at 2, so it renders at 1224x1584; a 4000x4000 page gets scale ≈
                        // 0.707 and renders at 2828x2828; max(1, …) stops a tiny side from
                        // truncating to 0.
                        val renderWidth = max(1, (pdfPage.width * scale).toInt())
                        val renderHeight = max(1, (pdfPage.height * scale).toInt())
                        val bitmap = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888)
                        try {
                            // render draws onto the existing pixels, so erasing to white first
                            // gives transparent page areas a white background.
                            bitmap.eraseColor(Color.WHITE)
                            pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            // The second check sits between the costly render and the file write;
                            // page is incremented here so the file name uses the 1-based number.
                            converter.cancelCheck()
                            page += 1
                            // Numbers are zero-padded to three digits, for example page_007.png;
                            // padStart never truncates, so page 1000 keeps four digits.
                            val pageFile = File(output, "page_${page.toString().padStart(3, '0')}.$target")
                            converter.saveBitmap(bitmap, pageFile, renderOptions)
                            DocumentConverter.verifyOutput(pageFile, target)
                            // A page is added only after saveBitmap and verifyOutput return
                            // normally.
                            files.add(pageFile)
                        } finally {
                            // Recycling in finally frees the pixel memory even when saving or
                            // verification throws.
                            bitmap.recycle()
                        }
                    }
                    // The completed count is files.size, read after this page was added.
                    converter.progress("converting", files.size, total)
                }
            }
            else -> {
                val content = options as StaticLayout
                val pdfDocument = request as PdfDocument
                files.forEachIndexed { index, page ->
                    val range = page as Pair<*, *>
                    converter.cancelCheck()
                    // PDF page numbers are index + 1, so the first Pair becomes page 1.
                    val pageInfo = PdfDocument.PageInfo.Builder(DocumentConverter.PAGE_WIDTH, DocumentConverter.PAGE_HEIGHT, index + 1).create()
                    val pdfPage = pdfDocument.startPage(pageInfo)
                    try {
                        // Both Pair values must be Numbers; they are passed to drawLayout as Ints.
                        DocumentConverter.drawLayout(content, pdfPage.canvas, (range.first as Number).toInt(), (range.second as Number).toInt())
                    } finally {
                        // PdfDocument requires every started page to be finished before the next
                        // startPage or writeTo, so this runs in finally.
                        pdfDocument.finishPage(pdfPage)
                    }
                    converter.progress("converting", index + 1, files.size)
                }
                // The document is written once, after all pages; it is not closed here, so closing
                // stays with the caller.
                FileOutputStream(output).buffered().use { stream -> pdfDocument.writeTo(stream) }
            }
        }
        // Both modes return Unit; results reach the caller through files and the written output.
        return Unit
    }
}
