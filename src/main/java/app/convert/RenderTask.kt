/*
 * Runs one of three jobs, selected by kind: publish a conversion progress event from a
 * FileConversionPlugin, render one page of the open preview PDF to PNG bytes, or publish a
 * progress event from a SolriMexPlugin. The private fields are shared across jobs, so page and
 * size mean completed and total for events but page number and target width for rendering. Event
 * jobs store the map as the plugin's pendingEvent and then send it to eventSink if one is set. The
 * render job posts the PNG or the error to the plugin's mainHandler.
 */
package app.convert

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import app.archive2.ResultSender
import app.archive2.TaskRunnable
import app.solrimex.PdfException
import app.solrimex.SolriMexPlugin
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream

// 区分三种本地转换/预览渲染任务。
class RenderTask private constructor(
    private val kind: Int,
    private val target: Any,
    // 进度事件的任务 ID；渲染任务中为预览文档 ID。
    private val taskId: String,
    private val payload: Any,
    private val page: Int,
    private val size: Int,
) : Runnable {
    /**
     * Progress constructor: phase goes into payload, completed into page and total into size. Kind
     * 0 reads the plugin as FileConversionPlugin, and any kind other than 0 or 1 reads it as
     * SolriMexPlugin.
     */
    constructor(target: Any, taskId: String, phase: String, completed: Int, total: Int, kind: Int) : this(kind, target, taskId, phase, completed, total)
    /**
     * Preview constructor always uses kind 1. The pageNumber is the 1-based page number, and width
     * becomes size, which sets the target width in pixels.
     */
    constructor(preview: SolriMexPlugin, pageNumber: Int, documentId: String, width: Int, result: MethodChannel.Result) : this(1, preview, documentId, result, pageNumber, width)

    override fun run() {
        when (kind) {
            0 -> {
                val plugin = target as FileConversionPlugin
                val phase = payload as String
                // A cancelled plugin drops the event, so pendingEvent keeps its previous value.
                if (plugin.cancelled) return
                // This event uses the key "completed", while the SolriMexPlugin event uses "done"
                // for the same value.
                val event = mapOf(
                    "taskId" to taskId,
                    "phase" to phase,
                    "completed" to page,
                    "total" to size,
                )
                plugin.pendingEvent = event
                // pendingEvent is already set, and runCatching keeps any exception from success
                // from leaving run.
                runCatching { plugin.eventSink?.success(event) }
            }
            1 -> {
                val preview = target as SolriMexPlugin
                val result = payload as MethodChannel.Result
                try {
                    // A cancelled preview returns before any work and posts nothing to
                    // mainHandler.
                    if (preview.cancelled) return
                    val currentDocument = preview.currentDocument
                    // A render queued for a document that has since been replaced fails with a
                    // PdfException rather than drawing a page of the new file.
                    val document = if (currentDocument != null && currentDocument.documentId == taskId) {
                        currentDocument
                    } else {
                        throw PdfException("预览文件已更换", 0)
                    }
                    // page is 1-based; it is checked against 1..pageCount and becomes the 0-based
                    // index at openPage.
                    if (page < 1 || page > document.pageCount) throw PdfException("页码超出范围", 0)
                    // The renderer is read once into a local, so the rest of the render uses that
                    // single reference.
                    val currentRenderer = preview.renderer ?: throw PdfException("预览已关闭", 0)
                    val png = currentRenderer.openPage(page - 1).use { pdfPage ->
                        if (pdfPage.width <= 0 || pdfPage.height <= 0) throw PdfException("页面尺寸不正确", 0)
                        // 缩放倍率同时受目标宽度和 1.6 倍目标宽度的高度上限约束。
                        val scale = minOf(size.toDouble() / pdfPage.width, size * 1.6 / pdfPage.height)
                        // Examples with size 1000: a 500x500 page gives min(2.0, 3.2) = 2 and
                        // renders at 1000x1000; a 500x2000 page gives min(2.0, 0.8) = 0.8 and
                        // renders at 400x1600.
                        val width = (pdfPage.width * scale).toInt().coerceAtLeast(1)
                        val height = (pdfPage.height * scale).toInt().coerceAtLeast(1)
                        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        try {
                            bitmap.eraseColor(Color.WHITE)
                            pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            ByteArrayOutputStream().use { output ->
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
                                output.toByteArray()
                            }
                        } finally {
                            // The bitmap is recycled after its bytes are copied out, and also when
                            // render or compress throws.
                            bitmap.recycle()
                        }
                    }
                    // Success and error are both handed to ResultSender and differ only in the
                    // last argument; both run on the thread behind mainHandler.
                    preview.mainHandler.post(ResultSender(preview, result, png, 20))
                } catch (error: Exception) {
                    preview.mainHandler.post(ResultSender(preview, result, error, 21))
                } catch (error: OutOfMemoryError) {
                    // OutOfMemoryError is an Error rather than an Exception, so it needs its own
                    // catch, and it posts a TaskRunnable that carries no error object.
                    preview.mainHandler.post(TaskRunnable(21, preview, result))
                }
            }
            else -> {
                val preview = target as SolriMexPlugin
                val phase = payload as String
                // As with kind 0, a cancelled plugin neither stores nor sends the event.
                if (preview.cancelled) return
                val event = mapOf(
                    "taskId" to taskId,
                    "phase" to phase,
                    "done" to page,
                    "total" to size,
                )
                preview.pendingEvent = event
                runCatching { preview.eventSink?.success(event) }
            }
        }
    }
}
